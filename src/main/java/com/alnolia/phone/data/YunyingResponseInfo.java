/*
 * Serializable item with a title, an image, an action string and a JumpTarget; the fixed
 * serialVersionUID keeps stored instances readable.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class YunyingResponseInfo implements Serializable {

    private static final long serialVersionUID = -3730386598012754111L;

    public String title;

    public String img;

    public String action;

    public JumpTarget target;
}
