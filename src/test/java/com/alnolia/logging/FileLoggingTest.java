/*
 * Checks that logging reaches both logcat and a file on external storage: the test mounts storage,
 * starts LogInitializer, waits for the log file to appear, logs at INFO, TRACE and ERROR, then
 * reads the file back. It expects a dated, thread-tagged INFO line with the formatted arguments,
 * the exception's class and message under ERROR, and no TRACE text, which lies below the DEBUG
 * threshold.
 */
package com.alnolia.logging;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

/** A plain Application runs this, so the app's start-up does not open the log before the test mounts storage. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FileLoggingTest {

  @Test
  public void messagesGoToLogcatAndTheLogFile() throws Exception {
    // a test that logged earlier, before storage was mounted, left a writer without a file
    Field handler = LogInitializer.class.getDeclaredField("handler");
    handler.setAccessible(true);
    // The field is static, so the value is set with a null target; clearing it makes init build a
    // new writer for the now mounted storage.
    handler.set(null, null);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    LogInitializer.init();
    // the file is opened on its own thread; records before that are dropped
    File dir = new File(Environment.getExternalStorageDirectory(), "examplevendor/kk-acc-log");
    File logFile = null;
    // Polls up to 100 times with 50 ms pauses, about five seconds, for the first file in the
    // folder; listFiles gives null while the folder does not yet exist.
    for (int i = 0; i < 100 && logFile == null; i++) {
      File[] files = dir.listFiles();
      logFile = files != null && files.length > 0 ? files[0] : null;
      Thread.sleep(50);
    }
    assertNotNull(logFile);

    Log2.info("play {} at {}", "movie", 42);
    Log2.trace("below the DEBUG level");
    Logger.getLogger(FileLoggingTest.class).errorThrowable(new IllegalStateException("broken"));
    shadowOf(Looper.getMainLooper()).idle();

    String text = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
    // With (?s) the dots also match line breaks, so the whole file must begin with a date and time
    // and contain the INFO record somewhere after it.
    assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d [\\d:]+ \\[Thread-\\d+\\] INFO .+ : .*play movie at 42.*"));
    assertTrue(text, text.contains("ERROR") && text.contains("IllegalStateException: broken"));
    assertFalse(text, text.contains("below the DEBUG level"));
    boolean inLogcat = false;
    for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
      inLogcat |= item.msg.contains("play movie at 42");
    }
    assertTrue(inLogcat);
  }
}
