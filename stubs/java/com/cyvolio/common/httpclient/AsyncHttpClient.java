// Stand-in for the maker's SDK HTTP client: real requests through Apache httpclient 4.5 on worker threads, callbacks on the main looper.
package com.cyvolio.common.httpclient;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cyvolio.common.httpclient.handler.HttpResponseHandler;
import com.cyvolio.common.httpclient.request.RequestParams;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLSocketFactory;

public class AsyncHttpClient {
    private static final int TIMEOUT_MS = 15000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private final CloseableHttpClient httpClient;
    private final ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AsyncHttpClient() {
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS)
                .setSocketTimeout(TIMEOUT_MS)
                .setConnectionRequestTimeout(TIMEOUT_MS)
                .build();
        // android-all carries an older org.apache.http.conn.ssl that httpclient's own SSL factory
        // cannot load against, so https goes through the JDK's socket factory
        httpClient = HttpClients.custom().setDefaultRequestConfig(config).useSystemProperties()
                .setSSLSocketFactory(new JdkSslSocketFactory()).build();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "AsyncHttpClient");
                thread.setDaemon(true);
                return thread;
            }
        });
    }

    private static final class JdkSslSocketFactory implements LayeredConnectionSocketFactory {
        private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        @Override
        public Socket createSocket(HttpContext context) throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket connectSocket(int timeout, Socket socket, HttpHost host, InetSocketAddress remote,
                InetSocketAddress local, HttpContext context) throws IOException {
            Socket s = socket != null ? socket : createSocket(context);
            if (local != null) {
                s.bind(local);
            }
            s.connect(remote, timeout);
            return s;
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context)
                throws IOException {
            return factory.createSocket(socket, target, port, true);
        }
    }

    public void get(Context context, String url, RequestParams params, BaseHttpClientListener listener) {
        if (params != null) {
            String query = URLEncodedUtils.format(params.getParamsList(), UTF_8);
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
            post.setEntity(new UrlEncodedFormEntity(params.getParamsList(), UTF_8));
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
