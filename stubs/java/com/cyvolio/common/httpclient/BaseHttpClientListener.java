// Stand-in for the maker's SDK HTTP client: result callback of a request, called on the main looper.
package com.cyvolio.common.httpclient;

import org.apache.http.Header;

public class BaseHttpClientListener {

    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
    }

    public void onFailure(Throwable error, byte[] binaryData) {
    }
}
