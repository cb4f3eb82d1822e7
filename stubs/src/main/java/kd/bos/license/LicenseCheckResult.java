// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.license;

/** Answer of the licence server. */
public class LicenseCheckResult {
    private final boolean passed;
    private final String message;

    public LicenseCheckResult(boolean passed, String message) {
        this.passed = passed;
        this.message = message;
    }

    public boolean isPassed() {
        return passed;
    }

    public String getMessage() {
        return message;
    }
}
