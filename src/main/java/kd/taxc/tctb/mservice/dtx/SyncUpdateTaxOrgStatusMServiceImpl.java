/*
 * Reads a status string and an orgIds list from the JSON parameter and forwards both, as a
 * two-element argument array, to updateLicenceStatus of TaxOrgUpdateService in the bastax app of
 * bamp.
 */
package kd.taxc.tctb.mservice.dtx;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;

public class SyncUpdateTaxOrgStatusMServiceImpl implements TaxcDtxService {
    @Override
    public void execute(String paramJson) {
        JSONObject object = JSONObject.parseObject(paramJson);
        String status = object.getString("status");
        List<Long> orgIds = (List<Long>)object.get("orgIds");
        DispatchServiceHelper.invokeBizService("bamp", "bastax",
                "TaxOrgUpdateService", "updateLicenceStatus", new Object[]{orgIds,
                        status});
    }
}
