/*
 * Declares VOD task operations addressed by an int task id, plus a Binder Stub that serves them
 * across processes. For each transaction, Stub.onTransact checks the interface token and reads the
 * arguments from the data parcel in a fixed order. It then calls the implementing method and
 * writes a no-exception marker followed by the result. Callers must send the same descriptor,
 * transaction codes and argument order, or the values will be read wrongly.
 */
package com.alnolia.vodtaskmanager;

import android.os.IInterface;

public interface IVodTaskManager extends IInterface {
	
	/**
	 * The implementation in this package returns a two-element array: an error code, then the task
	 * id.
	 */
	public int[] createVodTask(String param);
	
	public int stopVodTask(int taskId);
	
	/**
	 * Offset, size and timeout cross the parcel as longs. The reply is a byte array whose length
	 * may be shorter than size.
	 */
	public byte[] readVodFile(int taskId, long offset, long size, long timeout);
	
	public int getTaskStatus(int taskId);
	
	public boolean isTaskFinished(int taskId);
	
	public int setTaskOption(int taskId, int option);
	
	public long getFileSize(int taskId);
	
	public int setTaskRange(int taskId, int baseOffset, int FileOffset);
	
	public int[] getTaskInfo(int taskId);
	
	
	abstract static class Stub extends android.os.Binder implements com.alnolia.vodtaskmanager.IVodTaskManager {
		private static final String DESCRIPTOR = "com.alnolia.vodtaskmanager.IVodTaskManager";
		/**
		 * Construct the stub and attach it to the interface.
		 */
		public Stub() {
			// Registers this object under DESCRIPTOR, so a caller in the same process can get the
			// object directly through queryLocalInterface.
			this.attachInterface(this, DESCRIPTOR);
		}
		@Override public android.os.IBinder asBinder() {
			return this;
		}
		@Override public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
				int flags) throws android.os.RemoteException {
			switch (code) {
			// Answers the Binder query for this interface's descriptor string.
			case INTERFACE_TRANSACTION: {
				reply.writeString(DESCRIPTOR);
				return true;
			}
			case TRANSACTION_createVodTask: {
				// Rejects a parcel whose interface token does not match DESCRIPTOR, before any
				// argument is read.
				data.enforceInterface(DESCRIPTOR);
				java.lang.String param = data.readString();
				int[] resArray = this.createVodTask(param);
				reply.writeNoException();
				reply.writeIntArray(resArray);  
				break;
			}
			case TRANSACTION_stopVodTask: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				int result = this.stopVodTask(taskId);
				reply.writeNoException();
				reply.writeInt(result);
				break;
			}
			case TRANSACTION_readVodFile: {
				data.enforceInterface(DESCRIPTOR);
				// Read order is fixed: taskId as an int, then offset, size and timeout as longs.
				int taskId = data.readInt();
				long offset = data.readLong();
				long size = data.readLong();
				long timeout = data.readLong();
				byte[] data_content = this.readVodFile(taskId, offset, size, timeout);
				reply.writeNoException();
				// writeByteArray writes the length before the bytes, and writes -1 for a null
				// array.
				reply.writeByteArray(data_content); 
				break;
			}
			case TRANSACTION_getTaskStatus: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				int taskStatus = this.getTaskStatus(taskId);
				reply.writeNoException();
				reply.writeInt(taskStatus); 
				break;
			}
			case TRANSACTION_isTaskFinished: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				boolean result = this.isTaskFinished(taskId);
				reply.writeNoException();
				// The boolean is sent as the int 1 or 0, so the reader must treat any nonzero
				// value as true.
				reply.writeInt((result?1:0));  
				break;
			}
			case TRANSACTION_setTaskOption: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				int option = data.readInt();
				int result = this.setTaskOption(taskId, option);
				reply.writeNoException();
				reply.writeInt(result);
				break;
			}
			case TRANSACTION_getFileSize: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				long result = this.getFileSize(taskId);
				reply.writeNoException();
				reply.writeLong(result);
				break;
			}
			case TRANSACTION_setTaskRange: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				// setTaskRange's two offsets travel as ints, unlike readVodFile's long offset.
				int baseOffset = data.readInt();
				int FileOffset = data.readInt();
				int result = this.setTaskRange(taskId, baseOffset, FileOffset);
				reply.writeNoException();
				reply.writeInt(result);
				break;
			}
			case TRANSACTION_getTaskInfo: {
				data.enforceInterface(DESCRIPTOR);
				int taskId = data.readInt();
				int[] resArray = this.getTaskInfo(taskId);
				reply.writeNoException();
				reply.writeIntArray(resArray);  
				break;
			}
			default: {
				// Codes not listed here go to Binder's default handling.
				return super.onTransact(code, data, reply, flags);
			}
		}
		// Returning true tells Binder the transaction was handled and the reply holds the result.
		return true;
	}
	/**
	 * Codes run consecutively from FIRST_CALL_TRANSACTION, so inserting a method shifts the
	 * numbers of every method after it.
	 */
	static final int TRANSACTION_createVodTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
	static final int TRANSACTION_stopVodTask = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
	static final int TRANSACTION_readVodFile = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
	static final int TRANSACTION_getTaskStatus = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
	static final int TRANSACTION_isTaskFinished = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
	static final int TRANSACTION_setTaskOption = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
	static final int TRANSACTION_getFileSize = (android.os.IBinder.FIRST_CALL_TRANSACTION + 6);
	static final int TRANSACTION_setTaskRange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 7);
	static final int TRANSACTION_getTaskInfo = (android.os.IBinder.FIRST_CALL_TRANSACTION + 8);
}
}
