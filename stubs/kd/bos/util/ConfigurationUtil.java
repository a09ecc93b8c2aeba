/*
 * Stand-in for the platform's configuration: a setting is the JVM system property of that name.
 */
package kd.bos.util;

public class ConfigurationUtil {

    public static String getString(String key) {
        return System.getProperty(key);
    }
}
