/*
 * A serializable category with a page link template, one ordering Filter and further Filters.
 */
package com.alnolia.phone.data;

import java.io.Serializable;

public class Category implements Serializable {

    public String pageLinkTemplate;
    public Filter orders;
    public Filter[] filters;

}
