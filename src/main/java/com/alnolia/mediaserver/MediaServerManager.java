package com.alnolia.mediaserver;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.IBinder;
import android.os.RemoteException;

import com.alnolia.logging.Logger;
import com.alnolia.mediaserver.download.ITaskManager;
import com.alnolia.mediaserver.download.TaskInfo;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;

public class MediaServerManager {
  private static final Logger logger = Logger.getLogger(MediaServerManager.class);
  private static MediaServerManager instance;
  
  private Context context;
  private IMediaServer service;
  /**
   * A HashSet, so adding the same listener twice keeps only one entry.
   */
  private HashSet<ConnectionListener> listeners;
  
  private final ServiceConnection connection  = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      logger.info("service disconnected.");
      // Cleared first so that queries made by listeners already see the disconnected state.
      service = null;
      for (ConnectionListener l : listeners) {
        l.onDisconnected();
      }
    }
    
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      logger.info("service connected.");
      // Wraps the binder in a proxy, or yields the service object itself when it runs in the same
      // process.
      MediaServerManager.this.service = IMediaServer.MediaServerStub.asInterface(service);
      for (ConnectionListener l : listeners) {
        l.onConnected();
      }
    }
  };
  
  public static interface ConnectionListener {
    public void onConnected();
    public void onDisconnected();
  }
  
  
  public MediaServerManager(Context context) {
    this.context = context;
    this.listeners = new HashSet<ConnectionListener>();
    
    this.context.bindService(new Intent(this.context, MediaServer.class),
        this.connection, Context.BIND_AUTO_CREATE);
  }
  
  public static void init(Context context) {
    // Only checked when assertions are enabled; otherwise a second call replaces the instance and
    // binds again.
    assert instance == null;
    
    logger.info("init.");
    instance = new MediaServerManager(context);
  }
  
  public static void fini() {
    if (instance != null) {
      logger.info("fini.");
      // The instance stays set after unbinding, so getInstance still returns it.
      instance.unbind();
    }
  }
  
  public static MediaServerManager getInstance() {
    return instance;
  }
  
  public void addListener(ConnectionListener listener) {
    assert !this.listeners.contains(listener);
    this.listeners.add(listener);
  }
  
  public ITaskManager getTaskManager() {
    ITaskManager taskManager = null;
    
    if (this.service != null) {
      try {
        taskManager = this.service.getTaskManager();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    
    return taskManager;
  }
  
  public int getHttpPort() {
    int port = 0;
    
    if (this.service != null) {
      try {
        port = this.service.getHttpPort();
      } catch (RemoteException e) {
        e.printStackTrace();
      }
    }
    
    return port;
  }
  
  public Uri buildLocalUri(String path) {
    Uri uri = null;
    
    int port = getHttpPort();
    if (port != 0) {
      if (!path.startsWith("/")) {
        path = String.format(Locale.US, "/%s", path);
      }
      
      uri = Uri.parse(String.format(Locale.US, "http://127.0.0.1:%d%s", port, path));
    }
    
    return uri;
  }
  
  public Uri fileToUri(File file) {
    // Encodes every character except '/', e.g. "/sdcard/my clip.mp4" becomes
    // "/sdcard/my%20clip.mp4".
    return buildLocalUri(Uri.encode(file.getAbsolutePath(), "/"));
  }
  
  public Uri taskToUri(TaskInfo info) {
    // Task 7 with file "a b.mp4" maps to /.movies/7/a%20b.mp4.
    return buildLocalUri(
        String.format(Locale.US, "/.movies/%d/%s", info.taskId, Uri.encode(info.fileName)));
  }
  
  /**
   * Streams a pubnet VOD address through the media server: a play (not download) task is created
   * for the address once, and its local URI is returned. Null while not connected or when the task
   * cannot be created.
   */
  public Uri getPubnetUri(String url) {
    ITaskManager taskManager = getTaskManager();
    if (taskManager == null) {
      return null;
    }
    try {
      TaskInfo info = taskManager.getTaskByUrl(url);
      if (info == null) {
        // The task name is the last path segment without its extension, e.g. ".../v/clip.mp4"
        // gives "clip"; when there is no segment, the URL's hash code is used.
        String name = Uri.parse(url).getLastPathSegment();
        if (name == null) {
          name = String.valueOf(url.hashCode());
        }
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
          name = name.substring(0, dot);
        }
        // Only a result of 0 leads to reading the new task back; otherwise null is returned.
        if (taskManager.createTask(url, name, false) == 0) {
          info = taskManager.getTaskByUrl(url);
        }
      }
      return info != null ? taskToUri(info) : null;
    } catch (RemoteException e) {
      e.printStackTrace();
      return null;
    }
  }
  
  public String taskPath(TaskInfo info) {
    // Same path as taskToUri, but with the file name left unencoded.
    return "/.movies/" + info.taskId + "/" + info.fileName;
  }
  
  private void unbind() {
    assert this.listeners.isEmpty();
    
    logger.info("close.");
    // Cleared here because Android does not call onServiceDisconnected for an explicit unbind.
    this.service = null;
    this.context.unbindService(this.connection);
  }
}
