/*
 * Runs before the SQL scripts and marks tax-main rows as entities when their fisinitial flag is
 * null, '0' or empty and their organization is of a qualifying pattern. update selects those rows
 * and loads the bos_org records whose number matches each row's FNUMBER. It then sets fisinitial
 * and fisentity to '1' only for rows whose organization pattern type is "1" or "2". It writes
 * failure into the shared UpgradeResult and returns the text that beforeExecuteSqlWithResult turns
 * into the log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.common.util.DBUtils;

import org.apache.commons.lang.StringUtils;

public class TaxInfoIsEntityUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // When update() catches an exception, it reports failure and its message becomes the log text.
        result.setSuccess(true);
        String msg = update(result);
        // The message returned by update, whether the success text or an exception message, is
        // used as the text for this log entry.
        result.setLog(ResManager.loadKDString(msg, "TaxInfoIsEntityUpgradeService_0", "TaxInfoIsEntityUpgradeService_0", new Object[]{}));
        return result;
    }

    /**
     * 目标:是否实体字段为空时的取值优化
     * 只影响nullDatas结果集中的数据项
     */
    public static String update(UpgradeResult result) {
        try {
            // 获取纳税信息主体中是否实体开关为空的数据
            List<Map<String, Object>> nullDatas = DBUtils.query(" SELECT FNUMBER,FID FROM t_tctb_tax_main WHERE fisinitial IS NULL OR fisinitial='0' OR fisinitial='' ");
            if (null != nullDatas && nullDatas.size() > 0) {
                List<Object> targetIds = new ArrayList<>();
                // 获取空值数据项的组织DY对象
                List<String> numberList = nullDatas.stream().map(data -> (String) data.get("FNUMBER")).collect(Collectors.toList());
                Map<String, DynamicObject> orgMap = getOrgObjects(numberList);
                for (Map<String, Object> data : nullDatas) {
                    String number = (String) data.get("FNUMBER");
                    // A row whose number has no loaded organization gets null here and is skipped,
                    // because isEntityByOrg returns false for null.
                    if (isEntityByOrg(orgMap.get(number))) { // 根据实体判断条件选出需要更新的数据
                        targetIds.add(data.get("FID"));
                    }
                }

                if(targetIds.size() > 0){
                    // sql更新数据
                    String updateSql = " UPDATE t_tctb_tax_main SET fisinitial='1',fisentity='1' WHERE fid IN ('" + StringUtils.join(targetIds.toArray(), "','") + "')";
                    DBUtils.execute(updateSql);
                }
            }
            return ResManager.loadKDString("更新是否实体开关成功。", "TaxInfoIsEntityUpgradeService_1", "taxc-tctb-mservice");
        } catch (Exception e) {
            result.setSuccess(false);
            // Any failure, including a duplicate organization number rejected by toMap in
            // getOrgObjects, ends here and its message becomes the log.
            return e.getLocalizedMessage();
        }
    }

    /**
     * 判断组织形态是否为法人 或 核算
     * 2 核算；1 法人
     */

    private static boolean isEntityByOrg(DynamicObject orgObj) {
        // An organization that is missing, or has no orgpattern, counts as not an entity.
        if (orgObj == null) {
            return false;
        }
        DynamicObject pattern = orgObj.getDynamicObject("orgpattern");
        if (null != pattern) {
            String patternType = pattern.getString("patterntype");
            return (patternType.equals("1") || patternType.equals("2"));
        }
        return false;
    }


    private static Map<String, DynamicObject> getOrgObjects(List<String> numbers) {
        DynamicObject[] dyns = BusinessDataServiceHelper.load(
                "bos_org",
                "number,orgpattern",
                new QFilter[]{new QFilter("number", "in", numbers)});
        // toMap has no merge function, so two loaded organizations with the same number throw
        // IllegalStateException.
        return Arrays.stream(dyns).collect(Collectors.toMap(dyn -> dyn.getString("number"), dyn -> dyn));
    }

}
