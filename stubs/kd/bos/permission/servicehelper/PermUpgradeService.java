/** Stand-in for the kd.bos platform's PermUpgradeService: base of permission upgrade services. */
package kd.bos.permission.servicehelper;

import kd.bos.util.ExceptionUtils;

public class PermUpgradeService {

    /**
     * The exception's stack trace as text (the name keeps the platform's spelling).
     */
    public String printMyStatckTrace(Exception e) {
        return ExceptionUtils.getExceptionStackTraceMessage(e);
    }
}
