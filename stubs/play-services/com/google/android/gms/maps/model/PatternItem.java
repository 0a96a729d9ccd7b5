// Stands in for Google Play services (maps model): one element of a stroke pattern.
package com.google.android.gms.maps.model;

public class PatternItem {
}
