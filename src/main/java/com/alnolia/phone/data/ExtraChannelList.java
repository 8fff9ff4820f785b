/*
 * Names PaginatedData of ExtraChannelInfo items as a class of its own that is not generic.
 */
package com.alnolia.phone.data;

public class ExtraChannelList extends PaginatedData<ExtraChannelInfo> {
}
