// Stand-in for the Kingdee Cosmic platform (kd.bos): the plug-ins of a view, in order.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() { return plugIns; }
    public void addPlugIn(IFormPlugin plugIn) { plugIns.add(plugIn); }
}
