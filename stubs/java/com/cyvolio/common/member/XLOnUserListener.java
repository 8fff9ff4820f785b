// Stand-in for the maker's member SDK: callbacks of the sign-in service (each returns whether it consumed the event).
package com.cyvolio.common.member;

import java.util.List;

public class XLOnUserListener {

    public boolean onUserVerifyedCode(int errCode, Object userdata, String errDesc, int taskCookie) {
        return false;
    }

    public boolean onUserVerifyCodeUpdated(int errCode, String verifyId, int verifyType, byte[] verifyData,
            Object userdata, int taskCookie) {
        return false;
    }

    public boolean onUserLogin(int errCode, XLUserInfo userInfo, Object userdata, String errDesc, int taskCookie) {
        return false;
    }

    public boolean onUserInfoCatched(int errCode, List<XLUserInfo.USERINFOKEY> errorKeys, XLUserInfo userInfo,
            Object userdata, int taskCookie) {
        return false;
    }

    public boolean onUserActivated(int errCode, XLUserInfo userInfo, Object userdata, String errDesc, int taskCookie) {
        return false;
    }

    public boolean onUserSuspended(int errCode) {
        return false;
    }

    public boolean onUserResumed(int errCode) {
        return false;
    }

    public boolean onLixianCatched(int errCode, XLUserInfo userInfo, XLLixianCapacity capacity, Object userdata,
            int taskCookie) {
        return false;
    }

    public boolean onHighSpeedCatched(int errCode, XLUserInfo userInfo, XLHspeedCapacity capacity, Object userdata,
            int taskCookie) {
        return false;
    }

    public boolean onUserLogout(int errCode, XLUserInfo userInfo, Object userdata, int taskCookie) {
        return false;
    }

    public boolean onUserPing(int errCode, Object userdata, String errDesc, int taskCookie) {
        return false;
    }

    public boolean onUserPreVerifyedCode(int errCode, Object userdata, String transId, int taskCookie) {
        return false;
    }

    public boolean onUserSessionidLogin(int errCode, String errDesc, XLUserInfo userInfo, Object userdata,
            int taskCookie) {
        return false;
    }

    public boolean onUserTokenLogin(int errCode, XLUserInfo userInfo, Object userdata, String errDesc, int taskCookie) {
        return false;
    }

    public boolean onUserThirdLogin(int errCode, XLUserInfo userInfo, int thirdType, Object userdata, String errDesc,
            int taskCookie) {
        return false;
    }
}
