/*
 * Copies each row's text column from a main table into its companion "_l" language table as zh_CN
 * rows, as a base class that subclasses complete by naming the table and the text column. The
 * upgrade entry point runs execute, which checks for existing zh_CN rows, counts the main table,
 * reserves that many language-table keys, then streams the selected rows in key order and inserts
 * them in batches. Subclasses may also override the key column, database route, key generator, row
 * filter and batch size, while the language table name is always the main table name plus "_l".
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

/**
 * 升级多语言表上的相关历史数据
 * <p>
 * 在 beforeExecuteSqlWithResult 方法里面调用execute方法即可执行升级
 *
 */
public abstract class NewMulLanguageTableUpgradeService implements IUpgradeService {

    /**
     * Any exception from execute is caught and turned into a failed result whose log and error
     * info both hold the stack trace; on success both hold the fixed message, and el stays empty
     * either way.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String info = "update data success";
        String errorInfo = info;
        String el = "";

        try {
            this.execute();
        } catch (Exception e) {
            success = false;
            info = ExceptionUtils.getExceptionStackTraceMessage(e);
            errorInfo = info;
        }

        result.setLog(info);
        result.setSuccess(success);
        result.setEl(el);
        result.setErrorInfo(errorInfo);
        return result;
    }

    protected void execute() {

        // 检查是否需要升级,如果需要升级，检查时，返回true,否则返回false
        boolean canDoUpgrade = checkCanDoUpgrade();
        if (!canDoUpgrade) {
            return;
        }

        String mainTableName = this.getMainTableName();
        String mainTablePkIdFieldName = this.getMainTablePkIdFieldName();
        // The count covers every main-table row, independent of the where clause applied later,
        // and decides how many language-table keys are generated.
        String countsql = "select count(" + mainTablePkIdFieldName + ") as count from " + mainTableName;

        long count = 0L;
        DBRoute dbRoute = this.getDBRoute();
        try (DataSet queryDataSet = DB.queryDataSet("NewMulLanguageTableUpgradeService_queryDataCount", dbRoute,
            countsql, new Object[] {})) {
            // The count query yields one row, and the loop keeps the value of the last row read.
            for (Row row : queryDataSet) {
                count = row.getLong("count");
            }
        }
        // 没有数据，直接返回成功
        if (count == 0) {
            return;
        }

        // Only the key and the text column are read; they become the third and fourth insert
        // parameters in doUpgradeData.
        String selectFields = mainTablePkIdFieldName + "," + this.getMulLanguageFieldName();

        String selectWhere = this.getSelectUpgradeDataTableWhere();
        // The where clause is pasted in verbatim, so an override must include the WHERE keyword
        // itself, and the default empty string selects every row. Ordering by key gives a stable
        // pairing of rows with the generated ids.
        String sql =
            "select " + selectFields + " from " + mainTableName + " " + selectWhere + " order by " + mainTablePkIdFieldName;

        // 生成多语言表主键id 数组
        Object[] ids = this.genMulLanguageTableIds(count);

        // 实际升级处理数据
        this.doUpgradeData(sql, ids, dbRoute);

    }

    /**
     * Deletes the zh_CN rows of the language table, then counts zh_CN rows there and returns false
     * if the count is above zero, true otherwise.
     */
    protected boolean checkCanDoUpgrade() {

        // 清除历史数据
        DB.execute(this.getDBRoute(), "delete from " + this.getMainTableName() + "_l where flocaleid = 'zh_CN'");

        // 是否已经升级过水，根据zh_CN 数据是否有去判断
        String sql = "select count(fpkid) as count from " + this.getMainTableName() + "_l where flocaleid = 'zh_CN'";

        try (DataSet queryDataSet = DB.queryDataSet("NewMulLanguageTableUpgradeService_queryCount", this.getDBRoute(),
            sql, new Object[] {})) {
            for (Row row : queryDataSet) {

                long count = row.getLong("count");
                if (count > 0) {

                    // 检查是否有历史有zh_CN数据，有则不需要在升级
                    return false;
                }
            }
        }

        return true;
    }

    // ===================================需要子类去实现的方法============================================

    /**
     * 主表表名
     *
     * @return
     */
    protected abstract String getMainTableName();

    /**
     * id 字段名，默认是 "fid"字段
     *
     * @return
     */
    protected String getMainTablePkIdFieldName() {
        return "fid";
    }

    /**
     * 获取主表多语言字段名
     *
     * @return
     */
    protected abstract String getMulLanguageFieldName();

    protected DBRoute getDBRoute() {
        return DBRoute.of("sys");
    }

    // ===================================可选实现的方法============================================

    /**
     * 创建主键id 数组，默认使用DB.genStringIds，如果表是long的主键id可能需要重写该方法
     *
     * @param count
     * @return
     */
    protected Object[] genMulLanguageTableIds(long count) {
        // One string id is generated per counted row, e.g. a count of 12000 yields 12000 keys; the
        // long count is narrowed to int for the call.
        return DB.genStringIds(this.getMainTableName() + "_l", (int)count);
    }

    /**
     * 进行数据转的方法
     *
     * @param sql:语句
     * @param ids:     主键id数组
     * @param dbRoute: db路由
     */
    private void doUpgradeData(String sql, Object[] ids, DBRoute dbRoute) {
        String mainTablePkIdFieldName = this.getMainTablePkIdFieldName();
        String updateSql = "insert into " + this.getMainTableName() + "_l"
            + " (fpkid,flocaleid," + mainTablePkIdFieldName + "," + this.getMulLanguageFieldName() + ") " + "values (?,?,?,?)";

        try (DataSet mainDataSet =
            DB.queryDataSet("NewMulLanguageTableUpgradeService_queryData", dbRoute, sql, new Object[] {})) {
            int upgradeRecordCount = this.getOneBatchUpdateUpgradeDataCount();
            int recordIndex = 0;
            List<Object[]> params = new ArrayList<>(upgradeRecordCount);
            int idIndex = 0;
            for (Row row : mainDataSet) {
                Object[] param = new Object[4];
                param[0] = ids[idIndex++];
                param[1] = "zh_CN";
                // The key is read as a long, so this path expects a numeric key column in the main
                // table.
                param[2] = row.getLong(mainTablePkIdFieldName);
                param[3] = row.getString(this.getMulLanguageFieldName());
                params.add(param);
                recordIndex++;

                if (recordIndex == upgradeRecordCount) {
                    DB.executeBatch(dbRoute, updateSql, params);
                    // A new list is created after each flush instead of clearing the one just
                    // passed to executeBatch.
                    params = new ArrayList<>(upgradeRecordCount);
                    recordIndex = 0;
                }
            }

            // Sends the remainder smaller than a full batch; when the row count is an exact
            // multiple of the batch size nothing is left here.
            if (recordIndex > 0) {
                DB.executeBatch(dbRoute, updateSql, params);
            }
        }
    }

    /**
     * 获取升级数据表的Where条件
     *
     * @return
     */
    protected String getSelectUpgradeDataTableWhere() {
        return "";
    }

    /**
     * 每次升级处理的记录数
     *
     * @return
     */
    protected int getOneBatchUpdateUpgradeDataCount() {
        // Serves as both the list capacity and the flush threshold; zero means the in-loop flush
        // never fires and all rows go in the final batch, while a negative value makes the list
        // constructor throw.
        return 5000;
    }

}
