/*
 * Android service that hosts a native HTTP media server and exposes it over Binder. onCreate
 * initialises the native side on port 8080 with the external storage root. It then listens for
 * media mounts to notify DownloadEngine and starts the native run loop on a new thread. onDestroy
 * reverses these steps.
 */
package com.alnolia.mediaserver;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.IBinder;

import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskManager;
import com.alnolia.mediaserver.downloadengine.DownloadEngine;

public class MediaServer extends Service {
  private final IMediaServer.MediaServerStub binder = new IMediaServer.MediaServerStub() {
    // One task manager per service instance, handed to every bound client.
    private ITaskManager taskManager = new TaskManager();
    
    @Override
    public ITaskManager getTaskManager() {
      return taskManager;
    }
    
    @Override
    public int getHttpPort() {
      // Read from the native server rather than assumed to be the value passed to init.
      return getHttpListenPort();
    }
  };
  
  private final BroadcastReceiver mountReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      DownloadEngine.onMediaMounted(context);
    }  
  };
  
  private static final Runnable serverRunnable = new Runnable() {
    @Override
    public void run() {
      MediaServer.run();
    }
  };
  
  @Override
  public void onCreate() {
    super.onCreate();

    init(8080, Environment.getExternalStorageDirectory().getPath());
    
    // register SD card mounted receiver
    IntentFilter filter = new IntentFilter();
    filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
    // Mount intents carry a file: data URI, so without this scheme the filter would match none of
    // them.
    filter.addDataScheme("file");
    registerReceiver(mountReceiver, filter);
    
    new Thread(serverRunnable).start();
  }
  
  @Override
  public void onDestroy() {
    super.onDestroy();
    
    unregisterReceiver(mountReceiver);
    
    fini();
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The system does not recreate the service after killing it.
    return START_NOT_STICKY;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
  
  
  private static native int init(int port, String path);
  private static native void run();
  private static native void fini();
  private static native int getHttpListenPort();
}
