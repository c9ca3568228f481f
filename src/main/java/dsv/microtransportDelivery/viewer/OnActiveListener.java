/*
 * Single-method callback, onActive, taking no arguments and returning nothing.
 */
package dsv.microtransportDelivery.viewer;

public interface OnActiveListener {
	public void onActive();
	}
