/*
 * Holds a parsed beryl record: a mobile flag, an expiry date and a type.
 */
package com.alnolia.phone.data;

public class Beryl {

    public int isMobile;

    /**
     * 到期时间
     */
    public String berylExpireDate;

    public int berylType;

}
