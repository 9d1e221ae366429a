/*
 * Migrates qualification rows in t_tctb_apitudeinfo from old codes to new ones with plain SQL in
 * three steps. First it flags company type 4 with fshanghai, then it remaps the qualification type
 * for each pair of old type and company type list. Last it replaces each old company type with a
 * new id and a localized profit-type text. The first two steps match on old company codes that the
 * third step overwrites, so this order has to be kept. The first statement that fails stops the
 * rest and marks the result as failed.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;

public class TaxinfoIncInfoUpgradeService implements IUpgradeService {
    // key: {旧资质类型, 企业类型列表}, value: 新资质类型
    private static final Map<String[], String> oldApitude2New = new HashMap<String[], String>() {
        {
            put(new String[]{"1", "1,5,6,7,8,9,11,12,13"}, "1");
            put(new String[]{"1", "14"}, "2");
            put(new String[]{"1", "2,3,4"}, "4");
            put(new String[]{"3", "20,21,22,23,24"}, "5");
            put(new String[]{"4", "16,25,26,27,28,29"}, "5");
        }
    };
    // key: 旧企业类型, value: {新企业类型id, 获利类型}
    private static final Map<String, String[]> oldCompany2New = new HashMap<String, String[]>() {
        {
            // Every new id is a 19-digit number that matches none of the old keys 1–29, so a row
            // rewritten by one entry is never matched again by another.
            put("1", new String[]{"1072524052335167497", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("2", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tctb-mservice", new Object[0])});
            put("3", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tctb-mservice", new Object[0])});
            put("4", new String[]{"1073169005721730048", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tctb-mservice", new Object[0])});
            put("5", new String[]{"1072524052335167490", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tctb-mservice", new Object[0])});
            put("6", new String[]{"1072524052335167492", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tctb-mservice", new Object[0])});
            put("7", new String[]{"1072524052335167491", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("8", new String[]{"1072524052335167489", ResManager.loadKDString("五免五减半", "TaxinfoIncInfoUpgradeService_2", "taxc-tctb-mservice", new Object[0])});
            put("9", new String[]{"1072524052335167488", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("10", new String[]{"1072524052335167506", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("11", new String[]{"1072524052335167494", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("12", new String[]{"1072524052335167494", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("13", new String[]{"1072524052335167505", ResManager.loadKDString("两免三减半", "TaxinfoIncInfoUpgradeService_0", "taxc-tctb-mservice", new Object[0])});
            put("14", new String[]{"1072517372947991552", ResManager.loadKDString("资质期内减按15%税率", "TaxinfoIncInfoUpgradeService_1", "taxc-tctb-mservice", new Object[0])});
            put("16", new String[]{"1074618846347790336", " "});
            put("20", new String[]{"1073258318929116160", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tctb-mservice", new Object[0])});
            put("24", new String[]{"1073258318929116160", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tctb-mservice", new Object[0])});
            put("21", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tctb-mservice", new Object[0])});
            put("22", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tctb-mservice", new Object[0])});
            put("23", new String[]{"1073258318929116161", ResManager.loadKDString("定额免税", "TaxinfoIncInfoUpgradeService_3", "taxc-tctb-mservice", new Object[0])});
            put("25", new String[]{"1073030898875677709", ResManager.loadKDString("非营利收入免税", "TaxinfoIncInfoUpgradeService_4", "taxc-tctb-mservice", new Object[0])});
            put("26", new String[]{"1074618846347790336", " "});
            put("27", new String[]{"1074618846347790336", " "});
            put("28", new String[]{"1074618846347790336", " "});
            put("29", new String[]{"1073030898875677698", ResManager.loadKDString("二免三减半", "TaxinfoIncInfoUpgradeService_5", "taxc-tctb-mservice", new Object[0])});
        }
    };
    /**
     * This runs before step three while 4 is still the old company code, because step three turns
     * code 4 into a new id.
     */
    private static final String updateShangHaiSQL = "update t_tctb_apitudeinfo set fshanghai=1 where fcompanytype=4";
    /**
     * The placeholders are replaced as plain text; oldValue2 takes a comma-separated code list
     * directly inside IN (...).
     */
    private static final String updateApitudeTypeSQL = "update t_tctb_apitudeinfo set fapitudetype=newValue where fapitudetype=oldValue1 and fcompanytype in (oldValue2)";
    private static final String updateCompanyTypeSQL = "update t_tctb_apitudeinfo set fcompanytype=newValue1,fprofittype='newValue2' where fcompanytype=oldValue";


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // A failing statement stops the remaining ones, reports failure, and its message is passed
        // on as the log text.
        result.setSuccess(true);
        result.setLog(update(result));
        return result;
    }

    private static String update(UpgradeResult result) {
        try {
            //第一步 处理 上海自贸
            DBUtils.execute(updateShangHaiSQL);

            //第二步 处理 资格
            for (Map.Entry<String[], String> entry : oldApitude2New.entrySet()) {
                // For {"1", "2,3,4"} → "4" this gives "... set fapitudetype=4 where fapitudetype=1
                // and fcompanytype in (2,3,4)".
                String sql = updateApitudeTypeSQL.replace("newValue", entry.getValue()).replace("oldValue1", entry.getKey()[0]).replace("oldValue2", entry.getKey()[1]);
                DBUtils.execute(sql);
            }

            //第三步 处理 收入信息
            for (Map.Entry<String, String[]> entry : oldCompany2New.entrySet()) {
                // For key "2" this gives "... set
                // fcompanytype=1073169005721730048,fprofittype='<localized text>' where
                // fcompanytype=2".
                String sql = updateCompanyTypeSQL.replace("newValue1", entry.getValue()[0]).replace("newValue2", entry.getValue()[1]).replace("oldValue", entry.getKey());
                DBUtils.execute(sql);
            }
            return ResManager.loadKDString("更新资质及企业类型成功。", "TaxinfoIncInfoUpgradeService_7", "taxc-tctb-mservice", new Object[0]);
        } catch (Exception e) {
            // Statements that ran before the failure are not undone here; only the flag and the
            // returned message report the failure.
            result.setSuccess(false);
            return e.getLocalizedMessage();
        }
    }
}
