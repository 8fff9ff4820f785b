/*
 * Binder contract through which clients reach the media server, exposing a task manager binder and
 * the HTTP port. The stub decodes transactions on the serving side. asInterface hands out the
 * local object when caller and service share a process, and otherwise a proxy that marshals calls.
 * Both sides must agree on DESCRIPTOR and the transaction codes, and each call must write and read
 * its parcel fields in the same order.
 */
package com.alnolia.mediaserver;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.alnolia.mediaserver.download.ITaskManager;

public interface IMediaServer extends IInterface {
  public ITaskManager getTaskManager() throws RemoteException;
  public int getHttpPort() throws RemoteException;
  
  public static abstract class MediaServerStub extends Binder implements IMediaServer {
    public MediaServerStub() {
      attachInterface(this, DESCRIPTOR);
    }
    
    public static IMediaServer asInterface(IBinder obj) {
      if (obj == null) {
        return null;
      }
      
      // A binder in the same process returns the stub itself, so calls skip marshalling.
      IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
      if (iface != null && iface instanceof IMediaServer) {
        return (IMediaServer)iface;
      }
      
      return new MediaServerProxy(obj);
    }
    
    @Override
    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION:
          reply.writeString(DESCRIPTOR);
          return true;
        case TRANSACTION_getTaskManager:
          // Rejects callers whose interface token differs from DESCRIPTOR. writeNoException must
          // come before the result so that the proxy's readException succeeds.
          data.enforceInterface(DESCRIPTOR);
          ITaskManager taskManager = getTaskManager();
          reply.writeNoException();
          // A null manager is sent as a null binder.
          reply.writeStrongBinder(taskManager != null ? taskManager.asBinder() : null);
          return true;
        case TRANSACTION_getHttpPort:
          data.enforceInterface(DESCRIPTOR);
          int port = getHttpPort();
          reply.writeNoException();
          reply.writeInt(port);
          return true;
      }
      
      return super.onTransact(code, data, reply, flags);
    }
    
    private static class MediaServerProxy implements IMediaServer {
      
      private IBinder remote;
      
      MediaServerProxy(IBinder remote) {
        this.remote = remote;
      }
      
      @Override
      public IBinder asBinder() {
        return this.remote;
      }

      @Override
      public ITaskManager getTaskManager() throws RemoteException {
        ITaskManager taskManager = null;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_getTaskManager, data, reply, 0);
          // Rethrows any exception the service wrote in place of writeNoException, before the
          // result is read.
          reply.readException();
          taskManager = ITaskManager.TaskManagerStub.asInterface(reply.readStrongBinder());
        } finally {
          // Parcels are pooled, so both are recycled even when transact throws.
          reply.recycle();
          data.recycle();
        }
        
        return taskManager;
      }

      @Override
      public int getHttpPort() throws RemoteException {
        int port = 0;
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        
        try {
          data.writeInterfaceToken(DESCRIPTOR);
          remote.transact(TRANSACTION_getHttpPort, data, reply, 0);
          reply.readException();
          port = reply.readInt();
        } finally {
          reply.recycle();
          data.recycle();
        }
        
        return port;
      }
    }
    
    static final String DESCRIPTOR = "com.alnolia.mediaserver.IMediaServer";
    /**
     * Stub and proxy must use the same numbering; codes that match neither case fall through to
     * Binder.onTransact.
     */
    static final int TRANSACTION_getTaskManager = FIRST_CALL_TRANSACTION + 0;
    static final int TRANSACTION_getHttpPort = FIRST_CALL_TRANSACTION + 1;
  }
}
