/*
 * Reads the id, number and name of org mapping schemes by id; an empty or null id list is rejected
 * through the package's shared checkParam before querying.
 */
package kd.taxc.tctb.business.orgmap;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织映射方案（tctb_orgmapentity）查询
 */
public class OrgMapBusiness {

    public static final String ENTITY_ORGMAP = "tctb_orgmapentity";

    /**
     * 根据映射方案id查询映射方案
     */
    public static DynamicObjectCollection queryOrgMapByIds(List<Long> ids) {
        // checkParam is package-private in OrgMapRelationBusiness and shared here.
        OrgMapRelationBusiness.checkParam(ids, "ids");
        return QueryServiceHelper.query(ENTITY_ORGMAP, "id,number,name", new QFilter[]{new QFilter("id", "in", ids)});
    }
}
