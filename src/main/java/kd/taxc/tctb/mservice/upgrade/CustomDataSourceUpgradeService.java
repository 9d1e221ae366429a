/*
 * Copies each datasource entry's non-empty faccessmap value into t_tctb_datasource_orgmap as an
 * entry-to-organisation-map row, as a step that runs before the upgrade SQL. First an entry id to
 * map id map is built from the entries. That map is turned into insert parameter rows, and rows
 * whose (entry, map) pair is already in the orgmap table are dropped. The rest are inserted in one
 * batch. All reads and the insert use the taxc route, and each step passes its result to the next
 * step.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * @Description 自定义数据源快速编辑升级服务，对旧的组织级映射进行翻颠至数据源分录组织级映射
 */
public class CustomDataSourceUpgradeService implements IUpgradeService {

    private static final String SQL_QUERY_DATASOURCE = "select fid,fentryid,faccessmap from t_tctb_datasource_entry ";
    private static final String SQL_INSERT_DATASOURCE_ORGMAP = "insert into t_tctb_datasource_orgmap (fpkid ,fentryid ,fbasedataid ) values (?,?,?)";
    private static final String SQL_QUERY_DATASOURCE_ORGMAP = "select fpkid ,fentryid ,fbasedataid from t_tctb_datasource_orgmap ";

    /**
     * Runs the four steps in order. removeExist must run before insertBatch, or pairs copied by an
     * earlier run would be inserted again. Any exception stops the run at that step and is
     * reported as a failed result, with the full stack trace in both the error info and the log.
     */
    @Override

    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();

        try {
            Map<Long, Long> entryOrgmap = getNoEmptyOrgmap();
            List<Object[]> params = this.packageParams(entryOrgmap);
            this.removeExist(params, getAllEntryOrgmap());
            this.insertBatch(params);
        } catch (Exception e) {
            result.setSuccess(false);
            String error = ExceptionUtils.getExceptionStackTraceMessage(e);
            result.setErrorInfo(error);
            result.setLog(error);
        }

        return result;
    }

    /**
     * 封装批量插入参数
     * @param entryOrgmap
     * @return
     */
    private List<Object[]> packageParams(Map<Long ,Long> entryOrgmap){
        List<Object[]> params = new ArrayList<>(10);
        for (Map.Entry<Long, Long> entry: entryOrgmap.entrySet()) {
            Long entryId = entry.getKey();
            Long orgmapId = entry.getValue();
            // Each row follows the insert column order fpkid, fentryid, fbasedataid, and the entry
            // id fills the first two. So entry 1001 with map 42 yields {1001, 1001, 42}.
            Object [] param = new Object[3];
            param[0] = entryId;
            param[1] = entryId;
            param[2] = orgmapId;
            params.add(param);
        }

        return params;
    }

    /**
     * 去除已存在的组织级映射
     * @param insertParams
     * @param existEntryOrgMap
     */
    private void removeExist(List<Object[]> insertParams, List<Long []> existEntryOrgMap){
        // Existing rows are indexed by their entry and basedata ids (array positions 1 and 2),
        // ignoring fpkid, so they are compared by pair only.
        Set<String> existEntryOrgmapIndex = existEntryOrgMap.stream().map(item -> this.getIndexOfData(item[1], item[2])).collect(Collectors.toSet());
        List<Object[]> needRemove = new ArrayList<>(10);
        for (Object[] param: insertParams) {
            String dataIndex = getIndexOfData((Long) param[1], (Long) param[2]);
            if (existEntryOrgmapIndex.contains(dataIndex)){
                needRemove.add(param);
            }
        }
        // removeAll matches arrays by identity, which works here because needRemove holds the very
        // same array objects taken from insertParams.
        insertParams.removeAll(needRemove);
    }

    /**
     * 获取组织映射的唯一标识,以分录id为第一索引，扩展用途。
     * @param entryId ： 分录id
     * @param orgmapId ： 组织映射id
     * @return
     */
    private String getIndexOfData(Long entryId, Long orgmapId){
        // For example, entry 1001 with map 42 gives "1001_42".
        return entryId + "_" + orgmapId;
    }

    /**
     * 批量插入
     * @param params
     */
    private void insertBatch(List<Object[]> params){
        // Skips the database call when no rows remain, for example on a rerun where every pair
        // already exists.
        if (params == null || params.size() == 0){
            return;
        }

        DB.executeBatch(DBRoute.of("taxc"), SQL_INSERT_DATASOURCE_ORGMAP, params);
    }


    /**
     * 获取分录与组织数据映射不为空的数据
     * @return : 返回分录id与组织数据映射数组id的Map数据
     */
    private Map<Long, Long> getNoEmptyOrgmap(){
        Map<Long, Long> orgmapIds = new HashMap<>(8);
        try (DataSet ds = DB.queryDataSet(CustomDataSourceUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), SQL_QUERY_DATASOURCE)){
            while (ds.hasNext()){
                Row row = ds.next();
                Long id = row.getLong("fentryid");
                Long orgmapId = row.getLong("faccessmap");
                // Null and zero both mean the entry has no mapping, so such entries produce no
                // row.
                if (orgmapId == null || orgmapId == 0){
                    continue;
                }
                // The map is keyed by entry id, so if the same fentryid came back twice, the later
                // map id would replace the earlier one.
                orgmapIds.put(id, orgmapId);
            }
        }

        return orgmapIds;
    }

    /**
     * Loads every existing orgmap row into memory as {fpkid, fentryid, fbasedataid}. It is read
     * only to find pairs that are already present.
     */
    private List<Long[]> getAllEntryOrgmap(){
        List<Long []> list = new ArrayList<>(10);
        try (DataSet ds = DB.queryDataSet(CustomDataSourceUpgradeService.class.getSimpleName(), DBRoute.of("taxc"), SQL_QUERY_DATASOURCE_ORGMAP)){
            while (ds.hasNext()){
                Row row = ds.next();
                Long pkid = row.getLong("fpkid");
                Long entryid = row.getLong("fentryid");
                Long orgmapId = row.getLong("fbasedataid");
                Long [] data = {pkid, entryid, orgmapId};
                list.add(data);
            }
        }

        return list;
    }

}
