// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.config.client;

public class ConfigurationFactory {
    private static final Configuration GLOBAL = new Configuration();

    public static Configuration getGlobalConfiguration() {
        return GLOBAL;
    }
}
