/*
 * Sets faccountcriterion in t_tctb_tax_main to a new accounting-standard id wherever
 * faccountingstandards holds one of the old codes "1" to "5", issuing one UPDATE per map entry.
 * The result starts out successful, and update switches it to failure and records the error info
 * if any statement throws. The log is then set to the same resource text in both cases.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;

public class TaxinfoMainUpgradeService implements IUpgradeService {

    // key: 新会计准则id, value: 旧会计准则编码
    private static final Map<String,String> newId2OldRefer=new HashMap<String,String>(){
        {
            put("1072508277482326016", "1");
            put("1072508277482326021", "2");
            put("1072508277482326023", "3");
            put("1072508277482326029", "4");
            put("1072508277482326033", "5");
        }
    };
    /**
     * The old code is quoted because faccountingstandards is compared as text, while the new id is
     * written as an unquoted number.
     */
    private static final String pattern="update t_tctb_tax_main set faccountcriterion=newId where faccountingstandards='oldRefer'";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // The returned message is discarded; when update() caught an exception, it reports failure
        // with that message as the error info.
        update(result);
        // The log text is set whether or not the update succeeded.
        result.setLog(ResManager.loadKDString("", "TaxinfoMainUpgradeService_0", "taxc-tctb-mservice", new Object[0]));
        return result;
    }

    private static String update(UpgradeResult result){
        try {
            // Each statement matches a different old code and writes a column that is not part of
            // its match, so the order of the map entries does not matter.
            for (Map.Entry<String, String> entry : newId2OldRefer.entrySet()) {
                // For example, the first entry gives "... set
                // faccountcriterion=1072508277482326016 where faccountingstandards='1'".
                String sql=pattern.replace("newId",entry.getKey()).replace("oldRefer",entry.getValue());
                DBUtils.execute(sql);
            }
            return ResManager.loadKDString("更新会计准则或会计制度类型成功。", "TaxinfoMainUpgradeService_1", "taxc-tctb-mservice", new Object[0]);
        }catch (Exception e){
            result.setSuccess(false);
            result.setErrorInfo(e.getLocalizedMessage());
            return e.getLocalizedMessage();
        }

    }
}
