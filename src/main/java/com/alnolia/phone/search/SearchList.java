/*
 * Typed PaginatedData for Search items, adding no members of its own.
 */
package com.alnolia.phone.search;

import com.alnolia.phone.data.PaginatedData;

public class SearchList extends PaginatedData<Search> {}
