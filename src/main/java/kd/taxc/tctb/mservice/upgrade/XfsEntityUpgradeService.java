/*
 * Fills the period of the entries of categories whose tax type is 'xfs' from their category's
 * deadline and sets their data source to '2'. sqlUpdate reads each such category's deadline, then
 * those categories' entries whose data source is neither '1' nor '2', and updates them in one
 * batch. beforeExecuteSqlWithResult runs it inside a new transaction and rolls that back if
 * anything throws.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

import org.apache.commons.lang3.ObjectUtils;

public class XfsEntityUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // TX.requiresNew opens a transaction of its own, so on failure markRollback undoes every
        // entry update made here.
        try (TXHandle h = TX.requiresNew()) {
            try {
                sqlUpdate();
                result.setLog("taxc-XfsEntityUpgradeService succ");
            } catch (Exception exception) {
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(exception);
                result.setLog(String.format("taxc-YhsEntityUpgradePlugin upgrade fail：%S", exceptionStackTraceMessage));
                h.markRollback();
            }
        }
        return result;
    }

    public void sqlUpdate(){
        String sql = "select fid,fdeadline from t_tctb_categoryinfo where ftaxtype = 'xfs';";
        // Under SQL comparison rules an entry whose fdatasource is null fails both != tests and is
        // not selected; entries already set to '2' are skipped, so a second run finds nothing new.
        String entrySql = "select fid,fentryid from t_tctb_xfs_entry where fid in (select fid from t_tctb_categoryinfo where ftaxtype = 'xfs') and fdatasource != '1' and  fdatasource != '2';";
        String updateSql = "update t_tctb_xfs_entry set fperiod = ? , fdatasource = '2' where fentryid = ?";
        Map<String,String> map = new HashMap<>(16);
        try (DataSet dataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("taxc"), sql)) {
            for (Row row : dataSet) {
                String fid = row.getString("fid");
                String fdeadline = row.getString("fdeadline");
                map.put(fid, fdeadline);
            }
        }

        List<Object[]> params = new ArrayList<>(64);
        try (DataSet entryDataSet = DB.queryDataSet(getClass().getName(), DBRoute.of("taxc"), entrySql)) {
            for (Row row : entryDataSet) {
                Long fentryid = row.getLong("fentryid");
                String fid = row.getString("fid");
                // A category id missing from the map gives an empty period.
                String fdeadline = map.containsKey(fid) ? map.get(fid) : "";
                params.add(new Object[]{fdeadline,fentryid});
            }
        }

        // All selected entries go in one batch; with none selected no update is sent.
        if(ObjectUtils.isNotEmpty(params)){
            DB.executeBatch(DBRoute.of("taxc"),updateSql,params);
        }
    }
}
