/*
 * Runs after the SQL scripts and fills an empty resident type on enterprise-income-tax (qysds)
 * category entries. doUpgrade first collects the fid and entry id of each blank entry, then reads
 * fregistertype for those fids from t_tctb_tax_main. It maps register types 350–359 to "fjmqy" and
 * all other types to "jmqy", writing updates in batches of 1000. Errors are logged and rethrown
 * rather than stored in the result, so the result and success fields only reach the caller on the
 * successful path.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class TaxMainResidenttypeFieldUpgradeService implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(TaxMainTaxOrgEntryFieldUpgradeService.class);

    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // An exception thrown by doUpgrade leaves this method before the log and success are set.
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }


    /**
     * 升级脚本
     */
    protected String doUpgrade() {
        try {
            logger.info("纳税主体居民企业类型数据升级，开始执行");
            long start = System.currentTimeMillis();
            // 查询企业所得税税种中居民企业类型为空的分录
            String upgradeRangeSql = "select fid,fentryid from t_tctb_categoryinfo where ftaxtype = 'qysds' and (fresidenttype =' ' or fresidenttype='' or fresidenttype is null)";
            try (DataSet upgradeRangeSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), upgradeRangeSql)) {
                List<Object> idList = new ArrayList<>(1000);
                // This map keeps one entry id per fid. When a tax main has several blank qysds
                // entries, the last one read replaces the others, and only that entry is updated.
                Map<Long, Long> entryIdMap = new HashMap<>(1000);
                while (upgradeRangeSet.hasNext()) {
                    Row row = upgradeRangeSet.next();
                    idList.add(row.get("fid"));
                    entryIdMap.put(row.getLong("fid"), row.getLong("fentryid"));
                }
                if (idList.size() > 0) {
                    SqlBuilder taxMainSql = new SqlBuilder();
                    taxMainSql.append(" select fid,fregistertype from t_tctb_tax_main  where", new Object[0]);
                    // appendIn adds an "fid IN (...)" condition built from the collected ids.
                    taxMainSql.appendIn("fid", idList);
                    try (DataSet taxMainDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), taxMainSql)) {
                        String updateSql = "update t_tctb_categoryinfo set fresidenttype=? where fid = ? and  fentryid = ?";
                        List<Object[]> paramList = new ArrayList<>(1000);
                        while (taxMainDataSet.hasNext()) {
                            Row row = taxMainDataSet.next();
                            // A null fregistertype fails when it is unboxed for the range check;
                            // the error is logged and rethrown below.
                            String residenttype = getResidenttypeByRegistertype(row.getLong("fregistertype"));
                            Object[] param = new Object[3];
                            param[0] = residenttype;
                            param[1] = row.getLong("fid");
                            param[2] = entryIdMap.get(row.getLong("fid"));
                            paramList.add(param);
                            // Parameters are flushed every 1000 rows; for example, 2500 rows run
                            // as batches of 1000 and 1000 here and 500 after the loop.
                            if (paramList.size() == 1000) {
                                DB.executeBatch(DBRoute.of("taxc"), updateSql, paramList);
                                paramList.clear();
                            }
                        }
                        if (paramList.size() > 0) {
                            DB.executeBatch(DBRoute.of("taxc"), updateSql, paramList);
                            paramList.clear();
                        }
                    }
                }
            }


            logger.info("纳税主体居民企业类型数据升级，总体耗时：" + (System.currentTimeMillis() - start));
            return ResManager.loadKDString("升级成功。", "ProvisionRuleSharePlanUpgradeMServiceImpl_4", "taxc-tctb-mservice", new Object[0]);
        } catch (Throwable e) {
            logger.error("纳税主体居民企业类型数据升级，异常报错" + e.getMessage());
            // Throwable is caught only to log it and is then rethrown unchanged.
            throw e;
        }
    }

    /**
     * 根据登记注册类型获取居民企业类型
     */
    private String getResidenttypeByRegistertype(Long registertype) {
        // The range is inclusive, so 350 and 359 give "fjmqy" and 360 gives "jmqy".
        if (registertype >= 350 && registertype <= 359) {
            return "fjmqy";
        }
        return "jmqy";
    }


}
