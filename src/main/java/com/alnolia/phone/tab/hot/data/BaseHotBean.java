package com.alnolia.phone.tab.hot.data;

/**
 * 热播公用的数据
 * 
 */
public class BaseHotBean {

}
