// Stand-in for the Kingdee Cosmic platform (kd.bos): a form plug-in.
package kd.bos.form.plugin;

public interface IFormPlugin {
    String getPluginName();
}
