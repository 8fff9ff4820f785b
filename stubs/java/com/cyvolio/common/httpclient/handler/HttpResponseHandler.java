// Stand-in for the maker's SDK HTTP client: result callback with start and finish, called on the main looper.
package com.cyvolio.common.httpclient.handler;

import com.cyvolio.common.httpclient.BaseHttpClientListener;

import org.apache.http.Header;

public class HttpResponseHandler extends BaseHttpClientListener {

    public void onStart() {
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] content) {
    }

    @Override
    public void onFailure(Throwable error, byte[] content) {
    }

    public void onFinish() {
    }
}
