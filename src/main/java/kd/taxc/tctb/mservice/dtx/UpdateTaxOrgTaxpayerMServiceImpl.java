/*
 * Writes one taxpayer detail value onto tax organization records and saves them in a single batch.
 * The parameter holds the detail string and a map from org id to a comma-separated list of
 * taxation system ids. Each org and taxation system pair gets its own query. On each returned org,
 * the detail is set on the entry rows for that system, and also on the header when the system is
 * the China one. Each org from a successful query is collected for the one update at the end.
 */
package kd.taxc.tctb.mservice.dtx;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.tctb.common.constant.OrgConstant;

public class UpdateTaxOrgTaxpayerMServiceImpl implements TaxcDtxService {
    @Override
    public void execute(String paramJson) {
        JSONObject jsonObject = JSONObject.parseObject(paramJson);
        String orgIdTaxationSysIdMapStr = jsonObject.getString("orgIdTaxationSysIdMap");
        Map<Long, String> orgIdTaxationSysIdMap =
                JSONObject.parseObject(orgIdTaxationSysIdMapStr, new TypeReference<Map<Long, String>>() {
                });
        String taxpayerDetail = jsonObject.getString("taxpayerDetail");
        List<DynamicObject> updateTaxOrgList = new ArrayList<>(16);
        orgIdTaxationSysIdMap.forEach((orgId, taxationSysIdStr) -> {
            // An org mapped to "1,2" is queried once per system, and each returned record is added
            // to the save list.
            for (String taxationSysId : taxationSysIdStr.split(",")) {
                long taxationId = Long.parseLong(taxationSysId);
                TaxResult<List<DynamicObject>> result =
                        TaxcOrgDataServiceHelper.queryTaxcOrgByOrgIdsAndTaxationsysId(Collections.singletonList(orgId),
                                taxationId, true);
                // A failed query is skipped without error, so that org is left unchanged for this
                // system.
                if (result.isSuccess()) {
                    List<DynamicObject> taxOrgList = result.getData();
                    for (DynamicObject taxOrg : taxOrgList) {
                        // The header-level taxpayerdetail field is changed only for the TAX_CHINA
                        // taxation system. Other systems change entry rows only.
                        if (taxationId == OrgConstant.TAX_CHINA) {
                            taxOrg.set("taxpayerdetail", taxpayerDetail);
                        }
                        DynamicObjectCollection entryentity = taxOrg.getDynamicObjectCollection("entryentity");
                        entryentity.forEach(entry -> {
                            // Only entry rows whose taxation system id equals the current one are
                            // changed, so the detail stored for other systems on the same org is
                            // kept.
                            if (taxationId == entry.getLong("entry_taxationsys.id")) {
                                entry.set("entry_taxpayerdetail", taxpayerDetail);
                            }
                        });
                        updateTaxOrgList.add(taxOrg);
                    }
                }
            }
        });
        // Runs once, after all pairs are processed. With an empty map, an empty array is passed.
        SaveServiceHelper.update(updateTaxOrgList.toArray(new DynamicObject[0]));
    }
}
