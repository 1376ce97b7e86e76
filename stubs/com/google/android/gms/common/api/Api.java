// Stand-in for play-services-base's Api (com.google.android.gms.common.api): names an API that a
// GoogleApiClient is built with (Auth.GOOGLE_SIGN_IN_API) and the type of its options.
package com.google.android.gms.common.api;

public final class Api<O> {
    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
