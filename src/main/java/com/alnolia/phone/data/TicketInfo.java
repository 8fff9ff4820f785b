package com.alnolia.phone.data;

import java.io.Serializable;

/**
 * Fields are public and mutable; serialVersionUID must stay at 1 to keep reading serialized
 * instances.
 */
public class TicketInfo implements Serializable{
    private static final long serialVersionUID = 1L; 
    //卡券类型  0：点卡类型    1: 电影通宝类型   2: Vip通宝类型   3:财富券 4:所有类型
    public static final int TICKET_TYPE_CARD = 0;
    public static final int TICKET_TYPE_MOVIE = 1;
    public static final int TICKET_TYPE_VIP = 2;
    public static final int TICKET_TYPE_MONEY = 3;
    public static final int TICKET_TYPE_ALL = 4;
    
    //卡券状态 0：激活  1: 已激活 2: 已过期 3: 已冻结
    public static final int TICKET_STATUS_ACTIVATE = 0;
    public static final int TICKET_STATUS_ACTIVATED = 1;
    public static final int TICKET_STATUS_EXPIRED = 2;
    public static final int TICKET_STATUS_FROZEN = 3;

    //卡券是否已经使用 （0：未使用   1： 已使用）
    public static final int TICKET_USE_NOUSE = 0;
    public static final int TICKET_USE_USED = 1;
    
    
    /**
     * Marker value for point when no valid face value is known.
     */
    public static final int TICKET_POINT_INVALID = -1;
    
    //卡券ID
    public String ticketId;
    
    //卡券批次号
    public String banchNo;
    
    //卡券名称
    public String ticketName;
    
    //卡券类型
    public int ticketType;
    
    //卡券冻结原因
    public String reason;
    
    //卡券面额
    public int point;
    
    //卡券过期字串
    public String expired;
    
    //卡券过期时间戳
    public long expiredDate;
    
    //进行电影通宝充值的电影ID
    public int[] movieIds;
    
    //卡券状态
    public int status;
    
    //卡券是否已经使用
    public int used;
    
    //(可能为空)
    public String remark;
    
    //特殊类型(可能为空)  4：代表一次性卡券  10:易贝活动卡券
    public int sedType;
}
