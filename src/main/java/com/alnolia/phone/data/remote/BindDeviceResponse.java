/*
 * Bind result: the remote code and message, plus pid, a VIP-gift flag and an extra status.
 */
package com.alnolia.phone.data.remote;

/**
 * 
 * json：{"rtn" : 0, "msg" : "OK"}
 * 
 */
public class BindDeviceResponse extends RemoteResponse {
	public String pid;
	public boolean present_vip;
	public int extra_status;
}
