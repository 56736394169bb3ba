// Stand-in for Google Play services' Plus sign-in API (play-services-plus 8.x), used because the Play
// services sign-in service is not present under Robolectric. The signed-in account is the device's
// first "com.google" account in AccountManager; its name is the e-mail.
package com.google.android.gms.plus;

import android.accounts.AccountManager;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.model.people.Person;

public final class Plus {
    public static final Api<PlusOptions> API = new Api<>("Plus.API");
    public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");
    public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

    public static final Account AccountApi = client -> {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        android.accounts.Account[] accounts = AccountManager.get(client.getContext()).getAccountsByType("com.google");
        return accounts.length == 0 ? null : accounts[0].name;
    };

    /** The person is made from the account: a numeric id derived from the e-mail and the part before '@' as name. */
    public static final People PeopleApi = client -> {
        final String email = AccountApi.getAccountName(client);
        if (email == null) {
            return null;
        }
        return new Person() {
            @Override
            public String getId() {
                return String.valueOf(100000000000L + (email.hashCode() & 0xffffffffL));
            }

            @Override
            public String getDisplayName() {
                return email.indexOf('@') > 0 ? email.substring(0, email.indexOf('@')) : email;
            }
        };
    };

    private Plus() {
    }

    public static final class PlusOptions implements Api.ApiOptions.Optional {
        private PlusOptions() {
        }
    }
}
