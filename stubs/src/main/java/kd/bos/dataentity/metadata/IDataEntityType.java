// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a data entity.
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
