// Stand-in for Google Play services' geofence: a type only.
package com.google.android.gms.location;

/**
 * Declares none of the real interface's members, such as getRequestId.
 */
public interface Geofence {
}
