package com.google.firebase.remoteconfig;

/**
 * Stand-in for the Firebase Remote Config settings, which no package registry serves. Written
 * from RemoteConfigManager (Builder().setDeveloperModeEnabled(..).build()). With no config
 * server, developer mode (unthrottled fetches) changes nothing.
 */
public class FirebaseRemoteConfigSettings {

    private final boolean developerModeEnabled;

    private FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public static class Builder {

        private boolean developerModeEnabled;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(developerModeEnabled);
        }
    }
}
