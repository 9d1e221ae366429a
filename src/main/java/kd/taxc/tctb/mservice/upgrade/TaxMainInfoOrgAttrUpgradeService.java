/*
 * Moves each tax-main row's FREGULATEDAREAS value into rows of t_tctb_tax_main_orgattr, keyed by
 * the row's FID. doGetUpgradeResult passes ComboUpgradeBaseEditUtil.upgrade these pieces: a
 * supplier of the rows to migrate, a function that reads the old value, consumers that clear new
 * and old data, and a consumer that inserts the new rows. One StringBuilder is passed in
 * parameterMap under "message", and its final text becomes the upgrade log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.common.util.ComboUpgradeBaseEditUtil;

public class TaxMainInfoOrgAttrUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return doGetUpgradeResult();
    }

    /**
     * 获取实际升级结果
     * 即提供实际升级内容
     */
    public static UpgradeResult doGetUpgradeResult() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);

        StringBuilder message = new StringBuilder(ResManager.loadKDString(
                "执行组织组织属性脚本升级过程。",
                "TaxMainInfoOrgAttrUpgradeService_0",
                "taxc-tctb-mservice"
        ));

        Map<String, Object> parameterMap = new HashMap<>(2);
        // The builder is stored by reference, so text appended to it through parameterMap appears
        // in the log set afterwards.
        parameterMap.put("message", message);

        String oldField = "FREGULATEDAREAS";

        ComboUpgradeBaseEditUtil.upgrade(
                TaxMainInfoOrgAttrUpgradeService::getHistoryDataSupplier,
                (v) -> {
                    // An empty old value maps to null, and any other value maps to its string
                    // form.
                    return EmptyCheckUtils.isEmpty(v.get(oldField)) ? null : String.valueOf(v.get(oldField));
                },
                TaxMainInfoOrgAttrUpgradeService::clearNewConsumer,
                TaxMainInfoOrgAttrUpgradeService::clearOldConsumer,
                TaxMainInfoOrgAttrUpgradeService::setNewValConsumer,
                parameterMap);

        result.setLog(message.toString());
        return result;
    }

    /**
     * 迁移后操作，清理旧数据
     */
    private static void clearOldConsumer(Map<String, Object> oldBeanMap) {
        // sql更新数据
        DBUtils.execute("update t_tctb_tax_main set fregulatedareas = 0  where fid = " + oldBeanMap.get("FID"));
    }

    private static void clearNewConsumer(Map<String, Object> oldBeanMap) {
        // 删除已有的新数据
        DBUtils.execute("delete from  t_tctb_tax_main_orgattr where fid = " + oldBeanMap.get("FID"));
    }

    private static List<Map<String, Object>> getHistoryDataSupplier() {
        return DBUtils.query("SELECT FID , FREGULATEDAREAS FROM t_tctb_tax_main where  fregulatedareas <> 0");
    }

    private static void setNewValConsumer(Map<String, Object> pkDataMap, List<String> oldDatas, Object obj) {

        // FID is parsed from its string form, so the value must be numeric.
        Long fid = Long.parseLong(String.valueOf(pkDataMap.get("FID")));
        List<Object[]> paramList = new ArrayList<>(10);

        for (String oldData : oldDatas) {
            // Each old value gets a fresh key; for example, FID 10 with values "3" and "7" inserts
            // (10, id1, 3) and (10, id2, 7). A value that is not a number throws
            // NumberFormatException.
            Long pkid = DBUtils.getLongId("t_tctb_tax_main_orgattr");
            paramList.add(new Object[]{fid, pkid, Long.parseLong(oldData)});
        }

        if (EmptyCheckUtils.isNotEmpty(paramList)) {
            DBUtils.executeBatch(" insert into t_tctb_tax_main_orgattr(FID,FPKID,FBASEDATAID) values (?,?,?) ", paramList);
        }
    }

}
