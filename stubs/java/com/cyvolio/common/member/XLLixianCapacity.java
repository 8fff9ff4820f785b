// Stand-in for the maker's member SDK: a user's cloud-download capacity (the stand-in never reports one).
package com.cyvolio.common.member;

public class XLLixianCapacity {
}
