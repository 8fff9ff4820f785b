// Stand-in for the maker's member SDK: the signed-in user's values, in memory.
package com.cyvolio.common.member;

import android.util.Log;

import java.util.EnumMap;
import java.util.Map;

public class XLUserInfo {
    public enum USERINFOKEY {
        UserID, JumpKey, NickName, SessionID, UserName, EncryptedPassword, PasswordCheckNum
    }

    private final Map<USERINFOKEY, String> values = new EnumMap<USERINFOKEY, String>(USERINFOKEY.class);
    private boolean logined;

    XLUserInfo() {
    }

    synchronized void setLogined(Map<USERINFOKEY, String> newValues) {
        values.clear();
        values.putAll(newValues);
        logined = true;
    }

    public synchronized boolean userIsLogined() {
        return logined;
    }

    public synchronized String getStringValue(USERINFOKEY key) {
        return values.get(key);
    }

    public synchronized void clearUserData() {
        values.clear();
        logined = false;
    }

    public synchronized void dump() {
        Log.d("XLUserInfo", "logined:" + logined + ", UserID:" + values.get(USERINFOKEY.UserID) + ", UserName:"
                + values.get(USERINFOKEY.UserName));
    }
}
