// Stand-in for the Google Play services class of the same name (play-services-basement), not available on this
// machine. Names an API (AppIndex.API, LocationServices.API) that GoogleApiClient.Builder.addApi connects to.
package com.google.android.gms.common.api;

public final class Api {
}
