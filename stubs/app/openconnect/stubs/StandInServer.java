/*
 * Stand-in for the two outside servers that the login talks to and that can't be had here:
 * the DNS-over-HTTPS resolver at https://dns.google/ and the provider's PIN panel at
 * https://<resolved address>/komfort/terrace/. One MockWebServer serves both over HTTPS on
 * 127.0.0.1:443; stubs/hosts points the names there and the trust store it writes lets the
 * app trust its certificate. The panel stands in for a sign-in and billing service: it
 * refuses every PIN unless a test's own call has registered that PIN as paid.
 */
package app.openconnect.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class StandInServer extends Dispatcher {
    private static final Logger SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());
    private static StandInServer running;

    private final Map<String, String> paidPins = new ConcurrentHashMap<>();
    private volatile boolean reachable = true;
    private volatile boolean resolving = true;

    /** Starts the one server of this JVM, or returns it when it already runs. */
    public static synchronized StandInServer start() throws IOException, GeneralSecurityException {
        if (running == null) {
            HeldCertificate.Builder certificate = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1");
            for (String line : Files.readAllLines(Paths.get(System.getProperty("jdk.net.hosts.file")))) {
                String[] fields = line.trim().split("\\s+");
                for (int i = 1; i < fields.length; i++) {
                    certificate.addSubjectAlternativeName(fields[i]);
                }
            }
            HeldCertificate held = certificate.build();
            KeyStore trust = KeyStore.getInstance("PKCS12");
            trust.load(null, null);
            trust.setCertificateEntry("stand-in", held.certificate());
            try (OutputStream out = new FileOutputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                trust.store(out, System.getProperty("javax.net.ssl.trustStorePassword").toCharArray());
            }
            SERVER_LOG.setLevel(Level.WARNING);
            StandInServer dispatcher = new StandInServer();
            MockWebServer server = new MockWebServer();
            server.useHttps(new HandshakeCertificates.Builder().heldCertificate(held).build().sslSocketFactory(), false);
            server.setDispatcher(dispatcher);
            server.start(InetAddress.getByName("127.0.0.1"), 443);
            running = dispatcher;
        }
        return running;
    }

    /** A test's own call: the panel accepts this PIN until the expiry date (yyyy-MM-dd). */
    public void registerPaidPin(String pin, String expiryDate) {
        paidPins.put(pin, expiryDate);
    }

    /** A test's own call: while false, every connection is dropped before the TLS handshake. */
    public void setReachable(boolean reachable) {
        this.reachable = reachable;
    }

    /** A test's own call: while false, the resolver answers that no name exists (Status 3). */
    public void setResolving(boolean resolving) {
        this.resolving = resolving;
    }

    @Override
    public MockResponse peek() {
        return reachable ? super.peek() : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        HttpUrl url = request.getRequestUrl();
        String path = url == null ? "" : url.encodedPath();
        if (path.equals("/resolve")) {
            // The type query is ignored: only IPv4 addresses come back, as type 1 with a fixed TTL
            // of 300. dns.google instead answers for the type asked.
            return resolve(url.queryParameter("name"));
        }
        if (path.startsWith("/komfort/terrace/")) {
            return verifyPin(request.getBody().readUtf8());
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse resolve(String name) {
        JsonObject json = new JsonObject();
        try {
            if (!resolving) {
                throw new UnknownHostException(name);
            }
            JsonArray answers = new JsonArray();
            for (InetAddress address : InetAddress.getAllByName(name)) {
                if (address instanceof Inet4Address) {
                    JsonObject answer = new JsonObject();
                    answer.addProperty("name", name + ".");
                    answer.addProperty("type", 1);
                    answer.addProperty("TTL", 300);
                    answer.addProperty("data", address.getHostAddress());
                    answers.add(answer);
                }
            }
            json.addProperty("Status", 0);
            json.add("Answer", answers);
        } catch (UnknownHostException e) {
            json.addProperty("Status", 3);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private MockResponse verifyPin(String form) {
        String data = "";
        for (String field : form.split("&")) {
            if (field.startsWith("data=")) {
                data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
            }
        }
        String request = new String(Base64.getMimeDecoder().decode(data), StandardCharsets.UTF_8);
        String pin = new JsonParser().parse(request).getAsJsonObject().get("pin").getAsString();
        String expiry = paidPins.get(pin);
        JsonObject json = new JsonObject();
        json.addProperty("authenticated", base64(expiry == null ? "Invalid Pin" : "Authenticated"));
        if (expiry != null) {
            json.addProperty("expirydate", expiry);
        }
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString());
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }
}
