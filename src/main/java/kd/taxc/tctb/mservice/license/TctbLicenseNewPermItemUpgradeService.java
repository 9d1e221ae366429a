/*
 * Permission upgrade step that runs after the upgrade SQL and applies a fixed table of
 * permission-item rows through PermissionServiceHelper.appendPermItemAuthUpgrade. The helper's
 * PermResult decides success, and any text it writes into the StringBuilder becomes the error info
 * on failure.
 */
package kd.taxc.tctb.mservice.license;

import java.util.Arrays;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 升级新许可权限项
 */
public class TctbLicenseNewPermItemUpgradeService extends PermUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(TctbLicenseNewPermItemUpgradeService.class);
    /**
     * Four fixed rows of five values each, passed unchanged to the helper. Adding a row here adds
     * one more mapping to the same single upgrade call.
     */
    private List<Object[]> oldEntPerItem2NewMapList = Arrays.asList((new Object[][]{
            {"tctb_license_from","3=/JEEPY2UDJ","tctb_license_new","58T/CDX6QRH0",null},
            {"tctb_license_from","3=/JEEPY2UDJ","tctb_license_new","58T/2TADTHZC",null},
            {"tctb_license_from","3=/JEEPY2UDJ","tctb_license_new","58T/8RSHOO4/",null},
            {"tctb_license_from","3=/JEEPY2UDJ","tctb_license_new","47150e89000000ac",null}}));
    public TctbLicenseNewPermItemUpgradeService() {
    }
    public UpgradeResult afterExecuteSqlWithResult
            (String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The level is set to warning before any work, so it applies to both success and failure
        // results.
        result.setEl("warning");
        try {
            result.setLog("tctb_license_new perm upgrade start");
            logger.info("upgrade");
            StringBuilder processInfo = new StringBuilder();
            PermResult upgradeResult = PermissionServiceHelper.appendPermItemAuthUpgrade(oldEntPerItem2NewMapList,processInfo);
            if (upgradeResult.isOk()) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                // processInfo is filled by the helper, so the error info is only as detailed as
                // what the helper wrote.
                result.setErrorInfo(processInfo.toString());
            }
            result.setLog("tctb_license_new perm upgrade end");
            return result;
        } catch (Exception e) {
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = "tctb_license_new perm upgrade err";
            logger.error(errorInfo, e);
            // The exception is rethrown with the trace text from printMyStatckTrace appended, so
            // on an exception the caller receives a KDBizException and never the result object
            // filled in above.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
    }

}
