/*
 * Stand-in for Firebase Installations' token result (a cloud service that can't be reached here).
 */
package com.google.firebase.installations;

public class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
