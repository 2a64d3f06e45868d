/*
 * Calls the app's InspectionsService directly, with no screens, against a new PortalServer started
 * before and stopped after each test. The service comes from the application, so its requests go
 * to the portal URL that StandInServers.startPortal set. The test takes an OAuth token with the
 * password grant, logs in, reads the inspector's inspections, and finally sees a wrong password
 * refused.
 */
package com.zenvenia.redrabbit.api;

import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.Config;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.StandInServers;
import com.zenvenia.redrabbit.model.Auth;
import com.zenvenia.redrabbit.model.Inspection;
import com.zenvenia.redrabbit.model.Inspector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.List;

import retrofit2.Response;
import standin.portal.PortalServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

public class InspectionServiceTest extends AppTestCase {

    private PortalServer portal;

    @Before
    public void startPortal() throws Exception {
        portal = StandInServers.startPortal();
    }

    @After
    public void stopPortal() {
        portal.stop();
    }

    @Test
    public void signsInAndReadsTheInspectorsInspectionsFromThePortal() throws Exception {
        InspectionsService service = ((InspectionApp) context).getInspectionService();
        // Uses the password grant with the client id, secret and scope from Config; execute() runs
        // the request synchronously on the test thread.
        Auth auth = service.oauth(InspectionsService.OAUTH_TOKEN, "password", Config.OAUTH_CLIENT_ID, Config.OAUTH_CLIENT_SECRET,
                StandInServers.LOGIN, StandInServers.PASSWORD, Config.OAUTH_SCOPE).execute().body();
        assertNotNull(auth.getAccessToken());
        Inspector inspector = service.login(StandInServers.LOGIN, StandInServers.PASSWORD).execute().body();
        assertEquals(StandInServers.INSPECTOR_UUID, inspector.getInspectorUUID());

        // The sample data holds two inspections for this inspector, and the first one carries the
        // property reference checked below.
        Response<List<Inspection>> response = service.getInspections(inspector.getInspectorUUID(), 0).execute();

        assertEquals(2, response.body().size());
        assertEquals("12 Oak Street", response.body().get(0).getPropertyReference());
        // A refused login comes back as an unsuccessful response, not as an exception.
        assertFalse(service.login(StandInServers.LOGIN, "wrong").execute().isSuccessful());
    }
}
