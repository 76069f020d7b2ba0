/*
 * Describes one entity by its identifier, name and table, together with a field list that grows
 * through addField.
 */
package kd.taxc.itp.common.util.metadata.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * 实体信息：实体标识、名称、表名及字段
 */
public class EntityInfo {
    private String entityId;
    private String entityName;
    private String tableName;
    private String allFields;
    /**
     * The list is created once and is final. addField appends fields in call order, keeps
     * duplicates and accepts null.
     */
    private final List<EntityField> fields = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void addField(EntityField field) {
        fields.add(field);
    }

    public void setAllFields(String allFields) {
        this.allFields = allFields;
    }
}
