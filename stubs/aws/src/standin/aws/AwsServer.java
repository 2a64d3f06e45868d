/*
 * Stand-in for Amazon S3 and Cognito Identity in eu-west-1, which can't be had here. One HTTPS
 * server on this machine, with a certificate for 127.0.0.1 made by keytool at start:
 * - S3: PutObject (raw or aws-chunked bodies; the reply's ETag is the MD5 of the data) and
 *   GetObject, path-style, objects kept in memory.
 * - Cognito Identity (a sign-in service, so a plain stand-in): GetId hands out an identity id and
 *   GetCredentialsForIdentity temporary keys.
 * It writes an AWS SDK regions file that points eu-west-1's s3 and cognito-identity at it, and a
 * trust store for its certificate. A run uses them with
 *   -Dcom.amazonaws.regions.RegionUtils.fileOverride=<dir>/regions.xml
 *   -Djavax.net.ssl.trustStore=<dir>/truststore.p12 -Djavax.net.ssl.trustStorePassword=standin
 */
package standin.aws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AwsServer {

    private static final char[] PASSWORD = "standin".toCharArray();

    private final HttpsServer server;
    private final File directory;
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    private AwsServer(File directory, int port) throws IOException, GeneralSecurityException, InterruptedException {
        this.directory = directory;
        directory.mkdirs();
        File keyStoreFile = new File(directory, "standin.p12");
        if (!keyStoreFile.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=127.0.0.1",
                    "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12", "-keystore", keyStoreFile.getPath(),
                    "-storepass", "standin", "-keypass", "standin").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IOException("keytool could not make the certificate");
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, PASSWORD);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin", keyStore.getCertificate("standin"));
        try (OutputStream out = new FileOutputStream(getTrustStore())) {
            trustStore.store(out, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        String endpoint = "127.0.0.1:" + server.getAddress().getPort();
        Files.write(getRegionsFile().toPath(), ("<XmlFile><Regions><Region><Name>eu-west-1</Name>"
                + endpoint("s3", endpoint) + endpoint("cognito-identity", endpoint)
                + "</Region></Regions></XmlFile>").getBytes(StandardCharsets.UTF_8));
    }

    private static String endpoint(String service, String hostname) {
        return "<Endpoint><ServiceName>" + service + "</ServiceName><Http>false</Http><Https>true</Https><Hostname>"
                + hostname + "</Hostname></Endpoint>";
    }

    /** Starts the stand-in, keeping its certificate, trust store and regions file in the folder; port 0 takes a free port. */
    public static AwsServer start(File directory, int port) throws IOException {
        try {
            return new AwsServer(directory, port);
        } catch (GeneralSecurityException | InterruptedException e) {
            throw new IOException(e);
        }
    }

    public File getRegionsFile() {
        return new File(directory, "regions.xml");
    }

    public File getTrustStore() {
        return new File(directory, "truststore.p12");
    }

    /** An SSL context that trusts this stand-in's certificate. */
    public SSLContext trustingContext() throws IOException, GeneralSecurityException {
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(getTrustStore())) {
            trustStore.load(in, PASSWORD);
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trustStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        return ssl;
    }

    /** The stored object, or null. */
    public byte[] getObject(String bucket, String key) {
        return objects.get(bucket + "/" + key);
    }

    /** The stored objects, as "bucket/key". */
    public java.util.Set<String> objectKeys() {
        return objects.keySet();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        AwsServer aws = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8443);
        System.out.println("S3 and Cognito stand-in at https://127.0.0.1:" + aws.server.getAddress().getPort()
                + "; regions file " + aws.getRegionsFile() + ", trust store " + aws.getTrustStore());
    }

    // ---- requests ----

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        // Signatures and credentials are never checked, unlike S3 and Cognito, and any request
        // with X-Amz-Target counts as Cognito whatever its path.
        String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        if (target != null) {
            cognito(exchange, target.substring(target.indexOf('.') + 1), new String(body, StandardCharsets.UTF_8));
            return;
        }
        // The whole decoded path, "bucket/key", is the map key; no bucket has to exist first,
        // where S3 would answer NoSuchBucket.
        String key = exchange.getRequestURI().getPath().substring(1);
        switch (exchange.getRequestMethod()) {
            case "PUT":
                String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
                byte[] data = sha != null && sha.startsWith("STREAMING-") ? decodeChunks(body) : body;
                objects.put(key, data);
                exchange.getResponseHeaders().set("ETag", "\"" + md5(data) + "\"");
                exchange.sendResponseHeaders(200, -1);
                break;
            case "GET":
                byte[] object = objects.get(key);
                if (object == null) {
                    reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code><Message>No such key</Message></Error>");
                } else {
                    exchange.getResponseHeaders().set("ETag", "\"" + md5(object) + "\"");
                    exchange.sendResponseHeaders(200, object.length);
                    exchange.getResponseBody().write(object);
                }
                break;
            // HEAD, DELETE and other methods get 405 here, though S3 supports them, and no
            // Content-Type or metadata is kept with an object.
            default:
                reply(exchange, 405, "application/xml", "<Error><Code>MethodNotAllowed</Code></Error>");
        }
        exchange.close();
    }

    private static final Pattern IDENTITY = Pattern.compile("\"IdentityId\"\\s*:\\s*\"([^\"]+)\"");

    private void cognito(HttpExchange exchange, String action, String request) throws IOException {
        String type = "application/x-amz-json-1.1";
        if (action.equals("GetId")) {
            // The request is ignored: every call gets a new id, even for logins Cognito would map
            // to their existing identity.
            reply(exchange, 200, type, "{\"IdentityId\":\"eu-west-1:" + UUID.randomUUID() + "\"}");
        } else if (action.equals("GetCredentialsForIdentity")) {
            Matcher identity = IDENTITY.matcher(request);
            // Any id is accepted and echoed, where Cognito answers ResourceNotFoundException for
            // an unknown one; without an id a new one is made.
            String id = identity.find() ? identity.group(1) : "eu-west-1:" + UUID.randomUUID();
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            reply(exchange, 200, type, "{\"IdentityId\":\"" + id + "\",\"Credentials\":{\"AccessKeyId\":\"ASIA"
                    + UUID.randomUUID().toString().replace("-", "").substring(0, 16).toUpperCase() + "\",\"SecretKey\":\""
                    + UUID.randomUUID() + "\",\"SessionToken\":\"" + UUID.randomUUID() + "\",\"Expiration\":" + expiration + "}}");
        } else {
            reply(exchange, 400, type, "{\"__type\":\"InvalidParameterException\",\"message\":\"Unknown action " + action + "\"}");
        }
        exchange.close();
    }

    private static void reply(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** The data of an aws-chunked body: "<hex size>;chunk-signature=<sig>\r\n<data>\r\n", ending with size 0. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (body[lineEnd] != '\r') {
                lineEnd++;
            }
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            // Chunk signatures are skipped rather than verified as S3 does; reading stops at the
            // zero-size chunk, so any trailer is dropped.
            int size = Integer.parseInt(header.substring(0, header.indexOf(';')), 16);
            if (size == 0) {
                break;
            }
            data.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return data.toByteArray();
    }

    private static String md5(byte[] data) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
