/*
 * Ticket-list response. Its Data holds a message, a count and TicketInfo entries. The TICKET_TYPE_
 * filter codes 0 to 3 here are separate from TicketInfo's own ticket-type codes.
 */
package com.alnolia.phone.data;

public class TicketList extends JsonpResponse<TicketList.Data> {
    public static final int TICKET_TYPE_ALL = 0;
    public static final int TICKET_TYPE_VALID = 1;
    public static final int TICKET_TYPE_EXPIRED = 2;
    public static final int TICKET_TYPE_USED = 3;
    public static class Data {
        
        public String msg;
        
        public int count;
        
        public TicketInfo[] ticketList;
    }
}
