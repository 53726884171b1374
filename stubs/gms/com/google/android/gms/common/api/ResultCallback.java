// Stand-in for the Google Play services interface of the same name (play-services-basement), not available on this
// machine. Receives the result of a Play services call.
package com.google.android.gms.common.api;

public interface ResultCallback<R> {
    void onResult(R result);
}
