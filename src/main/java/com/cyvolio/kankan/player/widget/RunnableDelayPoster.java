/*
 * Runs Runnables on one shared static Handler 16 ms after they are posted. Each call wraps the
 * runnable in a Message with a fixed code, and DelayedHandler runs it when that code arrives.
 */
package com.cyvolio.kankan.player.widget;

import android.os.Handler;
import android.os.Message;

/**
 * 通过静态Handler延迟16ms执行Runnable.<br>
 */
public class RunnableDelayPoster {
    
    /**
     * Used only as the message's what code, not as a delay; the delay is the 16 ms in post.
     */
    private static final int RUNNABLE_POST_DELAY = 1000;
    
    /**
     * Created with the looper of whichever thread first initializes this class, so the runnables
     * run on that thread.
     */
    private static final Handler handler = new DelayedHandler();
    
    /**
     * post runnable with delayed 16ms
     */
    public static void post(Runnable runnable) {
        final Message message = new Message();
        message.what = RUNNABLE_POST_DELAY;
        message.obj = runnable;
        handler.sendMessageDelayed(message, 16);
    }
    
    private static class DelayedHandler extends Handler {
        
        @Override
        public void handleMessage(Message message) {
            // Messages with any other code, or with no object, are dropped.
            switch (message.what) {
                case RUNNABLE_POST_DELAY: {
                    if (message.obj != null) {
                        ((Runnable) message.obj).run();
                    }
                    break;
                }
                
                default:
                    break;
            }
        }
    }
}
