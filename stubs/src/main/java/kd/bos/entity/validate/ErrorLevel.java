// Stand-in for the Kingdee Cosmic platform (kd.bos): severity of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError
}
