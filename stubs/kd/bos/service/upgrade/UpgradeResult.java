/** Stand-in for the kd.bos platform's UpgradeResult: what an upgrade service reports to the upgrade runner. */
package kd.bos.service.upgrade;

public class UpgradeResult {

    /** A result reports success until told otherwise. */
    private boolean success = true;

    private String log;

    private String errorInfo;

    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public void setEl(String el) {
        this.el = el;
    }
}
