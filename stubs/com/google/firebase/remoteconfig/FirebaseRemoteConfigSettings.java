package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings and their Builder (firebase-config is not
 * served); the app builds them with no setting.
 */
public class FirebaseRemoteConfigSettings {

    /**
     * Lacks the real Builder's setters, such as setMinimumFetchIntervalInSeconds.
     */
    public static class Builder {
        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
