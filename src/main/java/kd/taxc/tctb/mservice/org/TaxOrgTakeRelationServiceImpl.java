/*
 * Answers which accounting organizations are linked to a tax organization, and the reverse. Each
 * lookup is delegated to TaxOrgTakeRelationServiceHelper. The single-org getOrgTakeRelation
 * reshapes each returned organization into an id, name and number map. Both
 * getAccountingOrgByTaxOrg variants gather OrgTakeRelationVo lists and pass them to the inherited
 * result method, which produces the String they return.
 */
package kd.taxc.tctb.mservice.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.tctb.common.vo.OrgTakeRelationVo;
import kd.taxc.tctb.mservice.abstractService.AbstractService;
import kd.taxc.tctb.mservice.api.org.TaxOrgTakeRelationService;
import kd.taxc.tctb.service.TaxOrgTakeRelationServiceHelper;

/**
 * 核算周转核算组织与税务组织对应关系
 *
 */
public class TaxOrgTakeRelationServiceImpl extends AbstractService implements TaxOrgTakeRelationService {

    @Override
    public List<Map<String, Object>> getOrgTakeRelation(Long taxOrgId, Date date) {
        List<Map<String,Object>> list = new ArrayList<>();
        List<DynamicObject> resultList = TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgId,date);
        // An empty helper result gives an empty list. id is copied as its raw value, while name
        // and number are read as strings.
        if(resultList.size() > 0){
            resultList.stream().forEach(taxOrg -> {
                Map<String,Object> map = new HashMap<>();
                map.put("id",taxOrg.get("id"));
                map.put("name",taxOrg.getString("name"));
                map.put("number",taxOrg.getString("number"));
                list.add(map);
            });
        }
        return list;
    }

    @Override
    public List<Long> getOrgTakeRelation(List<Long> taxOrgId, Date startdate, Date enddate) {
        return TaxOrgTakeRelationServiceHelper.getOrgTakeRelation(taxOrgId, startdate, enddate);
    }

    @Override
    public List<Long> getOrgTakeRelationFix(List<Long> taxOrgId, Date startdate, Date enddate) {
        return TaxOrgTakeRelationServiceHelper.getOrgTakeRelationFix(taxOrgId, startdate, enddate);
    }

    public List<Long> getTaxOrgByAccountingOrgs(List<Long> accountingOrg, Date date) {
        return TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrgs(accountingOrg, date);
    }

    @Override
    public List<Long> getTaxOrgByAccountingOrg(Long accountingOrg, Date date) {
        return TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(accountingOrg, date);
    }

    @Override
    public String getAccountingOrgByTaxOrg(Long taxOrgId,Date startDate,Date endDate) {
        List<OrgTakeRelationVo> list = new ArrayList<>();
        // An empty taxOrgId skips the helper, and the empty list is still passed through result.
        if(!ObjectUtils.isEmpty(taxOrgId)){
            list.addAll(TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrg(taxOrgId,startDate,endDate));
        }
        return result(list);
    }

    @Override
    public String getAccountingOrgByTaxOrgBatch(String relationVosJson) {
        List<OrgTakeRelationVo> list = new ArrayList<>();
        // Empty input returns the result of an empty list without parsing any JSON.
        if(ObjectUtils.isEmpty(relationVosJson)){
            return result(list);
        }
        // The input is a JSON array of OrgTakeRelationVo objects, which are all resolved in one
        // batch helper call.
        List<OrgTakeRelationVo> relationVos = SerializationUtils.fromJsonStringToList(relationVosJson, OrgTakeRelationVo.class);
        list.addAll(TaxOrgTakeRelationServiceHelper.getAccountingOrgByTaxOrgBatch(relationVos));
        return result(list);
    }


}
