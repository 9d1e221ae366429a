/*
 * Updates the taxpayer type of tax main records. The JSON parameter carries a comma-separated id
 * string and a nested JSON map from id to effective date. The ids are loaded as DynamicObjects and
 * passed with that map to TaxpayerTypeBusiness.updateTaxpayerType.
 */
package kd.taxc.tctb.mservice.dtx;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;
import kd.taxc.tctb.business.taxcmain.TaxcMainBusiness;
import kd.taxc.tctb.business.taxpayertype.TaxpayerTypeBusiness;

public class UpdateBusinessUnitTaxpayerTypeMServiceImpl implements TaxcDtxService {
    @Override
    public void execute(String paramJson) {
        JSONObject jsonObject = JSONObject.parseObject(paramJson);
        String chinaTaxMainIdStr = jsonObject.getString("chinaTaxMainId");
        // For example "101,102" becomes [101, 102]. A non-numeric or empty segment makes
        // Long.parseLong throw NumberFormatException.
        List<Long> chinaTaxMainIdList =
                Arrays.stream(chinaTaxMainIdStr.split(",")).map(Long::parseLong).collect(Collectors.toList());
        DynamicObject[] chinaTaxMains = TaxcMainBusiness.getTaxMainInfoByIds(chinaTaxMainIdList);
        String effectiveDateMapStr = jsonObject.getString("effectiveDateMap");
        // The map arrives as a JSON string inside the parameter, so it is parsed a second time
        // with a TypeReference to get Long keys.
        Map<Long, String> effectiveDateMap =
                JSONObject.parseObject(effectiveDateMapStr, new TypeReference<Map<Long, String>>() {
                });
        TaxpayerTypeBusiness.updateTaxpayerType(Arrays.stream(chinaTaxMains).collect(Collectors.toList()), effectiveDateMap);
    }
}
