/*
 * Drives the app under Robolectric as a device and its user would. startServers brings up the
 * content server once and points host names at it; launch and start prepare the device (clock,
 * database, storage, signature, decoder) and build activities through their full setup; the run
 * helpers advance the main looper in 50 ms steps with short real sleeps so other threads progress.
 * launchToMain chains these from the launcher intent to the main screen and closes the check-in
 * dialog. All state is static, and the server is shared by every test in the JVM.
 */
package com.alnolia.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.alnolia.data.local.KankanDatabaseHelper;
import com.quavelio.kankan.stub.AdEndpoints;
import com.cyvolio.kankan.player.media.SoftwarePlaybackEngine;

import com.quavelio.kankan.R;
import com.quavelio.kankan.stub.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/**
 * The host's part (what Android does for the app): starts the stand-in servers, fires the launcher
 * intent, runs the main looper while background tasks work, and starts the activities the app asks
 * for.
 */
public final class AppHost {

    /**
     * Set once by startServers and never cleared in this code, so later calls in the same JVM
     * reuse the running server.
     */
    private static ContentServer server;

    private AppHost() {
    }

    /**
     * synchronized so that two callers cannot both write the hosts file or start a second server.
     */
    public static synchronized void startServers() throws IOException {
        if (server == null) {
            // The hosts file is written first, so the names already resolve to the server's
            // address before anything connects.
            writeHostsFile();
            server = ContentServer.start();
        }
    }

    /**
     * Writes the hosts file this JVM resolves with (jdk.net.hosts.file): the names of stubs/hosts
     * on the stand-ins' address (stub.ip), and the ad host, whose name starts with the day
     * ("yyyyMMdd."), for the days around the run.
     */
    private static void writeHostsFile() throws IOException {
        String file = System.getProperty("jdk.net.hosts.file");
        // Without the property the JVM uses its normal resolver, so there is no file to write.
        if (file == null) {
            return;
        }
        String ip = ContentServer.address();
        StringBuilder hosts = new StringBuilder();
        for (String line : Files.readAllLines(Paths.get("stubs/hosts"), StandardCharsets.UTF_8)) {
            hosts.append(line.replaceFirst("^127\\.0\\.0\\.1 ", ip + " ")).append('\n');
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd.", Locale.getDefault());
        // Yesterday, today and tomorrow: at 23:59 the three entries still cover the name the app
        // builds if its date falls either side of midnight.
        for (int d = -1; d <= 1; d++) {
            Date date = new Date(System.currentTimeMillis() + d * 86400000L);
            hosts.append(ip).append(' ').append(day.format(date)).append(AdEndpoints.HOST).append('\n');
        }
        // Overwrites the whole file on each call.
        Files.write(Paths.get(file), hosts.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Resolves the launcher intent as Android does and starts that activity. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        install(app);
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // The first matching activity is taken; with no launcher activity, get(0) throws.
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        main.setClassName(app, found.get(0).activityInfo.name);
        main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return start(main);
    }

    /**
     * The device has its storage mounted with 2 GB of its 4 GB free, and an installed app carries
     * the certificate it was signed with: a host-made debug one here.
     */
    private static void install(Application app) {
        // a device's clock shows the date, not Robolectric's 100 ms after boot: the task list's
        // one-second cache would otherwise keep the list it cleared for the first second
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // the app opens its database on a thread of its own at process start; a device has done
        // so long before the first screen needs it
        runUntil(() -> KankanDatabaseHelper.getInstance() != null, 10000);
        // The package manager's own mutable record, so a signature set on it is what the app reads
        // back.
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // registerStats takes total, free and available blocks: 1 << 20 blocks in all with 1 <<
        // 19, half of them, free and available.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // Only when none is present, so an existing signature is kept and repeated calls change
        // nothing.
        if (info.signatures == null) {
            info.signatures = new Signature[] {new Signature("6b616e6b616e2d686f73742d6465627567")};
        }
    }

    /**
     * The device's video decoder (Robolectric's MediaPlayer) plays what it can open: a file that is
     * there or an http address the server answers, as long as the server says (X-Content-Duration) or ten minutes;
     * a file descriptor the app opened, as a one-second sound.
     */
    private static void decoder() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            // Reads the shadow data source's private field, which holds either a path or the text
            // of a file descriptor.
            String path = ReflectionHelpers.getField(source, "dataSource");
            // a descriptor the app opened itself (a raw resource such as the scanner's beep): a short sound
            int duration = path.startsWith("java.io.FileDescriptor") ? 1000 : SoftwarePlaybackEngine.durationOf(path);
            // A negative result from durationOf means the source cannot be opened, and null gives
            // Robolectric no media info for it; bufferDelay is passed as the preparation delay.
            return duration >= 0 ? new ShadowMediaPlayer.MediaInfo(duration, SoftwarePlaybackEngine.bufferDelay) : null;
        });
    }

    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        // Every start repeats the device setup, so activities started later in a run see the same
        // clock, storage and decoder.
        install(RuntimeEnvironment.getApplication());
        decoder();
        try {
            // The intent must name an explicit component; getComponent is null otherwise and this
            // line throws.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(
                    intent.getComponent().getClassName());
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
            // setup takes the activity through create, start, postCreate, resume and visible, so
            // the returned activity is on screen.
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the app until it starts an activity of the given class, then starts that one. */
    public static Activity runUntilStarted(Class<? extends Activity> type, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // getNextStartedActivity removes each intent it returns, so intents of other classes
            // seen while waiting are dropped.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && type.getName().equals(next.getComponent().getClassName())) {
                return start(next);
            }
            step();
        }
        throw new AssertionError(type.getSimpleName() + " not started within " + timeoutMs + " ms");
    }

    /**
     * The device the app runs on, from before its process starts (each test's and the start
     * command's alike): an x86 one, which the app's player checks accept (Robolectric's default
     * armeabi-v7a would read this machine's /proc/cpuinfo). Registered in
     * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
     */
    public static final class Device implements TestEnvironmentLifecyclePlugin {
        @Override
        public void onSetupApplicationState() {
            ReflectionHelpers.setStaticField(Build.class, "CPU_ABI", "x86");
        }
    }

    /**
     * Launches the app and runs it until its main screen shows (through the start page), ready for
     * taps: the day's check-in dialog is closed as a user does.
     */
    public static MainActivity launchToMain() throws IOException {
        startServers();
        launch();
        // Waits up to 30 s of real time for the start page to hand over to MainActivity.
        return checkIn((MainActivity) runUntilStarted(MainActivity.class, 30000));
    }

    /** The daily check-in dialog, while it shows. */
    public static Dialog checkInDialog() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The radio group marks the check-in dialog among all dialogs ever shown, and
            // isShowing skips those since dismissed.
            if (d.isShowing() && d.findViewById(R.id.imei_dialog_radio_group) != null) {
                return d;
            }
        }
        return null;
    }

    /**
     * What a user does on the main screen: waits for the day's check-in answer and taps the
     * dialog's only button; the sign-in page it opens for a device without a user is left with back.
     */
    public static MainActivity checkIn(MainActivity main) {
        Object helper = ReflectionHelpers.getField(main, "imeiDialogHelper");
        // Waits up to 10 s until the dialog shows or there is nothing to wait for: no helper, or
        // its imeiTask finished without showing one.
        runUntil(() -> checkInDialog() != null || helper == null || ReflectionHelpers.<AsyncTask<?, ?, ?>>getField(
                helper, "imeiTask").getStatus() == AsyncTask.Status.FINISHED, 10000);
        if (checkInDialog() != null) {
            checkInDialog().findViewById(R.id.imei_dialog_submit_btn).performClick();
            // peek leaves the intent queued; only a UserActivity intent is consumed, which stands
            // for leaving the sign-in page with back, while others stay for runUntilStarted.
            Intent next = shadowOf(main.getApplication()).peekNextStartedActivity();
            if (next != null && UserActivity.class.getName().equals(next.getComponent().getClassName())) {
                shadowOf(main.getApplication()).getNextStartedActivity();
            }
        }
        return main;
    }

    /** Lets the app run until the condition holds. */
    public static void runUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        // The condition is tested before the first step, so one already true returns without
        // running the app; the deadline is checked only between steps.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("not reached within " + timeoutMs + " ms");
            }
            step();
        }
    }

    /** Lets the app run for a while: the main looper and the background tasks. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        // Bounded by real time while each step also advances the simulated clock: a step sleeps 20
        // ms but moves the looper 50 ms, so run(1000) makes at most 50 steps and up to 2.5 s of
        // simulated time.
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        // Runs every main looper message due within the next 50 ms of simulated time, delayed
        // posts included.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        try {
            // The real pause gives threads other than the main one time to progress between looper
            // steps.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so a caller can still see it; the calling loop goes on
            // until its deadline.
            Thread.currentThread().interrupt();
        }
    }

    public static File screenshot(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        // At least 1 by 1, because createBitmap rejects a zero width or height, which a decor view
        // that was never laid out has.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Written under target relative to the working directory, which must already exist; the
        // file is returned to the caller.
        File out = new File("target", name + ".png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return out;
    }
}
