/*
 * Adds missing entry rows for provision plans in the taxc database. Plan ids are read from the
 * plan table, and any id that already owns a row in the entry table is dropped, so a rerun only
 * touches plans not yet upgraded. For the remaining plans, the business-dimension table gives each
 * plan a list of base data ids. Each id is looked up in the org-mapping table for its mapped
 * property, and one entry row is batch-inserted per id whose property is nonzero. Any exception is
 * caught and reported as a failed result whose log holds the stack trace.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 计提方案分录升级程序
 */
public class ProvisionPlanUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ProvisionPlanUpgradeService.class);

    private static final String SQL_SELECT_ALLPLAN = "select fid,fnumber from t_itp_proviston_plan ";
    private static final String SQL_SELECT_PLANBUSINESSDIM = "select fid,fbasedataid from t_tctb_business_dimension where fid in (?)";
    private static final String SQL_SELECT_ORGMAP = "select fid,fmapobjectnew from t_tctb_orgmapentity where fid in (?)";
    private static final String SQL_SELECT_PLAN_ENTRY = "select fid from t_itp_proviston_plan_e";
    private static final String SQL_INSERT_BUSINESSENTRY = "insert into t_itp_proviston_plan_e(fid,fentryid,forgmap,ffzproperty) values(?,?,?,?)";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as a success with log "success" and is switched to failure only if
        // doUpgrade throws, so a run that inserts nothing still counts as a success.
        UpgradeResult result = new UpgradeResult();
        result.setLog("success");
        result.setSuccess(true);

        try {
            doUpgrade();
        } catch (Exception e) {
            result.setLog(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * 执行升级
     *
     */
    private void doUpgrade() {
        List<Long> allPlanIds = this.getAllPlanIds();
        List<Long> exclusive = this.getAllPlanIdsFromBusinessEntry();
        // 排除已执行数据
        allPlanIds.removeAll(exclusive);
        // Stopping here also keeps the later IN list from being built with no ids.
        if(allPlanIds.size() == 0){
            return;
        }

        // A plan with no business-dimension row gets no key in this map, which getPlanEntryParams
        // allows for.
        Map<Long,List<Long>> planBusinessDimMap = this.getPlanBusinessDimIds(allPlanIds);

        List<Long> allOrgMapIds = new ArrayList<>(10);
        for(List<Long> item : planBusinessDimMap.values()){
            allOrgMapIds.addAll(item);
        }
        // This is reached when none of the remaining plans has a business-dimension row, so
        // nothing is inserted and no org-mapping query is run.
        if(allOrgMapIds.size() == 0){
            return;
        }
        Map<Long,Long> orgmapPropertyMap = this.getOrgMap(allOrgMapIds);

        List<Object[]> paramsList =  this.getPlanEntryParams(allPlanIds,planBusinessDimMap,orgmapPropertyMap);

        this.saveEntryData(paramsList);
    }

    /**
     * 保存数据
     */
    private void saveEntryData(List<Object[]> paramsList){

        if(paramsList != null && paramsList.size() > 0){
            DB.executeBatch(DBRoute.of("taxc"), SQL_INSERT_BUSINESSENTRY, paramsList);
        }
        else{
            logger.info("入参为空升级数据为0");
        }
    }

    /**
     * 按计税方案下的映射方案组装分录数据，未找到辅助属性的映射方案跳过
     */
    private List<Object[]> getPlanEntryParams(List<Long> planIds,Map<Long,List<Long>> planBusinessDimMap,Map<Long,Long> orgmapPropertyMap){
        List<Object[]> paramList = new ArrayList<>(10);
        for(Long planId : planIds){
            List<Long> businessDims = planBusinessDimMap.get(planId);
            if(businessDims != null && businessDims.size() > 0){
                for(Long businessDimId : businessDims){
                    // The base data id from the business-dimension table is used directly as the
                    // org-mapping id, which is why it is the key into the property map.
                    Long orgMapId = businessDimId;
                    Long fzPropertyId = orgmapPropertyMap.get(orgMapId);
                    // An entry id is drawn from the generator before the property check, so a row
                    // that is then skipped still uses up an id.
                    Object[] entryRowData = new Object[]{
                             planId,
                            DB.genLongId("t_itp_proviston_plan_e"),
                            orgMapId,
                            fzPropertyId
                    };
                    // A mapping that is absent from the org-mapping table, or that maps to 0,
                    // yields no row and is only logged; for example, mappings 11→5 and 12→0 give a
                    // single row, for 11.
                    if(fzPropertyId!= null && fzPropertyId != 0L){
                        paramList.add(entryRowData);
                    }else {
                        logger.error("计税方案id{} -映射方案id{} 未找到对应的 辅助属性",planId,orgMapId);
                    }
                }
            }
        }
        return paramList;
    }

    /**
     * 获取已存在分录的计税方案
     */
    private List<Long> getAllPlanIdsFromBusinessEntry(){
        List<Long> list = new ArrayList<Long>(10);
        // The entry table can hold several rows per plan, so the set reduces them to one id per
        // plan.
        Set<Long> set = new HashSet(8);
        try (DataSet ds = DB.queryDataSet("ProvisionPlanUpgradeService", DBRoute.of("taxc"), SQL_SELECT_PLAN_ENTRY)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                set.add(id);
            }
        }
        list.addAll(set);
        return list;
    }

    /**
     * 获取所有计税方案
     */
    private  List<Long> getAllPlanIds(){
        List<Long> list = new ArrayList<Long>(10);
        try (DataSet ds = DB.queryDataSet("ProvisionPlanUpgradeService", DBRoute.of("taxc"), SQL_SELECT_ALLPLAN)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("fid");
                list.add(id);
            }
        }
        return list;
    }

    /**
     * 获取计税方案-特定业务下映射方案Ids
     */
    private Map<Long,List<Long>> getPlanBusinessDimIds(List<Long> planIds){
        Map<Long,List<Long>> billDims = new HashMap(8);
        // The ids are joined with commas and pasted over the single "?" in the query, so [101,102]
        // becomes "where fid in (101,102)"; the values are written into the SQL text, and the
        // query itself receives null parameters.
        String inSql = StringUtil.join(planIds.toArray(new Long[0]),",");
        String sql = SQL_SELECT_PLANBUSINESSDIM.replace("?",inSql);

        try (DataSet ds = DB.queryDataSet("ProvisionPlanUpgradeService", DBRoute.of("taxc"), sql, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long billId = row.getLong("fid");
                Long businessDimId = row.getLong("fbasedataid");
                // Rows are grouped per plan in query order, so a base data id listed twice for one
                // plan would later produce two entry rows.
                List<Long> list = billDims.computeIfAbsent(billId, k -> new ArrayList<>(10));
                list.add(businessDimId);
            }
        }

        return billDims;
    }



    /**
     * 获取映射指定对应 辅助属性
     */
    private Map<Long,Long> getOrgMap(List<Long> orgMapIds){
        Map<Long,Long> orgMapProperty = new HashMap<>(8);
        String insql = StringUtil.join(orgMapIds.toArray(new Long[0]),",");
        String sql = SQL_SELECT_ORGMAP.replace("?",insql);
        try (DataSet ds = DB.queryDataSet("ProvisionPlanUpgradeService", DBRoute.of("taxc"), sql, null)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long orgmapId = row.getLong("fid");
                Long fzPropertyId = row.getLong("fmapobjectnew");
                // A later row with the same mapping id overwrites the property stored for the
                // earlier one.
                orgMapProperty.put(orgmapId,fzPropertyId);
            }
        }

        return orgMapProperty;
    }
}
