package com.alnolia.phone.data.remote;

/**
 * Request payload, which has no rtn or msg fields.
 */
public class ReqTasksInfo{
	public String path;
	public ReqTask[] tasks;
	
	public static class ReqTask{
		public String url;
		public String name;
		/**
		 * In bytes; a long, so files over 2 GB fit.
		 */
		public long filesize;
		public String cid;
		public String gcid;
	}
	
}
