// Stand-in for the Kingdee Cosmic platform (kd.bos): a control on a form, made from the form's layout.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public IFormView getView() { return view; }
    public void setView(IFormView view) { this.view = view; }
    public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
}
