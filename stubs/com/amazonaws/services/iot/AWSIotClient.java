// Stand-in for com.amazonaws.services.iot.AWSIotClient (aws-android-sdk-iot, not served by any registry):
// the AWS IoT control-plane client; the app only builds it and sets its region.
package com.amazonaws.services.iot;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.regions.Region;

public class AWSIotClient {
    private final AWSCredentialsProvider credentialsProvider;
    private Region region;

    public AWSIotClient(AWSCredentialsProvider credentialsProvider) {
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Only stores the region; the SDK client also repoints its endpoint to it.
     */
    public void setRegion(Region region) {
        this.region = region;
    }
}
