// Stand-in for a third-party ad-tracking SDK (obfuscated names as called): records impression and click URLs in memory; no network.
package cn.a.a.a.a.a;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    private static final a_2 instance = new a_2();

    private final List<String> impressions = new ArrayList<String>();
    private final List<String> clicks = new ArrayList<String>();

    /** The tracker. */
    public static a_2 a() {
        return instance;
    }

    /** Reports an impression URL. */
    public synchronized void a(String url) {
        impressions.add(url);
    }

    /** Reports a click URL. */
    public synchronized void b(String url) {
        clicks.add(url);
    }

    /** Test hook. */
    public synchronized List<String> getImpressions() {
        return Collections.unmodifiableList(new ArrayList<String>(impressions));
    }

    /** Test hook. */
    public synchronized List<String> getClicks() {
        return Collections.unmodifiableList(new ArrayList<String>(clicks));
    }
}
