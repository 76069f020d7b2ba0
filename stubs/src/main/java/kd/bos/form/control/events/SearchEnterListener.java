// Stand-in for the Kingdee Cosmic platform (kd.bos): listener of a search box.
package kd.bos.form.control.events;

import java.util.List;

public interface SearchEnterListener {
    void search(SearchEnterEvent evt);
    List<String> getSearchList(SearchEnterEvent evt);
}
