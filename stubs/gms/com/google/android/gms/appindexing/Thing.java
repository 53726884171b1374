// Stand-in for the Google Play services class of the same name (App Indexing). The App
// Indexing API is not served at all, so the project's calls to it compile against this and do nothing visible.
// A thing a user action is about (a page with a name and URL).
package com.google.android.gms.appindexing;

import android.net.Uri;

public class Thing {
    Thing() {
    }

    /**
     * The builder keeps no name or URL, unlike Play services.
     */
    public static final class Builder {
        public Builder setName(String name) {
            return this;
        }

        public Builder setUrl(Uri url) {
            return this;
        }

        public Thing build() {
            return new Thing();
        }
    }
}
