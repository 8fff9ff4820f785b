/*
 * Runs the app's cold start end to end under Robolectric and reports on it. The start test brings
 * up the app's servers, launches the first screen and waits for the main screen. It then lets that
 * screen settle, prints which screen and tab showed, and saves a screenshot. main runs the same
 * test through JUnitCore, so it can be started as a plain program, and turns the result into the
 * exit status.
 */
package com.alnolia.phone;

import android.app.Activity;

import com.quavelio.kankan.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app as a user does, with Robolectric as the device: `mvn -q test-compile exec:exec@start`.
 * Prints the screen that shows and saves a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startServers();
        Activity startup = AppHost.launch();
        System.out.println("showing: " + startup.getClass().getName());
        // The cast requires that the activity which finally starts is a MainActivity; the 30000
        // limit gives the startup screen time to hand over to it.
        MainActivity main = AppHost.checkIn((MainActivity) AppHost.runUntilStarted(MainActivity.class, 30000));
        AppHost.run(3000);
        // The fragment in content_frame is the tab the main screen opened on.
        System.out.println("showing: " + main.getClass().getName() + ", tab: " + main.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame).getClass().getSimpleName());
        File shot = AppHost.screenshot(main, "start");
        System.out.println("screenshot: " + shot.getAbsolutePath());
    }

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTestHeader() + ": " + failure.getTrace());
        }
        // Exits with 1 when any test failed, so a build step that runs this program sees the
        // failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
