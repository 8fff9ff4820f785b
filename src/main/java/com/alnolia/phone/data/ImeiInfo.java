/*
 * A serializable holder for a type, a login day count, a gift value and a message.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class ImeiInfo implements Serializable {
	public int type;
	public int logindays;
	public int gift;
	public String msg;
}
