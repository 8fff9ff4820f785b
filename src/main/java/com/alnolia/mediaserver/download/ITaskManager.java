/*
 * Defines a cross-process contract for managing download tasks over Android Binder, with a stub
 * for the serving side and a proxy for callers. A caller gets an ITaskManager from asInterface,
 * and each proxy method packs its arguments into a Parcel in a fixed order and sends it with a
 * transaction code. The stub's onTransact reads the same fields in the same order, calls the
 * matching abstract method and writes the result or the absence of an exception. Proxy and stub
 * share the descriptor and the code constants, so a change to any argument order must be made on
 * both sides together.
 */
package com.alnolia.mediaserver.download;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface ITaskManager extends IInterface {

	public abstract int createTask(String url, String name, boolean isDownload)
			throws RemoteException;

	public abstract void destroyTask(long taskId, boolean isTaskOnly)
			throws RemoteException;

	public abstract void addServerResource(long taskId, String path)
			throws RemoteException;

	public abstract TaskInfo getTaskById(long taskId) throws RemoteException;

	public abstract TaskInfo getTaskByUrl(String url) throws RemoteException;

	public abstract TaskInfo[] getTasks() throws RemoteException;

	public abstract long getTaskIdByUrl(String url) throws RemoteException;

	public abstract int startTask(long taskId) throws RemoteException;
	
	public abstract void stopTask(long taskId) throws RemoteException;

	/**
	 * Abstract Binder base for the serving side: a subclass supplies the nine task methods and
	 * inherits the parcel decoding in onTransact.
	 */
	public abstract static class TaskManagerStub extends Binder implements
			ITaskManager {

		/**
		 * Interface token written by every proxy call and checked by every stub case; a mismatch
		 * makes enforceInterface throw instead of reading misaligned data.
		 */
		private static final String DESCRIPTOR = "com.alnolia.mediaserver.download.ITaskManager";

		/**
		 * Proxy and stub both use these codes, so each must stay unique; the numbering starts at
		 * FIRST_CALL_TRANSACTION and the order differs from the method declaration order.
		 */
		static final int TRANSACTION_createTask = Binder.FIRST_CALL_TRANSACTION;
		static final int TRANSACTION_startTask = Binder.FIRST_CALL_TRANSACTION + 1;
		static final int TRANSACTION_stopTask = Binder.FIRST_CALL_TRANSACTION + 2;
		static final int TRANSACTION_destroyTask = Binder.FIRST_CALL_TRANSACTION + 3;
		static final int TRANSACTION_addServerResource = Binder.FIRST_CALL_TRANSACTION + 4;
		static final int TRANSACTION_getTaskById = Binder.FIRST_CALL_TRANSACTION + 5;
		static final int TRANSACTION_getTaskByUrl = Binder.FIRST_CALL_TRANSACTION + 6;
		static final int TRANSACTION_getTasks = Binder.FIRST_CALL_TRANSACTION + 7;
		static final int TRANSACTION_getTaskIdByUrl = Binder.FIRST_CALL_TRANSACTION + 8;

		public TaskManagerStub() {
			// Registering the descriptor lets queryLocalInterface find this object when a caller
			// lives in the same process.
			this.attachInterface(this, DESCRIPTOR);
		}

		/**
		 * Returns null for a null binder, the local object itself when the binder belongs to this
		 * process, and otherwise a proxy that marshals each call across processes.
		 */
		public static ITaskManager asInterface(IBinder obj) {
			if (obj == null) {
				return null;
			}

			IInterface iface = obj.queryLocalInterface(DESCRIPTOR);
			if (null != iface && iface instanceof ITaskManager) {
				return (ITaskManager) iface;
			}

			return new TaskManagerProxy(obj);
		}

		@Override
		public IBinder asBinder() {
			return this;
		}

		@Override
		public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
				throws RemoteException {
			switch (code) {
			// Answers the framework's descriptor query so a client can confirm which interface
			// this binder implements.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}

			case TRANSACTION_createTask: {
				data.enforceInterface(DESCRIPTOR);

				String url = data.readString();
				String name = data.readString();
				// Booleans travel as ints, 1 for true and 0 for false, matching what the proxy
				// writes; any nonzero value reads as true.
				boolean isDownload = (0 != data.readInt());
				int taskId = this.createTask(url, name, isDownload);

				reply.writeNoException();
				reply.writeInt(taskId);
				return true;
			}

			case TRANSACTION_startTask: {
				data.enforceInterface(DESCRIPTOR);
				long taskId = data.readLong();
				int result = this.startTask(taskId);
				
				reply.writeNoException();
				reply.writeInt(result);
				return true;
			}
			case TRANSACTION_stopTask: {
				data.enforceInterface(DESCRIPTOR);
				long taskId = data.readLong();
				this.stopTask(taskId);

				reply.writeNoException();
				return true;
			}
			case TRANSACTION_destroyTask: {
				data.enforceInterface(DESCRIPTOR);
				long taskId = data.readLong();
				boolean isTaskOnly = (0 != data.readInt());
				this.destroyTask(taskId, isTaskOnly);

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_addServerResource: {
				data.enforceInterface(DESCRIPTOR);
				long taskId = data.readLong();
				String path = data.readString();
				this.addServerResource(taskId, path);

				reply.writeNoException();
				return true;
			}

			case TRANSACTION_getTaskById: {
				data.enforceInterface(DESCRIPTOR);
				long taskId = data.readLong();
				TaskInfo info = this.getTaskById(taskId);

				reply.writeNoException();
				// A nullable result is sent as a presence flag, 1 followed by the fields or 0
				// alone, which the proxy's getTaskById and getTaskByUrl read back before calling
				// CREATOR.
				if (null != info) {
					reply.writeInt(1);
					info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getTaskByUrl: {
				data.enforceInterface(DESCRIPTOR);
				String url = data.readString();
				TaskInfo info = this.getTaskByUrl(url);

				reply.writeNoException();
				if (null != info) {
					reply.writeInt(1);
					info.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

			case TRANSACTION_getTasks: {
				data.enforceInterface(DESCRIPTOR);
				TaskInfo[] array = this.getTasks();

				reply.writeNoException();
				// writeTypedArray also accepts a null array, writing a length of -1, which the
				// proxy's createTypedArray turns back into null.
				reply.writeTypedArray(array, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);

				return true;
			}

			case TRANSACTION_getTaskIdByUrl: {
				data.enforceInterface(DESCRIPTOR);
				String url = data.readString();
				long taskId = this.getTaskIdByUrl(url);

				reply.writeNoException();
				reply.writeLong(taskId);

				return true;
			}

			default: {
				// Unknown codes fall through to Binder, which handles the framework's built-in
				// transactions.
				return super.onTransact(code, data, reply, flags);
			}
			}
		}

		/**
		 * Client-side implementation that turns each call into one synchronous transaction on the
		 * remote binder and decodes the reply.
		 */
		private static class TaskManagerProxy implements ITaskManager {

			TaskManagerProxy(IBinder remote) {
				this.remote = remote;
			}

			@Override
			public IBinder asBinder() {
				return this.remote;
			}

			@Override
			public int createTask(String url, String name, boolean isDownload)
					throws RemoteException {
				int taskId;

				// Both parcels come from the shared pool and are recycled in the finally block, so
				// they are returned even when transact or readException throws.
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					data.writeString(name);
					data.writeInt(isDownload ? 1 : 0);
					// Flags of 0 make this a blocking two-way call, so the reply is filled in
					// before transact returns.
					remote.transact(TaskManagerStub.TRANSACTION_createTask, data, reply, 0);
					// Rethrows any exception the stub side recorded instead of writeNoException;
					// it must run before reading the result, which follows that header.
					reply.readException();
					taskId = reply.readInt();
				} finally {
					reply.recycle();
					data.recycle();
				}

				return taskId;
			}
			
			@Override
			public int startTask(long taskId) throws RemoteException{
				int result = 0;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(taskId);
					remote.transact(TaskManagerStub.TRANSACTION_startTask, data, reply, 0);
					reply.readException();
					result = reply.readInt();
				}finally {
					reply.recycle();
					data.recycle();
				}
				return result;
			}
			
			@Override
			public void stopTask(long taskId) throws RemoteException{
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try{
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(taskId);
					remote.transact(TaskManagerStub.TRANSACTION_stopTask, data, reply, 0);
					reply.readException();
				}finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void destroyTask(long taskId, boolean isTaskOnly)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(taskId);
					data.writeInt(isTaskOnly ? 1 : 0);
					remote.transact(TaskManagerStub.TRANSACTION_destroyTask, data, reply,
							0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public void addServerResource(long taskId, String path)
					throws RemoteException {
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(taskId);
					data.writeString(path);
					remote.transact(TaskManagerStub.TRANSACTION_addServerResource, data,
							reply, 0);
					reply.readException();
				} finally {
					reply.recycle();
					data.recycle();
				}
			}

			@Override
			public TaskInfo getTaskById(long taskId) throws RemoteException {
				TaskInfo info = null;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeLong(taskId);
					remote.transact(TaskManagerStub.TRANSACTION_getTaskById, data, reply,
							0);
					reply.readException();
					// A zero flag means the stub found no task, leaving info null.
					if (0 != reply.readInt()) {
						info = TaskInfo.CREATOR.createFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return info;
			}

			@Override
			public TaskInfo getTaskByUrl(String url) throws RemoteException {
				TaskInfo info = null;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					remote.transact(TaskManagerStub.TRANSACTION_getTaskByUrl, data, reply,
							0);
					reply.readException();
					if (0 != reply.readInt()) {
						info = TaskInfo.CREATOR.createFromParcel(reply);
					}
				} finally {
					reply.recycle();
					data.recycle();
				}
				return info;
			}

			@Override
			public TaskInfo[] getTasks() throws RemoteException {
				TaskInfo[] array = null;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					remote.transact(TaskManagerStub.TRANSACTION_getTasks, data, reply, 0);
					reply.readException();
					// Yields null when the stub sent a null array, and an empty array when it sent
					// none.
					array = reply
							.createTypedArray(TaskInfo.CREATOR);
				} finally {
					reply.recycle();
					data.recycle();
				}
				return array;
			}

			@Override
			public long getTaskIdByUrl(String url) throws RemoteException {
				// The default is returned only if reading succeeds, since any exception leaves the
				// method before the return.
				long taskId = TaskInfo.defaultId;
				Parcel data = Parcel.obtain();
				Parcel reply = Parcel.obtain();
				try {
					data.writeInterfaceToken(DESCRIPTOR);
					data.writeString(url);
					remote.transact(TaskManagerStub.TRANSACTION_getTaskIdByUrl, data,
							reply, 0);
					reply.readException();
					taskId = reply.readLong();
				} finally {
					reply.recycle();
					data.recycle();
				}
				return taskId;
			}

			/**
			 * Binder of the remote stub; every call goes through it and asBinder exposes it.
			 */
			private IBinder remote;
		}
	}
}
