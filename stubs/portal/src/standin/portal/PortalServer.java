/*
 * Stand-in for the inspections web portal, which can't be had here. A small HTTP server on this
 * machine that answers every endpoint of the app's InspectionsService from a store loaded from a
 * JSON file (sample-data.json beside this folder): sign-in, the inspector's inspections, one
 * inspection with its checklist or defects, property search, default checklist sets, deleted
 * objects and the app version. Uploaded inspections, areas, items, defects, photos, statuses,
 * dates and push tokens are written to the store, so later reads show them.
 *
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=standin.portal.PortalServer \
 *        -Dexec.args="stubs/portal/sample-data.json 8080"
 */
package standin.portal;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PortalServer {

    private final JsonObject store;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();

    private PortalServer(JsonObject store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the portal with the data of the file; port 0 takes a free port. */
    public static PortalServer start(File data, int port) throws IOException {
        try (Reader reader = Files.newBufferedReader(data.toPath(), StandardCharsets.UTF_8)) {
            return new PortalServer(JsonParser.parseReader(reader).getAsJsonObject(), port);
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        PortalServer portal = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Portal stand-in at " + portal.getBaseUrl());
    }

    // ---- requests ----

    private static final class Reply {
        final int code;
        final JsonElement body;

        Reply(int code, JsonElement body) {
            this.code = code;
            this.body = body;
        }
    }

    private static Reply ok(JsonElement body) {
        return new Reply(200, body);
    }

    private static Reply error(int code, String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return new Reply(code, body);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Map<String, List<String>> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params);
            } else if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            String path = exchange.getRequestURI().getPath();
            synchronized (store) {
                reply = route(path.substring(path.lastIndexOf('/', path.length() - 2) + 1), new Params(params),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (RuntimeException e) {
            reply = error(400, String.valueOf(e.getMessage()));
        }
        byte[] bytes = new Gson().toJson(reply.body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String endpoint, Params p, String authorization) {
        switch (endpoint) {
            case "token": return oauth(p);
            case "V3AppLogin": return login(p);
            case "inspector": return profile(authorization);
            case "V4GetInspectionsForInspector": return inspections(p);
            case "V4GetInspectionByID": return inspection(p);
            case "V4GetPropertyDetails": return property(p);
            case "V4SearchProperties": return searchProperties(p);
            case "V3GetDefaultChecklistSets": return changedSince(array("defaultChecklistSets"), "LastUpdatedOn", p.number("AppLastSync"));
            case "V3GetDeletedObjects": return changedSince(array("deletedObjects"), "DeletedOn_EpochDate", p.number("AppLastSync"));
            case "V2GetLatestAppVersion": return ok(store.get("appVersion"));
            case "V4PostInspection": return postInspection(p);
            case "V3PostInspectionArea": return postArea(p);
            case "V3PostChecklistItem": return postChecklistItem(p);
            case "V3PostChecklistItemPhoto": return postChecklistItemPhoto(p);
            case "V2PostDefect": return postDefect(p);
            case "V2PostPhoto": return postPhoto(p);
            case "V3PostStatusUpdate": return updateInspection(p, "Status", p.text("Status"));
            case "V3PostInspectionDateUpdate": return updateInspection(p, "DateAndTime", p.number("InspectionDateAndTime"));
            case "V3PostFCMToken": return postToken(p);
            default: return error(404, "No endpoint " + endpoint);
        }
    }

    // ---- sign-in ----

    private JsonObject inspectorByLogin(String login, String password) {
        for (JsonElement e : array("inspectors")) {
            JsonObject inspector = e.getAsJsonObject();
            if (inspector.get("login").getAsString().equalsIgnoreCase(login)
                    && inspector.get("password").getAsString().equals(password)) {
                return inspector;
            }
        }
        return null;
    }

    /** The inspector as the app reads it: without the login and password. */
    private static JsonObject publicInspector(JsonObject inspector) {
        JsonObject copy = inspector.deepCopy();
        copy.remove("login");
        copy.remove("password");
        return copy;
    }

    private Reply oauth(Params p) {
        JsonObject client = store.getAsJsonObject("oauthClient");
        // Any grant_type but password gets 401 invalid_client, where OAuth 2.0 answers 400
        // unsupported_grant_type; client_id must be numeric here, and a non-numeric one ends as a
        // 400 from handle.
        if (!"password".equals(p.text("grant_type")) || p.number("client_id") != client.get("id").getAsLong()
                || !client.get("secret").getAsString().equals(p.text("client_secret"))) {
            return error(401, "invalid_client");
        }
        JsonObject inspector = inspectorByLogin(p.text("username"), p.text("password"));
        if (inspector == null) {
            return error(400, "invalid_grant");
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, inspector.get("InspectorUUID").getAsString());
        JsonObject auth = new JsonObject();
        auth.addProperty("access_token", token);
        auth.addProperty("token_type", "Bearer");
        // Sent as the string "3600", though OAuth 2.0 gives expires_in as a number; the access
        // token itself never expires here, and the refresh token is not stored.
        auth.addProperty("expires_in", "3600");
        auth.addProperty("refresh_token", UUID.randomUUID().toString());
        return ok(auth);
    }

    private Reply login(Params p) {
        JsonObject inspector = inspectorByLogin(p.text("ApplicationLoginName"), p.text("ApplicationPassword"));
        return inspector == null ? error(401, "Wrong user name or password") : ok(publicInspector(inspector));
    }

    private Reply profile(String authorization) {
        String uuid = authorization == null ? null : tokens.get(authorization.replaceFirst("(?i)^Bearer ", ""));
        JsonObject inspector = find(array("inspectors"), "InspectorUUID", uuid);
        return inspector == null ? error(401, "Not signed in") : ok(publicInspector(inspector));
    }

    // ---- reads ----

    private Reply inspections(Params p) {
        JsonArray list = new JsonArray();
        long since = p.number("AppLastSync");
        for (JsonElement e : array("inspections")) {
            JsonObject inspection = e.getAsJsonObject();
            if (inspection.get("InspectorUUID").getAsString().equals(p.text("InspectorUUID"))
                    && (since <= 0 || inspection.get("DateLastModified").getAsLong() > since)) {
                JsonObject row = inspection.deepCopy();
                row.remove("InspectionArea_APIs");
                row.remove("Defect_APIs");
                row.remove("Photo_APIs");
                row.remove("Signatures");
                list.add(row);
            }
        }
        return ok(list);
    }

    private Reply inspection(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null || !inspection.get("InspectorUUID").getAsString().equals(p.text("InspectorUUID"))) {
            return error(404, "No such inspection");
        }
        JsonObject copy = inspection.deepCopy();
        copy.remove("Signatures");
        return ok(copy);
    }

    private Reply property(Params p) {
        JsonObject property = find(array("properties"), "PropertyUUID", p.text("PropertyUUID"));
        return property == null ? error(404, "No such property") : ok(property);
    }

    private Reply searchProperties(Params p) {
        String text = p.text("PropertySearchText").toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonElement e : array("properties")) {
            JsonObject property = e.getAsJsonObject();
            String address = property.get("PropertyName").getAsString() + " " + property.get("AddressLine1").getAsString()
                    + " " + property.get("AddressCity").getAsString();
            if (address.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(property);
            }
        }
        return ok(found);
    }

    private static Reply changedSince(JsonArray rows, String timeField, long since) {
        JsonArray changed = new JsonArray();
        for (JsonElement row : rows) {
            if (since <= 0 || row.getAsJsonObject().get(timeField).getAsLong() > since) {
                changed.add(row);
            }
        }
        return ok(changed);
    }

    // ---- writes ----

    private Reply postInspection(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null) {
            inspection = new JsonObject();
            inspection.addProperty("InspectionUUID", p.text("InspectionUUID"));
            inspection.addProperty("InspectionID", array("inspections").size() + 1000);
            inspection.addProperty("Status", "Allocated");
            array("inspections").add(inspection);
        }
        if (p.bool("NewProperty") && find(array("properties"), "PropertyUUID", p.text("PropertyUUID")) == null) {
            JsonObject property = new JsonObject();
            for (String field : new String[]{"PropertyUUID", "PropertyName", "AddressLine1", "AddressLine2", "AddressLine3",
                    "AddressCity", "AddressProvince", "AddressCountry", "AddressPostalCode", "LandlordFirstName",
                    "LandlordLastName", "LandlordEmail", "LandlordMobile"}) {
                property.addProperty(field, p.text(field));
            }
            property.addProperty("LandlordFullName", p.text("LandlordFirstName") + " " + p.text("LandlordLastName"));
            property.add("TenantRecord_APIs", new JsonArray());
            array("properties").add(property);
        }
        copyText(p, inspection, "InspectorUUID", "PropertyUUID", "PropertyName", "TenantEmail", "TenantMobile",
                "GeneralComments", "Type");
        inspection.addProperty("DateAndTime", p.number("DateAndTime"));
        inspection.addProperty("TenantId", p.number("TenantID"));
        inspection.addProperty("Tenant", (p.text("TenantFirstName") + " " + p.text("TenantLastName")).trim());
        JsonArray signatures = new JsonArray();
        List<String> uuids = p.all("SignatureUUID[]");
        for (int i = 0; i < uuids.size(); i++) {
            JsonObject signature = new JsonObject();
            signature.addProperty("SignatureUUID", uuids.get(i));
            signature.addProperty("SignatoryGroup", p.all("SignatoryGroup[]").get(i));
            signature.addProperty("SignatoryName", p.all("SignatoryName[]").get(i));
            signature.addProperty("SignedOn", Long.parseLong(p.all("SignedOn[]").get(i)));
            signature.addProperty("Png", p.files.get(uuids.get(i) + ".png"));
            signatures.add(signature);
        }
        inspection.add("Signatures", signatures);
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postArea(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null) {
            return error(404, "No such inspection");
        }
        JsonArray areas = child(inspection, "InspectionArea_APIs");
        JsonObject area = find(areas, "InspectionAreaUUID", p.text("InspectionAreaUUID"));
        if ("Yes".equals(p.text("DeleteArea"))) {
            areas.remove(area);
        } else {
            if (area == null) {
                area = new JsonObject();
                area.add("ChecklistItem_APIs", new JsonArray());
                areas.add(area);
            }
            copyText(p, area, "InspectionUUID", "InspectionAreaUUID", "AreaName", "PropertyName");
            area.addProperty("SequenceNumber", p.number("SequenceNumber"));
            area.addProperty("CreatedOn", p.number("CreatedOn"));
            area.addProperty("LastUpdatedOn", System.currentTimeMillis());
            inspection.addProperty("ReportingType", "Checklist");
        }
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postChecklistItem(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        JsonObject area = inspection == null ? null
                : find(child(inspection, "InspectionArea_APIs"), "InspectionAreaUUID", p.text("InspectionAreaUUID"));
        if (area == null) {
            return error(404, "No such area");
        }
        JsonArray items = child(area, "ChecklistItem_APIs");
        JsonObject item = find(items, "ChecklistItemUUID", p.text("ChecklistItemUUID"));
        if ("Yes".equals(p.text("DeleteItem"))) {
            items.remove(item);
        } else {
            if (item == null) {
                item = new JsonObject();
                item.add("ChecklistItemPhoto_APIs", new JsonArray());
                items.add(item);
            }
            copyText(p, item, "ChecklistItemUUID", "InspectionAreaUUID", "InspectionUUID", "Item", "Cleanliness", "Damage",
                    "Functioning", "Comments", "Recommendation", "Verified");
            for (String field : new String[]{"SequenceNumber", "LastUpdatedOn", "LastVerifiedOn", "CreatedOn"}) {
                item.addProperty(field, p.number(field));
            }
        }
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postChecklistItemPhoto(Params p) {
        JsonObject item = null;
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection != null) {
            JsonObject area = find(child(inspection, "InspectionArea_APIs"), "InspectionAreaUUID", p.text("InspectionAreaUUID"));
            item = area == null ? null : find(child(area, "ChecklistItem_APIs"), "ChecklistItemUUID", p.text("ChecklistItemUUID"));
        }
        if (item == null) {
            return error(404, "No such checklist item");
        }
        JsonArray photos = child(item, "ChecklistItemPhoto_APIs");
        JsonObject photo = find(photos, "PhotoUUID", p.text("PhotoUUID"));
        if ("Yes".equals(p.text("DeletePhoto"))) {
            photos.remove(photo);
        } else {
            if (photo == null) {
                photo = new JsonObject();
                photos.add(photo);
            }
            copyText(p, photo, "PhotoUUID", "ChecklistItemUUID", "InspectionUUID", "PropertyUUID", "Name", "OriginPhotoUUID",
                    "OriginInspectionUUID", "OriginInspectionType", "DocumentURL", "S3ObjectKey", "S3BucketName");
            for (String field : new String[]{"OriginInspectionDate", "S3UploadedOn", "CreatedOn"}) {
                photo.addProperty(field, p.number(field));
            }
        }
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postDefect(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null) {
            return error(404, "No such inspection");
        }
        JsonArray defects = child(inspection, "Defect_APIs");
        JsonObject defect = find(defects, "DefectUUID", p.text("DefectUUID"));
        if (defect == null) {
            defect = new JsonObject();
            defects.add(defect);
        }
        copyText(p, defect, "DefectUUID", "InspectionUUID", "PropertyUUID", "DefectStatus", "DefectDescription",
                "DefectLocation", "ToBeActioned", "DefectItem", "DefectCause", "InspectorComments", "InspectionType");
        defect.addProperty("InspectionDate", p.number("InspectionDate"));
        defect.addProperty("DefectDate", p.number("DefectDate"));
        defect.addProperty("DateLastModified", System.currentTimeMillis());
        inspection.addProperty("ReportingType", "Defects");
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postPhoto(Params p) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null) {
            return error(404, "No such inspection");
        }
        JsonArray photos = child(inspection, "Photo_APIs");
        JsonObject photo = find(photos, "PhotoUUID", p.text("PhotoUUID"));
        if (photo == null) {
            photo = new JsonObject();
            photos.add(photo);
        }
        copyText(p, photo, "PhotoUUID", "PropertyUUID", "InspectionUUID", "DefectUUID", "Name", "DocumentURL",
                "S3BucketName", "S3ObjectKey");
        photo.addProperty("CreatedOn", p.number("SnapTime"));
        photo.addProperty("S3UploadedOn", p.number("S3UploadedOn"));
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply updateInspection(Params p, String field, Object value) {
        JsonObject inspection = find(array("inspections"), "InspectionUUID", p.text("InspectionUUID"));
        if (inspection == null || !inspection.get("InspectorUUID").getAsString().equals(p.text("InspectorUUID"))) {
            return error(404, "No such inspection");
        }
        if (value instanceof Number) {
            inspection.addProperty(field, (Number) value);
        } else {
            inspection.addProperty(field, (String) value);
        }
        touch(inspection);
        return ok(new JsonObject());
    }

    private Reply postToken(Params p) {
        if (find(array("inspectors"), "InspectorUUID", p.text("InspectorUUID")) == null) {
            return error(401, "Unknown inspector");
        }
        JsonObject device = new JsonObject();
        copyText(p, device, "InspectorUUID", "DeviceID", "FireBaseToken", "Platform", "Version", "DeviceName");
        JsonArray devices = child(store, "devices");
        devices.remove(find(devices, "DeviceID", p.text("DeviceID")));
        devices.add(device);
        return ok(new JsonObject());
    }

    // ---- store helpers ----

    private JsonArray array(String name) {
        return child(store, name);
    }

    private static JsonArray child(JsonObject parent, String name) {
        if (!parent.has(name) || !parent.get(name).isJsonArray()) {
            parent.add(name, new JsonArray());
        }
        return parent.getAsJsonArray(name);
    }

    private static JsonObject find(JsonArray rows, String field, String value) {
        for (JsonElement row : rows) {
            JsonElement key = row.getAsJsonObject().get(field);
            if (value != null && key != null && !key.isJsonNull() && value.equals(key.getAsString())) {
                return row.getAsJsonObject();
            }
        }
        return null;
    }

    private static void copyText(Params p, JsonObject target, String... fields) {
        for (String field : fields) {
            if (p.has(field)) {
                target.addProperty(field, p.text(field));
            }
        }
    }

    private static void touch(JsonObject inspection) {
        if (inspection != null) {
            inspection.addProperty("DateLastModified", System.currentTimeMillis());
        }
    }

    // ---- request parsing ----

    private static final class Params {
        final Map<String, List<String>> values;
        final Map<String, String> files = new HashMap<>();

        Params(Map<String, List<String>> values) {
            this.values = values;
            for (Map.Entry<String, List<String>> entry : values.entrySet()) {
                if (entry.getKey().startsWith("file:")) {
                    files.put(entry.getKey().substring(5), entry.getValue().get(0));
                }
            }
        }

        boolean has(String name) {
            return values.containsKey(name);
        }

        String text(String name) {
            return has(name) ? values.get(name).get(0) : "";
        }

        List<String> all(String name) {
            return has(name) ? values.get(name) : new ArrayList<>();
        }

        long number(String name) {
            return text(name).isEmpty() ? 0 : Long.parseLong(text(name));
        }

        boolean bool(String name) {
            return Boolean.parseBoolean(text(name));
        }
    }

    private static void parseForm(String form, Map<String, List<String>> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        }
    }

    /** Text parts go in under their names; file parts under "file:" and their file names, as Base64. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> params) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2);
            String name = headerValue(headers, "name");
            String fileName = headerValue(headers, "filename");
            if (fileName != null) {
                params.computeIfAbsent("file:" + fileName, k -> new ArrayList<>())
                        .add(Base64.getEncoder().encodeToString(content.getBytes(StandardCharsets.ISO_8859_1)));
            } else if (name != null) {
                params.computeIfAbsent(name, k -> new ArrayList<>())
                        .add(new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
    }

    private static String headerValue(String headers, String key) {
        int at = headers.indexOf(" " + key + "=\"");
        if (at < 0) {
            at = headers.indexOf(";" + key + "=\"");
        }
        if (at < 0) {
            return null;
        }
        int start = at + key.length() + 3;
        return headers.substring(start, headers.indexOf('"', start));
    }
}
