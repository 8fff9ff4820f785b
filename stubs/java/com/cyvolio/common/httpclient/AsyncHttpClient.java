// Stand-in for the maker's SDK HTTP client: real requests through Apache httpclient (the platform's API) on worker threads, callbacks on the main looper.
package com.cyvolio.common.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.common.httpclient.handler.HttpResponseHandler;
import com.cyvolio.common.httpclient.request.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AsyncHttpClient {
    private static final int TIMEOUT_MS = 15000;

    private final DefaultHttpClient httpClient;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncHttpClient() {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        SchemeRegistry schemes = new SchemeRegistry();
        schemes.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemes.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, schemes), params);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncHttpClient");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    public void get(Context context, String url, RequestParams params, BaseHttpClientListener listener) {
        if (params != null) {
            String query = URLEncodedUtils.format(params.getParamsList(), "UTF-8");
            if (query.length() > 0) {
                url += (url.indexOf('?') < 0 ? "?" : "&") + query;
            }
        }
        execute(new HttpGet(url), listener);
    }

    public void post(String url, HttpResponseHandler handler) {
        post(url, null, handler);
    }

    public void post(String url, RequestParams params, HttpResponseHandler handler) {
        HttpPost post = new HttpPost(url);
        if (params != null) {
            try {
                post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        execute(post, handler);
    }

    private void execute(final HttpUriRequest request, final BaseHttpClientListener listener) {
        if (listener instanceof HttpResponseHandler) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((HttpResponseHandler) listener).onStart();
                }
            });
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                int status = 0;
                Header[] headers = null;
                byte[] body = null;
                Throwable error = null;
                try {
                    HttpResponse response = httpClient.execute(request);
                    status = response.getStatusLine().getStatusCode();
                    headers = response.getAllHeaders();
                    body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
                    if (status < 200 || status >= 300) {
                        error = new HttpResponseException(status, response.getStatusLine().getReasonPhrase());
                    }
                } catch (IOException e) {
                    error = e;
                } catch (RuntimeException e) {
                    error = e;
                }
                deliver(listener, status, headers, body, error);
            }
        });
    }

    private void deliver(final BaseHttpClientListener listener, final int status, final Header[] headers,
            final byte[] body, final Throwable error) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (error == null) {
                    listener.onSuccess(status, headers, body);
                } else {
                    listener.onFailure(error, body);
                }
                if (listener instanceof HttpResponseHandler) {
                    ((HttpResponseHandler) listener).onFinish();
                }
            }
        });
    }
}
