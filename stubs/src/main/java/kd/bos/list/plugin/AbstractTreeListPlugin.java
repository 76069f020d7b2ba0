// Stand-in for the Kingdee Cosmic platform (kd.bos): base of tree-list plug-ins.
package kd.bos.list.plugin;

public class AbstractTreeListPlugin extends AbstractListPlugin {
}
