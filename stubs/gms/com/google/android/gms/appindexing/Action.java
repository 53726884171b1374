// Stand-in for the Google Play services class of the same name (App Indexing). The App Indexing API is not served at
// all, so the project's calls to it compile against this and do nothing visible. A user action (viewing a page).
package com.google.android.gms.appindexing;

public final class Action extends Thing {
    public static final String TYPE_VIEW = "http://schema.org/ViewAction";
    public static final String STATUS_TYPE_COMPLETED = "http://schema.org/CompletedActionStatus";

    private Action() {
    }

    /**
     * The builder keeps none of its arguments, so build gives an empty Action, unlike Play
     * services.
     */
    public static final class Builder {
        public Builder(String actionType) {
        }

        public Builder setObject(Thing thing) {
            return this;
        }

        public Builder setActionStatus(String actionStatus) {
            return this;
        }

        public Action build() {
            return new Action();
        }
    }
}
