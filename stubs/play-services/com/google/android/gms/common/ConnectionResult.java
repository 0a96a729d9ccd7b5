// Stands in for Google Play services (common): the connection result type the app names.
package com.google.android.gms.common;

public class ConnectionResult {
}
