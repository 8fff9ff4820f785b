/*
 * Uses a real loopback HTTP server as the download origin for 300 KB of seeded random bytes,
 * downloads them through the task manager into the engine's folder, and checks the file byte for
 * byte and the media server's answer to a ranged request. Teardown shuts down the manager and the
 * origin and clears the static singletons so the next test begins with no manager.
 */
package com.alnolia.mediaserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;
import com.quavelio.kankan.stub.natives.ShadowMediaServer;
import com.quavelio.kankan.stub.natives.ShadowTaskManager;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

/**
 * Local media HTTP server / download task: the app binds MediaServer, creates a download task of a
 * URL through its task manager, and plays the downloaded file back through the server with a range.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaServerTest {

    private HttpServer origin;

    @After
    public void tearDown() {
        // the app's shutdown: unbinding ends MediaServer, which stops the server
        MediaServerManager.fini();
        shadowOf(Looper.getMainLooper()).idle();
        // The next test is a new process: no manager yet. Robolectric calls the @Resetter only of
        // its own shadows, so the test resets the stand-ins'.
        ReflectionHelpers.setStaticField(MediaServerManager.class, "instance", null);
        ShadowTaskManager.reset();
        ShadowMediaServer.reset();
        DownloadEngine.release();
        // origin stays null when the test failed before creating it.
        if (origin != null) {
            origin.stop(0);
        }
    }

    @Test
    public void downloadedTaskIsServedWithRanges() throws Exception {
        final byte[] movie = new byte[300 * 1024];
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(7).nextBytes(movie);
        // Port 0 lets the system pick a free port, which the URL below reads back.
        origin = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        origin.createContext("/films/clip.mp4", exchange -> {
            // The full length is sent with the headers, so the download has a known size that the
            // test compares with fileSize.
            exchange.sendResponseHeaders(200, movie.length);
            exchange.getResponseBody().write(movie);
            exchange.close();
        });
        origin.start();
        String url = "http://127.0.0.1:" + origin.getAddress().getPort() + "/films/clip.mp4";

        // what the device and the app's InitDownloadTask give: mounted storage, the engine's folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + app.getPackageName() + "/files/downloads");
        assertEquals(0, DownloadEngine.setDownloadPath(folder.getPath()));
        MediaServerManager.init(app);
        // the device runs a while (TaskManager's one-second cache reads the device clock)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        MediaServerManager manager = MediaServerManager.getInstance();
        // A nonzero port shows the media server is listening once the looper has run.
        assertNotEquals(0, manager.getHttpPort());
        ITaskManager taskManager = manager.getTaskManager();

        assertEquals(0, taskManager.createTask(url, "clip", true));
        // A second create for the same URL returns 3 instead of 0; the task's id is then looked up
        // by URL rather than taken from either call.
        assertEquals(3, taskManager.createTask(url, "clip", true));
        long taskId = taskManager.getTaskIdByUrl(url);
        assertEquals(0, taskManager.startTask(taskId));
        TaskInfo task = waitUntilFinished(taskManager, taskId);
        assertEquals("clip.mp4", task.fileName);
        // Both sizes equal 307200 bytes once the download is done.
        assertEquals(movie.length, task.fileSize);
        assertEquals(movie.length, task.downloadedSize);
        File file = new File(folder, "clip.mp4");
        assertArrayEquals(movie, FileUtils.readFileToByteArray(file));

        HttpURLConnection connection = (HttpURLConnection) new URL(manager.taskToUri(task).toString())
                .openConnection();
        // bytes=1000- asks for everything from offset 1000 to the end: for 307200 bytes the reply
        // must carry Content-Range bytes 1000-307199/307200 and a body of 306200 bytes.
        connection.setRequestProperty("Range", "bytes=1000-");
        assertEquals(206, connection.getResponseCode());
        assertEquals("bytes 1000-" + (movie.length - 1) + "/" + movie.length,
                connection.getHeaderField("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(movie, 1000, movie.length),
                IOUtils.toByteArray(connection.getInputStream()));

        // Even with false, destroyTask removes both the task and its downloaded file, as the next
        // two assertions require.
        taskManager.destroyTask(taskId, false);
        assertNull(taskManager.getTaskById(taskId));
        assertFalse(file.exists());
    }

    /**
     * Polls every 100 ms for up to ten seconds of real time, idling the main looper one simulated
     * second per round so the task manager's time-based cache can refresh; state 3 ends the wait
     * and state 4 fails the test at once.
     */
    private static TaskInfo waitUntilFinished(ITaskManager taskManager, long taskId) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            TaskInfo task = taskManager.getTaskById(taskId);
            if (task.state == 3) {
                return task;
            }
            assertNotEquals("download failed", 4, task.state);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        fail("download did not finish");
        // fail always throws; this return only satisfies Java's rule that the method ends with a
        // value.
        return null;
    }
}
