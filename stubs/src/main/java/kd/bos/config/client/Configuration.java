// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.config.client;

/** Global configuration: the JVM system properties. */
public class Configuration {

    public String getProperty(String key) {
        return System.getProperty(key);
    }
}
