/*
 * Fills in flex dimension data for rows of t_tctb_taxes_entry that carry a business dimension
 * value but no flex dimension id, and writes a tax plan id onto the same rows. doUpgrade streams
 * every entry row, keeps only the rows that qualify and hands them to batchUpdate in groups of at
 * most 1000. batchUpdate resolves each row's tax plan through its bill, drops rows without one,
 * saves flex values keyed by "billId_entryId" and then runs one batch UPDATE per group, keyed by
 * entry id. beforeExecuteSqlWithResult wraps the run and reports either the updated-row count or
 * the exception's stack trace.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.bos.FlexFieldBusiness;
import kd.taxc.bdtaxr.common.enums.bos.FlexFieldTypeEnum;
import kd.taxc.bdtaxr.common.helper.tctb.orgmapping.TaxOrgMappingFlexHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tctb.business.provision.TaxprovisionTaxesBusiness;

public class TaxProvisionFlexUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TaxProvisionFlexUpgradeServiceImpl.class);
    private static final String SQL_QUERY_JTD = "select fid,fentitynumber from t_itp_proviston_taxes where fid in (?)";
    private static final String SQL_QUERYALL_JTMXENTRY = "select fid,fentryid,fbizdimensiontype,fbizdimensionid,fflexbizdims from t_tctb_taxes_entry";
    /**
     * The parameter order is flex data id, tax plan id, entry id, which matches the arrays built
     * in batchUpdate.
     */
    private static final String SQL_UPDATE_JTMXENTRYFLEX = "update  t_tctb_taxes_entry set fflexbizdims=?,ftaxplan=? where fentryid=?";
    private static final String SQL_QUERY_DRAFTTAXPLAN = "select fbillno,faccrualplan from t_tpo_declare_main_tsd where fbillno in (?)";
    private static final int BATCH_SIZE = 1000;

    TaxOrgMappingFlexHelper taxOrgMappingFlexHelper = new TaxOrgMappingFlexHelper();

    public TaxProvisionFlexUpgradeServiceImpl() {
    }

    /**
     * 执行升级更新
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try {
            // The count is the number of rows written back, not the number of rows found.
            int count = doUpgrade();
            result.setLog("update success,count:" + count);
            result.setSuccess(true);
        } catch (Exception e) {
            result.setLog("update fail");
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 更新操作
     *
     * @return 实际更新的行数
     */
    @SuppressWarnings("null")
    public int doUpgrade() {
        // This one list is reused for every batch; batchUpdate also removes rows from it, so it is
        // cleared after each flush.
        List<Object[]> batchData = new ArrayList<>(BATCH_SIZE);
        int count = 0;
        int realCount = 0;
        try (DataSet ds = DB.queryDataSet("TaxProvisionFlexUpgradeServiceImpl", DBRoute.of("taxc"), SQL_QUERYALL_JTMXENTRY)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Object[] rowData = getRowData(row);

                // The rowData layout from getRowData is [billId, entryId, metaTypeId, metaValueId,
                // flexbizdims]. Rows that already hold a non-zero flex id are skipped, so a rerun
                // only picks up rows not yet written.
                Long flexDataId = (Long) rowData[4];
                if (flexDataId == null || flexDataId == 0) {
                    // getRowData yields 0 when the stored dimension id fails to parse, so such
                    // rows are skipped here as well.
                    Long metaValueId = (Long) rowData[3];
                    if (metaValueId != null && metaValueId != 0) {
                        // count tracks qualifying rows, while realCount tracks rows actually
                        // updated. The gap is rows dropped for lacking a tax plan or missing from
                        // saveFlexValue's result.
                        count++;
                        batchData.add(rowData);
                        // With 2500 qualifying rows, two full batches of 1000 run inside the loop
                        // and the remaining 500 are flushed after it.
                        if (batchData.size() == BATCH_SIZE) {
                            realCount += batchUpdate(batchData);
                            batchData.clear();
                        }
                    }
                }
            }
        }
        // The last partial batch is written after the DataSet has been closed by
        // try-with-resources.
        if (batchData.size() > 0) {
            realCount += batchUpdate(batchData);
        }
        String str = "querySize：%1s realSize：%2s";
        logger.info(String.format(str, count, realCount));
        return realCount;
    }

    /**
     * 批量更新
     *
     * @param rowDataList
     */
    private int batchUpdate(List<Object[]> rowDataList) {
        // Maps entry id to tax plan id; the value is null when the entry's bill has no tax plan.
        Map<Long, Long> jtdEntryTaxplanId = getJtdEntryTaxPlanFromRow(rowDataList);

        //删除jtdEntryTaxplanId为null的
        List<Object> noTaxplanTobeRemove = new ArrayList<>(10);
        for (Object[] item : rowDataList) {
            Long entryId = (Long) item[1];
            if (jtdEntryTaxplanId.get(entryId) == null)
                noTaxplanTobeRemove.add(item);
        }
        // removeAll relies on array identity, since Object[] does not override equals. This
        // changes the caller's list in place.
        rowDataList.removeAll(noTaxplanTobeRemove);
        if (rowDataList.size() == 0)
            return 0;

        // Each entry gets its own map under the key "billId_entryId"; putAll merges the flex
        // values built for that entry.
        Map<String, Map<String, Object>> billFlexData = new HashMap<>(8);
        for (Object[] rowData : rowDataList) {
            Map<String, Object> flexData = buildFlexData(rowData);
            String dataKey = getDataKey(rowData);
            Map<String, Object> dimValue = billFlexData.computeIfAbsent(dataKey, k -> new HashMap<>(8));
            dimValue.putAll(flexData);
        }
        // Only keys returned in this map get an UPDATE, each with the flex data id saved for it.
        Map<String, Long> flexDataIdMap = FlexFieldBusiness.saveFlexValue(billFlexData, FlexFieldTypeEnum.FLEXPROP);
        List<Object[]> params = new ArrayList<>(10);
        for (Map.Entry<String, Long> entry : flexDataIdMap.entrySet()) {
            String dataKey=entry.getKey();
            // Index 1 of the parsed key is the entry id; a malformed key parses to 0.
            Long entryId = parseDataKey(dataKey)[1];
            Long dataId = entry.getValue();
            Long taxPlanId = jtdEntryTaxplanId.get(entryId);
            Object[] param = {dataId,taxPlanId, entryId};
            params.add(param);
        }
        if (params.size() != 0) {
            DB.executeBatch(DBRoute.of("taxc"), SQL_UPDATE_JTMXENTRYFLEX, params);
        }
        // Returns the number of parameter rows sent, not a row count reported by the database.
        return params.size();
    }

    /**
     * 获取行数据
     *
     * @param row
     * @return
     */
    private Object[] getRowData(Row row) {
        Long billId = row.getLong("fid");
        Long entryId = row.getLong("fentryid");
        String metaTypeId = row.getString("fbizdimensiontype");

        // The dimension id is read as text; null or non-numeric text leaves metaValueId at 0.
        String metaValueIdStr = row.getString("fbizdimensionid");
        Long metaValueId = 0L;
        try {
            metaValueId = Long.parseLong(metaValueIdStr);
        } catch (Exception e) {
            e.getMessage();
        }

        Long flexbizdims = row.getLong("fflexbizdims");
        return new Object[]{billId, entryId, metaTypeId, metaValueId, flexbizdims};
    }

    /**
     * Collects one bill id per row, so a bill with several entries appears several times.
     */
    private List<Long> getJtdIdsFromRow(List<Object[]> rowDataList) {
        List<Long> ids = new ArrayList<>(10);
        for (Object[] array : rowDataList) {
            Long id = (Long) array[0];//billid
            ids.add(id);
        }
        return ids;
    }

    /**
     * Keyed by entry id so that each entry can be traced back to its bill.
     */
    private Map<Long, Long> getJtdEntryIdFromRow(List<Object[]> rowDataList) {
        Map<Long, Long> entryIdMap = new HashMap<>(8);
        for (Object[] array : rowDataList) {
            Long id = (Long) array[0];//billid
            Long entryid = (Long) array[1];//billentryid
            entryIdMap.put(entryid, id);
        }
        return entryIdMap;
    }

    /**
     * Tax plans are looked up per bill through TaxprovisionTaxesBusiness.getJtdTaxplan and then
     * spread to every entry of that bill. Entries whose bill has no plan map to null.
     */
    private Map<Long, Long> getJtdEntryTaxPlanFromRow(List<Object[]> rowDataList) {
        List<Long> jtdIds = getJtdIdsFromRow(rowDataList);
        Map<Long, Long> jtdEntryIdMap = getJtdEntryIdFromRow(rowDataList);
        Map<Long, Long> jtdTaxPlan = TaxprovisionTaxesBusiness.getJtdTaxplan(jtdIds);
        Map<Long, Long> jtdEntryTaxPlan = new HashMap<>(8);
        for (Map.Entry<Long, Long> entry : jtdEntryIdMap.entrySet()) {
            Long entryId = entry.getKey();
            Long jtdId = entry.getValue();
            Long taxplanId = jtdTaxPlan.get(jtdId);
            jtdEntryTaxPlan.put(entryId,taxplanId);
        }
        return jtdEntryTaxPlan;
    }

    /**
     * 构建弹性数据
     *
     * @param rowData
     * @return
     */
    private Map<String, Object> buildFlexData(Object[] rowData) {
        // Wraps the single pair {metaTypeId: metaValueId} so the helper can turn it into flex
        // field values.
        String metaTypeId = (String) rowData[2];
        Long metaValueId = (Long) rowData[3];
        Map<String, Object> metaValueMap = new HashMap<>(2);
        metaValueMap.put(metaTypeId, metaValueId);
        return taxOrgMappingFlexHelper.getFlexValueByMetaId(metaValueMap);
    }
    /**
     * 获取数据key，使用billid_entryid便于和更新数据key一致
     * @param rowData
     * @return
     */
    private String getDataKey(Object[] rowData){
        // For example, bill 101 with entry 7 gives "101_7", the same form parseDataKey reverses.
        return rowData[0]+"_"+rowData[1];
    }
    private String getDataKey(Long mainDataId,Long entryId){
        return mainDataId+"_"+entryId;
    }

    /**
     * "101_7" parses to [101, 7]; an empty key or one that does not split into exactly two parts
     * gives [0, 0]. Non-numeric parts throw NumberFormatException.
     */
    private Long[] parseDataKey(String dataKey) {
        if (StringUtil.isEmpty(dataKey))
            return new Long[]{0L, 0L};
        String[] strs = dataKey.split("_");
        if (strs.length != 2)
            return new Long[]{0L, 0L};
        return new Long[]{Long.parseLong(strs[0]), Long.parseLong(strs[1])};
    }

}
