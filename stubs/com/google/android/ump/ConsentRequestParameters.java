package com.google.android.ump;

/**
 * Stand-in for the consent SDK's request parameters. The stand-in asks no server, so the
 * parameters carry nothing.
 */
public class ConsentRequestParameters {

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean tagForUnderAgeOfConsent) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
