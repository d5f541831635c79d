// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings, written for this project:
// the settings are only logged, since the stand-in fetches from a local file.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    private final boolean developerModeEnabled;
    private final long minimumFetchIntervalInSeconds;

    private FirebaseRemoteConfigSettings(Builder builder) {
        developerModeEnabled = builder.developerModeEnabled;
        minimumFetchIntervalInSeconds = builder.minimumFetchIntervalInSeconds;
    }

    @Override
    public String toString() {
        return "developer mode " + developerModeEnabled + ", minimum fetch interval "
                + minimumFetchIntervalInSeconds + " s";
    }

    public static class Builder {
        private boolean developerModeEnabled;
        /**
         * This starts at 0 when unset, while Firebase's builder defaults the minimum fetch
         * interval to 12 hours.
         */
        private long minimumFetchIntervalInSeconds;

        public Builder setDeveloperModeEnabled(boolean enabled) {
            developerModeEnabled = enabled;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalInSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(this);
        }
    }
}
