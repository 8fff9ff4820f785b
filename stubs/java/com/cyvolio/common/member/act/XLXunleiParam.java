// Stand-in for the maker's member SDK: parameters of a third-party sign-in.
package com.cyvolio.common.member.act;

public class XLXunleiParam {
}
