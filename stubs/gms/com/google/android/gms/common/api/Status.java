// Stand-in for the Google Play services class of the same name (play-services-basement), not available on this
// machine. The result of a Play services call; the project only names the type (ResultCallback<Status>).
package com.google.android.gms.common.api;

/**
 * Empty here, unlike Play services.
 */
public final class Status {
}
