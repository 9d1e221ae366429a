/*
 * Runs before the SQL scripts and copies each organization's tax office from t_tctb_tax_main into
 * the ftaxauthoritydyo column of three tax-source tables. For each table, update reads the
 * organization column and FID and groups the FIDs by organization. It then queries the tax office
 * for those organizations and updates only rows whose ftaxauthoritydyo is still 0. Failures set
 * success to false on the shared result, and the exception message becomes the log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.common.util.DBUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 税源主数据增加实体字段value增加对应税务机关Dyo
 */
public class TaxOfficeUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TaxOfficeUpgradeService.class);
    /**
     * Each value names the organization column first and the FID column second. It is spliced into
     * the SELECT as written and split on the comma to find the organization key.
     */
    private static final Map<String, String> targetEntities2Fields = new HashMap<String, String>() {{
        put("t_tdm_tds_basic_info", "FORGID,FID"); // 身份信息 值：组织字段id，源数据数据实体id
        put("t_tdm_house_rental_info", "FORG,FID"); // 房屋出租情况
        put("t_tdm_fcs_basic_info", "FORG,FID"); // 房源基础信息
    }};

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // update() reports failure when it returns an exception message.
        result.setSuccess(true);
        String msg = update(result);
        result.setLog(ResManager.loadKDString(msg, "TaxOfficeUpgradeService_0", "TaxOfficeUpgradeService_0", new Object[]{}));
        return result;
    }

    public static String update(UpgradeResult result) {
        try {
            for (Map.Entry<String, String> entry : targetEntities2Fields.entrySet()) {
                String sql = " SELECT " + entry.getValue() + " FROM " + entry.getKey();
                List<Map<String, Object>> datas = DBUtils.query(sql);
                Map<Long, List<Long>> orgId2Dyo = new HashMap<>(16);
                if (null != datas) { // 数据项大于等于0即可保存组织信息
                    for (Map<String, Object> data : datas) {
                        // The organization value is cast to Long, so a column of any other type
                        // throws ClassCastException, which is caught below.
                        Long orgId = (Long) data.get(entry.getValue().split(",")[0]);
                        // Rows are grouped by organization; for example, (org 5, fid 1) and (org
                        // 5, fid 2) give {5: [1, 2]}.
                        List<Long> target = orgId2Dyo.getOrDefault(orgId, new ArrayList<>());
                        target.add((Long) data.get("FID"));
                        orgId2Dyo.put(orgId, target);
                    }
                    if (orgId2Dyo.size() != 0) {
                        // 对orgIdDyo中的KEY进行批量查询
                        List<Map<String, Object>> taxInfoMainDatas = DBUtils.query(" SELECT forgid,ftaxoffice From t_tctb_tax_main WHERE forgid IN (" + StringUtils.join(orgId2Dyo.keySet().toArray(), ",") + ")");
                        // 遍历批量查询的结果，使用查询key去orgIdDyo中寻找分录的DYO集合，再执行更新操作
                        for (Map<String, Object> taxInfoMainData : taxInfoMainDatas) {
                            // FORGID comes from t_tctb_tax_main, so a match exists for every
                            // returned row. Several tax-main rows for one organization each run an
                            // update, but only the first changes anything because of the
                            // ftaxauthoritydyo=0 condition.
                            List<Long> targetDatas = orgId2Dyo.get((Long) taxInfoMainData.get("FORGID"));
                            // sql更新数据
                            String updateSql = " UPDATE " + entry.getKey() + " SET ftaxauthoritydyo='" + taxInfoMainData.get("FTAXOFFICE") + "' WHERE ftaxauthoritydyo=0 and fid IN ('" + StringUtils.join(targetDatas.toArray(), "','") + "')";
                            DBUtils.execute(updateSql);
                        }
                    }

                }
            }
            return ResManager.loadKDString("更新税源数据税务机关数据成功。", "TaxOfficeUpgradeService_1", "taxc-tctb-mservice");
        } catch (Exception e) {
            result.setSuccess(false);
            return e.getLocalizedMessage();
        }
    }

}
