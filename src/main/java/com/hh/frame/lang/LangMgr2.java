package com.hh.frame.lang;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Texts kept per class. The texts of a class ship beside it as the UTF-8 resource
 * "SimpleName.properties" and are merged under the class's full name.
 */
public class LangMgr2 {

    private static final Map<String, Properties> domains = new ConcurrentHashMap<>();

    public static void loadMerge(Class<?> clazz) throws IOException {
        String resource = clazz.getSimpleName() + ".properties";
        try (InputStream in = clazz.getResourceAsStream(resource)) {
            if (in == null) {
                throw new IOException("Resource not found: " + resource);
            }
            Properties props = new Properties();
            props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            domains.computeIfAbsent(clazz.getName(), k -> new Properties()).putAll(props);
        }
    }

    /**
     * Gives null when the domain or the key is unknown.
     */
    public static String getValue(String domain, String key) {
        Properties props = domains.get(domain);
        return props == null ? null : props.getProperty(key);
    }
}
