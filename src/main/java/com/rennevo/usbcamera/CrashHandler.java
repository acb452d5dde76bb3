package com.rennevo.usbcamera;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;

/**
 * Default handler for uncaught exceptions. It writes the exception message to exception.txt in the
 * app's files directory, then hands the exception on to the default handler it replaced.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    Context context;
    // the handler this one replaces, which still ends the process; never another CrashHandler
    private final Thread.UncaughtExceptionHandler previous;

    public CrashHandler(Context context){
        this.context = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        previous = current instanceof CrashHandler ? ((CrashHandler) current).previous : current;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        try {
            Log.v(TAG, "handle Exception");
            context.getFilesDir().mkdirs();
            File file = new File(context.getFilesDir(), "exception.txt");
            // Append is false, so each crash overwrites the file and only the latest message is
            // kept.
            try (FileWriter fWriter = new FileWriter(file, false)) {
                fWriter.write(e.getMessage() != null ? e.getMessage() : e.toString());
            }

            Log.v(TAG, "write file successfully, " + file.getAbsolutePath());
        } catch(Exception ex) {
            // Errors while writing the file are only logged.
            Log.v(TAG, "write file failed", ex);
        }
        if (previous != null) {
            previous.uncaughtException(t, e);
        }
    }
}
