package com.zenvenia.redrabbit.api;

import com.sun.net.httpserver.HttpServer;
import com.zenvenia.redrabbit.AppTestCase;
import com.zenvenia.redrabbit.InspectionApp;
import com.zenvenia.redrabbit.model.Inspection;

import org.junit.After;
import org.junit.Test;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import retrofit2.Response;

import static org.junit.Assert.assertEquals;

public class InspectionServiceTest extends AppTestCase {

    private HttpServer server;

    @After
    public void stopServer() {
        server.stop(0);
        System.clearProperty(InspectionApp.PORTAL_URL_PROPERTY);
    }

    @Test
    public void readsTheInspectorsInspectionsFromThePortalTheSettingNames() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/portal/V4GetInspectionsForInspector", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"response\":[{\"InspectionUUID\":\"i-1\",\"Status\":\"scheduled\",\"Type\":\""
                    + query + "\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty(InspectionApp.PORTAL_URL_PROPERTY,
                "http://127.0.0.1:" + server.getAddress().getPort() + "/portal/");

        Response<List<Inspection>> response = ((InspectionApp) context).getInspectionService()
                .getInspections("inspector-1", 1000).execute();

        Inspection inspection = response.body().get(0);
        assertEquals("i-1", inspection.getInspectionUUID());
        assertEquals("Allocated", inspection.getStatus());
        assertEquals("InspectorUUID=inspector-1&AppLastSync=1000", inspection.getType());
    }
}
