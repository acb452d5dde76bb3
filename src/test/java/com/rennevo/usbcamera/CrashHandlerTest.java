package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;

import com.rennevo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Job 2: an uncaught exception's message lands in files/exception.txt. */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionMessageIsSaved() throws Exception {
        MainActivity main = TestApp.startMain();
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("camera thread died");
            }
        });
        worker.start();
        worker.join();

        File saved = new File(main.getFilesDir(), "exception.txt");
        assertEquals("camera thread died", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
    }
}
