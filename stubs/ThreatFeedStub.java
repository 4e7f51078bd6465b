/*
 * ThreatFeedStub: a small stand-in for the LormeNo threat-intelligence feed server, which can't be
 * had here. Written from the app's client only (engine/intel/DefaultThreatFeedApi and
 * ThreatFeedManifest); it is not the real server.
 *
 *   java stubs/ThreatFeedStub.java [port] [feedDir]      (defaults: 8000, stubs/threat-feed)
 *
 * It serves, on 127.0.0.1, the feed files in feedDir, read anew on every request:
 *   feed-<version>.json          a full snapshot; the highest version is the feed's latest
 *   delta-<base>-<version>.json  the changes from base to version
 * in the payload format ThreatFeedParser reads. Endpoints:
 *   GET /api/v1/threat-intelligence/manifest?current_version=N  the latest version's manifest: for the
 *       delta from N when there is one, else for the full snapshot; size and SHA-256 are computed from
 *       the file, and the canonical string (ThreatFeedManifest.toCanonicalSigningString) is signed
 *       SHA256withECDSA with a P-256 key made at start. release_timestamp is the file's modification
 *       time; a manifest expires 7 days after it is served.
 *   GET /api/v1/threat-intelligence/feeds/{version}            that full snapshot
 *   GET /api/v1/threat-intelligence/updates?since=N            the delta from N to the latest version
 * At start it prints one line with its address, key id and public key (X.509 SPKI, Base64), the key a
 * client must trust: the app pins its own root key, so its default verifier rejects this stub.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.HexFormat;

public class ThreatFeedStub {
    static final String API = "/api/v1/threat-intelligence";
    static final String FEED_ID = "lormeno-stub-feed";
    static final String KEY_ID = "lormeno-stub-feed-key";

    static File feedDir;
    static KeyPair keyPair;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        feedDir = new File(args.length > 1 ? args[1] : "stubs/threat-feed");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        keyPair = generator.generateKeyPair();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API + "/", ThreatFeedStub::handle);
        server.start();
        System.out.println("ThreatFeedStub http://127.0.0.1:" + port + " key_id=" + KEY_ID + " public_key="
                + Base64.getEncoder().encodeToString(keyPair.getPublic().getEncoded()));
        System.out.flush();
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            long param = queryLong(exchange.getRequestURI().getRawQuery());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, error("GET only"));
            } else if (path.equals(API + "/manifest")) {
                manifest(exchange, param);
            } else if (path.startsWith(API + "/feeds/")) {
                sendFile(exchange, new File(feedDir, "feed-" + Long.parseLong(path.substring(API.length() + 7)) + ".json"));
            } else if (path.equals(API + "/updates")) {
                sendFile(exchange, new File(feedDir, "delta-" + param + "-" + latestVersion() + ".json"));
            } else {
                send(exchange, 404, error("No such endpoint"));
            }
        } catch (Exception e) {
            send(exchange, 500, error(e.toString()));
        } finally {
            exchange.close();
        }
    }

    static void manifest(HttpExchange exchange, long currentVersion) throws Exception {
        long latest = latestVersion();
        if (latest < 0) {
            send(exchange, 404, error("No feed published in " + feedDir));
            return;
        }
        File delta = new File(feedDir, "delta-" + currentVersion + "-" + latest + ".json");
        boolean isDelta = delta.isFile();
        File payloadFile = isDelta ? delta : new File(feedDir, "feed-" + latest + ".json");
        byte[] payload = Files.readAllBytes(payloadFile.toPath());
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(payload));
        Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
        String released = Instant.ofEpochMilli(payloadFile.lastModified()).truncatedTo(ChronoUnit.SECONDS).toString();
        String expires = now.plus(Duration.ofDays(7)).toString();

        String canonical = "feed_id:" + FEED_ID + "|feed_version:" + latest + "|payload_sha256:" + sha256
                + "|payload_size:" + payload.length + "|release_timestamp:" + released
                + "|expires_at:" + expires + "|signing_key_id:" + KEY_ID;
        Signature ecdsa = Signature.getInstance("SHA256withECDSA");
        ecdsa.initSign(keyPair.getPrivate());
        ecdsa.update(canonical.getBytes(StandardCharsets.UTF_8));
        String signature = Base64.getEncoder().encodeToString(ecdsa.sign());

        // previous_version is given only for a delta: the client asks for a delta exactly when
        // previous_version equals its active version, and the size and digest here are the delta's.
        String json = "{\"data\":{\"schema_version\":\"1.0\",\"feed_id\":\"" + FEED_ID + "\",\"feed_version\":" + latest
                + ",\"previous_version\":" + (isDelta ? String.valueOf(currentVersion) : "null")
                + ",\"release_timestamp\":\"" + released + "\",\"expires_at\":\"" + expires
                + "\",\"payload_format\":\"JSON\",\"payload_size\":" + payload.length
                + ",\"payload_sha256\":\"" + sha256 + "\",\"signing_key_id\":\"" + KEY_ID
                + "\",\"signature\":\"" + signature + "\",\"is_delta\":" + isDelta + "}}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    /** The highest version with a full snapshot in feedDir, or -1 when there is none. */
    static long latestVersion() {
        long latest = -1;
        String[] names = feedDir.list();
        for (String name : names == null ? new String[0] : names) {
            if (name.matches("feed-\\d+\\.json")) {
                latest = Math.max(latest, Long.parseLong(name.substring(5, name.length() - 5)));
            }
        }
        return latest;
    }

    /** The number after the query's '=' (current_version or since), or 0 when absent. */
    static long queryLong(String query) {
        return query == null || !query.contains("=") ? 0L : Long.parseLong(query.substring(query.indexOf('=') + 1));
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, error("No such payload: " + file.getName()));
        }
    }

    static byte[] error(String message) {
        return ("{\"error\":\"" + message.replace("\\", "\\\\").replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
