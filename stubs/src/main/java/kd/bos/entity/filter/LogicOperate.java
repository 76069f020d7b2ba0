// Stand-in for the Kingdee Cosmic platform (kd.bos): how a filter row joins the previous one.
package kd.bos.entity.filter;

public enum LogicOperate {
    AND, OR;

    public int getValue() { return ordinal(); }
}
