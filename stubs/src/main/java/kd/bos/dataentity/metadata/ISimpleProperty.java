// Stand-in for the Kingdee Cosmic platform (kd.bos): a simple (single-value) property.
package kd.bos.dataentity.metadata;

public interface ISimpleProperty extends IDataEntityProperty {
}
