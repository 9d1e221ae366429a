/*
 * Links mapping rows of t_tctb_orgmapentity to flexible property definitions in
 * t_bas_flex_property. Rows not yet linked are grouped by their fmapobject value; groups whose
 * value matches an existing enabled definition are linked to its master id, and each remaining
 * group gets a new definition plus a zh_CN name row, after which every row in the group is linked
 * to the new id. Mapping rows are read through the taxc route and property data through the sys
 * route, and the run is reported as one upgrade result.
 */
package kd.taxc.tctb.mservice.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.StringUtil;

public class OrgMapEntityUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(OrgMapEntityUpgradeService.class);
    /**
     * Fourteen placeholders in column order; processBaseDataWithNoProperty builds each parameter
     * array in exactly this order, so columns and values must change together.
     */
    public static final String INSERT_SQL = "INSERT INTO t_bas_flex_property(fentryid,findex,fflexfield,fid"
            + ",fmasterid,fcreatorid,fauditorid,fcreateorgid,fnumber,fname,fstatus,fvaluetype,fvaluesource,fenable) "
            + "values (?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
    /**
     * Holds the zh_CN name of each new definition, keyed by its own string pkid and tied to the
     * definition through fentryid.
     */
    public static final String INSERT_SQL_LANG = "INSERT INTO t_bas_flex_property_l "
            + "(fpkid, fentryid, flocaleid, fname) VALUES(?,?,?,?);";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        return update(result);
    }

    /**
     * Only the failure path sets success, to false, so the caller must pass a result already
     * marked successful, as beforeExecuteSqlWithResult does. The logged number is the count of
     * mapping rows read, not of definitions created.
     */
    public UpgradeResult update(UpgradeResult result) {

        try {
            LOGGER.info("========DataSourceEditUpgradeService 开始升级========");
            int updateCount = updateDataSource();
            LOGGER.info("========DataSourceEditUpgradeService 升级成功========");

            // log可以理解成说明
            String log = String.format(ResManager.loadKDString("升级成功：%s", "OrgMapEntityUpgradeService_0",
                    "taxc-tctb-mservice", new Object[0]), updateCount);
            result.setLog(log);
        } catch (Exception ex) {
            LOGGER.error("========DataSourceEditUpgradeService 升级失败========" + ex.getMessage());
            String errorInfo = ExceptionUtils.getExceptionStackTraceMessage(ex);
            result.setErrorInfo(errorInfo);
            result.setSuccess(false);
        }
        return result;
    }

    /**
     * Reads every unlinked mapping row into a map keyed by fmapobject and returns how many rows
     * were read. Both queries are opened together so the existing property list is still open
     * while processBaseData runs; when no row needs linking nothing is written.
     */
    private int updateDataSource() {
        long startTime = System.currentTimeMillis();
        SqlBuilder sql = new SqlBuilder();
        sql.append("SELECT fid, fnumber, fname, fstatus,fenable,fmapobject,fcreatorid "
                + "FROM t_tctb_orgmapentity where fmapobjectnew is null  or fmapobjectnew = 0;");
        SqlBuilder sqlForAll = new SqlBuilder();
        sqlForAll.append("SELECT fname,fnumber FROM t_bas_flex_property ORDER BY fname;");
        Map<String, Map<String, Object>> rowDataMap = new HashMap<>(16);
        int i = 0;
        try (DataSet query = DB.queryDataSet(getClass().getName(), DBRoute.of("taxc"), sql);

             DataSet queryForAll = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sqlForAll);) {
            while (query.hasNext()) {
                Map<String, Object> rowData = new HashMap<>();
                Row row = query.next();
                // Rows sharing an fmapobject are linked to one property, each by its own fid.
                List<Object> fids = rowDataMap.containsKey(row.getString("fmapobject"))
                        ? (List<Object>) rowDataMap.get(row.getString("fmapobject")).get("fids") : new ArrayList<>();
                fids.add(row.getLong("fid"));
                rowData.put("fids", fids);
                rowData.put("fnumber", row.getString("fnumber"));
                rowData.put("fname", row.getString("fname"));
                rowData.put("fstatus", row.getString("fstatus"));
                rowData.put("fenable", row.getString("fenable"));
                rowData.put("fmapobject", row.getString("fmapobject"));
                rowData.put("fcreatorid", row.getString("fcreatorid"));
                // Rows are keyed by fmapobject; the other fields are those of the last row read.
                rowDataMap.put(row.getString("fmapobject"), rowData);
                // Counts rows, not groups, e.g. three rows sharing one fmapobject add three here
                // but produce one map entry.
                i++;
            }
            if (!rowDataMap.isEmpty()) {
                processBaseData(rowDataMap, queryForAll);
            }
        }
        LOGGER.info("升级税务组织映射方案历史数据，总体耗时：" + (System.currentTimeMillis() - startTime));
        return i;
    }

    /**
     * Order matters: groups linked to an existing definition are removed from the map first, so
     * only the rest receive new definitions.
     */
    private void processBaseData(Map<String, Map<String, Object>> rowDataMap, DataSet queryForAll) {
        LOGGER.info("当前批次待升级税务组织映射方案历史数据有{}条", rowDataMap.size());
        Map<String, Map<String, Object>> lastRowDataMap = processBaseDataWithExistProperty(rowDataMap);
        processBaseDataWithNoProperty(lastRowDataMap, queryForAll);
    }

    /**
     * Creates one definition per remaining group, continuing index numbers after the highest
     * findex. Numbers and names are cut to 20 characters, then given numeric suffixes until they
     * clash neither with existing values nor with values assigned earlier in this run.
     */
    private void processBaseDataWithNoProperty(Map<String, Map<String, Object>> rowDataMap, DataSet queryForAll) {
        LOGGER.info("当前批次待升级税务组织映射方案历史数据按照方案3处理的有{}条", rowDataMap.size());
        List<Object[]> paramListForUpdate = new ArrayList<>(16);

        //获取待插入的编码名称
        Set<String> numberSet = new HashSet<>(1);
        Set<String> nameSet = new HashSet<>(1);
        for (Map.Entry<String, Map<String, Object>> stringMapEntry : rowDataMap.entrySet()) {
            Map<String, Object> rowData = stringMapEntry.getValue();
            numberSet.add((String) rowData.get("fnumber"));
            nameSet.add((String) rowData.get("fname"));
        }
        //获取已经存在的名称与编码
        Set<String> existName = new HashSet<>();
        Set<String> existNumber = new HashSet<>();
        // Keeps existing definitions whose name starts with any candidate name or whose number
        // starts with any candidate number; both name and number of each kept row go into the
        // exist sets, so a name match also reserves that row's number.
        try (DataSet filter = queryForAll.filter(new FilterFunction() {
            @Override
            public boolean test(Row row) {
                String name = row.getString("fname");
                String number = row.getString("fnumber");
                boolean nameFlag = nameSet.stream().anyMatch(name :: startsWith);
                if (nameFlag) {
                    return nameFlag;
                }
                return numberSet.stream().anyMatch(number :: startsWith);
            }
        }); ) {
            while (filter.hasNext()) {
                Row row = filter.next();
                existName.add(row.getString("fname"));
                existNumber.add(row.getString("fnumber"));
            }
        }
        Set<String> uniqueNumbers = new HashSet<>(1);
        Set<String> uniqueNames = new HashSet<>(1);
        long maxIndex = 0;
        SqlBuilder sql = new SqlBuilder();
        // Only the first row, the highest findex, is read; on an empty table maxIndex stays 0 and
        // the first new definition gets index 1.
        sql.append("SELECT findex FROM t_bas_flex_property ORDER BY findex DESC;");
        try (DataSet query = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sql);) {
            if (query.hasNext()) {
                Row row = query.next();
                maxIndex = row.getLong("findex");
            }
        }
        List<Object[]> paramList = new ArrayList<>(100);
        List<Object[]> paramLangList = new ArrayList<>(100);
        for (Map.Entry<String, Map<String, Object>> stringMapEntry : rowDataMap.entrySet()) {
            List<Object> param = new ArrayList<>(10);
            List<Object> paramLang = new ArrayList<>(10);
            maxIndex += 1;
            Map<String, Object> rowData = stringMapEntry.getValue();
            // This id is used as both fentryid and fmasterid and is later written to fmapobjectnew
            // of the group's rows.
            long id = DBUtils.getLongId("bd_auxproperty");
            long index = maxIndex;
            // The flex field name follows the new index, e.g. index 8 gives f00008.
            String flexfield = toFlexField(maxIndex);
            int flexid = 1;
            // The creator id is parsed from its string form and used as both creator and auditor.
            long creator = Long.parseLong((String) rowData.get("fcreatorid"));
            long auditor = Long.parseLong((String) rowData.get("fcreatorid"));
            long createorg = OrgUnitServiceHelper.getRootOrgId();
            String newNumber = (String) rowData.get("fnumber");
            // E.g. a 25-character number keeps its first 20 characters; null or empty values pass
            // through unchanged.
            if (!StringUtil.isEmpty(newNumber) && newNumber.length() > 20) {
                newNumber = newNumber.substring(0, 20);
            }
            newNumber = checkNumberAndName(newNumber, uniqueNumbers, existNumber);
            // Recording the chosen value makes later groups in this loop avoid it as well.
            uniqueNumbers.add(newNumber);
            String newName = (String) rowData.get("fname");
            if (!StringUtil.isEmpty(newName) && newName.length() > 20) {
                newName = newName.substring(0, 20);
            }
            newName = checkNumberAndName(newName, uniqueNames, existName);
            uniqueNames.add(newName);
            // Together with fid set from flexid, these values match the filter in
            // processBaseDataWithExistProperty, and fvaluesource carries the group's fmapobject,
            // so a later run would find definitions created here.
            String fstatus = "C";
            String fvaluetype = "1";
            String fvaluesource = (String) rowData.get("fmapobject");
            String fenable = "1";
            param.add(id);
            param.add(index);
            param.add(flexfield);
            param.add(flexid);
            param.add(id);
            param.add(creator);
            param.add(auditor);
            param.add(createorg);
            param.add(newNumber);
            param.add(newName);
            param.add(fstatus);
            param.add(fvaluetype);
            param.add(fvaluesource);
            param.add(fenable);
            // Each language row gets its own generated string key.
            String pkid = DB.genStringId("t_bas_flex_property_l");
            paramLang.add(pkid);
            paramLang.add(id);
            paramLang.add("zh_CN");
            paramLang.add(newName);
            paramList.add(param.toArray());
            paramLangList.add(paramLang.toArray());
            // Every mapping row in the group is pointed at the new definition id.
            for (Object fid : (List<Object>) rowData.get("fids")) {
                Object[] paramObject = {id, fid};
                paramListForUpdate.add(paramObject);
            }
        }
        if (paramList.size() > 0) {
            // Rows go in chunks of 5000, and all definition rows are inserted before any language
            // row.
            List<List<Object[]>> partition = Lists.partition(paramList, 5000);
            List<List<Object[]>> partitionLang = Lists.partition(paramLangList, 5000);
            for (List<Object[]> objects : partition) {
                DB.executeBatch(DBRoute.of("sys"), INSERT_SQL, objects);
            }
            for (List<Object[]> objects : partitionLang) {
                DB.executeBatch(DBRoute.of("sys"), INSERT_SQL_LANG, objects);
            }
        }
        if (!paramListForUpdate.isEmpty()) {
            // Links run only after the inserts, so each fmapobjectnew written refers to a
            // definition already inserted.
            String sqlForUpdate = "UPDATE t_tctb_orgmapentity SET fmapobjectnew =  ?  WHERE fid = ? ;";
            DBUtils.executeBatch(sqlForUpdate, paramListForUpdate);
        }
    }

    /**
     * Checks against the union of values assigned in this run and existing values; the passed sets
     * themselves are left unchanged.
     */
    private String checkNumberAndName(String number, Set<String> numberList, Set<String> existNumber) {
        Set<String> checkNumberSet = new HashSet<>();
        checkNumberSet.addAll(numberList);
        checkNumberSet.addAll(existNumber);
        return makeStrUnique(number, checkNumberSet);

    }

    /**
     * Matches groups to existing definitions whose fvaluesource equals the group's fmapobject and
     * links every row of the group to that definition's fmasterid. Rows arrive in ascending
     * fmasterid and a matched key is removed at once, so when several definitions share a value
     * source the smallest fmasterid wins. The same map, minus matched keys, is returned.
     */
    private Map<String, Map<String, Object>> processBaseDataWithExistProperty(
            Map<String, Map<String, Object>> rowDataMap) {
        List<Object[]> paramListForUpdate = new ArrayList<>(16);

        SqlBuilder sql = new SqlBuilder();
        sql.append(
                "SELECT fnumber,fvaluetype,fvaluesource,fmasterid " + "FROM t_bas_flex_property WHERE fstatus = 'C' "
                        + "AND fenable = '1' AND fvaluetype = '1' " + "AND fid = 1 ORDER BY fmasterid;");
        try (DataSet query = DB.queryDataSet(getClass().getName(), DBRoute.of("sys"), sql);) {
            while (query.hasNext()) {
                Row row = query.next();
                if (rowDataMap.containsKey(row.getString("fvaluesource"))) {
                    Map<String, Object> rowData = rowDataMap.get(row.getString("fvaluesource"));
                    long mapobjectnew = row.getLong("fmasterid");
                    for (Object fid : (List<Object>) rowData.get("fids")) {
                        Object[] paramObject = {mapobjectnew, fid};
                        paramListForUpdate.add(paramObject);
                    }
                    rowDataMap.remove(row.getString("fvaluesource"));
                }
            }
        }
        // 批量执行修改语句.
        if (!paramListForUpdate.isEmpty()) {
            String sqlForUpdate = "UPDATE t_tctb_orgmapentity SET fmapobjectnew =  ?  WHERE fid = ? ;";
            DBUtils.executeBatch(sqlForUpdate, paramListForUpdate);
        }
        LOGGER.info("获取辅助属性定义并数据升级成功: {}条", paramListForUpdate.size());
        return rowDataMap;
    }

    /**
     * Puts the fixed prefix "f0000" before the index: 7 gives "f00007" and 123 gives "f0000123".
     */
    private static String toFlexField(long number) {
        return "f0000" + number;
    }

    /**
     * Appends an increasing number to the original string, not to the previous attempt: with set
     * {a, a1} the input a yields a2, and an input absent from the set is returned unchanged.
     */
    public static String makeStrUnique(String str, Set<String> strSet) {
        int suffix = 1;
        String uniqueStr = str;
        while (strSet.contains(uniqueStr)) {
            // 追加数字后缀直到字符串唯一
            uniqueStr = str + suffix;
            suffix++;
        }
        return uniqueStr;
    }
}
