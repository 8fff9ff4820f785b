/*
 * Generic page wrapper holding a page number, a page size, item and page counts, and an items
 * array of type T.
 */
package com.alnolia.phone.data;

public class PaginatedData<T> {
    /** 当前页码 */
    public int pageIndex;

    /** 每页条目数 */
    public int itemsPerPage;

    /** 本次返回的条目数 */
    public int totalItems;

    /** 总页数 */
    public int totalPages;

    /** 条目列表 */
    public T[] items;
}
