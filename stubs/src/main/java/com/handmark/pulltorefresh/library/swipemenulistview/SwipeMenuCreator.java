/* Stand-in for SwipeMenuListView's SwipeMenuCreator (not served by any registry): fills the swipe
 * menu of each row that SwipeMenuListView makes. */
package com.handmark.pulltorefresh.library.swipemenulistview;

public interface SwipeMenuCreator {
    void create(SwipeMenu menu);
}
