// Stand-in for the kankan wheel widget (no registry serves it): hears the current item change.
package kankan.wheel.widget;

public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
