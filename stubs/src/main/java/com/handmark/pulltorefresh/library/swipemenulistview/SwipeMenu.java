/* Stand-in for SwipeMenuListView's SwipeMenu (not served by any registry): the items of one row's
 * swipe menu, filled by the SwipeMenuCreator. */
package com.handmark.pulltorefresh.library.swipemenulistview;

import java.util.ArrayList;
import java.util.List;

public class SwipeMenu {
    final List<SwipeMenuItem> items = new ArrayList<>();

    SwipeMenu() {
    }

    public void addMenuItem(SwipeMenuItem item) {
        items.add(item);
    }
}
