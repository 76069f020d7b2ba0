/*
 * Reads form entity metadata from EntityMetadataCache and turns it into simpler shapes: EntityInfo
 * objects with one EntityField per property, comma-joined field-name strings, or maps from
 * combo-box values to their localized labels. Each public method looks up the MainEntityType by id
 * on its own, and the methods share no state. An unknown entity id gives null, the literal " * "
 * or an empty map, depending on the method. The methods that also walk nested entities from
 * getAllEntities name a nested property "parentName.fieldName" and leave main-entity properties
 * unprefixed.
 */
package kd.taxc.itp.common.util.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;
import kd.taxc.itp.common.util.metadata.domain.EntityField;
import kd.taxc.itp.common.util.metadata.domain.EntityInfo;

import org.apache.commons.lang3.StringUtils;

public class MetadataUtil {

    /**
     * Walks only the main entity's own properties from getProperties, and keeps every one of them,
     * including properties with no alias; the getEntityAll* methods skip those.
     */
    public static EntityInfo getEntityById(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            EntityInfo entity = new EntityInfo();
            entity.setEntityId(entityid);
            // When the entity has no display name, the entity name stays unset, and every field
            // then copies that unset value below.
            if (null != mainEntityType.getDisplayName()) {
                entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            }
            entity.setTableName(mainEntityType.getAlias());
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            StringBuilder sb = new StringBuilder();
            for (IDataEntityProperty property : mainPros) {
                EntityField entityField = new EntityField();
                entityField.setEntityId(entityid);
                entityField.setEntityName(entity.getEntityName());
                entityField.setFieldId(property.getName());
                if (null != property.getDisplayName()) {
                    entityField.setFieldName(property.getDisplayName().getLocaleValue());
                }
                // Only FieldProp instances carry a must-input flag, so other properties keep the
                // EntityField default.
                if (property instanceof FieldProp) {
                    FieldProp field = (FieldProp) property;
                    entityField.setMustInput(field.isMustInput());
                }
                entityField.setColumnName(property.getAlias());
                // The type name is the property class name with every "Prop" removed (replaceAll
                // treats it as a regex), so DecimalProp becomes "Decimal" and BasedataProp becomes
                // "Basedata".
                entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
                // Each property goes through the first branch whose type matches, and DecimalProp
                // is tested first, so any property class that matches more than one branch is
                // handled as a decimal.
                if (property instanceof DecimalProp) {
                    DecimalProp decProp = (DecimalProp) property;
                    entityField.setPrecision(decProp.getPrecision());
                    entityField.setScale(decProp.getScale());
                    // For these two entity ids, the scale read from metadata just above is
                    // replaced by 2 while the precision is kept. The type is also forced to
                    // "Decimal", which replaces the name taken from a DecimalProp subclass. This
                    // override exists only in this method; getEntityAllById and getEntityAllById2
                    // keep the metadata scale.
                    if ("gtcp_rus_vat_draft".equals(entityid) || "tcvat_ybnsr_zb".equals(entityid)){//俄罗斯增值税系统取值固定到小数点后两位
                        entityField.setScale(2);
                        entityField.setFieldType("Decimal");
                    }
                } else if (property instanceof BasedataProp) {
                    BasedataProp basedataProp = (BasedataProp) property;
                    entityField.setBaseEntityId(basedataProp.getBaseEntityId());
                    entityField.setDisplayProp(basedataProp.getDisplayProp());
                } else if (property instanceof ComboProp) {
                    entityField.setComboItems(((ComboProp) property).getComboItems());
                } else if (property instanceof TextProp) {
                    entityField.setMaxLength(((TextProp) property).getMaxLenth());
                } else if (property instanceof DateTimeProp) {
                    entityField.setFormat(((DateTimeProp) property).getDateFormat());
                }
                entity.addField(entityField);
                // A comma is added only before the second and later names, so fields a, b and c
                // give "a,b,c", and an entity with no properties gives "".
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(property.getName());
            }
            entity.setAllFields(sb.toString());
            return entity;
        } else {
            return null;
        }
    }

    /**
     * Lists the names of main-entity properties that have an alias, comma-joined, and skips
     * properties without one. An unknown entity id returns " * " with its spaces, not an empty
     * string.
     */
    public static String getAllFieldString(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            StringBuilder sb = new StringBuilder();
            for (IDataEntityProperty property : mainPros) {
                if (StringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append(',');
                }
                sb.append(property.getName());
            }
            return sb.toString();
        } else {
            return " * ";
        }
    }

    /**
     * Returns null when the entity is unknown, when it has no main-entity property with this id,
     * or when that property is not a ComboProp. instanceof is false for a null property, so a
     * missing field needs no extra check.
     */
    public static List<ValueMapItem> getComboItems(String entityId, String fieldId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
            IDataEntityProperty property = mainPros.get(fieldId);
            if (property instanceof ComboProp) {
                return ((ComboProp) property).getComboItems();
            }
        }
        return null;
    }


    /**
     * Maps each combo item value to its localized name. An unknown entity, an unknown field or a
     * non-combo field gives an empty map, never null. When two items share a value, the later one
     * wins.
     */
    public static Map<String, String> getComboItemsMap(String entityId, String fieldId) {
        Map<String, String> itemMap = new HashMap<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            IDataEntityProperty property = null;
            // A dotted id such as "entry.field" looks up the nested entity by the first part and
            // the property by the second. Parts after the second are ignored. The first part must
            // name an entity in getAllEntities, or the get returns null and the call throws
            // NullPointerException.
            if (fieldId.contains(".")) {
                Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
                String[] splits = fieldId.split("\\.");
                property = allEntities.get(splits[0]).getProperty(splits[1]);
            } else {
                DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
                property = mainPros.get(fieldId);
            }
            if (property instanceof ComboProp) {
                List<ValueMapItem> items = ((ComboProp) property).getComboItems();
                for (ValueMapItem item : items) {
                    // Each item is expected to have a non-null name, because getLocaleValue is
                    // called on it directly.
                    itemMap.put(item.getValue(), item.getName().getLocaleValue());
                }
            }
        }
        return itemMap;
    }

    /**
     * 获取单据体下的选项字段
     */
    public static Map<String, String> getSubComboItemsMap(String entityId, String fieldId) {
        // Takes a plain field id and searches every entity from getAllEntities, the main one
        // included. It merges the items of each ComboProp with that name into one map, so if two
        // entities carry the same value, the entity visited later by the map's iteration order
        // decides the label.
        Map<String, String> itemMap = new HashMap<>();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();

            for (Map.Entry<String, EntityType> entityentry : allEntities.entrySet()) {
                EntityType value = entityentry.getValue();
                DataEntityPropertyCollection mainPros = value.getProperties();
                IDataEntityProperty property = mainPros.get(fieldId);
                if (property == null)
                    continue;

                if (property instanceof ComboProp) {
                    List<ValueMapItem> items = ((ComboProp) property).getComboItems();
                    for (ValueMapItem item : items) {
                        itemMap.put(item.getValue(), item.getName().getLocaleValue());
                    }
                }
            }

        }
        return itemMap;
    }

    /**
     * Like getEntityById, but walks the main entity and every nested entity, keeps only properties
     * that have an alias, and gives nested properties a prefixed id. For example, a property
     * "amount" whose parent is "entry" becomes "entry.amount" both in its EntityField and in
     * allFields.
     */
    public static EntityInfo getEntityAllById(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            EntityInfo entity = new EntityInfo();
            entity.setEntityId(entityid);
            if (null != mainEntityType.getDisplayName()) {
                entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            }
            entity.setTableName(mainEntityType.getAlias());
            StringBuilder sb = new StringBuilder();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entityentry : allEntities.entrySet()) {
                EntityType value = entityentry.getValue();
                DataEntityPropertyCollection mainPros = value.getProperties();

                for (IDataEntityProperty property : mainPros) {
                    // The parent name is read before the alias check, so every property from
                    // getProperties must have a non-null parent.
                    String parentName = property.getParent().getName();
                    if (StringUtils.isEmpty(property.getAlias())) {
                        continue;
                    }
                    String name = property.getName();
                    // Only the main entity's own properties stay unprefixed, because the parent
                    // name is compared with the requested entity id.
                    if (!entityid.equals(parentName)) {
                        name = parentName + "." + name;
                    }
                    EntityField entityField = new EntityField();
                    entityField.setEntityId(entityid);
                    entityField.setEntityName(entity.getEntityName());
                    entityField.setFieldId(name);
                    if (null != property.getDisplayName()) {
                        entityField.setFieldName(property.getDisplayName().getLocaleValue());
                    }
                    if (property instanceof FieldProp) {
                        FieldProp field = (FieldProp) property;
                        entityField.setMustInput(field.isMustInput());
                    }
                    entityField.setColumnName(property.getAlias());
                    entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
                    if (property instanceof DecimalProp) {
                        DecimalProp decProp = (DecimalProp) property;
                        entityField.setPrecision(decProp.getPrecision());
                        entityField.setScale(decProp.getScale());
                    } else if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;
                        // The reference id type comes from the class name of the basedata's ref-id
                        // property, with "Prop" stripped the same way as the field type. A null
                        // getRefIdProp would throw here, and this is the only method that fills
                        // refIdType.
                        String refIdType = basedataProp.getRefIdProp().getClass().getSimpleName().replaceAll("Prop", "");
                        entityField.setRefIdType(refIdType);
                        entityField.setBaseEntityId(basedataProp.getBaseEntityId());
                        entityField.setDisplayProp(basedataProp.getDisplayProp());
                    } else if (property instanceof ComboProp) {
                        entityField.setComboItems(((ComboProp) property).getComboItems());
                    } else if (property instanceof TextProp) {
                        entityField.setMaxLength(((TextProp) property).getMaxLenth());
                    } else if (property instanceof DateTimeProp) {
                        entityField.setFormat(((DateTimeProp) property).getDateFormat());
                    }

                    entity.addField(entityField);
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(name);
                }
            }
            entity.setAllFields(sb.toString());
            return entity;
        } else {
            return null;
        }
    }

    /**
     * 基于各实体的字段集合及主键获取实体信息
     */
    public static EntityInfo getEntityAllById2(String entityid) {
        // Same output shape as getEntityAllById, but each entity's properties come from getFields
        // plus its primary key rather than getProperties. Properties outside getFields are
        // therefore not listed, each entity's key comes after that entity's fields, and refIdType
        // is not set.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            EntityInfo entity = new EntityInfo();
            entity.setEntityId(entityid);
            if (null != mainEntityType.getDisplayName()) {
                entity.setEntityName(mainEntityType.getDisplayName().getLocaleValue());
            }
            entity.setTableName(mainEntityType.getAlias());
            StringBuilder sb = new StringBuilder();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            for (Map.Entry<String, EntityType> entityentry : allEntities.entrySet()) {
                EntityType value = entityentry.getValue();
                // The fields are copied into a new list so that the primary key can be appended
                // without adding it to the map returned by getFields.
                List<IDataEntityProperty> mainPros = new ArrayList<>();

                mainPros.addAll(value.getFields().values());
                mainPros.add(value.getPrimaryKey());
                for (IDataEntityProperty property : mainPros) {
                    String parentName = property.getParent().getName();
                    if (StringUtils.isEmpty(property.getAlias())) {
                        continue;
                    }
                    String name = property.getName();
                    if (!entityid.equals(parentName)) {
                        name = parentName + "." + name;
                    }
                    EntityField entityField = new EntityField();
                    entityField.setEntityId(entityid);
                    entityField.setEntityName(entity.getEntityName());
                    entityField.setFieldId(name);
                    if (null != property.getDisplayName()) {
                        entityField.setFieldName(property.getDisplayName().getLocaleValue());
                    }
                    if (property instanceof FieldProp) {
                        FieldProp field = (FieldProp) property;
                        entityField.setMustInput(field.isMustInput());
                    }
                    entityField.setColumnName(property.getAlias());
                    entityField.setFieldType(property.getClass().getSimpleName().replaceAll("Prop", ""));
                    if (property instanceof DecimalProp) {
                        DecimalProp decProp = (DecimalProp) property;
                        entityField.setPrecision(decProp.getPrecision());
                        entityField.setScale(decProp.getScale());
                    } else if (property instanceof BasedataProp) {
                        BasedataProp basedataProp = (BasedataProp) property;
                        entityField.setBaseEntityId(basedataProp.getBaseEntityId());
                        entityField.setDisplayProp(basedataProp.getDisplayProp());
                    } else if (property instanceof ComboProp) {
                        entityField.setComboItems(((ComboProp) property).getComboItems());
                    } else if (property instanceof TextProp) {
                        entityField.setMaxLength(((TextProp) property).getMaxLenth());
                    } else if (property instanceof DateTimeProp) {
                        entityField.setFormat(((DateTimeProp) property).getDateFormat());
                    }

                    entity.addField(entityField);
                    if (sb.length() > 0) {
                        sb.append(',');
                    }
                    sb.append(name);
                }
            }
            entity.setAllFields(sb.toString());
            return entity;
        } else {
            return null;
        }
    }

    /**
     * Returns the comma-joined names of every aliased field across all entities, with each
     * entity's primary key added. An unknown entity id returns " * ".
     */
    public static String getAllSubFieldString(String entityid) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityid);
        if (mainEntityType != null) {
            StringBuilder sb = new StringBuilder();
            Map<String, IDataEntityProperty> allFieldsMap = mainEntityType.getAllFields();
            Map<String, EntityType> allEntities = mainEntityType.getAllEntities();
            allEntities.forEach((key, entityType) -> {
                ISimpleProperty primaryKey = entityType.getPrimaryKey();
                // The main entity's key is stored under its bare name and a nested entity's key
                // under "entity.key". These map keys only keep the keys from colliding; the output
                // name is built again from the parent name below.
                if (Objects.equals(entityType.getName(), entityid)) {
                    // These puts go into the map that getAllFields returned, so the primary keys
                    // join the same collection that is iterated below.
                    allFieldsMap.put(primaryKey.getName(), primaryKey);
                } else {
                    allFieldsMap.put(entityType.getName() + "." + primaryKey.getName(), primaryKey);
                }
            });
            Collection<IDataEntityProperty> allFields = allFieldsMap.values();
            for (IDataEntityProperty property : allFields) {
                String parentName = property.getParent().getName();
                if (StringUtils.isEmpty(property.getAlias())) {
                    continue;
                }
                String name = property.getName();
                if (sb.length() > 0) {
                    sb.append(',');
                }
                // Names from the main entity are written bare and all others as "parentName.name",
                // which matches the prefixing used by getEntityAllById.
                if (entityid.equals(parentName)) {
                    sb.append(name);
                } else {
                    sb.append(parentName);
                    sb.append(".");
                    sb.append(name);
                }
            }
            return sb.toString();
        } else {
            return " * ";
        }
    }

    /**
     * Resolves the id through the main entity's getProperty and returns its localized display
     * name. It returns null when the entity, the property or the display name is missing.
     */
    public static String getFiledLocalStr(String entityId, String fieldId) {
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entityId);
        if (mainEntityType != null) {
            DynamicProperty property = mainEntityType.getProperty(fieldId);
            if (property != null && property.getDisplayName() != null) {
                return property.getDisplayName().getLocaleValue();
            }
        }
        return null;
    }
}
