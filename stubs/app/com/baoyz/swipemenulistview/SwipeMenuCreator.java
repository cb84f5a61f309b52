// Stand-in for the swipe-menu list library (no registry serves it): builds each row's menu.
package com.baoyz.swipemenulistview;

public interface SwipeMenuCreator {
	void create(SwipeMenu menu);
}
