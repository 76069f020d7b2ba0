// Stand-in for the Kingdee Cosmic platform (kd.bos): the rows selected in a list.
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
}
