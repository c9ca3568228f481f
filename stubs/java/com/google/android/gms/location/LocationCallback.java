// Stand-in for the fused location provider library, which needs a services app that is not here:
// receives location updates.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public abstract void onLocationResult(LocationResult locationResult);
}
