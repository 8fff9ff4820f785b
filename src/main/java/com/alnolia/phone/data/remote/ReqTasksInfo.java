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
		 * An int, so files over about 2 GB do not fit.
		 */
		public int filesize;
		public String cid;
		public String gcid;
	}
	
}
