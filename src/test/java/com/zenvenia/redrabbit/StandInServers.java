/*
 * startPortal starts a new PortalServer from the sample data on every call and publishes its base
 * URL through the system property the app reads; callers stop it themselves. aws starts one
 * AwsServer lazily, guarded by synchronized so concurrent callers share it, then points the AWS
 * SDK's region list at the server's regions file and makes every HTTPS connection in the JVM use
 * the server's trusting socket factory. That server is never stopped here.
 */
package com.zenvenia.redrabbit;

import com.amazonaws.regions.RegionUtils;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;

import standin.aws.AwsServer;
import standin.portal.PortalServer;

/**
 * Starts the stand-ins in this test run and points the app at them through its settings: a new
 * portal with the sample data for each test, and one S3 and Cognito stand-in for the run, since the
 * AWS SDK reads its regions once.
 */
public final class StandInServers {

    /**
     * These match the portal's sample data: signing in with LOGIN and PASSWORD returns
     * INSPECTOR_UUID, as InspectionServiceTest checks.
     */
    public static final String INSPECTOR_UUID = "5d1c3b2a-0007-4e6f-9a10-1a2b3c4d5e01";
    public static final String LOGIN = "ann";
    public static final String PASSWORD = "oak-street-42";

    private static AwsServer aws;

    private StandInServers() {
    }

    public static PortalServer startPortal() throws IOException {
        PortalServer portal = PortalServer.start(new File("stubs/portal/sample-data.json"), 0);
        System.setProperty(InspectionApp.PORTAL_URL_PROPERTY, portal.getBaseUrl());
        return portal;
    }

    public static synchronized AwsServer aws() throws IOException, GeneralSecurityException {
        if (aws == null) {
            aws = AwsServer.start(new File("target/standins-test"), 0);
            // The override has to be set before RegionUtils.init, which reloads the region list
            // from that file.
            System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", aws.getRegionsFile().getPath());
            RegionUtils.init();
            // A JVM-wide default, so every later HttpsURLConnection in the run uses it, not only
            // the AWS calls.
            HttpsURLConnection.setDefaultSSLSocketFactory(aws.trustingContext().getSocketFactory());
        }
        return aws;
    }
}
