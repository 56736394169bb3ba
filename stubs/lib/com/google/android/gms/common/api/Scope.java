// Stand-in for Google Play services' Scope (play-services-base 8.x), used because the Play services
// sign-in service is not present under Robolectric.
package com.google.android.gms.common.api;

public final class Scope {
    private final String scopeUri;

    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    public String getScopeUri() {
        return scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }
}
