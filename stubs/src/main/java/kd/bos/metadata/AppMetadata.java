// Stand-in-only reader of the app's own metadata: classpath file metadata/<number>.properties (UTF-8) for a form or entity.
package kd.bos.metadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public final class AppMetadata {
    private static final Map<String, Properties> CACHE = new ConcurrentHashMap<>();

    private AppMetadata() {
    }

    /** The metadata of a form or entity; empty if the app ships none. */
    public static Properties get(String number) {
        return CACHE.computeIfAbsent(number == null ? "" : number, AppMetadata::read);
    }

    /** A comma list value split and trimmed; empty if absent. */
    public static List<String> list(String number, String key) {
        List<String> out = new ArrayList<>();
        String v = get(number).getProperty(key);
        if (v != null) {
            for (String s : v.split(",")) {
                if (!s.trim().isEmpty()) {
                    out.add(s.trim());
                }
            }
        }
        return out;
    }

    private static Properties read(String number) {
        Properties p = new Properties();
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = AppMetadata.class.getClassLoader();
        }
        try (InputStream in = cl.getResourceAsStream("metadata/" + number + ".properties")) {
            if (in != null) {
                p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read metadata of " + number, e);
        }
        return p;
    }
}
