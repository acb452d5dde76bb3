// Stand-in for the camera's Wi-Fi control service: an HTTP server on 127.0.0.1 that answers the
// system status request from the status it holds and serves the camera's live preview as an
// MJPEG stream of JPEG frames it draws and encodes itself.
package com.rennevo.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * GET /system/status answers {"status": n}; GET /preview streams multipart/x-mixed-replace JPEG
 * frames, about five a second, until the client goes away. Start it from the command line with
 * its port (0 = a free one) and the camera's status (as exec.arguments;
 * -Dexec.args would also replace the arguments of the build's aapt step):
 * mvn -q -B test-compile exec:java -Dexec.classpathScope=test
 *     -Dexec.mainClass=com.rennevo.host.CameraControlServer -Dexec.arguments=8080,0
 */
public class CameraControlServer implements Closeable {
    private static final String BOUNDARY = "frame";
    private static final int FRAME_MILLIS = 200;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private volatile int status;

    public CameraControlServer(int port, int status) throws IOException {
        this.status = status;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/system/status", this::handleStatus);
        server.createContext("/preview", this::handlePreview);
        server.setExecutor(executor);
        server.start();
    }

    /** The camera's base URL to put in the system property camera.control.url. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void setStatus(int status) {
        this.status = status;
    }

    /** Stops answering and ends the preview streams still running. */
    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private static boolean isGet(HttpExchange exchange, String path) throws IOException {
        if (exchange.getRequestMethod().equals("GET")
                && exchange.getRequestURI().getPath().equals(path)) return true;
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return false;
    }

    private void handleStatus(HttpExchange exchange) throws IOException {
        if (!isGet(exchange, "/system/status")) return;
        byte[] body = ("{\"status\": " + status + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handlePreview(HttpExchange exchange) throws IOException {
        if (!isGet(exchange, "/preview")) return;
        exchange.getResponseHeaders().set("Content-Type",
                "multipart/x-mixed-replace; boundary=" + BOUNDARY);
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int frame = 0; !Thread.currentThread().isInterrupted(); frame++) {
                byte[] jpeg = drawFrame(frame);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: "
                        + jpeg.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_MILLIS);
            }
        } catch (IOException | InterruptedException clientGoneOrStopped) {
            // the client disconnected or the server stopped: the stream ends
        }
    }

    /**
     * A 320x180 frame: a bar sweeping across once a second and the frame number in binary as a
     * row of lit cells (shapes only, so no fonts are needed).
     */
    private static byte[] drawFrame(int frame) throws IOException {
        BufferedImage image = new BufferedImage(320, 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.DARK_GRAY);
        g.fillRect(0, 0, 320, 180);
        g.setColor(Color.ORANGE);
        g.fillRect(frame % 5 * 64, 20, 64, 80);
        for (int bit = 0; bit < 16; bit++) {
            g.setColor((frame >> bit & 1) != 0 ? Color.WHITE : Color.BLACK);
            g.fillRect(300 - bit * 20, 130, 16, 30);
        }
        g.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    /** Arguments: port (0 = a free one) and the camera's status. */
    public static void main(String[] args) throws Exception {
        CameraControlServer server = new CameraControlServer(Integer.parseInt(args[0]),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("Camera control service at " + server.getBaseUrl()
                + " (run the app with -Dcamera.control.url=" + server.getBaseUrl() + ")");
        Thread.currentThread().join();
    }
}
