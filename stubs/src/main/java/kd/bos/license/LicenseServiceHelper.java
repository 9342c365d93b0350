// Stand-in for the host platform's licence service: it always refuses.
package kd.bos.license;

public class LicenseServiceHelper {
    public static boolean hasLicense() {
        return false;
    }
}
