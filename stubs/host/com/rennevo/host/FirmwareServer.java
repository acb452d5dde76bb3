// Stand-in for the firmware update server: an HTTP server on 127.0.0.1 that answers the
// newest-version request with the version and firmware file it was given, and serves that file.
package com.rennevo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * GET /software/nano/firmware/newest answers {"version": v, "url": u}, where u is the firmware's
 * address on this server under the host name the client asked for (its Host header); GET of that
 * path returns the firmware's bytes. Given no version, or no firmware, the matching request
 * answers 404. The app's update server address is fixed, so clients reach this server as their
 * HTTP proxy (useAsProxy): requests then arrive in absolute form (GET http://host/path), which is
 * answered by path. Start it from the command line with its
 * port (0 = a free one), the version and the firmware file:
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.rennevo.host.FirmwareServer -Dexec.arguments=8081,2.0.0,firmware.tar.gz
 */
public class FirmwareServer implements Closeable {
    private static final String NEWEST = "/software/nano/firmware/newest";

    private final HttpServer server;
    private final String version;
    private final byte[] firmware;
    private final String firmwarePath;

    public FirmwareServer(int port, String version, byte[] firmware) throws IOException {
        this.version = version;
        this.firmware = firmware;
        firmwarePath = "/software/nano/firmware/" + version + "/firmware.tar.gz";
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * Makes this JVM's HTTP clients (HttpURLConnection, and OkHttp through the default
     * ProxySelector) send plain-HTTP requests to this server as their proxy; loopback addresses
     * stay direct (the default http.nonProxyHosts). The setting outlives close (requests then
     * fail as with the server down) until the caller clears the two properties.
     */
    public void useAsProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    /** Stops answering. */
    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        boolean get = exchange.getRequestMethod().equals("GET");
        byte[] body = null;
        if (get && path.equals(NEWEST) && version != null) {
            String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + firmwarePath;
            body = ("{\"version\": \"" + version + "\", \"url\": \"" + url + "\"}")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
        } else if (get && path.equals(firmwarePath)) {
            body = firmware;
            exchange.getResponseHeaders().set("Content-Type", "application/gzip");
        }
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (body != null) out.write(body);
        }
    }

    /** Arguments: port (0 = a free one), the newest version, the firmware file. */
    public static void main(String[] args) throws Exception {
        FirmwareServer server = new FirmwareServer(Integer.parseInt(args[0]), args[1],
                Files.readAllBytes(Paths.get(args[2])));
        System.out.println("Firmware update server on 127.0.0.1:" + server.getPort()
                + " (run the app with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="
                + server.getPort() + ")");
        Thread.currentThread().join();
    }
}
