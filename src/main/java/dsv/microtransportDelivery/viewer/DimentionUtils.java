/*
 * Converts pixels to sp by dividing by the display's scaledDensity; 42px at 2.0 gives 21sp.
 */
package dsv.microtransportDelivery.viewer;

import android.content.Context;

final class DimentionUtils {

	private DimentionUtils() {
	}

	static float converPixelsToSp(float px, Context context) {
		return px / context.getResources().getDisplayMetrics().scaledDensity;
	}

}
