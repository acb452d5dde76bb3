/*
 * Checks the crash handler that is installed while MainActivity starts. An uncaught exception on a
 * worker thread has its message written to exception.txt in the files dir, replacing the previous
 * one, and the exception is then passed on to the handler that was the default before. The test
 * installs its own recording handler first so the app's handler hands exceptions on to it, and it
 * clears the default afterwards.
 */
package com.rennevo.usbcamera;

import static org.junit.Assert.assertEquals;

import com.rennevo.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Job 2: an uncaught exception's message lands in files/exception.txt, the latest one only, and
 * the exception goes on to the handler that was the default before.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    @Test
    public void uncaughtExceptionMessageIsSavedAndPassedOn() throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        // This handler is installed before startMain so it is the previous default that the app's
        // handler passes exceptions to.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        MainActivity main = TestApp.startMain();
        File saved = new File(main.getFilesDir(), "exception.txt");
        // The first message is longer than the second, so any leftover bytes from an appending or
        // non-truncating write would show in the file.
        crash("a much longer first message from the preview thread");
        crash("camera thread died");
        assertEquals("camera thread died", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Both exceptions reached the earlier handler, not just the last one.
        assertEquals(2, passedOn.size());
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private static void crash(final String message) throws InterruptedException {
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException(message);
            }
        });
        worker.start();
        // join waits until the thread has ended, and its uncaught handler runs before that, so the
        // file is written before the next step.
        worker.join();
    }
}
