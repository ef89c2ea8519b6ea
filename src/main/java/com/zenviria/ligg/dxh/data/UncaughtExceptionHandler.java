/*
 * Crash logger placed in front of whatever default handler was installed before it. Nothing is
 * logged until execute has run, and the log file only grows, since nothing here trims or deletes
 * it.
 */
package com.zenviria.ligg.dxh.data;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Writes crashes to a log. execute() makes it the default handler; a crash then appends its stack
 * trace to "crash.log" in the app's files dir and goes on to the handler that was replaced.
 */
public class UncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public static final String CRASH_LOG = "crash.log";

    private final Context context;
    /**
     * The default handler this one replaced; it still gets every crash.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    public UncaughtExceptionHandler(Context context) {
        // The application context, so the handler does not keep the calling screen alive.
        Context app = context.getApplicationContext();
        // When getApplicationContext returns null, the given context is kept instead.
        this.context = app != null ? app : context;
    }

    /**
     * Installs this handler as the default. Does nothing when one of these is already installed,
     * so calling it on every resume installs it once.
     */
    public void execute() {
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Checking the class rather than this instance also keeps a second handler of this kind
        // from chaining onto the first and logging each crash twice.
        if (current instanceof UncaughtExceptionHandler) {
            return;
        }
        defaultHandler = current;
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        File log = new File(context.getFilesDir(), CRASH_LOG);
        // FileWriter in append mode keeps earlier crashes, and try-with-resources closes the file
        // before the crash is passed on.
        try (PrintWriter writer = new PrintWriter(new FileWriter(log, true))) {
            writer.println(new Date() + " in thread " + thread.getName());
            throwable.printStackTrace(writer);
            writer.println();
        } catch (IOException | RuntimeException ignored) {
            // The log is best effort; the crash still goes on below.
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, throwable);
        } else {
            throwable.printStackTrace();
        }
    }
}
