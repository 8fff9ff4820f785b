package com.alnolia.phone.settings;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.params.HttpConnectionParams;

/**
 * Helper for HTTP commands.
 */
public class HttpHelper {

    /**
     * Returns the content length. This
     * will be 0 if the request did not succeed.
     *
     * @param url the target HTTP anchor.
     * @return the length of the resource.
     * @throws IOException if an error occurs when making the request.
     */
    public static long getContentLength(String url) throws IOException {
        // Returns 0 both for a non-200 response and for a null url. A length the server leaves
        // unknown comes back as the entity's own value, which is negative.
        final HttpEntity entity = fetchEntity(url);
        return entity != null ? entity.getContentLength() : 0;
    }

    /**
     * Opens the resource at <code>url</code> for reading and returns an
     * {@link InputStream}.
     *
     * @param url the HTTP anchor to be fetched.
     * @return the resource contents as an InputStream.
     * @throws IOException if an error occurs when making the request.
     */
    public static InputStream openStream(String url) throws IOException {
        HttpEntity entity = fetchEntity(url);
        // Returns null instead of throwing when the status is not 200; the caller owns and must
        // close the stream.
        return entity != null ? entity.getContent() : null;
    }

    @SuppressWarnings("unused")
    private static HttpEntity fetchEntity(String url) throws IOException {
        if (url == null){
            return null;
        }
        org.apache.http.HttpEntity entity = null;
        org.apache.http.client.methods.HttpGet get = new org.apache.http.client.methods.HttpGet(url);
        org.apache.http.params.HttpParams tmpParams = new org.apache.http.params.BasicHttpParams();
        // Only the connect timeout is 4000 ms; no socket read timeout is set. A new client is
        // built for every request.
        HttpConnectionParams.setConnectionTimeout(tmpParams, 4000);
        org.apache.http.client.HttpClient client = new org.apache.http.impl.client.DefaultHttpClient(tmpParams);
        HttpResponse response = client.execute(get);
        int sc = response.getStatusLine().getStatusCode();
        // Any status other than 200, redirects included, yields a null entity; the message is
        // built but never logged or thrown.
        if (HttpStatus.SC_OK == sc) {
            entity = response.getEntity();
        }else {
            String msg = "Request HTTP resource failed. Response Code = " + sc;
        }
        return entity;
    }
}
