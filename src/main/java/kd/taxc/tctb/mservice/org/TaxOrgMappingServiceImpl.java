/*
 * Builds mappings from tax organizations to data-fetch scopes from relation records returned by
 * OrgMapRelationBusiness and OrgMapBusiness. The two getDataSourceMapping methods first read a
 * custom datasource entry that has a non-zero access map. They then group that map's relation
 * entries by use organization into lists of small maps. The getOrgMapping methods wrap one
 * business query each, turning a KDBizException into a failure result that carries its error code
 * and message. isLongPk reads entity metadata to decide whether a businessid is handed back as a
 * Long or as the raw String. Each call builds its own maps, and no state is kept between calls.
 */
package kd.taxc.tctb.mservice.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.property.LongProp;
import kd.bos.exception.KDBizException;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.DyoToDtoUtils;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.orgmap.OrgMapBusiness;
import kd.taxc.tctb.business.orgmap.OrgMapRelationBusiness;
import kd.taxc.tctb.mservice.api.org.TaxOrgMappingService;

import org.apache.commons.collections.CollectionUtils;

/**
 * Description：税务组织与取数范围映射服务实现
 *
 */
public class TaxOrgMappingServiceImpl implements TaxOrgMappingService {

    /**
     * Keys of a per-datasource result map: isMapping tells whether a mapped entry was found,
     * fieldkey holds that entry's field name, and mappingList holds the map from tax organization
     * id to its entry list.
     */
    private static final String key_isMapping = "isMapping";
    private static final String key_fieldkey = "fieldkey";
    private static final String key_mappingList = "mappingList";
    /**
     * Key names inside each entry map of a mapping list, matching the literal keys the methods
     * below write.
     */
    private static final String key_mappingList_business = "business";
    private static final String key_mappingList_business_name = "businessname";
    private static final String key_mappingList_businessid = "businessid";
    private static final String key_mappingList_taxcategory = "taxcategory";

    /**
     * 根据根据中台表id、税务组织、所属期间，获取组织与取数范围映射List
     * 格式：${taxOrg}> $[${business}, ${businessId}]
     */
    public Map<String,Object> getDataSourceMappingListByTaxorg(Long dataSourceId, List<Long> taxorgs, Date startDate, Date endDate) {
        Map<String,Object> resultMap = new HashMap<>();
        // isMapping starts as FALSE, so when no datasource entry has an access map the caller gets
        // only this key, with no fieldkey or mappingList.
        resultMap.put(key_isMapping, Boolean.FALSE);

        QFilter idQ = new QFilter("id", "=", dataSourceId);
        // An access map id of 0 means the entry has no mapping, so such entries are filtered out
        // here.
        QFilter accessmapQ = new QFilter("entryentity.accessmap", "!=", 0L);
        // queryOne yields a single row, so a datasource with several mapped entries contributes
        // just one entry's field name and access map.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tctb_custom_datasource",
                "entryentity.fieldname,entryentity.accessmap", new QFilter[]{idQ,accessmapQ});

        if(null != dynamicObject){
            resultMap.put(key_isMapping, Boolean.TRUE);
            Map<Long, List<Map<String, Object>>> taxOrgMapObjectMap = new HashMap<>();
            String fieldName = dynamicObject.getString("entryentity.fieldname");
            Long accessmapId = dynamicObject.getLong("entryentity.accessmap");
            // Reads the relation records of that access map for every requested tax organization
            // within the period.
            DynamicObject[] objects = OrgMapRelationBusiness.queryOrgMapRelations(accessmapId, taxorgs, startDate, endDate);
            // Every detail entry of a relation row becomes one map under the row's use
            // organization; for example, org 100 with two entries ends up with a list of two maps.
            Stream.of(objects).forEach(row -> {
                Long taxorg = row.getLong("useorg.id");
                String business = row.getString("group.mapobject.number");
                DynamicObjectCollection entryColl = row.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl) {
                    String businessId =  entry.getString("businessid");
                    String taxcategoryId =  entry.getString("taxcategory");
                    Map<String,Object> map = new HashMap<>();
                    map.put("business", business);
                    map.put("businessid", businessId);
                    map.put("taxcategory", taxcategoryId);

                    // The first entry seen for an organization creates its list, and later entries
                    // for the same organization are appended to it.
                    if(null == taxOrgMapObjectMap.get(taxorg)){
                        List<Map<String, Object>> list = new ArrayList<>();
                        list.add(map);
                        taxOrgMapObjectMap.put(taxorg, list);
                    }else {
                        taxOrgMapObjectMap.get(taxorg).add(map);
                    }
                }
            });
            // fieldkey and mappingList are added only on this mapped path.
            resultMap.put(key_fieldkey, fieldName);
            resultMap.put(key_mappingList, taxOrgMapObjectMap);
        }
        return resultMap;
    }


    /**
     * 根据根据中台表id、税务组织、所属季度，获取组织与取数范围映射List
     * 返回数据：<tctb_custom_datasource-id，该数据源映射配置信息>
     * 单个数据源映射配置信息：
     *      key_isMapping -> 是否有映射
     *      key_fieldkey -> 字段key
     *      key_mappingList -> Map<税务组织id，mapobject list>
     *
     */
    public Map<Long, Map<String,Object>> getDataSourceMappingList(List<Long> dataSourceIds, Long taxOrg, Date startDate, Date endDate,Long categoryId) {
        // Keyed by datasource id; a datasource with no mapped entry is simply absent, rather than
        // being stored with isMapping false.
        Map<Long, Map<String,Object>> returnMap = new HashMap<>();
        QFilter idQ = new QFilter("id", "in", dataSourceIds);
        QFilter accessmapQ = new QFilter("entryentity.accessmap", "!=", 0L);
        // The query returns one row per qualifying entry, so a datasource with several mapped
        // entries is processed once per entry, and the later result replaces the earlier one under
        // the same id.
        DynamicObjectCollection objs = QueryServiceHelper.query("tctb_custom_datasource",
                "id,entryentity.fieldname,entryentity.accessmap", new QFilter[]{idQ, accessmapQ});
        if (CollectionUtils.isNotEmpty(objs)) {
            objs.stream().forEach(o -> {
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(key_isMapping, Boolean.TRUE);
                Map<Long, List<Map<String, Object>>> taxOrgMapObjectMap = new HashMap<>();
                String fieldName = o.getString("entryentity.fieldname");
                Long accessmapId = o.getLong("entryentity.accessmap");
                // The relation lookup here is limited to the single tax organization passed in.
                DynamicObject[] objects = OrgMapRelationBusiness.queryOrgMapRelations(accessmapId, Collections.singletonList(taxOrg), startDate, endDate);
                Stream.of(objects).forEach(row -> {
                    Long taxorg = row.getLong("useorg.id");
                    String business = row.getString("group.mapobject.number");
                    String businessName = row.getString("group.mapobject.name");
                    DynamicObjectCollection entryColl = row.getDynamicObjectCollection("entryentity");
                    for (DynamicObject entry : entryColl) {
                        String taxcategoryId = entry.getString("taxcategory");
                        Map<String, Object> map = new HashMap<>();

                        // When the mapped entity's primary key is a LongProp, a non-null id such
                        // as "1234" becomes 1234L; a non-numeric id makes Long.valueOf throw
                        // NumberFormatException.
                        String businessId = entry.getString("businessid");
                        map.put("business", business);
                        map.put("businessname", businessName);
                        //businessId 根据business动态判断类型
                        map.put("businessid", businessId != null && isLongPk(business) ? Long.valueOf(businessId) : businessId);
                        //表体有税目时，根据税目与表单数据进行过滤
                        if (StringUtils.isNotBlank(taxcategoryId)) {
                            // taxcategory holds comma-separated ids. With "11,12" and categoryId
                            // 12 the entry is kept and its taxcategory is set to the Long 12. With
                            // a null or 0 categoryId, or an id not in the list, the entry is
                            // dropped.
                            List<String> taxcategoryIds = Arrays.asList(taxcategoryId.split(","));
                            if (categoryId != null && categoryId != 0l && taxcategoryIds.contains(String.valueOf(categoryId))) {
                                map.put("taxcategory", categoryId);
                                if (null == taxOrgMapObjectMap.get(taxorg)) {
                                    List<Map<String, Object>> list = new ArrayList<>();
                                    list.add(map);
                                    taxOrgMapObjectMap.put(taxorg, list);
                                } else {
                                    taxOrgMapObjectMap.get(taxorg).add(map);
                                }
                            }
                        } else {
                            // An entry with a blank tax category matches any categoryId and is
                            // kept without a taxcategory key.
                            if (null == taxOrgMapObjectMap.get(taxorg)) {
                                List<Map<String, Object>> list = new ArrayList<>();
                                list.add(map);
                                taxOrgMapObjectMap.put(taxorg, list);
                            } else {
                                taxOrgMapObjectMap.get(taxorg).add(map);
                            }
                        }
                    }
                });
                resultMap.put(key_fieldkey, fieldName);
                resultMap.put(key_mappingList, taxOrgMapObjectMap);
                // Written once per queried row, so a repeated datasource id overwrites its earlier
                // map.
                returnMap.put(o.getLong("id"), resultMap);
            });
        }
        return returnMap;
    }


    @Override
    public Map<String,Object> getOrgMappingByOrgIds(List<Long> orgIds) {
        // Stays null when the query throws, so the failure result carries a null payload.
        List<Long> result = null;
        try {
            // Collects the id of each returned mapping relation as a Long.
            result = DyoToDtoUtils.dyoToLong(OrgMapRelationBusiness.queryOrgMappingByOrgIds(orgIds), "id");
        } catch (KDBizException e) {
            // Only KDBizException becomes a failure result; any other exception propagates to the
            // caller.
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * 通过组织id和所属期获取对照关系
     *
     * @param orgId     组织id
     * @param startDate 所属期开始期间
     * @param endDate   所属期结束期间
     * @return
     */
    @Override
    public Map<String, Object> getOrgMappingByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        // Groups entries by mapping object number; each entry is a map of businessname,
        // businessnumber and businessid.
        Map<String, List<Map<String, Object>>> returnMap = new HashMap<>();
        try {
            // The rows carry entryentity fields directly, so each row stands for one relation
            // entry.
            DynamicObjectCollection objects = OrgMapRelationBusiness.queryOrgMapRelations(orgId, categoryId, startDate, endDate);
            if (CollectionUtils.isNotEmpty(objects)) {
                objects.stream().forEach(obj -> {
                    String mappingObjNumber = obj.getString("group.mapobject.number");
                    boolean longPk = isLongPk(mappingObjNumber);
                    if(!returnMap.containsKey(mappingObjNumber)){
                        returnMap.put(mappingObjNumber, new ArrayList<>());
                    }
                    Map<String, Object> dataMap = new HashMap<>();
                    // Long.parseLong throws NumberFormatException on a null or non-numeric id, and
                    // only KDBizException is caught below.
                    String id = obj.getString("entryentity.businessid");
                    dataMap.put("businessname", obj.getString("entryentity.businessname"));
                    dataMap.put("businessnumber", obj.getString("entryentity.businessnumber"));
                    //businessId 根据business动态判断类型
                    dataMap.put("businessid", longPk ? Long.parseLong(id) : id);
                    returnMap.get(mappingObjNumber).add(dataMap);
                });
            }
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), returnMap);
        }
        return ServiceResultUtils.returnResultHandler(returnMap);
    }

    /**
     * 根据组织、所属期、税目获取组织与取数范围映射组别(当分录下税目为空时,默认全部匹配)
     *
     */
    @Override
    public Map<String, Object> getOrgMappingInfoByOrgIdAndCategoryId(Long orgId, Long categoryId, Date startDate, Date endDate) {
        // data keeps the groups in the order each group id first appears; dataIndex looks up the
        // same group maps by id so that rows of one group are merged.
        List<Map<String, Object>> data = new ArrayList<>(10);
        Map<Long, Map<String,Object>> dataIndex = new HashMap<>(8);
        try {
            // 组织、所属期、税目获取组织与取数范围映射组别
            DynamicObjectCollection objects = OrgMapRelationBusiness.queryOrgMapRelations(orgId, categoryId, startDate, endDate);
            // An empty query result gives an empty data list.
            objects.stream().forEach(obj -> {
                Long mappingId = obj.getLong("group");
                String mappingMeta = obj.getString("group.mapobject.number");
                String mappingName = obj.getString("name");

                // A group map is created and appended to data only when its id is first seen, so
                // mappingMeta and mappingName come from that group's first row.
                Map<String, Object> mapData = dataIndex.computeIfAbsent(mappingId, k -> {
                    HashMap<String, Object> mapNew = new HashMap<>(8);
                    mapNew.put("mappingMeta", mappingMeta);
                    mapNew.put("mappingId", mappingId);
                    mapNew.put("mappingName", mappingName);
                    mapNew.put("detail", new ArrayList<>(8));
                    data.add(mapNew);
                    return mapNew;
                });
                List mapDetail = (List)mapData.get("detail");

                // Each row repeats the metadata lookup for its mapping object, even within the
                // same group.
                boolean longPk = isLongPk(mappingMeta);
                String id = obj.getString("entryentity.businessid");

                Map<String, Object> detailItem = new HashMap<>(8);
                detailItem.put("isdefault", obj.getBoolean("entryentity.isdefault"));
                detailItem.put("businessname", obj.getString("entryentity.businessname"));
                detailItem.put("businessnumber", obj.getString("entryentity.businessnumber"));
                //businessId 根据business动态判断类型
                detailItem.put("businessid", longPk ? Long.parseLong(id) : id);
                mapDetail.add(detailItem);
            });
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), data);
        }
        return ServiceResultUtils.returnResultHandler(data);
    }

    /**
     * 通过组织id、所属期和对照组Id获取对照关系
     * @param orgId 组织id
     * @param startDate 所属期开始期间
     * @param endDate 所属期结束期间
     * @param groupId  对照组Id
     * @return
     */

    @Override
    public Map<String,Object> getOrgMappingByOrgIdAndCategoryIdAndGroup(Long orgId, Long categoryId, Long groupId, Date startDate,Date endDate) {
        Map<String,List<Long>> result = null;
        try {
            // Relation rows are converted by dyoToIdMap, using their id and entryentity fields,
            // into a map of String keys to Long id lists.
            result = DyoToDtoUtils.dyoToIdMap(OrgMapRelationBusiness.queryOrgMapRelations(orgId, categoryId, groupId, startDate, endDate),"id", "entryentity");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }


    /**
     * 批量获取对照关系
     * @param orgIds 组织id
     * @param startDate 所属期开始期间
     * @param endDate 所属期结束期间
     * @return
     */

    @Override
    public Map<String,Object> getOrgMappingByOrgIdsAndCategoryIdsAndGroups(List<Long> orgIds, List<Long> categoryIds, List<Long> groupIds, Date startDate, Date endDate) {
        Map<String,List<Long>> result = null;
        try {
            // Batch form of the lookup above: lists of orgs, categories and groups go into one
            // query, and the result has the same map shape.
            result = DyoToDtoUtils.dyoToIdMap(OrgMapRelationBusiness.queryOrgMapRelationsBatch(orgIds, categoryIds, groupIds, startDate, endDate),"id", "entryentity");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    @Override
    public Map<String,Object> getOrgMappingPlanByIds(List<Long> ids) {
        List<Long> result = null;
        try {
            // Returns the ids of the mapping plans found for the given ids.
            result = DyoToDtoUtils.dyoToLong(OrgMapBusiness.queryOrgMapByIds(ids), "id");
        } catch (KDBizException e) {
            return ServiceResultUtils.returnResultHandler(Boolean.FALSE, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), result);
        }
        return ServiceResultUtils.returnResultHandler(result);
    }

    /**
     * True only when the entity's primary key property is a LongProp. Callers use it to pick a
     * Long or a String businessid.
     */
    private static boolean isLongPk(String entityName) {
        return MetadataServiceHelper.getDataEntityType(entityName).getPrimaryKey() instanceof LongProp;
    }
}
