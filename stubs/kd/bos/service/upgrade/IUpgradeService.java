/** Stand-in for the kd.bos platform's IUpgradeService: the hooks the upgrade runner calls around an app's SQL scripts. */
package kd.bos.service.upgrade;

public interface IUpgradeService {

    /**
     * Runs before the SQL script; by default a successful empty result.
     */
    default UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }

    /**
     * Runs after the SQL script; by default a successful empty result.
     */
    default UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return result;
    }
}
