package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;

import com.rennevo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 2: an uncaught exception's message lands in files/exception.txt, the latest one only. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionMessageIsSaved() throws Exception {
        MainActivity main = TestApp.startMain();
        File saved = new File(main.getFilesDir(), "exception.txt");
        crash("a much longer first message from the preview thread");
        crash("camera thread died");
        assertEquals("camera thread died", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }

    private static void crash(final String message) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        worker.start();
        worker.join();
    }
}
