// Stands in for Google Play services (maps model).
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
}
