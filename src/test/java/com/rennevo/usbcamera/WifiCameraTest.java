/*
 * Drives the Wi-Fi branch of the camera prompt and the Wi-Fi preview screen under Robolectric,
 * against a local HTTP server that each test starts on a free port. setUp points the system
 * property camera.control.url at that server before the main activity starts, and tearDown closes
 * the server and clears the property, so every test begins with a new server holding status 0.
 * openPrompt must run before clickWifi, because clickWifi clicks inside the prompt it stores.
 * clickWifi then waits in real time for the HTTP callback to reach the main looper. The preview
 * test reads the stream itself with readLine, parsing one part's headers up to the blank line.
 */
package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.rennevo.TestApp;
import com.rennevo.host.CameraControlServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.imageio.ImageIO;

/** Jobs 4 (the prompt's Wi-Fi path) and 5 (Wi-Fi preview) against the camera control stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WifiCameraTest {
    private CameraControlServer camera;
    private CameraActivity cameraActivity;
    private Intent promptIntent;
    private CameraPromptActivity prompt;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which getBaseUrl then reports. Status 0 is the
        // value the first test expects to open the preview.
        camera = new CameraControlServer(0, 0);
        System.setProperty("camera.control.url", camera.getBaseUrl());
        TestApp.startMain();
    }

    @After
    public void tearDown() {
        // Closing shuts down the server's threads, which also ends a preview stream still being
        // written. Clearing the property keeps the URL from carrying over into later tests in the
        // same JVM.
        camera.close();
        System.clearProperty("camera.control.url");
    }

    /** CameraActivity with no open camera starts the prompt; the prompt is built from that intent. */
    private void openPrompt() {
        // setup() runs the lifecycle through resume; with no open camera the activity starts the
        // prompt for a result. That intent is kept so the same request can later be handed back
        // when delivering the prompt's result.
        cameraActivity = Robolectric.buildActivity(CameraActivity.class).setup().get();
        promptIntent = shadowOf(cameraActivity).getNextStartedActivityForResult().intent;
        prompt = Robolectric.buildActivity(CameraPromptActivity.class, promptIntent).setup().get();
    }

    /** Clicks Wi-Fi and runs the main looper once the HTTP call's callback has been posted to it. */
    private void clickWifi() throws InterruptedException {
        // The click starts an HTTP call off the main thread, and the main looper stays idle until
        // its callback is posted. So this polls every 10 ms and fails after 10 seconds with no
        // answer.
        prompt.findViewById(R.id.tv_wifi_preview).performClick();
        long deadline = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle()) {
            if (System.currentTimeMillis() > deadline) fail("no answer from the camera call");
            Thread.sleep(10);
        }
        // Runs the posted callback and whatever it posts in turn, so the assertions after a click
        // see its outcome.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void statusZeroOpensPreviewAndItsReturnClosesPrompt() throws Exception {
        openPrompt();
        clickWifi();

        // Status 0 must start the preview activity for a result. Returning RESULT_OK from it must
        // finish the prompt with RESULT_CANCELED.
        Intent preview = shadowOf(prompt).getNextStartedActivityForResult().intent;
        assertEquals(WifiPreviewActivity.class.getName(), preview.getComponent().getClassName());
        shadowOf(prompt).receiveResult(preview, Activity.RESULT_OK, null);
        assertTrue(prompt.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());

        // CameraActivity closes on the cancelled prompt.
        shadowOf(cameraActivity).receiveResult(promptIntent, Activity.RESULT_CANCELED, null);
        assertTrue(cameraActivity.isFinishing());
    }

    @Test
    public void otherStatusDoesNothingAndFailedCallToasts() throws Exception {
        openPrompt();
        // Any status other than 0, here 3, must start nothing, show no toast and leave the prompt
        // open.
        camera.setStatus(3);
        clickWifi();
        assertNull(shadowOf(prompt).getNextStartedActivityForResult());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(prompt.isFinishing());

        // A path prefix matching no server context fails the call with an HTTP error. The closed
        // server further down fails it with a refused connection. Both must show the same failure
        // toast.
        System.setProperty("camera.control.url", camera.getBaseUrl() + "none/"); // answers 404
        clickWifi();
        assertEquals(prompt.getString(R.string.camera_prompt_tips_connect_wifi_failed),
                ShadowToast.getTextOfLatestToast());
        // Without the reset, the next assertion could pass on the toast left from this step.
        ShadowToast.reset();

        camera.close();
        clickWifi();
        assertEquals(prompt.getString(R.string.camera_prompt_tips_connect_wifi_failed),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(prompt).getNextStartedActivityForResult());
        assertFalse(prompt.isFinishing());
    }

    @Test
    public void previewShowsCameraStreamAndBackFinishes() throws Exception {
        WifiPreviewActivity preview = Robolectric.setupActivity(WifiPreviewActivity.class);
        String url = shadowOf((WebView) preview.findViewById(R.id.web_wifi_preview)).getLastLoadedUrl();
        assertEquals(camera.getBaseUrl() + "preview", url);

        // The first part of the stream at that URL is a JPEG frame.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(connection.getContentType().startsWith("multipart/x-mixed-replace"));
        InputStream in = connection.getInputStream();
        // Stays -1 if no Content-Length header arrives, and then readNBytes throws instead of
        // reading a frame.
        int length = -1;
        // Each part starts with the boundary line, its headers and an empty line. Substring 15
        // skips the 15 characters of "Content-Length:".
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            if (line.startsWith("Content-Length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        // Reads exactly one JPEG's bytes. The width of 320 matches every frame the server draws.
        BufferedImage frame = ImageIO.read(new ByteArrayInputStream(in.readNBytes(length)));
        // Disconnecting lets the server's stream loop end on its next failed write.
        connection.disconnect();
        assertEquals(320, frame.getWidth());

        preview.findViewById(R.id.wifi_preview_back_button).performClick();
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    /**
     * Collects bytes up to a newline and drops carriage returns, so CRLF lines come back bare. The
     * end of the stream also ends a line, returning an empty string if nothing was read, which
     * stops the header loop.
     */
    private static String readLine(InputStream in) throws Exception {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != '\n' && b != -1; b = in.read()) {
            if (b != '\r') line.write(b);
        }
        return line.toString("US-ASCII");
    }
}
