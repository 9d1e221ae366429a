/*
 * Loads tax main records by id together with the tax org's taxpayer type and the taxpayer type
 * entries, the fields that TaxpayerTypeBusiness.updateTaxpayerType reads and writes.
 */
package kd.taxc.tctb.business.taxcmain;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 纳税主体信息（tctb_tax_main）
 */
public class TaxcMainBusiness {

    private static final String TAX_MAIN = "tctb_tax_main";

    /**
     * 按 id 读出纳税主体信息（含纳税人类型分录），不存在的 id 不在结果中。
     */
    public static DynamicObject[] getTaxMainInfoByIds(List<Long> ids) {
        return BusinessDataServiceHelper.load(TAX_MAIN,
                "id,taxorg,taxorg.taxpayertype,taxpayertype,taxpayertypeentity.taxpayertype,taxpayertypeentity.effectivedate",
                new QFilter[]{new QFilter("id", "in", ids)});
    }
}
