// Stand-in for the Kingdee Cosmic platform (kd.bos): the type of a plain Java data class (see OrmUtils / DcJsonSerializer).
package kd.bos.dataentity.metadata.clr;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityType implements IDataEntityType {
    private final Class<?> javaType;

    public DataEntityType(Class<?> javaType) {
        this.javaType = javaType;
    }

    public Class<?> getJavaType() {
        return javaType;
    }

    @Override
    public String getName() {
        return javaType.getSimpleName();
    }
}
