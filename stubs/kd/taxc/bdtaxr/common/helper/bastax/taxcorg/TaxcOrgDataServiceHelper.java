/** Replacement of the shared tax library's TaxcOrgDataServiceHelper: reads the bastax app's tax orgs (bastax_taxorg) from the store. */
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.common.util.EmptyCheckUtils;

public class TaxcOrgDataServiceHelper {

    private static final String TAXORG = "bastax_taxorg";

    private static final String HEAD_FIELDS = "id,org,istaxpayer,taxpayertype,taxpayerdetail";

    private static final String ENTRY_FIELDS = ",entryentity.entry_taxationsys,entryentity.entry_taxpayerdetail";

    /**
     * The tax orgs of the orgs that have an entry row of the taxation system; withEntry loads their
     * entry rows (entryentity) too. No org ids is a failure.
     */
    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgIdsAndTaxationsysId(List<Long> orgIds, long taxationsysId, boolean withEntry) {
        if (EmptyCheckUtils.isEmpty(orgIds)) {
            return TaxResult.fail();
        }
        DynamicObject[] taxOrgs = BusinessDataServiceHelper.load(TAXORG, withEntry ? HEAD_FIELDS + ENTRY_FIELDS : HEAD_FIELDS,
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("entryentity.entry_taxationsys", "=", taxationsysId)});
        return TaxResult.success(Arrays.asList(taxOrgs));
    }
}
