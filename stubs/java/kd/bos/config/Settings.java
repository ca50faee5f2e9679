// Stand-in for the platform's configuration: reads ebg-receipt.properties from the classpath; system properties override it.
package kd.bos.config;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class Settings {
    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = Settings.class.getResourceAsStream("/ebg-receipt.properties")) {
            if (in != null) {
                PROPS.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String get(String key) {
        return System.getProperty(key, PROPS.getProperty(key));
    }

    public static String get(String key, String dflt) {
        String value = get(key);
        return value == null ? dflt : value;
    }
}
