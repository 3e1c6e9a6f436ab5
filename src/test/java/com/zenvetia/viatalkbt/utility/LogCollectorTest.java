/*
 * Writes a marker line to the Android log, collects the log, and builds the e-mail intent that
 * sends it. It then checks the intent's action, recipient and FileProvider attachment, and checks
 * that the log file in the cache folder begins with the given text and holds the marker.
 */
package com.zenvetia.viatalkbt.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Job 16: collecting the app's log and the e-mail that sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class LogCollectorTest {
    @Test
    public void collectsTheLogAndBuildsTheMail() throws Exception {
        Log.e("LogCollectorTest", "marker line for the collector");
        LogCollector collector = new LogCollector(RuntimeEnvironment.getApplication());
        assertTrue(collector.collect());

        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "log.txt");
        Intent mail = collector.sendLogFile2("support@vendor.example", "Log", "See the attached log", "Steps", file.getPath());
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        Uri attached = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The attachment is a content URI from the app's FileProvider, not a plain file path.
        assertEquals("com.zenvetia.viatalkbt.fileprovider", attached.getAuthority());
        String written = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        // The fourth argument of sendLogFile2 is written at the head of the file, before the log
        // lines.
        assertTrue(written.startsWith("Steps"));
        assertTrue(written.contains("marker line for the collector"));
    }
}
