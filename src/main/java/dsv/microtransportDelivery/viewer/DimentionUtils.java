package dsv.microtransportDelivery.viewer;

import android.content.Context;

final class DimentionUtils {

	private DimentionUtils() {
	}

	static float converPixelsToSp(float px, Context context) {
		float sp = px / context.getResources().getDisplayMetrics().scaledDensity;

		return sp;
	}

}
