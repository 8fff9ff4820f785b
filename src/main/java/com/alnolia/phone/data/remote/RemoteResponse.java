/*
 * Shared base for remote responses: rtn and msg come from every reply. Static helpers join the
 * fixed base url with a path and query, always adding "v=2" and "ct=6". Parameters are
 * concatenated as given, so callers pass the values already in final form.
 */
package com.alnolia.phone.data.remote;

/**
 * remote模块响应
 * 
 */
public class RemoteResponse {
	/** 返回码（0:成功 -1:未登陆 -2:未绑定 –3：相应的操作不存在）*/
	public int rtn;
	public String msg;
	public final static String uri_listPeer = "listPeer?v=2&type=0&ct=6";
	public static final String url = "http://remote.example";
	public static String url_temp = "http://203.0.113.10";
	public static final int TYPE_LISTPEER = 0;
	public static final String URL_BIND_BY_CODE = "bind?";
	public static final String BIND_KEYTYPE_QRCODE = "1";
	public static final String BIND_KEYTYPE_NORMAL = "0";
	
	/**
	 * Only TYPE_LISTPEER is handled; any other type gives "".
	 */
	public static String getUrl(int type){
		String uri = "";
		switch (type){
		case TYPE_LISTPEER:
				uri = url+"/"+uri_listPeer;
				break;
		}
		return uri;
	}
	
	/**
	 * For pid "p1", pos 0, number 20 and type 1 this gives url +
	 * "/list?pid=p1&v=2&pos=0&number=20&type=1&needUrl=1&ct=6".
	 */
	public static String getTasksUrl(String pid,int pos,int number,int type){
		String uri = "";
		uri = "list?pid="+pid+"&v=2"+"&pos="+pos+"&number="+number+"&type="+type+"&needUrl=1"+"&ct=6";
		uri = url+"/"+uri;
		return uri;
	}
	
	
	public static String createTaskUrl(String pid){
		String uri = "";
		uri = "createTask?pid="+pid+"&v=2&ct=6";
		uri = url+"/"+uri;
		return uri;
	}
	
	/**
	 * The accesscode becomes deviceId, boxType becomes company and boxVersion becomes platform.
	 */
	public static String bindXiaomiDeviceUrl(String boxName,String accesscode,String boxType,String boxVersion){
		String uri ="";
		uri = "2/bindPeer?deviceId="+accesscode+"&deviceName="+boxName+"&company="+boxType+"&platform="+boxVersion+"&ct=6";
		uri = url+"/"+uri;
		return uri;
	}
	
	/**
	 * keyType is expected to be BIND_KEYTYPE_QRCODE ("1") or BIND_KEYTYPE_NORMAL ("0"); the result
	 * is url + "/bind?key=…&boxName=…&keyType=…&v=2&ct=6".
	 */
	public static String bindRemoteDeviceByUrl(String boxName,String key,String keyType){
		StringBuilder sb = null;
		String uri = "";
		sb = new StringBuilder(URL_BIND_BY_CODE);
		sb.append("key="+key);
		sb.append("&boxName="+boxName);
		sb.append("&keyType="+keyType);
		sb.append("&v=2&ct=6");
		uri = url+"/"+sb.toString();
		return uri;
	}
	
	/**
	 * 解绑设备请求地址
	 * 
	 * @param pid  唯一标识id
	 * @return uri 返回绑定服务器地址
	 */
	public static String unbindDeviceUrl(String pid){
		String uri = "";
		uri = "unbind?pid="+pid+"&v=2&ct=6";
		uri = url+"/"+uri;
		return uri;
	}
	
	/**
	 * 获取远程设备剩余空间地址
	 * 
	 * @param pid  唯一标识id
	 * @param paths 路径信息 格式：11:/Documents and Settings/All Users/
	 * @return uri 返回绑定服务器地址
	 */
	public static String queryDevicesSpaceUrl(String pid,String paths){
		String uri = "";
		// paths goes last in the query, after "ct=6".
		uri = "boxSpace?pid="+pid+"&v=2&ct=6&"+"paths="+paths;
		uri = url+"/"+uri;
		return uri;
	}
}
