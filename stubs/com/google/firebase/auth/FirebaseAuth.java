package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Auth (firebase-auth is not served). No Firebase server checks the Google
 * id token: a credential with one signs the user in, one without fails, and signOut clears the
 * user.
 */
public class FirebaseAuth {
    private static FirebaseAuth instance;
    private FirebaseUser currentUser;

    /**
     * The real getInstance throws without an initialized FirebaseApp, and this one never does.
     */
    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) instance = new FirebaseAuth();
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<FirebaseUser> signInWithCredential(AuthCredential credential) {
        if (credential.idToken == null || credential.idToken.isEmpty()) {
            return Tasks.forException(new IllegalArgumentException("The credential has no id token"));
        }
        currentUser = new FirebaseUser(credential);
        // The task is already complete on return, while a real sign-in finishes later.
        return Tasks.forResult(currentUser);
    }

    public void signOut() {
        currentUser = null;
    }
}
