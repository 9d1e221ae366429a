/*
 * Converts the single-value tax type (FTAXTYPE) on datasource configs into rows of the peek-rule
 * link table t_tctb_datasource_pkrules. The peek-rule basedata is read first into a number-to-id
 * map; if there is none, the upgrade stops with a log note. Otherwise the history rows, a tax type
 * extractor and three consumers are passed to ComboUpgradeBaseEditUtil.upgrade. A parameter map
 * goes with them, carrying the shared message buffer and the code map. setNewValConsumer appends
 * notes to that buffer, and the buffer becomes the result's log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.common.util.ComboUpgradeBaseEditUtil;
import kd.taxc.tctb.mservice.upgrade.enums.DataSourcePeekRuleEnum;

public class DataSourcePeekRuleUpgradeService implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        return doGetUpgradeResult();
    }

    /**
     * Returns a result marked successful on every path that finishes; problems found along the way
     * appear only as text in the log.
     */
    public static UpgradeResult doGetUpgradeResult() {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder(ResManager.loadKDString("执行自定义数据源取数规则脚本过程。",
                "DataSourcePeekRuleUpgradeService_0", "taxc-tctb-mservice", new Object[0]));
        List<Map<String, Object>> newBaseDataList = DBUtils
                .query(" SELECT FID,FNUMBER FROM t_tctb_datasource_pekrule ");
        if (EmptyCheckUtils.isEmpty(newBaseDataList)) {
            message.append(ResManager.loadKDString("================ tctb_datasource_peek_rule 数据不存在，停止升级。 =========",
                    "DataSourcePeekRuleUpgradeService_1", "taxc-tctb-mservice", new Object[0]));
            result.setLog(message.toString());
            return result;
        }
        // Collectors.toMap throws IllegalStateException if two basedata rows share an FNUMBER,
        // which ends the upgrade with an exception.
        Map<String, Long> code2idMap = newBaseDataList.stream().collect(
                Collectors.toMap(k -> String.valueOf(k.get("FNUMBER")), v -> Long.parseLong(String.valueOf(v.get("FID")))));
        if (EmptyCheckUtils.isNotEmpty(code2idMap)) {
            Map<String, Object> parameterMap = new HashMap<>(2);
            parameterMap.put("message", message);
            parameterMap.put("code2idMap", code2idMap);
            String oldField = "FTAXTYPE";
            ComboUpgradeBaseEditUtil.upgrade(DataSourcePeekRuleUpgradeService::getHistoryDataSupplier, v -> {
                // A blank FTAXTYPE maps to null; any other value maps to its string form.
                return EmptyCheckUtils.isEmpty(v.get(oldField)) ? null : String.valueOf(v.get(oldField));
            }, DataSourcePeekRuleUpgradeService::clearNewConsumer, DataSourcePeekRuleUpgradeService::clearOldConsumer,
                    DataSourcePeekRuleUpgradeService::setNewValConsumer, parameterMap);
        }
        result.setLog(message.toString());
        return result;
    }

    /**
     * Overwrites ftaxtype with two spaces for the config row with the given FID.
     */
    private static void clearOldConsumer(Map<String, Object> oldBeanMap) {
        // 旧的单口径字段清理
        DBUtils.execute("update t_tctb_datasource_configs set ftaxtype = '  '  where fid = " + oldBeanMap.get("FID"));
    }

    /**
     * 清除该记录在取数规则关联表中已有的数据
     */
    private static void clearNewConsumer(Map<String, Object> oldBeanMap) {
        // Deletes every link row that carries this config's FID.
        DBUtils.execute("delete from  t_tctb_datasource_pkrules where fid = " + oldBeanMap.get("FID"));
    }

    /**
     * Reads every config row's FID and FTAXTYPE in one query.
     */
    private static List<Map<String, Object>> getHistoryDataSupplier() {
        return DBUtils.query("select FID,FTAXTYPE  FROM  t_tctb_datasource_configs");
    }

    /**
     * For one config row, maps each old tax type through DataSourcePeekRuleEnum to its new keys.
     * It inserts one link row {config FID, new pk, basedata id} per key found in code2idMap, and a
     * null parameter object does nothing. If an old value has no mapping, a note is added and the
     * method returns without inserting anything for this row, including rows collected for earlier
     * values. A new key missing from code2idMap is noted and skipped, so an old value mapped to
     * keys A and B where only A exists yields one row.
     */
    private static void setNewValConsumer(Map<String, Object> pkDataMap, List<String> oldDatas, Object obj) {
        if (EmptyCheckUtils.isEmpty(obj)) {
            return;
        }
        Map<String, Object> parameterMap = (Map<String, Object>) obj;
        StringBuilder message = (StringBuilder) parameterMap.get("message");
        Map<String, Long> code2idMap = (Map<String, Long>) parameterMap.get("code2idMap");
        Long fid = Long.parseLong(String.valueOf(pkDataMap.get("FID")));
        List<Object[]> paramList = new ArrayList<>(10);
        for (String oldData : oldDatas) {
            DataSourcePeekRuleEnum taxTypeEnum = DataSourcePeekRuleEnum.getEnumByType(oldData);
            if (null == taxTypeEnum) {
                message.append(
                        String.format(ResManager.loadKDString("根据oldkey=[%s],未找到映射关系。",
                                "DataSourcePeekRuleUpgradeService_2", "taxc-tctb-mservice", new Object[0]), oldData));
                return;
            }
            for (String newkey : taxTypeEnum.getNewKeys()) {
                if (null == code2idMap.get(newkey)) {
                    message.append(
                            String.format(ResManager.loadKDString("根据newkey=[%s]，未查询到记录。",
                                    "DataSourcePeekRuleUpgradeService_3", "taxc-tctb-mservice",
                                    new Object[0]), newkey));
                    continue;
                }
                // Each link row gets a freshly generated long id for t_tctb_datasource_pkrules.
                Long pkid = DBUtils.getLongId("t_tctb_datasource_pkrules");
                paramList.add(new Object[]{fid, pkid, code2idMap.get(newkey)});
            }
        }
        if (EmptyCheckUtils.isNotEmpty(paramList)) {
            DBUtils.executeBatch(" insert into t_tctb_datasource_pkrules(FID,FPKID,FBASEDATAID) values (?,?,?) ",
                    paramList);
        }
    }
}
