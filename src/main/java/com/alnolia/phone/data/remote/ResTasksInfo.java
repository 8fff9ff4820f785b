/*
 * Result of a task batch: the remote code and message plus one ResTask per request, with its url,
 * name, result, ids and message.
 */
package com.alnolia.phone.data.remote;

public class ResTasksInfo extends RemoteResponse{
	public ResTask[] tasks;
	
	public static class ResTask{
		public String url;
		public String name;
		public int result;
		public int id;
		public int taskid;
		public String msg;
	}

}
