/*
 * Stand-in for com.google.android.gms.common.api.Api of Google Play services, which does not run under
 * Robolectric. Names an API (such as LocationServices.API) that a GoogleApiClient is built with.
 */
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        final class NoOptions implements ApiOptions {
            private NoOptions() {
            }
        }
    }

    private final String name;

    /**
     * Takes only a name; the real constructor also takes a client builder and a client key.
     */
    public Api(String name) {
        this.name = name;
    }
}
