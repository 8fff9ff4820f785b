package com.alnolia.phone;

/**
 * 带菜单的页面基类：菜单项的添加和处理由 KankanFragment 提供，子类按需覆盖
 */
public abstract class BaseMenuFragment extends KankanFragment {

}
