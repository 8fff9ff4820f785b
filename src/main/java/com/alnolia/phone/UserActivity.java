/*
 * Hosts the login screen by replacing the current fragment with LoginFragment and a null bundle.
 * Activity results are forwarded to the Weibo SSO handler so a Weibo login started from here can
 * complete. As a WeChat event handler, requests are only logged and responses are read as SendAuth
 * results whose code is logged.
 */
package com.alnolia.phone;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.alnolia.logging.Log2;
import com.alnolia.phone.login.LoginFragment;
import com.alnolia.phone.login.WeiboLoginUtil;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;

public class UserActivity extends KankanActivity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		replaceCurrentFragmentWithBundle(LoginFragment.class,null);
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	Log.d("UserActivity", "-->onActivityResult "+requestCode+" resultCode="+resultCode);
        // The result is passed on only when WeiboLoginUtil returns an instance for this activity.
        if(WeiboLoginUtil.getInstance(this) != null)
        	WeiboLoginUtil.getInstance(this).getSsoHandler().a(requestCode, resultCode, data);
    }

	@Override
	public void onReq(BaseReq req) {
		Log2.debug("UserActivity", "onReq:"+req);
	}

	@Override
	public void onResp(BaseResp resp) {
        // Assumes each response is a SendAuth.Resp; any other response type throws
        // ClassCastException here.
        String code = ((SendAuth.Resp) resp).code;		       
		Log2.debug("UserActivity", "onResp:"+code);
        System.out.print("UserActivity,onResp:"+code);
		Toast.makeText(this,"UserActivity,onResp:"+code,Toast.LENGTH_LONG);
	}
}
