// Stand-in for the Kingdee Cosmic platform (kd.bos): a date field (no display format is known here: null).
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) {
        super(name);
    }

    public String getDateFormat() {
        return null;
    }
}
