// Stand-in for the Kingdee Cosmic platform (kd.bos): arguments of a list's filter container setup.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;

public class FilterContainerInitArgs extends EventObject {
    private final FilterContainerInitEvent event;

    public FilterContainerInitArgs(FilterContainerInitEvent event) {
        super(event.getSource());
        this.event = event;
    }

    public FilterContainerInitEvent getFilterContainerInitEvent() { return event; }
    public List<FilterColumn> getCommonFilterColumns() { return event.getCommonFilterColumns(); }
}
