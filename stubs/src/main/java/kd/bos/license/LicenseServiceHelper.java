// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.license;

/** Stands for the licence server. No licence is installed here, so every check is refused. */
public class LicenseServiceHelper {

    public static LicenseCheckResult check(String appNumber, String userId) {
        return new LicenseCheckResult(false,
                "No licence for application \"" + appNumber + "\" is assigned to user \"" + userId + "\".");
    }
}
