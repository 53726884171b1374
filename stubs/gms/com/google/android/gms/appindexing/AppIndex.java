// Stand-in for the Google Play services class of the same name (App Indexing). The App Indexing API is not served at
// all, so starting and ending an action records nothing anywhere.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public final class AppIndex {
    public static final Api API = new Api();
    public static final AppIndexApi AppIndexApi = new AppIndexApi();

    private AppIndex() {
    }

    /**
     * start and end do nothing here, unlike Play services, which records the action.
     */
    public static final class AppIndexApi {
        private AppIndexApi() {
        }

        public void start(GoogleApiClient client, Action action) {
        }

        public void end(GoogleApiClient client, Action action) {
        }
    }
}
