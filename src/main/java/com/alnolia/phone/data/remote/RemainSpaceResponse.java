package com.alnolia.phone.data.remote;

/**
 * 
 * json：{rtn:0,msg:"",pid:"unique-device-id",space:[{path:"11:/Documents and Settings/All Users/"，
 *                     remain:"123456"}]}
 */
public class RemainSpaceResponse extends RemoteResponse {
    
    public static class Space {
        /** 当前路径值 */
		public String path;
		/** 剩余空间 */
		public long remain;
    }
	
	/** 路径剩余空间列表 */
	public Space[] space;
	
}
