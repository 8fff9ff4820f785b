// Stand-in for the native local media HTTP server behind MediaServer (the device's part, through Robolectric): serves task files under /.movies/<taskId>/<file> and local files by their absolute path, with byte ranges, on loopback.
package com.quavelio.kankan.stub.natives;

import com.alnolia.mediaserver.MediaServer;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@Implements(MediaServer.class)
public class ShadowMediaServer extends ShadowService {

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private static HttpServer server;
    private static ExecutorService executor;
    private static CountDownLatch stopped;

    /** Binds the port (a free one if it is taken); requests wait until run(). 0 on success. */
    @Implementation
    protected static synchronized int init(int port, String path) {
        // one server a process
        fini();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try {
            try {
                server = HttpServer.create(new InetSocketAddress(loopback, port), 0);
            } catch (BindException e) {
                server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
            }
        } catch (IOException e) {
            return -1;
        }
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "media-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", ShadowMediaServer::serve);
        stopped = new CountDownLatch(1);
        return 0;
    }

    /** Serves until fini(). */
    @Implementation
    protected static void run() {
        CountDownLatch latch;
        synchronized (ShadowMediaServer.class) {
            if (server == null) {
                return;
            }
            server.start();
            latch = stopped;
        }
        try {
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Implementation
    protected static synchronized void fini() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
            stopped.countDown();
        }
    }

    @Implementation
    protected static synchronized int getHttpListenPort() {
        return server != null ? server.getAddress().getPort() : 0;
    }

    @Resetter
    public static void reset() {
        fini();
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/.movies/")) {
                // /.movies/<taskId>/<file>: a finished download from its file, anything else from its URL
                String[] parts = path.split("/");
                ShadowTaskManager.Task task = parts.length == 4 && parts[2].matches("\\d+")
                        ? ShadowTaskManager.find(Long.parseLong(parts[2])) : null;
                if (task == null) {
                    exchange.sendResponseHeaders(404, -1);
                } else if (task.state == ShadowTaskManager.FINISHED) {
                    serveFile(exchange, task.file);
                } else {
                    relay(exchange, task.url);
                }
            } else {
                serveFile(exchange, new File(path));
            }
        } finally {
            exchange.close();
        }
    }

    private static void serveFile(HttpExchange exchange, File file) throws IOException {
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        long length = file.length();
        long start = 0;
        long end = length - 1;
        int code = 200;
        Headers headers = exchange.getResponseHeaders();
        headers.set("Accept-Ranges", "bytes");
        String type = URLConnection.guessContentTypeFromName(file.getName());
        headers.set("Content-Type", type != null ? type : "application/octet-stream");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range != null ? RANGE.matcher(range) : null;
        if (matcher != null && matcher.matches() && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty())) {
            if (matcher.group(1).isEmpty()) {
                // bytes=-N: the last N bytes
                start = Math.max(0, length - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                if (!matcher.group(2).isEmpty()) {
                    end = Math.min(end, Long.parseLong(matcher.group(2)));
                }
            }
            if (start >= length || start > end) {
                headers.set("Content-Range", "bytes */" + length);
                exchange.sendResponseHeaders(416, -1);
                return;
            }
            code = 206;
            headers.set("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        long count = end - start + 1;
        exchange.sendResponseHeaders(code, count > 0 ? count : -1);
        RandomAccessFile in = new RandomAccessFile(file, "r");
        OutputStream out = exchange.getResponseBody();
        try {
            in.seek(start);
            byte[] buffer = new byte[64 * 1024];
            while (count > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, count));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                count -= n;
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /** Streams the task's URL through, passing the player's range on. */
    private static void relay(HttpExchange exchange, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String range = exchange.getRequestHeaders().getFirst("Range");
            if (range != null) {
                connection.setRequestProperty("Range", range);
            }
            int code = connection.getResponseCode();
            Headers headers = exchange.getResponseHeaders();
            for (String name : new String[] {"Content-Type", "Content-Range", "Accept-Ranges"}) {
                String value = connection.getHeaderField(name);
                if (value != null) {
                    headers.set(name, value);
                }
            }
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            long length = connection.getContentLengthLong();
            exchange.sendResponseHeaders(code, in == null || length == 0 ? -1 : Math.max(length, 0));
            if (in != null) {
                OutputStream out = exchange.getResponseBody();
                try {
                    byte[] buffer = new byte[64 * 1024];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                    out.close();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
