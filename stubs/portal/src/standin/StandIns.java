/*
 * Starts the stand-ins of this folder on this machine: the portal (with the data file given, on
 * port 8080) and S3 with Cognito (HTTPS on port 8443, files in target/standins), and prints the
 * settings that point the app at them.
 */
package standin;

import standin.aws.AwsServer;
import standin.portal.PortalServer;

import java.io.File;
import java.io.IOException;

public class StandIns {

    public static void main(String[] args) throws IOException {
        AwsServer aws = AwsServer.start(new File("target/standins"), 8443);
        PortalServer portal = PortalServer.start(new File(args.length > 0 ? args[0] : "stubs/portal/sample-data.json"), 8080);
        System.out.println("Stand-ins running. Point the app at them with:\n"
                + "  -Dredrabbit.portal.url=" + portal.getBaseUrl() + "\n"
                + "  -Dcom.amazonaws.regions.RegionUtils.fileOverride=" + aws.getRegionsFile().getAbsolutePath() + "\n"
                + "  -Djavax.net.ssl.trustStore=" + aws.getTrustStore().getAbsolutePath() + " -Djavax.net.ssl.trustStorePassword=standin");
    }
}
