/*
 * Device list result: the remote code and message plus the peer array.
 */
package com.alnolia.phone.data.remote;

/**
 * json:{"peerList":[{"name":"主人电脑","pid":"","vodPort":22011}], "rtn" : 0,"msg":"" }
 * <p>
 * 
 */
public class DevicesListResponse extends RemoteResponse {

	public Device[] peerList;

}
