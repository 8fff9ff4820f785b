// Stand-in for the maker's member SDK: a user's high-speed channel capacity (the stand-in never reports one).
package com.cyvolio.common.member;

public class XLHspeedCapacity {
}
