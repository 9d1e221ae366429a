/*
 * Copies per-organization tax settings for two tax categories, qtsf and hjbhs, from the tax main,
 * category info and entry tables into version header tables and version entry tables. The upgrade
 * hook runs doUpgrade, which reads every tax main row, splits the rows into batches of at most
 * 500, and passes each batch to handlerData. handlerData gathers enable flags, entry rows, change
 * records and the organizations already in each version table, then builds insert rows in memory
 * and hands them to saveEntryInfo. Within a batch, an organization gets at most one new version
 * header per category, and none if the version table already lists it.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.EmptyCheckUtils;

public class TaxCategoryUpgradeService implements IUpgradeService {
    /**
     * Batch size: the largest number of tax main ids passed to one handlerData call, and so to
     * each IN clause built from them.
     */
    private static final int EXECUTE_LIMIT_SIZE = 500;
    private static final String ENABLE = "enable";
    private static final String T_TCTB_TAX_VER_QTSF = "t_tctb_tax_ver_qtsf";
    private static final String T_TCTB_TAX_VER_HJBHS = "t_tctb_tax_ver_hjbhs";
    private static final String DEFAULT_DATE = "2018-01-01 00:00:00";
    private static final String QTSF = "qtsf";
    private static final String HJBHS = "hjbhs";
    private static final Log logger = LogFactory.getLog(TaxCategoryUpgradeService.class);

    /**
     * Instance state reused by every call on the same object; it carries the log text and success
     * flag back to the upgrade framework.
     */
    UpgradeResult result = new UpgradeResult();
    boolean success = true;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }

    public static String doUpgrade() {
        logger.info("TaxCategoryUpgradeService doUpgrade start！");
        // Only the id and organization are read here; handlerData fetches everything else per
        // batch, so each later query stays within one batch of ids.
        String selectMainSql = "SELECT FID,FORGID FROM T_TCTB_TAX_MAIN";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(selectMainSql);
        List<Map<String, Object>> taxMainInfos = new ArrayList<>(EXECUTE_LIMIT_SIZE);
        try (DataSet data = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), sqlBuilder)) {
            while (data.hasNext()) {
                Map<String, Object> map = new HashMap<>(8);
                Row row = data.next();
                map.put("FID", row.getLong("FID"));
                map.put("FORGID", row.getLong("FORGID"));
                taxMainInfos.add(map);
            }
        }
        // With no tax main rows, nothing is queried or written, and this message becomes the
        // upgrade log.
        if (EmptyCheckUtils.isEmpty(taxMainInfos)) {
            return "handler data is empty";
        }
        int count = taxMainInfos.size();
        // Example with 1200 rows: round = 3, giving slices 0–500, 500–1000 and 1000–1200, where
        // the last end is clamped to count because 1500 >= 1200.
        if (count > EXECUTE_LIMIT_SIZE) {
            int round = (count / EXECUTE_LIMIT_SIZE) + 1;
            for (int i = 0; i < round; i++) {
                int start = EXECUTE_LIMIT_SIZE * i;
                int end = EXECUTE_LIMIT_SIZE * (i + 1);
                if (EXECUTE_LIMIT_SIZE * (i + 1) >= count) {
                    end = count;
                }
                // subList is a view on taxMainInfos, so index i inside handlerData is relative to
                // the batch; this keeps it aligned with the version id arrays that handlerData
                // reserves for the same batch.
                List<Map<String, Object>> subList = taxMainInfos.subList(start, end);
                List<Object> idList = subList.stream().map(x -> x.get("FID")).collect(Collectors.toList());
                handlerData(idList, subList);
            }
        } else {
            List<Object> idList = taxMainInfos.stream().map(x -> x.get("FID")).collect(Collectors.toList());
            handlerData(idList, taxMainInfos);
        }
        return "handler data success";
    }

    /**
     * idList and taxMainInfos must describe the same rows in the same order, because idList
     * restricts the queries while taxMainInfos drives the per-row loop and the version id indexes.
     */
    private static void handlerData(List<Object> idList, List<Map<String, Object>> taxMainInfos) {
        // Each tax main row can produce up to two rows here, one per category, and each carries
        // that category's enable flag.
        String taxMainSql = "SELECT T1.FID FID,T1.FORGID FORGID, T2.FTAXTYPE FTAXTYPE,T2.FLEVYTYPE FLEVYTYPE,T2.FDEADLINE FDEADLINE,T2.FENABLE FENABLE FROM T_TCTB_TAX_MAIN T1 LEFT JOIN T_TCTB_CATEGORYINFO T2 ON T1.FID = T2.FID WHERE T2.FTAXTYPE IN ('qtsf','hjbhs')";
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(taxMainSql);
        sqlBuilder.append(" AND ");
        sqlBuilder.appendIn("T1.FID", idList);
        List<Map<String, Object>> mainlist = new ArrayList<>(idList.size() * 3);
        try (DataSet data = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), sqlBuilder)) {
            while (data.hasNext()) {
                Map<String, Object> map = new HashMap<>(8);
                Row row = data.next();
                map.put("id", row.getLong("FID"));
                map.put("orgid", row.getLong("FORGID"));
                map.put(ENABLE, row.getString("FENABLE"));
                map.put("taxtype", row.getString("FTAXTYPE"));
                mainlist.add(map);
            }
        }
        List<Long> qtsfIdList = new ArrayList<>(idList.size());
        List<Long> hjbhsIdList = new ArrayList<>(idList.size());
        // These calls also fill qtsfIdList and hjbhsIdList with the FID of each entry row, so an
        // id can appear several times; the lists are only used to check whether a tax main row has
        // any entries.
        List<Map<String, Object>> qtsfEntryList = getQtsfMaps(idList, qtsfIdList);
        List<Map<String, Object>> hjbhsEntryList = getHjbhsMaps(idList, hjbhsIdList);
        Map<Object, Object> qtsfOrgVerMap = new HashMap<>(idList.size());
        Map<Object, Object> hjbhsOrgVerMap = new HashMap<>(idList.size());
        // Each call loads every organization already in its version table, across all batches, and
        // maps it to its version id, so such organizations are skipped below.
        Set<Object> qtsfExistOrgids = getQtsfExistOrgids(qtsfOrgVerMap);
        Set<Object> hjbhsExistOrgids = getHjbhsExistOrgids(hjbhsOrgVerMap);
        List<Object[]> qtsfSaveList = new ArrayList<>(idList.size());
        List<Object[]> hjbhsSaveList = new ArrayList<>(idList.size());
        List<Object[]> qtsfEntrySaveList = new ArrayList<>(idList.size() * 5);
        List<Object[]> hjbhsEntrySaveList = new ArrayList<>(idList.size() * 5);
        List<Map<String, Object>> recordlist = getChangeRecordList(idList);
        // Grouping by tax main id gives one list of entry rows per main row; the keys are the Long
        // values from getLong, so they compare equal to the boxed long id.
        Map<Object, List<Map<String, Object>>> qtsfEntryGroupList = qtsfEntryList.stream().collect(Collectors.groupingBy(x -> x.get("id")));
        Map<Object, List<Map<String, Object>>> hjbhsEntryGroupList = hjbhsEntryList.stream().collect(Collectors.groupingBy(x -> x.get("id")));
        // One version id is reserved per row in the batch for each category and picked by the loop
        // index i; a row whose organization is skipped leaves its id unused.
        long[] qtsfVerIds = DBUtils.getLongIds(T_TCTB_TAX_VER_QTSF, taxMainInfos.size());
        long[] hjbhsVerIds = DBUtils.getLongIds(T_TCTB_TAX_VER_HJBHS, taxMainInfos.size());
        for (int i = 0; i < taxMainInfos.size(); i++) {
            Map<String, Object> taxMainInfo = taxMainInfos.get(i);
            long id = (long) taxMainInfo.get("FID");
            long orgid = (long) taxMainInfo.get("FORGID");
            //税费是否启用
            String qtsfEnable = "1";
            //环境保护税是否启用
            String hjbhsEnable = "0";
            // A null enable value keeps the default, so qtsf counts as enabled ("1") and hjbhs as
            // disabled ("0") unless category info says otherwise.
            for (Map<String, Object> main : mainlist) {
                long mainId = (long) main.get("id");
                if (id == mainId && Objects.equals(QTSF, main.get("taxtype"))) {
                    qtsfEnable = Objects.isNull(main.get(ENABLE)) ? "1" : (String) main.get(ENABLE);
                } else if (id == mainId && Objects.equals(HJBHS, main.get("taxtype"))) {
                    hjbhsEnable = Objects.isNull(main.get(ENABLE)) ? "0" : (String) main.get(ENABLE);
                }
            }
            Long qtsfModifier = 0L;
            Date qtsfModifyDate = null;
            Long hjbhsModifier = 0L;
            Date hjbhsModifyDate = null;
            // Without a matching change record, the modifier stays 0 and the modify date stays
            // null; with several matches, the last one in list order wins.
            for (Map<String, Object> recordMap : recordlist) {
                String mainTableid = (String) recordMap.get("mainTableid");
                // Assumes every FMAINTABLEID returned parses as a long; a non-numeric value would
                // throw NumberFormatException and abort the batch.
                if (id == Long.parseLong(mainTableid) && Objects.equals(QTSF, recordMap.get("type"))) {
                    qtsfModifier = (Long) recordMap.get("modifier");
                    qtsfModifyDate = (Date) recordMap.get("modifydate");
                } else if (id == Long.parseLong(mainTableid) && Objects.equals(HJBHS, recordMap.get("type"))) {
                    hjbhsModifier = (Long) recordMap.get("modifier");
                    hjbhsModifyDate = (Date) recordMap.get("modifydate");
                }
            }
            //其他税费保存
            long qtsfPkid = qtsfVerIds[i];
            if (qtsfIdList.contains(id)) {
                for (Map.Entry<Object, List<Map<String, Object>>> entry : qtsfEntryGroupList.entrySet()) {
                    List<Map<String, Object>> entryList = entry.getValue();
                    if (Objects.equals(id, entry.getKey())) {
                        boolean flag = false;
                        // Set.add returns false when the organization already has a qtsf version,
                        // from the table or from an earlier row in this batch; in that case
                        // neither the header nor the entries of this row are added.
                        if (qtsfExistOrgids.add(orgid)) {
                            // Array order must match the column list of the qtsf header insert in
                            // saveEntryInfo; the version number is always 1.
                            qtsfSaveList.add(new Object[]{qtsfPkid, qtsfModifyDate, orgid, QTSF, qtsfModifier, 1, qtsfEnable});
                            qtsfOrgVerMap.put(orgid, qtsfPkid);
                            flag = true;
                        }
                        if (flag) {
                            //明细表数据保存
                            for (int j = 0; j < entryList.size(); j++) {
                                Map<String, Object> qtsfMap = entryList.get(j);
                                // Each entry points to its organization's new header id, gets a
                                // freshly generated entry id, and takes a sequence that starts at
                                // 1 within this tax main row.
                                qtsfEntrySaveList.add(new Object[]{qtsfOrgVerMap.get(orgid), DBUtils.getLongId("t_tctb_tax_ver_qtsf_e"), (j + 1), qtsfMap.get("collectrate"), qtsfMap.get("collectitem"), qtsfMap.get("taxperiod"), qtsfMap.get("amountrate"),
                                        qtsfMap.get("effectivestart"), qtsfMap.get("effectiveend"), qtsfMap.get("collectsubrate")});
                            }
                        }
                    }
                }
            }
            //环境保护
            long hjbhsPkid = hjbhsVerIds[i];
            if (hjbhsIdList.contains(id)) {
                for (Map.Entry<Object, List<Map<String, Object>>> entry : hjbhsEntryGroupList.entrySet()) {
                    List<Map<String, Object>> entryList = entry.getValue();
                    if (Objects.equals(id, entry.getKey())) {
                        boolean flag = false;
                        // Header columns such as cshygc and pollutanttype come from a single entry
                        // row, while every entry row is still written below.
                        for (Map<String, Object> hjbhsMap : entryList) {
                            //同组织下以第一条作为组织版本数据
                            if (hjbhsExistOrgids.add(orgid)) {
                                hjbhsSaveList.add(new Object[]{hjbhsPkid, hjbhsModifyDate, orgid, HJBHS, hjbhsModifier, 1, hjbhsEnable, hjbhsMap.get("cshygc"), hjbhsMap.get("acsb"),
                                        hjbhsMap.get("cxwsjzclcs"), hjbhsMap.get("shljjzclcs"), hjbhsMap.get("pollutanttype")});
                                hjbhsOrgVerMap.put(orgid, hjbhsPkid);
                                flag = true;
                            }
                        }
                        if (flag) {
                            //明细表数据保存
                            for (int j = 0; j < entryList.size(); j++) {
                                Map<String, Object> hjbhsMap = entryList.get(j);
                                // Array order must match the hjbhs entry insert columns; the
                                // sequence restarts at 1 for each tax main row.
                                hjbhsEntrySaveList.add(new Object[]{hjbhsOrgVerMap.get(orgid), DBUtils.getLongId("t_tctb_tax_ver_hjbhs_e"), (j + 1), hjbhsMap.get("number"), hjbhsMap.get("startdate"), hjbhsMap.get("enddate"), hjbhsMap.get("remark")});
                            }
                        }
                    }
                }
            }
        }
        saveEntryInfo(qtsfSaveList, hjbhsSaveList, qtsfEntrySaveList, hjbhsEntrySaveList);
    }

    /**
     * FMAINTABLEID is compared as text, so the numeric ids are converted to strings before the IN
     * clause.
     */
    private static List<Map<String, Object>> getChangeRecordList(List<Object> idList) {
        String changeRecordQuery = "SELECT FENABLE,FTYPE,FMODIFIER,FMODIFYDATE,FMAINTABLEID,FTAXTYPE,FSEQ FROM T_TCTB_TAX_CHANGE_RECORD WHERE FTYPE IN('qtsf','hjbhs')";
        List<Object> mainTableIds = new ArrayList<>(idList.size());
        for (Object id : idList) {
            mainTableIds.add(String.valueOf(id));
        }
        SqlBuilder recordBuilder = new SqlBuilder();
        recordBuilder.append(changeRecordQuery);
        recordBuilder.append(" AND ");
        recordBuilder.appendIn("FMAINTABLEID", mainTableIds);
        List<Map<String, Object>> recordlist = new ArrayList<>(idList.size() * 3);
        try (DataSet recordData = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), recordBuilder)) {
            while (recordData.hasNext()) {
                Map<String, Object> map = new HashMap<>(8);
                Row row = recordData.next();
                String mainTableid = row.getString("FMAINTABLEID");
                map.put("mainTableid", mainTableid);
                map.put("modifier", row.getLong("FMODIFIER"));
                map.put("modifydate", row.getDate("FMODIFYDATE"));
                map.put("type", row.getString("FTYPE"));
                recordlist.add(map);
            }
        } catch (Exception e) {
            logger.error(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        return recordlist;
    }

    /**
     * Each insert is skipped when its list is empty; this runs at the end of each batch, before
     * the next batch reloads the existing organizations.
     */
    private static void saveEntryInfo(List<Object[]> qtsfSaveList, List<Object[]> hjbhsSaveList, List<Object[]> qtsfEntrySaveList, List<Object[]> hjbhsEntrySaveList) {
        if (EmptyCheckUtils.isNotEmpty(qtsfSaveList)) {
            DBUtils.executeBatch(" INSERT INTO t_tctb_tax_ver_qtsf (fid,fmodifydate,forg,ftaxtype,fmodifier,fver,fenable) VALUES (?,?,?,?,?,?,?) ", qtsfSaveList);
        }
        if (EmptyCheckUtils.isNotEmpty(qtsfEntrySaveList)) {
            DBUtils.executeBatch(" INSERT INTO t_tctb_tax_ver_qtsf_e (fid,fentryid,fseq,fcollectrate,fcollectitem,ftaxperiod,famountrate,feffectivestart,feffectiveend,fcollectsubrate) VALUES (?,?,?,?,?,?,?,?,?,?) ", qtsfEntrySaveList);
        }
        if (EmptyCheckUtils.isNotEmpty(hjbhsSaveList)) {
            DBUtils.executeBatch(" INSERT INTO t_tctb_tax_ver_hjbhs (fid,fmodifydate,forg,ftaxtype,fmodifier,fver,fenable,fcshygc,facsb,fcxwsjzclcs,fshljjzclcs,fpollutanttype) VALUES (?,?,?,?,?,?,?,?,?,?,?,?) ", hjbhsSaveList);
        }
        if (EmptyCheckUtils.isNotEmpty(hjbhsEntrySaveList)) {
            DBUtils.executeBatch(" INSERT INTO t_tctb_tax_ver_hjbhs_e (fid,fentryid,fseq,fnumber,fstartdate,fenddate,fremark) VALUES (?,?,?,?,?,?,?) ", hjbhsEntrySaveList);
        }
    }

    /**
     * Fills the caller's map with organization → version id and returns the set of those
     * organizations; if an organization has several versions, the map keeps the id read last.
     */
    private static Set<Object> getQtsfExistOrgids(Map<Object, Object> qtsfOrgVerMap) {
        String qtsfOrgQuery = "SELECT FID, FORG FROM T_TCTB_TAX_VER_QTSF";
        List<Map<String, Object>> qtsfOrgs = DBUtils.query("taxc", qtsfOrgQuery);
        for (Map<String, Object> qtsfOrg : qtsfOrgs) {
            qtsfOrgVerMap.put(qtsfOrg.get("FORG"), qtsfOrg.get("FID"));
        }
        return qtsfOrgs.stream().map(x -> x.get("FORG")).collect(Collectors.toSet());
    }

    /**
     * Same as the qtsf variant, but reads the hjbhs version table.
     */
    private static Set<Object> getHjbhsExistOrgids(Map<Object, Object> hjbhsOrgVerMap) {
        String hjbhsOrgQuery = "SELECT FID, FORG FROM T_TCTB_TAX_VER_HJBHS";
        List<Map<String, Object>> hjbhsOrgs = DBUtils.query("taxc", hjbhsOrgQuery);
        for (Map<String, Object> hjbhsOrg : hjbhsOrgs) {
            hjbhsOrgVerMap.put(hjbhsOrg.get("FORG"), hjbhsOrg.get("FID"));
        }
        return hjbhsOrgs.stream().map(x -> x.get("FORG")).collect(Collectors.toSet());
    }

    /**
     * Reads every entry row of the given tax main ids; each row also adds its FID to hjbhsIdList,
     * which handlerData uses to tell which ids have entries.
     */
    private static List<Map<String, Object>> getHjbhsMaps(List<Object> idList, List<Long> hjbhsIdList) {
        String hjbhsQuery = "SELECT FID,FENTRYID,FSEQ,FSTARTDATE,FENDDATE,FSHLJJZCLCS,FACSB,FCSHYGC,FCXWSJZCLCS,FPOLLUTANTTYPE,FNUMBER,FREMARK FROM T_TCTB_HJBHS_ENTRY WHERE ";
        List<Map<String, Object>> hjbhsEntryList = new ArrayList<>(idList.size());
        SqlBuilder hjbhsBuilder = new SqlBuilder();
        hjbhsBuilder.append(hjbhsQuery);
        hjbhsBuilder.appendIn("FID", idList);
        try (DataSet hjbhsData = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), hjbhsBuilder)) {
            while (hjbhsData.hasNext()) {
                Map<String, Object> map = new HashMap<>(8);
                Row row = hjbhsData.next();
                hjbhsIdList.add(row.getLong("FID"));
                map.put("id", row.getLong("FID"));
                map.put("entryid", row.getLong("FENTRYID"));
                map.put("startdate", row.getDate("FSTARTDATE"));
                map.put("enddate", row.getDate("FENDDATE"));
                // The four flag-like columns default to "0" when null, so the header row built
                // from them never carries null in these fields.
                map.put("shljjzclcs", Objects.isNull(row.getString("FSHLJJZCLCS")) ? "0" : row.getString("FSHLJJZCLCS"));
                map.put("acsb", Objects.isNull(row.getString("FACSB")) ? "0" : row.getString("FACSB"));
                map.put("cshygc", Objects.isNull(row.getString("FCSHYGC")) ? "0" : row.getString("FCSHYGC"));
                map.put("cxwsjzclcs", Objects.isNull(row.getString("FCXWSJZCLCS")) ? "0" : row.getString("FCXWSJZCLCS"));
                // A null pollutant type becomes a single space character rather than null.
                map.put("pollutanttype", Objects.isNull(row.getString("FPOLLUTANTTYPE")) ? Character.valueOf(' ') : row.getString("FPOLLUTANTTYPE"));
                // Number and remark are copied as read, null included, into the hjbhs entry
                // insert.
                map.put("number", row.getString("FNUMBER"));
                map.put("remark", row.getString("FREMARK"));
                hjbhsEntryList.add(map);
            }
        }
        return hjbhsEntryList;
    }

    /**
     * Unlike the hjbhs variant, values are copied without defaults, so nulls reach the qtsf entry
     * insert as returned by the row getters.
     */
    private static List<Map<String, Object>> getQtsfMaps(List<Object> idList, List<Long> qtsfIdList) {
        String qtsfQuery = "SELECT FID,FENTRYID,FSEQ,FCOLLECTRATE,FTAXPERIOD,FAMOUNTRATE,FEFFECTIVESTART,FEFFECTIVEEND,FCOLLECTSUBRATE,FCOLLECTITEM FROM T_TCTB_QTSF_ENTRY WHERE ";
        List<Map<String, Object>> qtsfEntryList = new ArrayList<>(idList.size());
        SqlBuilder qtsfBuilder = new SqlBuilder();
        qtsfBuilder.append(qtsfQuery);
        qtsfBuilder.appendIn("FID", idList);
        try (DataSet qtsfData = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), qtsfBuilder)) {
            while (qtsfData.hasNext()) {
                Map<String, Object> map = new HashMap<>(8);
                Row row = qtsfData.next();
                // One id is added per entry row, so handlerData's contains check is true for every
                // tax main id with at least one qtsf entry.
                qtsfIdList.add(row.getLong("FID"));
                map.put("id", row.getLong("FID"));
                map.put("entryid", row.getLong("FENTRYID"));
                map.put("collectrate", row.getLong("FCOLLECTRATE"));
                map.put("taxperiod", row.getString("FTAXPERIOD"));
                map.put("amountrate", row.getDouble("FAMOUNTRATE"));
                map.put("effectivestart", row.getDate("FEFFECTIVESTART"));
                map.put("effectiveend", row.getDate("FEFFECTIVEEND"));
                map.put("collectsubrate", row.getString("FCOLLECTSUBRATE"));
                map.put("collectitem", row.getLong("FCOLLECTITEM"));
                qtsfEntryList.add(map);
            }
        }
        return qtsfEntryList;
    }
}
