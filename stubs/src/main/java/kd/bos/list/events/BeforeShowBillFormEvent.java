// Stand-in for the Kingdee Cosmic platform (kd.bos): a list is about to show a bill (new, copy or open); plug-ins adjust its show parameter.
package kd.bos.list.events;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;

public class BeforeShowBillFormEvent extends EventObject {
    private final FormShowParameter parameter;

    public BeforeShowBillFormEvent(Object source, FormShowParameter parameter) {
        super(source);
        this.parameter = parameter;
    }

    public FormShowParameter getParameter() { return parameter; }
}
