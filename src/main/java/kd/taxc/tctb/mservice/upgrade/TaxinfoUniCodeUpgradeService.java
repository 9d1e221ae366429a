/*
 * Copies each organization's unified social credit code into tax subjects whose linked tax
 * organization has a blank code. update() loads those subjects, keys them by number, reads bos_org
 * rows with the same numbers and sets each subject's code from the matching row, then saves every
 * loaded subject in one call. beforeExecuteSqlWithResult runs update() once and does not use the
 * text it returns.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 更新纳税信息里的组织统一社会信用代码
 */

public class TaxinfoUniCodeUpgradeService implements IUpgradeService {
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(Boolean.TRUE);
        // The log is loaded with an empty default text; a failed update reports failure with its
        // message as the error info.
        update(result);
        result.setLog(ResManager.loadKDString("",
            "TaxinfoUniCodeUpgradeService_0", "taxc-tctb-mservice", new Object[0]));
        return result;
    }

    public static String update(UpgradeResult result) {
        try {
            // The filter compares taxorg.unifiedsocialcode with a single space, so only subjects
            // whose tax organization holds that value are loaded.
            DynamicObject[] nullDatas = BusinessDataServiceHelper.load("tctb_tax_main", "number,unifiedsocialcode,taxorg.unifiedsocialcode", new QFilter[]{new QFilter("taxorg.unifiedsocialcode", "=", " ")});
            if (null != nullDatas && nullDatas.length > 0) {
                Map<String, DynamicObject> numbers = new HashMap<>(16);
                for (DynamicObject dynamicObject : nullDatas) {
                    // Keyed by number: if two loaded subjects share a number, only the later one
                    // stays in the map and is saved.
                    numbers.put(dynamicObject.getString("number"), dynamicObject);
                }
                //查询对应编码的组织信息
                DynamicObjectCollection targetData = QueryServiceHelper.query("bos_org", "uniformsocialcreditcode,number", new QFilter[]{new QFilter("number", "in", numbers.keySet())});
                for (DynamicObject target : targetData) {
                    DynamicObject dyo = numbers.get(target.getString("number"));
                    if (null != dyo) {
                        dyo.set("unifiedsocialcode", target.getString("uniformsocialcreditcode"));
                    }
                }
                // Subjects with no bos_org row of the same number are saved unchanged.
                SaveServiceHelper.save(numbers.values().toArray(new DynamicObject[numbers.size()]));
            }
            return ResManager.loadKDString("更新统一社会信用代码成功。", "TaxinfoUniCodeUpgradeService_1", "taxc-tctb-mservice", new Object[0]);
        } catch (Exception e) {
            // On failure the localized message becomes the error info and is also the returned
            // text.
            result.setSuccess(false);
            result.setErrorInfo(e.getLocalizedMessage());
            return e.getLocalizedMessage();
        }
    }
}
