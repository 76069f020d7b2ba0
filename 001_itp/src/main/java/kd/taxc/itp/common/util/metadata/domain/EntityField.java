/*
 * Holds the metadata of one entity field: its owning entity, its identity and type, how it is
 * stored, its numeric and length limits, its reference details and its combo choices. Each value
 * is written through its own setter with no validation or defaulting, so a field only carries what
 * the caller chose to set.
 */
package kd.taxc.itp.common.util.metadata.domain;

import java.util.List;

import kd.bos.entity.ValueMapItem;

/**
 * 实体字段信息
 */
public class EntityField {
    private String entityId;
    private String entityName;
    private String fieldId;
    private String fieldName;
    /**
     * mustInput defaults to false, so a field whose setter is never called reads as optional.
     */
    private boolean mustInput;
    private String columnName;
    private String fieldType;
    /**
     * precision and scale are int fields that default to 0, so an unset value cannot be told apart
     * from an explicit zero.
     */
    private int precision;
    private int scale;
    private String refIdType;
    private String baseEntityId;
    private String displayProp;
    private List<ValueMapItem> comboItems;
    /**
     * maxLength also defaults to 0 when it is not set.
     */
    private int maxLength;
    private String format;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public void setFieldId(String fieldId) {
        this.fieldId = fieldId;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setRefIdType(String refIdType) {
        this.refIdType = refIdType;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    public void setDisplayProp(String displayProp) {
        this.displayProp = displayProp;
    }

    /**
     * Keeps the caller's ValueMapItem list reference without copying it, so later changes to that
     * list show through here.
     */
    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setFormat(String format) {
        this.format = format;
    }
}
