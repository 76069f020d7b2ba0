// Stand-in for the Kingdee Cosmic platform (kd.bos): a saved data entity is being loaded into the model.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;

public class LoadDataEventArgs extends EventObject {
    public LoadDataEventArgs(Object source) { super(source); }
}
