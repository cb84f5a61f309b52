// Stand-in for the kankan wheel widget (no registry serves it): hears a drag start and end.
package kankan.wheel.widget;

public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
