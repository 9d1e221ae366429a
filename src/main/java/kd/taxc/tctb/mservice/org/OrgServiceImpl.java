/*
 * Answers organization queries and checks whether orgs are usable as taxpayers. Most methods
 * forward to OrgUtils or TreeUtils and either return their result, turn tree nodes into a string
 * with result(...), or flatten each DynamicObject into a map of property name to value. A filter
 * passed as JSON becomes a QFilter only when the text is not blank; otherwise null is passed on.
 * The single and batch validation methods apply the same three checks in order: the org has a
 * bastax_taxorg row with istaxpayer=1, a tctb_tax_main record exists for the Chinese taxation
 * system, and every ORG_MUSTFIELDS value is non-blank. Their maps set "code" to "true" when a
 * check fails, and to "false" otherwise.
 */
package kd.taxc.tctb.mservice.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.common.util.OrgUtils;
import kd.taxc.common.util.StringUtil;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.tctb.mservice.abstractService.AbstractService;
import kd.taxc.tctb.mservice.api.org.OrgService;

import org.apache.commons.lang3.ObjectUtils;

public class OrgServiceImpl extends AbstractService implements OrgService {


    /**
     * Serves both as the select list for tctb_tax_main and as the set of required fields, so
     * adding a name here makes it both loaded and mandatory.
     */
    private static final String[] ORG_MUSTFIELDS = {"taxorg", "accountingstandards", "registertype",
            "registertime", "codeandname", "registeraddress", "actualaddress", "taxoffice"};

    @Override
    public List<Map<String, Object>> getOrgLists() {
        List<Map<String, Object>> list = new ArrayList<>(16);
        DynamicObjectCollection collection = TreeUtils.getOrgLists();
        // An empty collection returns an empty list without reading its type.
        if (collection.size() > 0) {
            DataEntityPropertyCollection propertiesCol = collection.getDynamicObjectType().getProperties();
            collection.stream().forEach(o -> {
                Map<String, Object> map = new HashMap<>();
                propertiesCol.stream().forEach(e -> {
                    map.put(e.getName(), o.get(e.getName()));
                });
                list.add(map);
            });
        }
        return list;
    }

    @Override
    public List<Map<String, Object>> queryOrgListByCondition(Map<String, List<Object>> condition) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        // A null or empty condition map returns an empty list and runs no query.
        if (ObjectUtils.isNotEmpty(condition)) {
            DynamicObjectCollection collection = TreeUtils.queryOrgListByCondition(condition);
            DataEntityPropertyCollection propertiesCol = collection.getDynamicObjectType().getProperties();
            collection.stream().forEach(o -> {
                Map<String, Object> map = new HashMap<>();
                propertiesCol.stream().forEach(e -> {
                    map.put(e.getName(), o.get(e.getName()));
                });
                list.add(map);
            });
        }
        return list;
    }


    @Override
    public String queryOrgGroupDetailForAggregator(String type, String shareid, String orgid, Date startdate, Date enddate) {
        // A plain pass-through; the methods below up to mergeOrgIds also just return the OrgUtils
        // result unchanged.
        return OrgUtils.queryOrgGroupDetailForAggregator(type,shareid,orgid,startdate,enddate);

    }

    @Override
    public String getOrgNameById(String orgid) {
        return OrgUtils.getOrgNameById(orgid);
    }

    @Override
    public String getOrgStatusById(String orgid) {
        return OrgUtils.getOrgStatusById(orgid);
    }

    /**
     * @return Long 默认视图方案id
     */
    @Override
    public Long getDefaultViewSchemaInfoId() {
        return OrgUtils.getDefaultViewSchemaInfoId();

    }

    /**
     * @return Long 本地默认视图id
     */
    @Override
    public Long getLocalDefaultViewId() {
        return OrgUtils.getLocalDefaultViewId();
    }

    /**
     * 合并组织ID集合
     *
     * @param idList 组织ID
     * @param status 状态
     * @return List<Long>
     */
    @Override
    public List<Long> mergeOrgIds(List<Long> idList, String status) {
        return OrgUtils.mergeOrgIds(idList, status);
    }

    /**
     * 获取树形结构组织的所有有权限的节点
     * @param appNumber 应用标识
     * @param entityId 权限实体
     * @param type 类型
     * @return String
     */
    @Override
    public String getAllPermNodes(String appNumber, String entityId, String type) {
        // The permitted nodes are turned into the returned String by result(...).
        List<TreeNode> treeNodes =  OrgUtils.getAllPermNodes(appNumber, entityId, type);
        return result(treeNodes);
    }


    /**
     * 根据视图ID和查询条件，返回组织
     *
     * @param orgViewSchemaId 组织视图ID
     * @param qFilterJson     查询条件
     * @return String
     */
    @Override
    public String getAllOrgByViewId(Long orgViewSchemaId, String qFilterJson) {
        QFilter qFilter = null;
        // Blank or null JSON leaves qFilter null, and that null is what OrgUtils receives.
        if (StringUtils.isNotBlank(qFilterJson)) {
            qFilter = SerializationUtils.fromJsonString(qFilterJson, QFilter.class);
        }

        return  result(OrgUtils.getAllOrgByViewId(orgViewSchemaId, qFilter));
    }

    /**
     *获取视图下所有组织
     * @param orgViewSchemaId 视图id
     * @param qFilterJson 查询条件
     * @return list
     */
    @Override
    public List<Long> getAllOrgByView(Long orgViewSchemaId, String qFilterJson) {
        List<Long> orgIds = new ArrayList<>(16);
        QFilter qFilter = null;
        if (StringUtils.isNotBlank(qFilterJson)) {
            qFilter = SerializationUtils.fromJsonString(qFilterJson, QFilter.class);
        }
        // The map keys are org IDs as strings; Long.valueOf throws NumberFormatException if a key
        // is not numeric, and the list order follows the map's iteration order.
        Map<String, DynamicObject> orgMap = OrgUtils.getAllOrgByView(orgViewSchemaId, qFilter);
        for (Map.Entry<String, DynamicObject> entry : orgMap.entrySet()) {
            orgIds.add(Long.valueOf(entry.getKey()));
        }

        return orgIds;
    }

    @Override
    public Map<String, String> validationTaxOrgMustInput(Long orgId, String name, boolean needErrorMsg) {
        // These defaults are what is returned when all three checks pass.
        Map<String, String> map = new HashMap<>();
        map.put("code", "false");
        map.put("failInfo", "");

        QFilter istaxpayerQ = new QFilter("istaxpayer", "=", "1");
        QFilter orgQ = new QFilter("org", "=", orgId);

        // First check: no taxpayer row for the org gives code "true" and, if requested, the
        // non-taxpayer message with name filled in.
        if (!QueryServiceHelper.exists("bastax_taxorg", new QFilter[]{istaxpayerQ, orgQ})) {
            map.put("code", "true");
            if (needErrorMsg) {
                map.put("failInfo", String.format(ResManager.loadKDString("“%s”组织为非纳税主体，不能进行计税和申报，如需操作请将税务组织调整为纳税主体。", "OrgServiceImpl_0", "taxc-tctb-mservice"), name));
            }
            return map;
        }

        QFilter taxorgQ = new QFilter("taxorg", "=", orgId);
        QFilter taxationsysQfilter = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
        // Loads only the required fields, and only the record for the Chinese taxation system, so
        // records under other systems do not count.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("tctb_tax_main", StringUtil.join(ORG_MUSTFIELDS, ","),
                new QFilter[]{taxorgQ, taxationsysQfilter});

        if (null == org) {
            map.put("code", "true");
            if (needErrorMsg) {
                map.put("failInfo", String.format(ResManager.loadKDString("“%s”未维护纳税主体信息，请先维护纳税主体信息。", "OrgServiceImpl_1", "taxc-tctb-mservice"), name));
            }
            return map;
        }

        // Stops at the first blank field with one general message, whichever field it was; for
        // example, a blank registeraddress gives code "true" and the incomplete-info message.
        for (String orgMustfield : ORG_MUSTFIELDS) {
            if (StringUtil.isBlank(org.getString(orgMustfield))) {
                map.put("code", "true");
                if (needErrorMsg) {
                    map.put("failInfo", String.format(ResManager.loadKDString("“%s”纳税主体信息维护不完整，请先完善纳税主体信息。", "OrgServiceImpl_2", "taxc-tctb-mservice"), name));
                }
                return map;
            }
        }
        return map;
    }

    @Override
    public Map<Long, Map<String, String>> batchValidationTaxOrgMustInput(List<Long> orgIdList, String name, boolean needErrorMsg) {
        // Batch form of the same checks, using one query per stage for the whole list. An org ends
        // up with no entry only if it passes the taxpayer check and no tctb_tax_main record was
        // loaded for it, which cannot happen because the second stage covers that case.
        Map<Long, Map<String, String>> resultList = new HashMap<>(16);
        List<Long> errorOrgIdList = new ArrayList<>(16);
        QFilter istaxpayerQ = new QFilter("istaxpayer", "=", "1");
        QFilter orgQ = new QFilter("org", "in", orgIdList);

        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bastax_taxorg", "id,org",
                new QFilter[]{istaxpayerQ, orgQ});

        // The org value is read as a string, so the lookup below compares String.valueOf(orgId)
        // rather than Long values.
        List<String> orgList = dynamicObjects.stream().map(dynamicObject -> dynamicObject.getString("org")).collect(Collectors.toList());

        for (Long orgId : orgIdList) {
            //校验是否为纳税主体
            if (!orgList.contains(String.valueOf(orgId))) {
                Map<String, String> map = new HashMap<>(2);
                map.put("code", "true");
                if (needErrorMsg) {
                    map.put("failInfo", String.format(ResManager.loadKDString("“%s”组织为非纳税主体，不能进行计税和申报，如需操作请将税务组织调整为纳税主体。", "OrgServiceImpl_0", "taxc-tctb-mservice"), name));
                }
                // Records orgs that failed the taxpayer check, so later stages neither add a
                // second result for them nor overwrite the first.
                errorOrgIdList.add(orgId);
                resultList.put(orgId, map);
            }
        }

        QFilter taxorgQ = new QFilter("taxorg", "in", orgIdList);
        QFilter taxationsysQfilter = new QFilter("taxationsys", "=", TaxationsysMappingEnum.CHN.getId());
        DynamicObject[] orgs = BusinessDataServiceHelper.load("tctb_tax_main", StringUtil.join(ORG_MUSTFIELDS, ","),
                new QFilter[]{taxorgQ, taxationsysQfilter});

        List<Long> taxOrgIdList = new ArrayList<>(12);
        if (ObjectUtils.isNotEmpty(orgs)) {
            taxOrgIdList.addAll(Arrays.stream(orgs).map(dynamicObject -> dynamicObject.getLong("taxorg.id")).collect(Collectors.toList()));
        }

        //校验是否存在纳税主体信息
        for (Long orgId : orgIdList) {
            // For example, with org 1 not a taxpayer, org 2 a taxpayer with no record and org 3
            // complete, org 1 keeps the non-taxpayer message, org 2 gets the missing-info message,
            // and org 3 gets code "false" from the loop below.
            if (!taxOrgIdList.contains(orgId) && !errorOrgIdList.contains(orgId)) {
                Map<String, String> map = new HashMap<>(2);
                map.put("code", "true");
                if (needErrorMsg) {
                    map.put("failInfo", String.format(ResManager.loadKDString("“%s”未维护纳税主体信息，请先维护纳税主体信息。", "OrgServiceImpl_1", "taxc-tctb-mservice"), name));
                }
                resultList.put(orgId, map);
            }
        }

        //校验纳税主体必录字段
        for (DynamicObject obj : orgs) {
            Map<String, String> map = new HashMap<>(2);
            map.put("code", "false");
            map.put("failInfo", "");
            Long orgId = obj.getLong("taxorg.id");
            for (String orgMustfield : ORG_MUSTFIELDS) {
                // Non-taxpayer orgs leave the loop at once, and their map is then skipped at the
                // put below.
                if (errorOrgIdList.contains(orgId)) {
                    break;
                }
                if (StringUtil.isBlank(obj.getString(orgMustfield))) {
                    map.put("code", "true");
                    if (needErrorMsg) {
                        map.put("failInfo", String.format(ResManager.loadKDString("“%s”纳税主体信息维护不完整，请先完善纳税主体信息。", "OrgServiceImpl_2", "taxc-tctb-mservice"), name));
                    }
                    break;
                }
            }
            //非纳税主体已有校验结果，不再覆盖
            if (!errorOrgIdList.contains(orgId)) {
                // If two loaded records share a taxorg, the later one in the array decides that
                // org's result.
                resultList.put(orgId, map);
            }
        }

        return resultList;
    }

    @Override
    public List<Map<String, Object>> queryEnableOrgs(String selectFields, String filterJson) {
        List<Map<String, Object>> list = new ArrayList<>();
        QFilter filter = null;

        if (StringUtil.isNotBlank(filterJson)) {
            filter = SerializationUtils.fromJsonString(filterJson, QFilter.class);
        }

        DynamicObjectCollection collection = OrgUtils.queryEnableOrgs(selectFields, filter);
        // The map keys come from the collection's property list, so they follow the fields
        // actually queried through selectFields.
        DataEntityPropertyCollection propertiesCol = collection.getDynamicObjectType().getProperties();
        collection.stream().forEach(o -> {
            Map<String, Object> map = new HashMap<>();
            propertiesCol.stream().forEach(e -> {
                map.put(e.getName(), o.get(e.getName()));
            });
            list.add(map);
        });
        return list;
    }
}
