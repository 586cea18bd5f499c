// Stand-in for the User Messaging Platform's ConsentRequestParameters: the settings of a consent
// info update (under-age tag, AdMob app id), made with its Builder.
package com.google.android.ump;

public class ConsentRequestParameters {

    private final boolean tagForUnderAgeOfConsent;
    private final String adMobAppId;

    private ConsentRequestParameters(Builder builder) {
        this.tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        this.adMobAppId = builder.adMobAppId;
    }

    public boolean isTagForUnderAgeOfConsent() {
        return tagForUnderAgeOfConsent;
    }

    public String getAdMobAppId() {
        return adMobAppId;
    }

    public static final class Builder {
        private boolean tagForUnderAgeOfConsent;
        private String adMobAppId;

        public Builder() {
        }

        public Builder setTagForUnderAgeOfConsent(boolean tag) {
            this.tagForUnderAgeOfConsent = tag;
            return this;
        }

        public Builder setAdMobAppId(String id) {
            this.adMobAppId = id;
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters(this);
        }
    }
}
