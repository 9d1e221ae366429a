/*
 * Resolves accrual plans through direct SQL on the taxc route. getDraftTaxplan maps declaration
 * draft bill numbers to the accrual plan column. getJtdTaxplan first reads each provision bill's
 * entity number, then passes those numbers to getDraftTaxplan and joins the two maps. A null or
 * empty input returns an empty map without touching the database.
 */
package kd.taxc.tctb.business.provision;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * 税金计提单（itp_proviston_taxes）的计税方案
 */
public class TaxprovisionTaxesBusiness {

    /**
     * Both queries run against this database route.
     */
    private static final DBRoute ROUTE = DBRoute.of("taxc");

    /**
     * 根据申报底稿单据编号查询其计提方案
     *
     * @param billNos 申报底稿单据编号（可重复）
     * @return 单据编号 -> 计提方案id（无计提方案的单据不在其中）
     */
    public static Map<String, Long> getDraftTaxplan(List<String> billNos) {
        Map<String, Long> result = new HashMap<>(8);
        if (billNos == null || billNos.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        sql.append("select fbillno,faccrualplan from t_tpo_declare_main_tsd where ", new Object[0]);
        // Duplicates are removed in first-seen order so the IN list holds each bill number once.
        sql.appendIn("fbillno", new ArrayList<>(new LinkedHashSet<>(billNos)));
        try (DataSet ds = DB.queryDataSet("TaxprovisionTaxesBusiness.getDraftTaxplan", ROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long taxplan = row.getLong("faccrualplan");
                // 基础资料为空时存 0，视为无计提方案
                if (taxplan != null && taxplan != 0L) {
                    // If two rows share a bill number, the later row's plan replaces the earlier
                    // one.
                    result.put(row.getString("fbillno"), taxplan);
                }
            }
        }
        return result;
    }

    /**
     * 根据计提单id查询其来源申报底稿的计提方案
     *
     * @param billIds 计提单id（可重复）
     * @return 计提单id -> 计提方案id（来源底稿无计提方案的计提单不在其中）
     */
    public static Map<Long, Long> getJtdTaxplan(List<Long> billIds) {
        Map<Long, Long> result = new HashMap<>(8);
        if (billIds == null || billIds.isEmpty()) {
            return result;
        }
        SqlBuilder sql = new SqlBuilder();
        // fentitynumber holds the number of the draft bill each provision bill came from and is
        // used below as the draft bill number.
        sql.append("select fid,fentitynumber from t_itp_proviston_taxes where ", new Object[0]);
        sql.appendIn("fid", new ArrayList<>(new LinkedHashSet<>(billIds)));
        Map<Long, String> billEntityNumbers = new HashMap<>(8);
        try (DataSet ds = DB.queryDataSet("TaxprovisionTaxesBusiness.getJtdTaxplan", ROUTE, sql)) {
            while (ds.hasNext()) {
                Row row = ds.next();
                billEntityNumbers.put(row.getLong("fid"), row.getString("fentitynumber"));
            }
        }
        // If no provision bill was found, the list is empty and getDraftTaxplan returns early;
        // numbers shared by several bills are queried once.
        Map<String, Long> draftTaxplan = getDraftTaxplan(new ArrayList<>(billEntityNumbers.values()));
        for (Map.Entry<Long, String> entry : billEntityNumbers.entrySet()) {
            // Example: bill 101 with draft number D1, whose plan is 7, gives 101 -> 7; a bill
            // whose draft has plan 0 or no row is left out.
            Long taxplan = draftTaxplan.get(entry.getValue());
            if (taxplan != null) {
                result.put(entry.getKey(), taxplan);
            }
        }
        return result;
    }
}
