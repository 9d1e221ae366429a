/*
 * Copies each tax main's tax org taxpayer type onto its header and appends a taxpayer type entry
 * with an effective date, then saves every record passed in with a single call.
 */
package kd.taxc.tctb.business.taxpayertype;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.DateUtils;

/**
 * 纳税主体的纳税人类型：取自其税务组织（taxorg）当前的纳税人类型，并在纳税人类型分录记下生效日期。
 */
public class TaxpayerTypeBusiness {

    /**
     * effectiveDateMap：纳税主体 id 到生效日期（yyyy-MM-dd）。税务组织没有纳税人类型的纳税主体不更新。
     */
    public static void updateTaxpayerType(List<DynamicObject> taxMains, Map<Long, String> effectiveDateMap) {
        for (DynamicObject taxMain : taxMains) {
            // The type is read through the taxorg reference, so the records must have been loaded
            // with that field.
            Object taxpayerType = taxMain.get("taxorg.taxpayertype");
            if (taxpayerType == null) {
                continue;
            }
            // A null map gives every new entry a null effective date; otherwise the yyyy-MM-dd
            // text mapped to the record id is parsed.
            Date effectiveDate = effectiveDateMap == null ? null
                    : DateUtils.stringToDate(effectiveDateMap.get(taxMain.getLong("id")), "yyyy-MM-dd");
            taxMain.set("taxpayertype", taxpayerType);
            // Each call appends a new entry and keeps the earlier ones, so updating twice leaves
            // two entries.
            DynamicObject entry = taxMain.getDynamicObjectCollection("taxpayertypeentity").addNew();
            entry.set("taxpayertype", taxpayerType);
            entry.set("effectivedate", effectiveDate);
        }
        // Records skipped for having no taxpayer type are saved too, unchanged.
        SaveServiceHelper.save(taxMains.toArray(new DynamicObject[0]));
    }
}
