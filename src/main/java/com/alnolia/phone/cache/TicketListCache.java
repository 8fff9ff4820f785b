/*
 * Process-wide in-memory map from User to TicketList, created on the first getInstance call.
 * putTicketList replaces any earlier list for the user, and lookups depend on User's equals and
 * hashCode. Unknown users read as null, and removing an absent user does nothing.
 */
package com.alnolia.phone.cache;

import com.alnolia.phone.data.TicketList;
import com.alnolia.phone.user.User;

import java.util.HashMap;

public class TicketListCache {

	private static TicketListCache instance;
	private HashMap<User, TicketList> ticketLists;
	
	private TicketListCache(){
		ticketLists = new HashMap<User, TicketList>(1);
	}
	
	public static TicketListCache getInstance(){
		if(instance == null){
			instance = new TicketListCache();
		}
		return instance;
	}
	
	public void putTicketList(User user, TicketList ticketList){
		if(ticketLists.containsKey(user)){
			ticketLists.remove(user);
		}
		ticketLists.put(user, ticketList);
	}
	
	public void removeTicketList(User user){
		if(ticketLists.containsKey(user)){
			ticketLists.remove(user);
		}
	}
	
	public TicketList getTicketList(User user){
		if(ticketLists.containsKey(user)){
			return ticketLists.get(user);
		}else{
			return null;
		}
	}
}
