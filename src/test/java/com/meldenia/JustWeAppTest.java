/*
 * Checks the crash handler that JustWeApp installs in onCreate. It must write a capped report
 * under the app's files directory and then pass the same throwable to the handler that was in
 * place before. Because the handler is process-wide, the original is saved and restored after each
 * test.
 */
package com.meldenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JustWeAppTest {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    private final JustWeApp app = (JustWeApp) RuntimeEnvironment.getApplication();

    private final List<Throwable> passedOn = new ArrayList<>();

    @After
    public void restoreHandler() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    /** Starts the app after a recording handler, then sends it a crash on a thread named worker. */
    private Throwable crash() {
        // The recording handler goes in before onCreate, so the app's handler takes it as the
        // previous one.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> passedOn.add(throwable));
        app.onCreate();
        // A 20,000-character message is long enough to go past the report's size cap.
        Throwable crash = new IllegalStateException("x".repeat(20_000));
        // The handler is called directly with an unstarted thread named worker, so the report's
        // thread line is predictable.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), crash);
        return crash;
    }

    @Test
    public void crashWritesAReportThenReachesThePreviousHandler() throws Exception {
        Throwable crash = crash();

        File[] reports = new File(app.getFilesDir(), "crashes").listFiles();
        assertEquals(1, reports.length);
        assertTrue(reports[0].getName().matches("native_\\d+\\.txt"));
        String header = "thread=worker\ndevice=" + Build.MANUFACTURER + " " + Build.MODEL + "\n"
                + "android=" + Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")\n";
        String report = new String(Files.readAllBytes(reports[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(report.startsWith(header + "java.lang.IllegalStateException: xxx"));
        // The report holds the header plus exactly 12,000 characters, so a 20,000-character
        // message is cut short.
        assertEquals(header.length() + 12_000, report.length());
        assertSame(crash, passedOn.get(0));
    }

    @Test
    public void failedReportStillReachesThePreviousHandler() throws Exception {
        // A plain file named crashes stops the directory from being created, so the report cannot
        // be written.
        assertTrue(new File(app.getFilesDir(), "crashes").createNewFile());

        Throwable crash = crash();

        // Even when writing fails, the previous handler gets the crash exactly once.
        assertEquals(List.of(crash), passedOn);
    }
}
