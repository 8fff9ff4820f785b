// Stand-in for the Weibo SDK's access token (obfuscated member names as called).
package com.sina.weibo.sdk.auth;

import android.os.Bundle;
import android.text.TextUtils;

public class Oauth2AccessToken {
    private String uid = "";
    private String token = "";
    private String refreshToken = "";
    private long expiresTime;

    /** Parses an authorization result: uid, access_token, expires_in (seconds from now), refresh_token. */
    public static Oauth2AccessToken a(Bundle values) {
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        if (values != null) {
            accessToken.uid = values.getString("uid", "");
            accessToken.token = values.getString("access_token", "");
            accessToken.refreshToken = values.getString("refresh_token", "");
            String expiresIn = values.getString("expires_in");
            if (!TextUtils.isEmpty(expiresIn) && !"0".equals(expiresIn)) {
                try {
                    accessToken.expiresTime = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
                } catch (NumberFormatException e) {
                    accessToken.expiresTime = 0;
                }
            }
        }
        return accessToken;
    }

    /** isSessionValid: a token that has not expired. */
    public boolean a() {
        return !TextUtils.isEmpty(token) && expiresTime != 0 && System.currentTimeMillis() < expiresTime;
    }

    /** The user id. */
    public String b() {
        return uid;
    }

    /** The access token. */
    public String c() {
        return token;
    }

    /** The expiry time in milliseconds. */
    public long d() {
        return expiresTime;
    }

    /** The refresh token. */
    public String e() {
        return refreshToken;
    }

    @Override
    public String toString() {
        return "uid: " + uid + ", expires_time: " + expiresTime;
    }
}
