/*
 * Fills in blank display names on datasource headers in t_tctb_datasource. It selects rows whose
 * fentityrealname and fsubrealname are both blank, looks up entity metadata by the stored entity
 * number, and writes the entity's display name plus an "entity.sub-entity" name. Rows are streamed
 * from the query and buffered in pages of MAX_PAGE_SIZE, and each page becomes one batch UPDATE.
 * Metadata lookups are cached per instance in mainEntityTypeCache, so a repeated entity number
 * costs one lookup. The whole run happens inside a new transaction opened by update.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.StringUtil;

/**
 * 数据源快速编辑升级服务
 *
 */
public class DataSourceEditUpgradeService implements IUpgradeService {

    /**
     * Maps entity number to metadata. It lives as long as this service instance and is never
     * cleared.
     */
    private Map<String,MainEntityType> mainEntityTypeCache = new HashMap<>();

    private static final Log LOGGER = LogFactory.getLog(DataSourceEditUpgradeService.class);

    /**
     * Number of rows buffered before one batch update. A query returning 12,000 rows is written in
     * pages of 5000, 5000 and 2000.
     */
    private static final int MAX_PAGE_SIZE = 5000;

    /**
     * Marks the result successful up front; update switches it to failed only when an exception
     * escapes the data work.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return update(result);

    }

    public UpgradeResult update(UpgradeResult result) {
        // The work runs in a new transaction that is opened here and closed when the block ends.
        // The inner catch keeps exceptions from leaving the block, and the result carries the
        // stack trace instead.
        try (TXHandle h = TX.requiresNew()) {
            try {
                LOGGER.info("========DataSourceEditUpgradeService 开始升级========");
                int count = updateDataSource();
                LOGGER.info("========DataSourceEditUpgradeService 升级成功========");
                // The logged count is the number of rows the query returned, not the number of
                // rows actually updated.
                result.setLog(String.format(ResManager.loadKDString("升级成功：%s",
                        "DataSourceEditUpgradeService_0", "taxc-tctb-mservice", new Object[0]), count));
            } catch (Exception e) {
                LOGGER.error("========DataSourceEditUpgradeService 升级失败========" + e.getMessage());
                String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
                result.setErrorInfo(exceptionStackTraceMessage);
                result.setSuccess(false);
            }
        }
        return result;
    }

    private int updateDataSource() {
        //简单计时
        long start = System.currentTimeMillis();
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append("SELECT fid,fsubrealname,fentityrealname,fentityname,fsubentityname FROM t_tctb_datasource ");
        // Both conditions treat a single space, an empty string and NULL as blank, so rows with
        // either real name already filled are not selected.
        selectSql.append("where (fentityrealname = ' ' OR fentityrealname = '' OR fentityrealname IS NULL) AND (fsubrealname = ' 'OR fsubrealname = '' OR fsubrealname IS NULL);");
        List<Map<String, Object>> rowDataList = new ArrayList<>(16);
        int count = 0;
        try (DataSet dataSet = DB.queryDataSet(this.getClass().getName(),DBRoute.of("taxc"), selectSql)){
            for (Row row : dataSet) {
                Map<String,Object> rowData = new HashMap<>();
                rowData.put("fid",row.getLong("fid"));
                rowData.put("fsubrealname",row.getString("fsubrealname"));
                rowData.put("fentityrealname",row.getString("fentityrealname"));
                rowData.put("fentityname",row.getString("fentityname"));
                rowData.put("fsubentityname",row.getString("fsubentityname"));
                rowDataList.add(rowData);
                // Flushing at exactly the page size and then clearing the list keeps at most one
                // page of rows in memory.
                if (rowDataList.size() == MAX_PAGE_SIZE) {
                    processBaseData(rowDataList);
                    rowDataList.clear();
                }
                count++;
            }
            // Sends the last partial page; without this step up to 4999 trailing rows would never
            // be updated.
            if (!rowDataList.isEmpty()){
                processBaseData(rowDataList);
            }
        }
        LOGGER.info("升级税务组织映射关系，总体耗时：" + (System.currentTimeMillis() - start));
        return count;
    }

    /**
     * Turns one page of rows into UPDATE parameters and runs them as a single batch. Rows that
     * yield no parameters are left untouched.
     */
    private void processBaseData(List<Map<String,Object>> baseData){
        if (EmptyCheckUtils.isEmpty(baseData)){
            return;
        }

        List<Object[]> paramListWithSubEntry = new ArrayList<>(16);

        for (Map<String,Object> baseDatum : baseData) {
            // Only rows whose entity real name is still empty are resolved.
            if (StringUtil.isEmpty((String) (baseDatum.get("fentityrealname")))){
                List<Object[]> params = getFromSingleBaseDatum(baseDatum);
                paramListWithSubEntry.addAll(params);
            }

        }

        if (!paramListWithSubEntry.isEmpty()){
            DBUtils.executeBatch("UPDATE t_tctb_datasource SET fentityrealname =  ? , fsubrealname = ?  WHERE fid = ? ;", paramListWithSubEntry);
        }
    }

    /**
     * Returns at most one parameter row, {entityRealName, subRealName, fid}. It returns none when
     * the entity number is empty, the real name is already set, or no metadata or display name is
     * found. For an entity shown as "Order" with a sub-entity shown as "Lines", the result is
     * {"Order", "Order.Lines", fid}.
     */
    private List<Object[]> getFromSingleBaseDatum(Map<String,Object> baseDatum){
        List<Object[]> paramListWithSubEntry = new ArrayList<>(16);
        long fid = (Long) baseDatum.get("fid");
        String entityName = (String) baseDatum.get("fentityrealname");
        String subEntityName = (String) baseDatum.get("fsubrealname");
        String entityNumber = (String) baseDatum.get("fentityname");
        String subEntityNumber = (String) baseDatum.get("fsubentityname");
        MainEntityType dataEntityType = getMainEntityType(entityNumber);
        if (!StringUtil.isEmpty(entityNumber)&&StringUtil.isEmpty(entityName)&&(dataEntityType != null && dataEntityType.getDisplayName() != null)){
            entityName = (dataEntityType.getDisplayName().getLocaleValue());
            if (!StringUtil.isEmpty(subEntityNumber)&&StringUtil.isEmpty(subEntityName)){
                // The sub-entity is first looked up among the entity's own entities. Only when it
                // is absent there, or has no display name, is it tried as a separate main entity.
                if (dataEntityType.getAllEntities().get(subEntityNumber) != null
                        && dataEntityType.getAllEntities().get(subEntityNumber).getDisplayName() != null){
                    subEntityName = entityName+"."+dataEntityType.getAllEntities().get(subEntityNumber).getDisplayName().getLocaleValue();
                }else {
                    try {
                        MainEntityType subDataEntityType = getMainEntityType(subEntityNumber);
                        if (subDataEntityType != null && subDataEntityType.getDisplayName() != null) {
                            subEntityName = entityName+"."+subDataEntityType.getDisplayName().getLocaleValue();
                        }
                    } catch (Exception e) {
                        // A failed sub-entity lookup is only logged. subEntityName keeps the value
                        // read from the row, and the entity name is still written.
                        LOGGER.error("DataSourceEditUpgradeService数据升级存在数据异常,实体编码：" + entityName + "子实体编码：" + subEntityNumber);
                        LOGGER.error("异常信息：" + e.getMessage(), e);
                    }
                }
                Object[] param = {entityName,subEntityName,fid};
                paramListWithSubEntry.add(param);
            }else {
                // When there is no sub-entity number, or the sub real name is not empty, the sub
                // name is written as a single space.
                Object[] param = {entityName, " ", fid};
                paramListWithSubEntry.add(param);
            }
        }
        return paramListWithSubEntry;
    }
    /**
     * A null number returns null without a lookup. A lookup that throws is logged, is not cached
     * and returns null, so the next call for the same number tries again.
     */
    private MainEntityType getMainEntityType(String entityNumber) {
        if (entityNumber == null) {
            return null;
        }
        MainEntityType dataEntityType = mainEntityTypeCache.get(entityNumber);
        if (dataEntityType == null) {
            try {
                dataEntityType = EntityMetadataCache.getDataEntityType(entityNumber);
                mainEntityTypeCache.put(entityNumber, dataEntityType);
            } catch (Exception e) {
                LOGGER.error("DataSourceEditUpgradeService数据升级存在数据异常,实体编码："+entityNumber, e);
            }
        }
        return dataEntityType;
    }

}
