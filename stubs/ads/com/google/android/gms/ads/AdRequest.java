// Stand-in for the ads SDK's AdRequest (the ad service can't be had here); see README, stubs/.
package com.google.android.gms.ads;

/** A request for one ad; it carries nothing that this stand-in reads. */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        /**
         * Drops the agent; the SDK's builder keeps it.
         */
        public Builder setRequestAgent(String requestAgent) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
