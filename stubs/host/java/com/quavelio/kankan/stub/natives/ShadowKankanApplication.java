// Stand-in for the device's process death (Robolectric as host): when the app ends its process in
// onTerminate, the host records it instead of ending the JVM that runs the tests.
package com.quavelio.kankan.stub.natives;

import android.os.AsyncTask;
import java.util.concurrent.ThreadPoolExecutor;

import com.alnolia.app.KankanApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowApplication;

@Implements(KankanApplication.class)
public class ShadowKankanApplication extends ShadowApplication {

    /** True once the app has ended its process. */
    public static boolean processEnded;

    @RealObject
    private KankanApplication realApplication;

    @Implementation
    protected void onTerminate() {
        // an ended process runs nothing more (the host terminates the app after each test too), and
        // an app that never started its modules has nothing to release
        if (!processEnded) {
            // the app's background tasks end within its own process, not in the next test's
            ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            long end = System.nanoTime() + 5000000000L;
            try {
                while (pool.getActiveCount() > 0 && System.nanoTime() < end) {
                    Thread.sleep(10);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (realApplication.isInited()) {
                realApplication.release();
            }
            processEnded = true;
        }
    }
}
