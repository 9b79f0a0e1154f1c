package com.google.firebase.auth;

/**
 * Stand-in for Firebase Auth's signed-in user (firebase-auth is not served): the credential the
 * user signed in with.
 */
public class FirebaseUser {
    public final AuthCredential credential;

    FirebaseUser(AuthCredential credential) {
        this.credential = credential;
    }
}
