/*
 * Single-method callback receiving the new active state as a boolean.
 */
package dsv.microtransportDelivery.viewer;

public interface OnStateChangeListener {
	void onStateChange(boolean active);
}
