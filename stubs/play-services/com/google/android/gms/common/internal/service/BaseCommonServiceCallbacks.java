// Stands in for Google Play services (common internal): a type the app only names.
package com.google.android.gms.common.internal.service;

public interface BaseCommonServiceCallbacks {
}
