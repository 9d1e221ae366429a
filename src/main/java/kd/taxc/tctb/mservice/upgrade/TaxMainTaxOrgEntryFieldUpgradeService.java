/*
 * Runs before the SQL scripts and fills ftaxorgentryid on tax-main rows where it is 0 or null.
 * doUpgrade reads those rows from the taxc route and every tax-org and entity pair from the sys
 * route. It joins them in memory on organization and taxation system, collects (entryid, id)
 * pairs, and writes them in chunks of 1000. Errors are logged and rethrown.
 */
package kd.taxc.tctb.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class TaxMainTaxOrgEntryFieldUpgradeService implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(TaxMainTaxOrgEntryFieldUpgradeService.class);

    private UpgradeResult result = new UpgradeResult();
    private boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }


    /**
     * 升级脚本
     */
    protected String doUpgrade() {
        try {
            logger.info("纳税主体税务组织分录字段 数据升级，开始执行");
            long start = System.currentTimeMillis();
            // 1 查询出所有旧数据。查询出ID 继而获取组织 、核算体系
            List<Object[]> paramList = new ArrayList<>(100);
            String taxMainDataSelectSql = "select fid as id,ftaxorg as taxorgid,ftaxationsys as taxationsysid from t_tctb_tax_main where ftaxorgentryid = 0 or ftaxorgentryid is null";
            String taxOrgSelectSql = "select t1.forgid as orgid,t2.fentryid as entryid,t2.ftaxationsys as taxationsys  from t_bastax_taxorg t1 inner join t_bastax_taxorg_entity t2 on t1.fid = t2.fid";

            try (DataSet taxMainDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), taxMainDataSelectSql)) {
                // The two tables are read through different routes, so they are joined as DataSets
                // instead of in a single SQL statement.
                try (DataSet taxOrgDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("sys"), taxOrgSelectSql)) {
                    // Both organization and taxation system must match. A tax-main row with no
                    // matching entity produces no pair and stays unchanged.
                    try (DataSet dataSet = taxMainDataSet.join(taxOrgDataSet).on("taxorgid", "orgid").on("taxationsysid", "taxationsys").select(new String[]{"id","entryid"}).finish()) {
                        while (dataSet.hasNext()) {
                            Row row = dataSet.next();
                            Object[] param = new Object[2];
                            // The order matches the update's placeholders: entry id for SET and
                            // tax-main id for WHERE.
                            param[0] = row.getLong("entryid");
                            param[1] = row.getLong("id");
                            paramList.add(param);
                        }
                    }
                }
            }
            if (paramList.size() > 0) {
                // The WHERE clause repeats the 0-or-null check, so a row that already has an entry
                // id keeps it.
                String updateSql = "UPDATE t_tctb_tax_main SET ftaxorgentryid = ? WHERE fid = ? and ( ftaxorgentryid = 0 or ftaxorgentryid is null )";
                // partition gives consecutive views of at most 1000; for example, 2300 pairs run
                // as 1000, 1000 and 300.
                List<List<Object[]>> partList = Lists.partition(paramList, 1000);
                partList.forEach(v -> DB.executeBatch(DBRoute.of("taxc"), updateSql, v));
            }
            logger.info("纳税主体税务组织分录字段，总体耗时：" + (System.currentTimeMillis() - start));
            return ResManager.loadKDString("升级成功。", "ProvisionRuleSharePlanUpgradeMServiceImpl_4", "taxc-tctb-mservice", new Object[0]);
        } catch (Throwable e) {
            logger.error("纳税主体税务组织分录字段，异常报错" + e.getMessage());
            throw e;
        }
    }
}
