// Stand-in for the Kingdee Cosmic platform (kd.bos): an operation of a form (the source of the operation events).
package kd.bos.form.operate;

public class FormOperate {
    private String operateKey;
    private String entityId;

    public String getOperateKey() { return operateKey; }
    public void setOperateKey(String operateKey) { this.operateKey = operateKey; }
    public String getEntityId() { return entityId; }
    public void setEntityId(String entityId) { this.entityId = entityId; }
}
