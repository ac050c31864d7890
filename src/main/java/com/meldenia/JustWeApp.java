/*
 * Installs a process-wide uncaught-exception handler at application start. The handler writes a
 * text crash report into files/crashes, then passes the crash on to the handler that was installed
 * before it.
 */
package com.meldenia;

import android.app.Application;
import android.os.Build;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public final class JustWeApp extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        
        // Captured before it is replaced, so the new handler can chain to it. When it is null,
        // nothing runs after the report is written.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        
        // Write a crash report to files/crashes, then hand over to the previous handler
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> {
            // Any error while writing is swallowed, so a failed report never stops the chain to
            // the previous handler.
            try {
                File crashDir = new File(getFilesDir(), "crashes");
                // The result is ignored; if the directory cannot be made, writeText throws and the
                // catch absorbs it.
                crashDir.mkdirs();
                
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                
                // The millisecond timestamp keeps file names apart for crashes in different
                // milliseconds.
                File file = new File(crashDir, "native_" + System.currentTimeMillis() + ".txt");
                String report = "thread=" + thread.getName() + "\n" +
                        "device=" + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
                        "android=" + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n" +
                        StringsKt.take(sw.toString(), 12000);
                        
                FilesKt.writeText(file, report, Charsets.UTF_8);
            } catch (Throwable ignored) {
            }
            
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(thread, throwable);
            }
        });
    }
}
