/*
 * Turns a JSON list of tax provision requests into saved bills of entity itp_proviston_taxes and
 * returns, for each saved bill, its source entity number mapped to its new bill number. Each
 * request becomes one bill, or one bill per account organisation when the organisation's share
 * plan rule provisions by account org. Detail rows sharing a tax item and dimension set are merged
 * into one entry with summed amounts. Entry ids are generated before saving so that
 * entryDetailMap, shared by all bills of one call, links each entry to its source row.
 * saveEntryFlexField then stores those rows' dimensions as flex values and writes the returned ids
 * onto the entries, before one batch save.
 */
package kd.taxc.tctb.mservice.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.business.bos.FlexFieldBusiness;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxOrgMappingFlexHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.common.util.BigDecimalUtil;
import kd.taxc.tctb.business.provision.TaxprovisionTaxesBusiness;
import kd.taxc.tctb.business.shareplan.ProvisionSharePlanBusiness;
import kd.taxc.tctb.mservice.api.provision.TaxprovisionService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 生成计提单服务实现类
 */
public class TaxprovisionServiceImpl implements TaxprovisionService {
    private static final Log logger = LogFactory.getLog(TaxprovisionServiceImpl.class);

    // 各方明细-维度值列表
    private static final String KEY_DETAIL_FLEXDATA = "flexdims";

    // 各方明细-计税方案
    private static final String KEY_DETAIL_TAXPLAN = "taxplan";


    /**
     * 创建计提单
     *
     * @param paramsJson 请求数据
     * @return
     */
    public String createTaxprovision(String paramsJson) {
        // The answer is a serialized BaseResult; exceptions thrown by doCreateTaxprovision are not
        // caught here and reach the caller.
        logger.info("创建税金计提单参数：" + paramsJson);
        // 解析请求参数
        List listparams = SerializationUtils.fromJsonString(paramsJson, List.class);
        // A null or empty parsed list fails before any bill is built.
        if (CollectionUtils.isEmpty(listparams)) {
            return SerializationUtils.toJsonString(BaseResult.fail(ResManager.loadKDString("参数不能为空。", "TaxprovisionServiceImpl_0", "taxc-tctb-mservice", new Object[0])));
        }
        List<Map<String, String>> message = doCreateTaxprovision(listparams);
        // An empty message means nothing was saved or the save returned no objects, so it is
        // reported as a failure rather than as an empty success.
        if (CollectionUtils.isNotEmpty(message)) {
            String result = SerializationUtils.toJsonString(BaseResult.ok(message));
            logger.info("创建税金计提单出参：" + result);
            return result;
        }
        return SerializationUtils.toJsonString(BaseResult.fail(ResManager.loadKDString("计提单生成失败", "TaxprovisionServiceImpl_1", "taxc-tctb-mservice", new Object[0])));
    }


    public List<Map<String, String>> doCreateTaxprovision(List listparams) {
        List<DynamicObject> saveObjects = new ArrayList<>(10);
        List<Map<String, String>> message = new ArrayList<>(listparams.size());
        // Exceptions are only logged with their message and rethrown, so a failure while building
        // any bill stops the call before the save and no bill of the request is saved.
        try {
            // 从参数中获取所有分录没有传计税方案的单据编号
            List<String> draftNoList = getDraftBillNoFromParamListByEntryWithNoTaxplan(listparams);
            // 查询这些单据编号对应的计税方案
            Map<String, Long> draftTaxPlanMap = TaxprovisionTaxesBusiness.getDraftTaxplan(draftNoList);
            // Shared by every bill built in this call: generated entry id to the merged detail row
            // it came from, filled by buildEntry and read by saveEntryFlexField.
            Map<Long, Map<String, Object>> entryDetailMap = new HashMap<>(8);
            // Splitting by account org happens only when details, taxorg and taxtype are all
            // present and isDimprovision finds a matching rule; taxorg and taxtype are parsed to
            // Long, so they must be numeric.
            for (int i = 0; i < listparams.size(); i++) {
                // Each element must be a map; any other element throws ClassCastException and
                // aborts the whole batch.
                Map<String, Object> params = (LinkedHashMap) listparams.get(i);
                // 组织
                Object taxorg = params.get("taxorg");
                // 核算组织
                Object accountorg = params.get("accountorg");
                // 计提明细
                Object details = params.get("details");
                // 税种
                Object taxtype = params.get("taxtype");
                // 根据taxorg和taxtype 获取是否按照核算组织计提
                if (details != null && taxorg != null && taxtype != null && isDimprovision(Long.valueOf(String.valueOf(taxorg)), Long.valueOf(String.valueOf(taxtype)))) {
                    List<Map<String, Object>> detailDatas = (List) details;
                    if (CollectionUtils.isNotEmpty(detailDatas)) {
                        // Rows are grouped by their own accountorg value, so each distinct value
                        // yields a separate bill; e.g. rows with accountorg 11, 11 and 12 give two
                        // bills, and the request-level accountorg is not used.
                        Map<Object, List<Map<String, Object>>> collect = detailDatas.stream().collect(Collectors.groupingBy(d -> d.get("accountorg")));
                        for (Map.Entry<Object, List<Map<String, Object>>> accountOrgEntry : collect.entrySet()) {
                            DynamicObject orgBill = buildMainData(params, accountOrgEntry.getValue(), accountOrgEntry.getKey(), Boolean.TRUE, draftTaxPlanMap, entryDetailMap);
                            saveObjects.add(orgBill);
                        }
                    } else {
                        // An empty detail list still yields one bill, under the request-level
                        // accountorg.
                        DynamicObject orgBill = buildMainData(params, details, accountorg, Boolean.TRUE, draftTaxPlanMap, entryDetailMap);
                        saveObjects.add(orgBill);
                    }
                } else {
                    // Without account-org splitting the request maps to exactly one bill.
                    DynamicObject orgBill = buildMainData(params, details, accountorg, Boolean.TRUE, draftTaxPlanMap, entryDetailMap);
                    saveObjects.add(orgBill);
                }
            }
            if (CollectionUtils.isNotEmpty(saveObjects)) {
                // Must run before the save: it needs the entry ids already assigned by buildEntry
                // and writes flexbizdims onto those entries so they are persisted with the bill.
                saveEntryFlexField(saveObjects, entryDetailMap);
                // 保存
                Object[] successResult = SaveServiceHelper.save(saveObjects.toArray(new DynamicObject[saveObjects.size()]));
                // Each returned object is read as a bill; the result keeps one single-entry map
                // per saved bill, source entity number to generated billno.
                if (ObjectUtils.isNotEmpty(successResult)) {

                    for (Object result : successResult) {
                        Map<String, String> map = new HashMap<>(1);
                        DynamicObject dynamicObject = (DynamicObject) result;
                        // Bills split from the same request share their entitynumber, so they
                        // appear as separate maps with the same key.
                        map.put(dynamicObject.getString("entitynumber"), dynamicObject.getString("billno"));
                        message.add(map);
                    }
                }
            }
            return message;
        } catch (Exception e) {
            logger.info("生成税金计提单接口 异常报错" + e.getMessage());
            throw e;
        }
    }

    private void saveEntryFlexField(List<DynamicObject> billDyns, Map<Long, Map<String, Object>> entryDetailMap) {
        // 收集所有待保存的分录的flex数据
        Map<String, Map<String, Object>> allFlexData = new HashMap<>(8);
        // Converts each merged row's dimensions into flex data keyed by its entry id as text,
        // saves all of them in one call, then copies the returned flex ids onto the matching
        // entries.
        TaxOrgMappingFlexHelper taxOrgMappingFlexHelper = new TaxOrgMappingFlexHelper();
        for (Map.Entry<Long, Map<String, Object>> entry : entryDetailMap.entrySet()) {
            Long entryId = entry.getKey();
            Map<String, Object> entryDetail = entry.getValue();
            Map<String, Object> flexData = getFlexDataFromEntryDetail(taxOrgMappingFlexHelper, entryDetail);
            allFlexData.put(entryId + "", flexData);
        }
        // The returned map uses the same text keys; an entry whose key is absent gets null in
        // flexbizdims.
        Map<String, Long> entryFlexDataIdMap = FlexFieldBusiness.saveFlexValue(allFlexData, FlexFieldTypeEnum.FLEXPROP);
        for (DynamicObject bill : billDyns) {
            DynamicObjectCollection entryDyns = bill.getDynamicObjectCollection("taxesentryentity");
            for (DynamicObject entryItem : entryDyns) {
                Long entryId = entryItem.getLong("id");
                // The key is rebuilt from the Long id the same way as above, entryId + "", so both
                // sides match.
                entryItem.set("flexbizdims", entryFlexDataIdMap.get(entryId + ""));
            }
        }
    }

    /**
     * 从参数中获取没有传计税方案的单据号
     *
     * @param paramList 参数列表
     * @return 返回单据编号
     */
    private List<String> getDraftBillNoFromParamListByEntryWithNoTaxplan(List<Map<String, Object>> paramList) {
        // Collects the source entity number of each request having a row with dimensions but no
        // taxplan key; a number is added once per such row, so it can repeat.
        List<String> draftNumList = new ArrayList<>(10);
        for (Map<String, Object> billItem : paramList) {
            String draftNum = (String) billItem.get("entitynumber");
            List<Map<String, Object>> entryDetailList = (List<Map<String, Object>>) billItem.get("details");
            // Requests without a details list contribute nothing.
            if (entryDetailList == null) {
                continue;
            }
            for (Map<String, Object> entryDetail : entryDetailList) {
                Map<String, Object> flexDimsInfo = getFlexDimInfoFromEntryDetail(entryDetail);
                // Rows without any dimension are not counted even when taxplan is missing.
                if (flexDimsInfo.size() > 0 && !entryDetail.containsKey(KEY_DETAIL_TAXPLAN)) {
                    draftNumList.add(draftNum);
                }
            }
        }
        return draftNumList;
    }

    private static Map<String, Object> getFlexDataFromEntryDetail(TaxOrgMappingFlexHelper taxOrgMappingFlexHelper, Map<String, Object> entryDetail) {
        // 将明细中的维度值转换为弹性域格式数据
        Map<String, Object> rowflexDims = getFlexDimInfoFromEntryDetail(entryDetail);
        // Passes the type-to-value map from getFlexDimInfoFromEntryDetail to the helper's
        // getFlexValueByMetaId and returns its result as this row's flex data.
        return taxOrgMappingFlexHelper.getFlexValueByMetaId(rowflexDims);
    }

    private static Object[] getOldDimInfoFromEntryDetail(Map<String, Object> entryDetail) {
        //原有的dim相关字段
        List<Object[]> list = getDimInfoFromEntryDetail(entryDetail);
        // Only the first dimension fills the single-dimension entry columns; with none, three
        // empty strings are written to those columns.
        if (list.size() > 0) {
            return list.get(0);
        }
        return new Object[]{"", "", ""};
    }

    /**
     * 从计提单详情参数对象中获取维度对象数组（三元组：维度类型,维度名称,维度值）
     * @param entryDetail 传入的维度值对象
     * @return 返回维度对象数组列表
     */
    private static List<Object[]> getDimInfoFromEntryDetail(Map<String, Object> entryDetail) {

        // Multi-dimension data under flexdims takes precedence; the single bizdimensiontype and
        // bizdimensionid fields are read only when that list produced no dimension.
        List<Object[]> list = new ArrayList<>(10);
        // 流程 1 先解析多维度
        List<Map<String, Object>> dimList = (List<Map<String, Object>>) entryDetail.get(KEY_DETAIL_FLEXDATA);
        if (dimList != null) {
            for (Map<String, Object> dim : dimList) {
                String dimTypeId = (String) dim.get("bizdimensiontype");
                // Items without a dimension type are dropped, since the type is needed both as the
                // entity name for formatting and as the map key.
                if (StringUtils.isEmpty(dimTypeId)) {
                    continue;
                }
                String dimValueName = (String) dim.get("bizdimensionname");
                Object dimValue = formatPrimaryValue(dimTypeId, dim.get("bizdimensionid"));
                Object[] dimInfo = new Object[]{dimTypeId, dimValueName, dimValue};
                if (StringUtil.isNotEmpty(dimTypeId)) {
                    list.add(dimInfo);
                }
            }
        }
        // 流程 2 解析单维度
        if (list.size() == 0) {
            // 原有的dim相关字段
            String dimTypeId = (String) entryDetail.get("bizdimensiontype");
            // Objects.toString keeps numeric ids as text and turns a missing id into null, so the
            // row is skipped unless both type and id are non-empty.
            String dimId = Objects.toString(entryDetail.get("bizdimensionid"), null);
            if (StringUtils.isNotEmpty(dimTypeId) && StringUtils.isNotEmpty(dimId)) {
                String dimValueName = (String) entryDetail.get("bizdimensionname");
                Object dimValue = formatPrimaryValue(dimTypeId, dimId);
                Object[] dimInfo = new Object[]{dimTypeId, dimValueName, dimValue};
                list.add(dimInfo);
            }
        }
        return list;
    }

    /**
     * 格式化实体编码值
     * @param entityType
     * @param primaryValue
     * @return
     */
    private static Object formatPrimaryValue(String entityType, Object primaryValue) {
        // Converts a dimension id to the Java type of the dimension entity's primary key, looked
        // up from metadata by entity name; without a type the value is returned unchanged.
        if (StringUtils.isEmpty(entityType)) {
            return primaryValue;
        }
        if (primaryValue == null) {
            return null;
        }
        MainEntityType type = MetadataServiceHelper.getDataEntityType(entityType);
        // An unknown entity name yields null instead of the raw value.
        if (type == null) {
            return null;
        }
        Class primaryType = type.getPrimaryKey().getPropertyType();
        // 根据实体的字段是什么类型分别处理
        if ((primaryType == long.class) && (primaryValue instanceof String)) {
            if (StringUtils.isEmpty((String)primaryValue)){
                primaryValue = "0";
            }
            // Non-numeric text throws NumberFormatException here, which this method does not
            // catch.
            return Long.parseLong(primaryValue.toString());
        }
        return primaryValue;
    }

    private static Map<String,Object> getFlexDimInfoFromEntryDetail(Map<String, Object> entryDetail) {
        // Builds dimension type to value; if a type repeats, the later value replaces the earlier
        // one.
        List<Object[]> dimList = getDimInfoFromEntryDetail(entryDetail);
        Map<String, Object> flexDimMap = new HashMap<>(8);
        for (Object[] item : dimList) {
            String dimTypeId = (String) item[0];
            Object dimValue = item[2];
            Object dimLongValue;
            // String values, i.e. ones formatPrimaryValue left unconverted, are kept as they are.
            if (dimValue instanceof String) {

                dimLongValue = dimValue;
            } else {
                // Other values go through formatLongValue; null or non-numeric ones become 0L, so
                // this branch never stores null.
                dimLongValue = formatLongValue(dimValue);
                if (dimLongValue == null) {
                    dimLongValue = 0L;
                }
            }
            flexDimMap.put(dimTypeId, dimLongValue);
        }
        return flexDimMap;
    }


    /**
     * 获取不作为扩展属性写入单据的参数字段
     *
     * @return
     */
    private Set<String> getOriginProps() {
        // These keys are set explicitly in buildMainData or handled elsewhere, such as details;
        // excluding them keeps the generic copy loop from overwriting computed values, e.g. the
        // total summed from entries.
        Set<String> noExtraProps = new HashSet<>(8);
        noExtraProps.add("details");
        // 税制
        noExtraProps.add("taxsystem");
        // 税种
        noExtraProps.add("taxtype");
        // 行政区划
        noExtraProps.add("taxarea");
        // 组织
        noExtraProps.add("taxorg");
        // 核算组织
        noExtraProps.add("accountorg");
        // 计提项目
        noExtraProps.add("provistonitem");
        // 开始日期
        noExtraProps.add("startdate");
        // 结束日期
        noExtraProps.add("enddate");
        // 入账日期
        noExtraProps.add("entrydate");
        // 币别
        noExtraProps.add("coins");
        // 金额
        noExtraProps.add("total");
        // 实体标识
        noExtraProps.add("entitytype");
        // 编码标识
        noExtraProps.add("entitynumber");
        // 制单人
        noExtraProps.add("creator");
        // 修改人
        noExtraProps.add("modifier");
        //计提单结算方式参数
        noExtraProps.add("accountsettype");
        //保存源单据类型参数
        noExtraProps.add("sourcedrafttype");
        return noExtraProps;
    }

    private DynamicObject buildMainData(Map<String, Object> params, Object details, Object accountorg, boolean needSplit, Map<String, Long> draftTaxPlanMap, Map<Long, Map<String, Object>> entryDetailMap) {
        // 核心字段
        // 税制
        Object taxsystem = params.get("taxsystem");
        // 税种
        Object taxtype = params.get("taxtype");
        // 行政区划
        Object taxarea = params.get("taxarea");
        // 组织
        Object taxorg = params.get("taxorg");
        // 计提项目
        Object item = params.get("provistonitem");
        // 开始日期
        Object startdate = params.get("startdate");
        // 结束日期
        Object enddate = params.get("enddate");
        // 入账日期
        Object entrydate = params.get("entrydate");
        // 币别
        Object coins = params.get("coins");
        // 实体标识
        Object entitytype = params.get("entitytype");
        // 编码标识
        Object entitynumber = params.get("entitynumber");
        Object creator = params.get("creator");
        Object modifier = params.get("modifier");
        //计提单结算方式参数
        Object accountsettype = params.get("accountsettype");
        //保存源单据类型参数
        Object sourcedrafttype = params.get("sourcedrafttype");

        // 创建时间
        Date date = new Date();
        // Builds one unsaved bill in order: header fields from params, entries from details,
        // total, source type, extra matching params and finally the bill number; accountorg comes
        // from the argument, so split bills get their group's org.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("itp_proviston_taxes");
        // 设置主表信息
        dynamicObject.set("taxorg", taxorg);
        dynamicObject.set("accountorg", accountorg);
        dynamicObject.set("taxsystem", taxsystem);
        dynamicObject.set("taxtype", taxtype);
        dynamicObject.set("taxarea", taxarea);
        dynamicObject.set("provistonitem", item);
        // Date strings must be in yyyy-MM-dd form; absent dates are stored as null.
        dynamicObject.set("startdate", null != startdate ? DateUtils.stringToDate((String) startdate, "yyyy-MM-dd") : null);
        dynamicObject.set("enddate", null != enddate ? DateUtils.stringToDate((String) enddate, "yyyy-MM-dd") : null);
        dynamicObject.set("entrydate", null != entrydate ? DateUtils.stringToDate((String) entrydate, "yyyy-MM-dd") : null);
        dynamicObject.set("coins", coins);
        // isvoucher and billstatus start fixed, but neither key is in getOriginProps, so a
        // matching request key would overwrite them in the copy loop below.
        dynamicObject.set("isvoucher", "0");
        dynamicObject.set("billstatus", "A");
        dynamicObject.set("entitytype", entitytype);
        dynamicObject.set("entitynumber", entitynumber);
        dynamicObject.set("creator", creator);
        // Creation and modification times share one timestamp taken when the bill is built.
        dynamicObject.set("createtime", date);
        dynamicObject.set("modifier", modifier);
        dynamicObject.set("modifytime", date);
        dynamicObject.set("accountsettype", accountsettype);


        if (details != null) {
            // needSplit is passed on as buildEntry's merge flag; every call in
            // doCreateTaxprovision passes TRUE, so rows are merged there.
            buildEntry((List<Map<String, Object>>) details, dynamicObject, needSplit, draftTaxPlanMap, entryDetailMap);
        }

        Object total;
        // With entries, the header total is the sum of their jtsj, e.g. 10 and 5.5 give 15.5, and
        // any request total is ignored; only a bill without entries uses params total.
        if (existEntry(dynamicObject)) {
            total = sumEntryJtje(dynamicObject);
        } else {
            total = params.get("total");
        }
        dynamicObject.set("total", total);

        // 保存单据源类型
        if (ObjectUtils.isNotEmpty(sourcedrafttype)) {
            // An explicit sourcedrafttype wins; otherwise entitytype is used as the id of a
            // bos_entityobject record and that record's name is stored.
            dynamicObject.set("sourcedrafttype",sourcedrafttype);
        } else if (ObjectUtils.isNotEmpty(entitytype)) {
            DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache(entitytype, "bos_entityobject", "name");
            dynamicObject.set("sourcedrafttype", object.getString("name"));
        }

        List<String> propertyNames = new ArrayList<>(16);
        // The bill entity's property names decide which remaining params are copied, so keys that
        // match no property are ignored.
        for (IDataEntityProperty property : dynamicObject.getDataEntityType().getProperties()) {
            propertyNames.add(property.getName());
        }
        Set<String> noExtraProps = getOriginProps();
        for (Map.Entry entry : params.entrySet()) {
            if (!noExtraProps.contains(entry.getKey()) && propertyNames.contains(entry.getKey())) {
                dynamicObject.set((String) entry.getKey(), entry.getValue());
            }
        }
        // 生成单据编号
        ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);

        // Runs last, so the code rule service is given the fully filled bill.
        String number = codeRuleService.getNumber("itp_proviston_taxes", dynamicObject, null);

        dynamicObject.set("billno", number);
        return dynamicObject;
    }

    private BigDecimal sumEntryJtje(DynamicObject bill) {
        // Adds up jtsj across entries; buildEntry set each jtsj from its merged row's sjjt.
        BigDecimal sum = new BigDecimal(0);
        DynamicObjectCollection entryDyns = bill.getDynamicObjectCollection("taxesentryentity");
        for (DynamicObject entryItem : entryDyns) {
            BigDecimal m = entryItem.getBigDecimal("jtsj");
            sum = sum.add(m);
        }
        return sum;
    }

    private boolean existEntry(DynamicObject bill) {
        DynamicObjectCollection entryDyns = bill.getDynamicObjectCollection("taxesentryentity");
        // A missing collection counts as zero entries.
        int size = entryDyns != null ? entryDyns.size() : 0;
        return size > 0;
    }


    /**
     * 合并计提金额明细行，合并条件为：税目和维度相同
     *
     * @param details
     * @return
     */
    private static List<Map<String, Object>> combineJtmxDetail(List<Map<String, Object>> details, boolean ifCombine) {
        // Returns a new list in both branches, so the caller's list itself is not changed.
        List<Map<String, Object>> afterCombineDetails = new ArrayList<>(10);
        if (CollectionUtils.isEmpty(details)) {
            return afterCombineDetails;
        }
        // 不合并时按原明细返回
        if (!ifCombine) {
            afterCombineDetails.addAll(details);
            return afterCombineDetails;
        }

        // Keys come from getDetailGroupKey, so rows match on tax item and the full sorted
        // dimension set; groupingBy uses a HashMap here, so merged rows come out in no set order.
        Map<String, List<Map<String, Object>>> detailGroupMap =
                details.stream().collect(Collectors.groupingBy(o -> getDetailGroupKey(o)));

        for (Map.Entry<String, List<Map<String, Object>>> detailListEntry : detailGroupMap.entrySet()) {
            List<Map<String, Object>> tobeCombine = detailListEntry.getValue();
            if (tobeCombine == null || tobeCombine.size() == 0) {
                continue;
            }
            Map<String, Object> newEntryDetail = new HashMap<>(8);
            Map<String, Object> detail = tobeCombine.get(0);
            // All fields other than sjjt, taxplan included, come from the group's first row.
            newEntryDetail.putAll(detail);
            // 计算总和
            BigDecimal combineJtsj = getSumJtsj(tobeCombine);
            // E.g. two rows for tax item 101 without dimensions and sjjt 10 and 5.5 become one row
            // with sjjt 15.5.
            newEntryDetail.put("sjjt", combineJtsj);
            afterCombineDetails.add(newEntryDetail);
        }
        return afterCombineDetails;
    }

    private static void buildEntry(List<Map<String, Object>> details, DynamicObject obj, boolean needSplit, Map<String, Long> draftTaxPlanMap, Map<Long, Map<String, Object>> entryDetailMap) {
        // Null or empty details add no entries, leaving the total to come from params.
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        // 合并计提明细数据 相同税目和维度的数据合并
        List<Map<String, Object>> jtmxEntryDetail = combineJtmxDetail(details, needSplit);
        // Ids are assigned before saving so entryDetailMap can key the source rows by the same id
        // the flex step later reads back from each entry.
        long[] entryIds = DB.genLongIds("", jtmxEntryDetail.size());
        DynamicObjectCollection entry = obj.getDynamicObjectCollection("taxesentryentity");
        for (int i = 0; i < jtmxEntryDetail.size(); i++) {
            Map<String, Object> rowDetail = jtmxEntryDetail.get(i);
            // Only the first dimension fills the single-dimension columns; the full set reaches
            // the flex field through entryDetailMap.
            Object[] dimInfo = getOldDimInfoFromEntryDetail(rowDetail);
            DynamicObject entryObj = entry.addNew();
            Long entryId = entryIds[i];
            entryObj.set("id", entryId);
            entryObj.set("bizdimensiontype", dimInfo[0]);
            entryObj.set("bizdimensionname", dimInfo[1]);
            entryObj.set("bizdimensionid", dimInfo[2]);
            entryObj.set("taxitem", rowDetail.get("taxitem"));
            // The entry amount jtsj is read from the row's sjjt key.
            entryObj.set("jtsj", rowDetail.get("sjjt"));
            // A row's own taxplan wins; when it is missing or not numeric, the plan looked up by
            // the bill's entitynumber is used, which can also be null.
            Long taxplanId = formatLongValue(rowDetail.get(KEY_DETAIL_TAXPLAN));
            if (taxplanId == null) {
                taxplanId = draftTaxPlanMap.get(obj.getString("entitynumber"));
            }
            entryObj.set("taxplan", taxplanId);
            // Stores the merged row, whose dimensions are those of the group's first row and so
            // match every row in the group.
            entryDetailMap.put(entryId, rowDetail);
        }
    }

    private static String getDetailGroupKey(Map<String, Object> o) {
        // A missing taxitem becomes the text "null" and still forms a group.
        String taxitem = String.valueOf(o.get("taxitem"));
        String dim = "%s_%s_%s";
        // Sorting the dimensions in a TreeMap makes the key independent of their order; e.g.
        // taxitem 101 with dims {b=2, a=1} gives 101___{a=1, b=2}, while no dims give
        // 101_none_none.
        Map<String, Object> flexDims = getFlexDimInfoFromEntryDetail(o);
        if (flexDims != null && flexDims.size() > 0) {
            TreeMap treeMap = new TreeMap();
            treeMap.putAll(flexDims);
            return String.format(dim, taxitem, "_", treeMap.toString());
        }
        return String.format(dim, taxitem, "none", "none");
    }

    private static BigDecimal getSumJtsj(List<Map<String, Object>> values) {
        // Null or empty input sums to zero.
        if (values == null || values.size() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal total = BigDecimal.ZERO;
        int size = values.size();
        for (int i = 0; i < size; i++) {
            Map<String, Object> value = values.get(i);
            // A null sjjt counts as zero; other values are converted by
            // BigDecimalUtil.toBigDecimal.
            BigDecimal jtsl = value.get("sjjt") == null ? BigDecimal.ZERO : BigDecimalUtil.toBigDecimal(value.get("sjjt"));
            total = total.add(jtsl);
        }
        return total;
    }

    private static Boolean isDimprovision(Long orgId, Long categoryId) {
        // Queries share plans for this single org and tax category under the CHN taxation system
        // mapping.
        DynamicObjectCollection objects = ProvisionSharePlanBusiness.queryProvisionSharePlanByOrgIdsAndCategoryId(Collections.singletonList(orgId), categoryId, TaxationsysMappingEnum.CHN.getId());
        Boolean isDimprovision = false;
        if (CollectionUtils.isNotEmpty(objects)) {
            // True only when some plan's rule has isdimprovision set and a provisiondimension text
            // containing accountorg.
            Optional<DynamicObject> first = objects.stream()
                    .filter(o -> o.getBoolean("ruleentity.rule.isdimprovision")
                            && o.getString("ruleentity.rule.provisiondimension").contains("accountorg")).findFirst();
            if (first.isPresent()) {
                isDimprovision = true;
            }
        }
        return isDimprovision;
    }

    /**
     * 格式化Long类型值
     *
     * @param value 传入要格式化的值
     * @return 返回转换后的long类型值
     */
    private static Long formatLongValue(Object value) {
        // Returns a Long unchanged and parses anything else through its text form.
        if (value instanceof Long) {
            return (Long)value;
        }
        // 其他类型（如字符串）转换为Long
        try {
            // Non-numeric text is logged and yields null; a null input throws inside this try as
            // well, so it also yields null.
            return Long.parseLong(value.toString());
        } catch (Exception e) {
            logger.info("数据值不是long类型,error msg: {}", ExceptionUtils.getExceptionStackTraceMessage(e));
            return null;
        }
    }

}
