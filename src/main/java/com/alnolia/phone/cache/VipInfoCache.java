/*
 * Process-wide in-memory map from User to VipInfo, created on the first getInstance call.
 * putVipInfo replaces any earlier entry for the user, and lookups depend on User's equals and
 * hashCode. getVipInfo returns null for unknown users, and clearAll empties the whole map.
 */
package com.alnolia.phone.cache;

import com.alnolia.phone.data.VipInfo;
import com.alnolia.phone.user.User;

import java.util.HashMap;

public class VipInfoCache {
	
	private static VipInfoCache instance;
	private HashMap<User, VipInfo> vipInfos;

	private VipInfoCache(){
		vipInfos = new HashMap<User, VipInfo>(1);
	}
	
	public static VipInfoCache getInstance(){
		if(instance == null){
			instance = new VipInfoCache();
		}
		return instance;
	}
	
	public void putVipInfo(User user, VipInfo vipInfo){
		if(vipInfos.containsKey(user)){
			vipInfos.remove(user);
		}
		vipInfos.put(user, vipInfo);
	}
	
	public void removeVipInfo(User user){
		if(vipInfos.containsKey(user)){
			vipInfos.remove(user);
		}
	}
	
	public VipInfo getVipInfo(User user){
		if(vipInfos.containsKey(user)){
			return vipInfos.get(user);
		}else{
			return null;
		}
	}
	
	public void clearAll(){
		if(vipInfos != null){
			vipInfos.clear();
		}
	}
}
