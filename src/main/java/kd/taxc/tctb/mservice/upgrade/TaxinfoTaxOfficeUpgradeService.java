/*
 * Assigns a tax office to entity tax subjects that have a registered address but no tax office
 * yet. update() groups the subjects' numbers by address id, reads each address's full name from
 * bd_admindivision and cuts it into a city-level and a county-level division name. It then
 * resolves those names back to division ids and looks up, on the sys route, the tax organs whose
 * address is one of those ids. Each matching organ writes its id into the subjects under it, city
 * level first and county level after. beforeExecuteSqlWithResult runs update() once and turns its
 * returned text into the result log.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.StringUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 更新纳税信息里的税务机关信息，使其与税务机关名称及地址一一对应
 *
 */

public class TaxinfoTaxOfficeUpgradeService implements IUpgradeService {

    private static final Log LOGGER = LogFactory.getLog(TaxinfoTaxOfficeUpgradeService.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Success starts as true; update() sets it to false only from its catch block.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(Boolean.TRUE);
        String msg = update(result);
        // The text returned by update() is used as the default text for the log entry. When that
        // text describes an exception, update() has reported failure.
        result.setLog(
                ResManager.loadKDString(msg, "TaxinfoTaxOfficeUpgradeService_0", "TaxinfoTaxOfficeUpgradeService_0",
                        new Object[0]));
        return result;
    }

    /**
     * Fills the tax office of entity tax subjects from their registered address. It derives the
     * city-level and county-level division names from the address full name, looks up those
     * divisions' ids, and assigns the tax organ located at each one. Any exception is returned as
     * text instead of being thrown, and the result reports failure.
     */
    public static String update(UpgradeResult result) {
        try {
            // Only entity subjects (fisentity '1') whose address is not a single space and whose
            // office is null or '0' are picked, so subjects that already have an office are left
            // alone.
            List<Map<String, Object>> nullDatas = DBUtils.query(" SELECT fregisteraddress,fnumber FROM t_tctb_tax_main WHERE fisentity='1' AND fregisteraddress <> ' ' AND (ftaxoffice IS NULL OR ftaxoffice='0') ");
            if (null != nullDatas) {
                //为空的数据的信息
                Map<String, List<String>> address2Dyo = new HashMap<>(nullDatas.size());
                // Subjects sharing an address id end up in one list; e.g. rows (A1, S1), (A1, S2),
                // (A2, S3) give {A1: [S1, S2], A2: [S3]}.
                for (Map<String, Object> data : nullDatas) {
                    String addressId = (String) data.get("FREGISTERADDRESS");
                    List<String> target = address2Dyo.getOrDefault(addressId, new ArrayList<>());
                    target.add((String) data.get("FNUMBER"));
                    address2Dyo.put(addressId, target);
                }
                //区县级下划线地址->主体编码，城市级下划线地址->主体编码
                Map<String, List<String>> countyAddress2Dyo = new HashMap<>();
                Map<String, List<String>> cityAddress2Dyo = new HashMap<>();
                DynamicObjectCollection addresses = QueryServiceHelper.query("bd_admindivision", "id,fullname", new QFilter[]{new QFilter("id", "in", address2Dyo.keySet())});
                // The subjects of each address are added under its derived city name, and also under
                // its county name when one exists, so addresses in one city or county share a list.
                for (DynamicObject addressDyo : addresses) {
                    String address = addressDyo.getString("fullname");
                    String[] cityAndCounty = getCityAndCounty(address);
                    List<String> subjects = address2Dyo.get(addressDyo.getString("id"));
                    cityAddress2Dyo.computeIfAbsent(cityAndCounty[0], k -> new ArrayList<>()).addAll(subjects);
                    if (!StringUtil.isEmpty(cityAndCounty[1])) {
                        countyAddress2Dyo.computeIfAbsent(cityAndCounty[1], k -> new ArrayList<>()).addAll(subjects);
                    }
                }
                // The derived names are matched against division full names to get the city and
                // county division ids; a derived name with no matching division drops out here.
                DynamicObjectCollection cityAddresses = QueryServiceHelper.query("bd_admindivision", "id,fullname", new QFilter[]{new QFilter("fullname", "in", cityAddress2Dyo.keySet())});
                DynamicObjectCollection countyAddresses = QueryServiceHelper.query("bd_admindivision", "id,fullname", new QFilter[]{new QFilter("fullname", "in", countyAddress2Dyo.keySet())});
                //新的ID->对应的主体
                Map<String, List<String>> newCityAddress2Dyo = new HashMap<>();
                Map<String, List<String>> newCountyAddress2Dyo = new HashMap<>();
                for (DynamicObject county : countyAddresses) {
                    newCountyAddress2Dyo.put(county.getString("id"), countyAddress2Dyo.get(county.getString("fullname")));
                }
                for (DynamicObject city : cityAddresses) {
                    List<String> addressDyos = cityAddress2Dyo.get(city.getString("fullname"));
                    if (null != addressDyos) {
                        newCityAddress2Dyo.put(city.getString("id"), addressDyos);
                    }
                }
                if(newCityAddress2Dyo.size()!=0){
                    // The division ids are joined with commas into the IN list; the enclosing size
                    // check keeps an empty IN () from being built.
                    String sql = " SELECT ftaxorganaddress,fid FROM t_bastax_taxorgan WHERE ftaxorganaddress IN (" + StringUtils.join(newCityAddress2Dyo.keySet().toArray(), ",") + ")";
                    List<Map<String, Object>> taxOrganDatas = DBUtils.query("sys", sql);
                    if (null != taxOrganDatas) {
                        for (Map<String, Object> taxOrganData : taxOrganDatas) {
                            if (null != taxOrganData.get("FTAXORGANADDRESS")) {
                                // The organ's address is turned into a String to match the
                                // division-id keys; an organ whose address is not a key is
                                // skipped.
                                List<String> target = newCityAddress2Dyo.get(String.valueOf(taxOrganData.get("FTAXORGANADDRESS")));
                                if (null != target) {
                                    // One UPDATE runs per matching organ row and sets the office
                                    // of every subject in that division; if several organs share
                                    // one address, the last row processed leaves its id.
                                    String updateSql = " UPDATE t_tctb_tax_main SET ftaxoffice='" + taxOrganData.get("FID") + "' WHERE fnumber IN ('" + StringUtils.join(target.toArray(), "','") + "')";
                                    DBUtils.execute(updateSql);
                                }
                            }
                        }
                    }}
                // This pass runs after the city pass, so a subject whose county division has an
                // organ ends with the county organ's id in place of the city one.
                if(newCountyAddress2Dyo.size()!=0){
                    String sql = " SELECT ftaxorganaddress,fid FROM t_bastax_taxorgan WHERE ftaxorganaddress IN (" + StringUtils.join(newCountyAddress2Dyo.keySet().toArray(), ",") + ")";
                    List<Map<String, Object>> countyTaxOrganDatas = DBUtils.query("sys", sql);
                    if (null != countyTaxOrganDatas) {
                        for (Map<String, Object> taxOrganData : countyTaxOrganDatas) {
                            if (null != taxOrganData.get("FTAXORGANADDRESS")) {
                                List<String> target = newCountyAddress2Dyo.get(String.valueOf(taxOrganData.get("FTAXORGANADDRESS")));
                                if (null != target) {
                                    String updateSql = " UPDATE t_tctb_tax_main SET ftaxoffice='" + taxOrganData.get("FID") + "' WHERE fnumber IN ('" + StringUtils.join(target.toArray(), "','") + "')";
                                    DBUtils.execute(updateSql);
                                }
                            }
                        }
                    }
                }

            }
            // The success text is also returned when no subject needed an update.
            return ResManager.loadKDString("纳税主体信息更新税务机关成功。", "TaxinfoTaxOfficeUpgradeService_1", "taxc-tctb-mservice", new Object[0]);
        } catch (Exception e) {
            result.setSuccess(false);
            // The exception's string form, message and stack trace are joined into the returned
            // text.
            return e.toString() + "====" + e.getMessage() + "=====" + Arrays.toString(e.getStackTrace());
        }
    }

    /**
     * Splits a division full name on '_': "P_C_D_T" gives city "P_C" and county "P_C_D", while
     * "P_C" or "P" is itself the city with a null county. A name that StringUtil.isEmpty accepts
     * comes back with an empty county, which the caller also treats as no county.
     */
    private static String[] getCityAndCounty(String address) {
        if (StringUtil.isEmpty(address)) {
            return new String[]{address, ""};
        }
        String[] res = new String[2];
        String[] parts = address.split("_");
        if (parts.length <= 2) {
            res[0] = address;
        } else {
            res[0] = parts[0] + "_" + parts[1];
            res[1] = res[0] + "_" + parts[2];
        }
        return res;
    }
}
