package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's credential (firebase-auth is not served): the tokens it was made
 * from.
 */
public class AuthCredential {
    public final String idToken;
    public final String accessToken;

    AuthCredential(String idToken, String accessToken) {
        this.idToken = idToken;
        this.accessToken = accessToken;
    }
}
