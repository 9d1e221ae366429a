/*
 * Decides whether an organization's tax license blocks an operation for a given application id,
 * and lists organizations by license status. Each entry point picks a path from the license
 * version that LicenseGroupUtil reports: versions starting with "4" or "5" map the app id to a
 * license group through their own constants and call syncData first, and any other version uses
 * the version-3 mapping. Every path first checks the app-level group license with
 * checkTAXBPerformGroup, then reads the organization's tctb_license_from row for that group and
 * version and compares its status and unified social credit code. The single-org path fills a map
 * with "code" ("true" blocks), "failInfo" and "status". The batch path returns orgid to Boolean,
 * where TRUE blocks, and handles the ids in chunks of 500.
 */
package kd.taxc.tctb.mservice.license;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.common.constant.LicenseCheckConstant;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.common.util.TreeUtils;
import kd.taxc.license.LicenseDataSyn;
import kd.taxc.license.LicenseGroupUtil;
import kd.taxc.tctb.business.taxclicense.TaxcLicenseBusiness;
import kd.taxc.tctb.mservice.abstractService.AbstractService;
import kd.taxc.tctb.mservice.api.license.LicenseCheckService;

import org.apache.commons.lang3.ObjectUtils;

public class LicenseCheckServiceImpl extends AbstractService implements LicenseCheckService {

    /**
     * Values of tctb_license_from.licensestatus compared in check and checkLicenseBatch: A and C
     * always block, and B is allowed only when the unified social credit code matches the licensed
     * one.
     */
    private static final String STATUS_A = "A";
    private static final String STATUS_B = "B";
    private static final String STATUS_C = "C";

    /**
     * Each message is loaded on every call and has one %s that check fills with the organization
     * name; it asks the user to activate that organization's license first.
     */
    private static String getMsgA() {
        return ResManager.loadKDString("请先激活“%s”组织的许可。", "LicenseCheckServiceImpl_0", "taxc-tctb-mservice");
    }

    /**
     * Message for status C: the organization's license has been cancelled.
     */
    private static String getMsgB() {
        return ResManager.loadKDString("组织“%s”的许可已注销，不能进行相关操作。", "LicenseCheckServiceImpl_1", "taxc-tctb-mservice");
    }

    /**
     * Message for status B when the organization's unified social credit code differs from the
     * authorized one.
     */
    private static String getMsgC() {
        return ResManager.loadKDString("组织“%s”的统一社会信用代码与授权的不一致。", "LicenseCheckServiceImpl_2", "taxc-tctb-mservice");
    }

    /**
     * Message used when the orgid is not found in the organization tree; it takes no argument.
     */
    private static String getMsgD() {
        return ResManager.loadKDString("该组织不存在或该组织不是税务组织。", "LicenseCheckServiceImpl_3", "taxc-tctb-mservice");
    }


    /**
     * App ids are matched ignoring case. "tcdrs" reaches the group check only when the version is
     * exactly "4.0" or "5.0", and "tsdcs" only on exactly "5.0"; otherwise a failed result
     * carrying a purchase message is built. Every other app id goes straight to
     * checkTAXBPerformGroup, and the result is returned as a JSON string.
     */
    @Override
    public String checkTxftPerformGroup(String appid) {
        LicenseCheckResult licenseCheckResult = null;

        if (StringUtils.equalsIgnoreCase(appid, "tcdrs")) {
            // The comparison here is an exact string match, while the other methods test the
            // version with startsWith, so a version "4.1" fails here but is treated as version 4
            // in check.
            if (!"4.0".equals(LicenseGroupUtil.getVersion()) && !"5.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("请购买计提底稿服务特性许可", "LicenseCheckServiceImpl_4", "taxc-tctb-mservice"));
            } else {
                licenseCheckResult = LicenseGroupUtil.checkTxftPerformGroup();
            }
        } else if (StringUtils.equalsIgnoreCase(appid, "tsdcs")) {
            if ("5.0".equals(LicenseGroupUtil.getVersion())) {
                licenseCheckResult = LicenseGroupUtil.checkTxcdPerformGroup();
            } else {
                licenseCheckResult = new LicenseCheckResult(Boolean.FALSE, ResManager.loadKDString("请购买税企直连特性许可", "LicenseCheckServiceImpl_5", "taxc-tctb-mservice"));
            }
        } else {
            licenseCheckResult = LicenseGroupUtil.checkTAXBPerformGroup(appid);
        }

        return SerializationUtils.toJsonString(licenseCheckResult);
    }

    /**
     * Returns the ids of organizations whose tctb_license_from row in the app's license group has
     * the given status. There is no version filter, and the list is not deduplicated.
     */
    @Override
    public List<Long> getOrgByAppId(String appid, String licensestatus) {
        //获取指定许可状态的组织
        QFilter qFilter = new QFilter("licensestatus", "=", licensestatus);
        QFilter groupQf = null;
        String group = "";
        // If the version starts with none of "3", "4" or "5", group stays empty, no query runs and
        // an empty list is returned.
        if (LicenseGroupUtil.getVersion().startsWith("5")) {
            group = LicenseCheckConstant.getV5LicenseByAppid(appid);
        } else if (LicenseGroupUtil.getVersion().startsWith("4")) {
            group = LicenseCheckConstant.getV4LicenseByAppid(appid);
        }
        if (LicenseGroupUtil.getVersion().startsWith("3")) {
            group = LicenseCheckConstant.getV3LicenseByAppid(appid);
        }
        if (!"".equals(group)) {
            // Long.valueOf throws NumberFormatException if the mapping returns a non-numeric
            // group.
            groupQf = new QFilter("group", "=", Long.valueOf(group));
        }
        List<Long> orgids = new ArrayList<Long>();
        if(null != groupQf){
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tctb_license_from", "orgid", new QFilter[]{qFilter, groupQf});
            orgids = dynamicObjects.stream().map(v -> v.getLong("orgid")).collect(Collectors.toList());
        }
        return orgids;
    }

    /**
     * Under versions 4 and 5, "tcdrs" returns code "false" with empty failInfo and status, meaning
     * allowed, without any query. Any version not starting with "4" or "5" is checked as "3.0".
     */
    @Override
    public Map<String, String> check(Object orgid, String appid) {
        Map<String, String> resultMap = new HashMap<>();
        if (LicenseGroupUtil.getVersion().startsWith("4")) {
            if (StringUtils.equalsIgnoreCase(appid, "tcdrs")) {
                return result(resultMap, "false", "");
            }
            return check4(orgid, resultMap, appid, "4.0");
        } else if (LicenseGroupUtil.getVersion().startsWith("5")) {
            if (StringUtils.equalsIgnoreCase(appid, "tcdrs")) {
                return result(resultMap, "false", "");
            }
            return check5(orgid, resultMap, appid, "5.0");
        } else {
            return check3(orgid, resultMap, appid, "3.0");
        }

    }

    /**
     * Null or empty input returns an empty map. The ids are split into chunks of 500 that are
     * checked one after another and merged; for example, 1200 ids give chunks of 500, 500 and 200.
     * An id repeated in two chunks takes the later chunk's value.
     */
    @Override
    public Map<Long, Boolean> checkBatch(List<Long> orgids, String appid) {
        Map<Long, Boolean> map = new HashMap<>();
        if(ObjectUtils.isEmpty(orgids)) {
            return map;
        }
        List<List<Long>> partition = Lists.partition(orgids, 500);
        partition.forEach(org -> map.putAll(checkLicenseBatch(org, appid)));
        return map;
    }

    /**
     * Mirrors the version branching of check: "tcdrs" under versions 4 and 5 marks every id FALSE
     * (allowed) without querying.
     */
    private Map<Long, Boolean> checkLicenseBatch(List<Long> orgids, String appid) {
        Map<Long, Boolean> resultMap = new HashMap<>();

        if (LicenseGroupUtil.getVersion().startsWith("4")) {
            if (!StringUtils.equalsIgnoreCase(appid, "tcdrs")) {
                return checkBatch(orgids, appid, "4.0");
            } else {
                orgids.forEach(v -> {
                    Boolean b = resultMap.put(v, Boolean.FALSE);
                });
            }
        } else if (LicenseGroupUtil.getVersion().startsWith("5")) {
            if (!StringUtils.equalsIgnoreCase(appid, "tcdrs")) {
                return checkBatch(orgids, appid, "5.0");
            } else {
                orgids.forEach(v -> {
                    Boolean b = resultMap.put(v, Boolean.FALSE);
                });
            }
        } else {
            return checkBatch(orgids, appid, "3.0");
        }
        return resultMap;
    }

    /**
     * Dispatches on the exact version literal that checkLicenseBatch passes; any other value is
     * handled as version 3.
     */
    private Map<Long, Boolean> checkBatch(List<Long> orgids, String appid, String version) {
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (StringUtils.equals("4.0", version)) {
            resultMap = check4Batch(orgids, appid, version);
        } else if (StringUtils.equals("5.0", version)) {
            resultMap = check5Batch(orgids, appid, version);
        } else {
            resultMap = check3Batch(orgids, appid, "3.0");
        }

        return resultMap;
    }

    /**
     * code "false" is preset, so a null or empty appid, or an app id with no version-3 group,
     * returns allowed. A missing app-level license returns code "true" with that result's message.
     * Version 3 does no syncData before the row lookup.
     */
    private Map<String, String> check3(Object orgid, Map<String, String> resultMap, String appid, String ver) {
        resultMap.put("code", "false");
        resultMap.put("failInfo", "");
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV3LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);
                if (!result.getHasLicense()) {
                    return result(resultMap, "true", result.getMsg());
                } else {
                    return check(orgid, resultMap, group, true, ver);
                }
            } else {
                return resultMap;
            }
        }

        return resultMap;
    }

    /**
     * An empty appid marks every id FALSE, and a missing app-level license marks every id TRUE. An
     * app id with no group returns an empty map, so none of the ids appear in it.
     */
    private Map<Long, Boolean> check3Batch(List<Long> orgids, String appid, String ver) {
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV3LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);
                if (!result.getHasLicense()) {
                    orgids.forEach(v -> {
                        Boolean b = resultMap.put(v, Boolean.TRUE);
                    });
                } else {
                    return checkLicenseBatch(orgids, group, true, ver);
                }
            } else {
                return resultMap;
            }
        } else {
            orgids.forEach(v -> {
                Boolean b = resultMap.put(v, Boolean.FALSE);
            });
        }

        return resultMap;
    }

    /**
     * Same flow as check3 using the version-5 group mapping, except that syncData runs before the
     * organization's row is checked.
     */
    private Map<String, String> check5(Object orgid, Map<String, String> resultMap, String appid, String ver) {
        resultMap.put("code", "false");
        resultMap.put("failInfo", "");
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV5LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);
                if (!result.getHasLicense()) {
                    return result(resultMap, "true", result.getMsg());
                } else {
                    syncData(ver, group);
                    return check(orgid, resultMap, group, true, ver);
                }
            } else {
                return resultMap;
            }
        }

        return resultMap;
    }

    /**
     * Same outcomes as check3Batch using the version-5 mapping, with syncData run before the
     * per-organization batch check.
     */
    private Map<Long, Boolean> check5Batch(List<Long> orgids, String appid, String ver) {
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV5LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);
                if (!result.getHasLicense()) {
                    orgids.forEach(v -> {
                        Boolean b = resultMap.put(v, Boolean.TRUE);
                    });
                } else {
                    syncData(ver, group);
                    return checkLicenseBatch(orgids, group, true, ver);
                }
            } else {
                return resultMap;
            }
        } else {
            orgids.forEach(v -> {
                Boolean b = resultMap.put(v, Boolean.FALSE);
            });
        }

        return resultMap;
    }

    /**
     * Acts only when tctb_license_from has no row for this group and version; otherwise it returns
     * without any query beyond the first.
     */
    private void syncData(String ver, String group) {
        DynamicObjectCollection doc = QueryServiceHelper.query("tctb_license_from", "id,orgid,orgid.name,licensestatus", new QFilter[]{
                new QFilter("group", "=", Long.parseLong(group)),
                new QFilter("ver", "=", ver)});
        // In that case it loads all tax organizations keyed by id as a string, all tctb_license
        // rows whose status is not "1", and the organization tree, and passes them to
        // LicenseDataSyn.sysData. Callers run this before their row lookup.
        if (doc.isEmpty()) {
            //查询当前所有的税务组织的统一社会信用代码
            DynamicObjectCollection doc1 = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode", null);
            //按id转为map
            Map<String, DynamicObject> map = new HashMap<>();
            for (DynamicObject d : doc1) {
                map.put(d.getString("id"), d);
            }
            //查询当前所有组织的数据
            DynamicObjectCollection tctb = QueryServiceHelper.query("tctb_license", "orgfield,licensestatus,activeuserid,canceluserid,activedate,canceldate", new QFilter[]{new QFilter("status", "!=", "1")});
            //查询当前所有组织
            DynamicObjectCollection dos = TreeUtils.getOrgLists();
            LicenseDataSyn.sysData(group, map, tctb, dos);
        }
    }

    /**
     * Same flow as check5 using the version-4 group mapping.
     */
    private Map<String, String> check4(Object orgid, Map<String, String> resultMap, String appid, String ver) {
        resultMap.put("code", "false");
        resultMap.put("failInfo", "");
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV4LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);

                if (!result.getHasLicense()) {
                    return result(resultMap, "true", result.getMsg());
                } else {
                    syncData(ver, group);
                    return check(orgid, resultMap, group, true, ver);
                }
            } else {
                return resultMap;
            }
        }

        return resultMap;
    }

    /**
     * Same outcomes as check5Batch using the version-4 mapping.
     */
    private Map<Long, Boolean> check4Batch(List<Long> orgids, String appid, String ver) {
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (null != appid && !"".equals(appid)) {
            String group = LicenseCheckConstant.getV4LicenseByAppid(appid);
            if (!"".equals(group)) {
                LicenseCheckResult result = LicenseGroupUtil.checkTAXBPerformGroup(appid);
                if (!result.getHasLicense()) {
                    orgids.forEach(v -> {
                        Boolean b = resultMap.put(v, Boolean.TRUE);
                    });
                } else {
                    syncData(ver, group);
                    return checkLicenseBatch(orgids, group, true, ver);
                }
            } else {
                return resultMap;
            }
        } else {
            orgids.forEach(v -> {
                Boolean b = resultMap.put(v, Boolean.FALSE);
            });
        }

        return resultMap;
    }

    /**
     * Passing a null status makes the four-argument overload store "status" as an empty string, so
     * every map it returns has the key.
     */
    private Map<String, String> result(Map<String, String> resultMap, String code, String failInfo) {
        return result(resultMap, code, failInfo, null);
    }

    /**
     * Overwrites "code" and "failInfo" in the caller's map and returns that same map rather than a
     * copy.
     */
    private Map<String, String> result(Map<String, String> resultMap, String code, String failInfo, String status) {
        resultMap.put("code", code);
        resultMap.put("failInfo", failInfo);
        if (kd.bos.util.StringUtils.isNotEmpty(status)) {
            resultMap.put("status", status);
        } else {
            resultMap.put("status", "");
        }
        return resultMap;
    }

    /**
     * Every caller passes isCheck true. orgid can be any object whose toString is a decimal long;
     * anything else throws NumberFormatException.
     */
    private Map<String, String> check(Object orgid, Map<String, String> resultMap, String taxb, boolean isCheck, String ver) {
        if (isCheck) {
            //根据组织orgid查出所属组织名称
            DynamicObjectCollection doc = QueryServiceHelper.query("tctb_license_from", "id,orgid,orgid.name,licensestatus", new QFilter[]{
                    new QFilter("orgid", "=", Long.parseLong(orgid.toString())),
                    new QFilter("group", "=", Long.parseLong(taxb)),
                    new QFilter("ver", "=", ver)});
            if (doc.size() > 0) {
                // Only the first matching row is used if several match. Status A blocks with the
                // activate message, and C blocks with the cancelled message.
                if (((DynamicObject) doc.get(0)).getString("licensestatus").equals(STATUS_A)) {
                    return result(resultMap, "true", String.format(getMsgA(), ((DynamicObject) doc.get(0)).getString("orgid.name")), STATUS_A);
                } else if (((DynamicObject) doc.get(0)).getString("licensestatus").equals(STATUS_C)) {
                    return result(resultMap, "true", String.format(getMsgB(), ((DynamicObject) doc.get(0)).getString("orgid.name")), STATUS_C);
                } else if (((DynamicObject) doc.get(0)).getString("licensestatus").equals(STATUS_B)) {
                    //查出组织的社会统一信用代码
                    DynamicObjectCollection unifiedsocialcode = QueryServiceHelper.query("bastax_taxorg", "unifiedsocialcode",
                            new QFilter[]{new QFilter("org", "=", Long.parseLong(orgid.toString()))});
                    if (unifiedsocialcode.size() > 0) {
                        DynamicObjectCollection org = QueryServiceHelper.query("tctb_license_from", "id,unifiedsocialcode,orgid,licensestatus,group,password",
                                new QFilter[]{new QFilter("group", "=", Long.parseLong(taxb)),
                                        new QFilter("orgid", "=", Long.parseLong(orgid.toString())),
                                        new QFilter("unifiedsocialcode", "=", ((DynamicObject) unifiedsocialcode.get(0)).get("unifiedsocialcode"))});
                        if (org.size() > 0) {
                            //此时可以继续操作
                            return result(resultMap, "false", "");
                        } else {
                            //不可以进行相应操作
                            return result(resultMap, "true", String.format(getMsgC(), ((DynamicObject) doc.get(0)).getString("orgid.name")), STATUS_B);
                        }
                    } else {
                        // A status-B organization with no tax organization record is blocked with
                        // the activate message, still tagged status B.
                        return result(resultMap, "true", String.format(getMsgA(), ((DynamicObject) doc.get(0)).getString("orgid.name")), STATUS_B);
                    }
                } else {
                    // Any other status value blocks with the activate message and is passed
                    // through as the returned status.
                    String status = ((DynamicObject) doc.get(0)).getString("licensestatus");
                    return result(resultMap, "true", String.format(getMsgA(), ((DynamicObject) doc.get(0)).getString("orgid.name")), status);
                }

            } else {
                //查询当前所有组织
                DynamicObjectCollection dcs = TreeUtils.getOrgLists();
                //根据orgid查询到组织
                DynamicObject orgId = null;
                // With no license row, the organization tree is searched by id: a known
                // organization gets the activate message with its name, and an unknown id gets the
                // not-found message. In both cases it is blocked and status is empty.
                for (DynamicObject temp : dcs) {
                    if (temp.getLong("id") == Long.parseLong(orgid.toString())) {
                        orgId = temp;
                        break;
                    }
                }
                if (null != orgId) {
                    return result(resultMap, "true", String.format(getMsgA(), orgId.get("name")));
                }
                return result(resultMap, "true", getMsgD());
            }
        } else {
            return result(resultMap, "false", "");
        }

    }

    /**
     * Batch form of check: one query per table for the whole chunk instead of one per
     * organization, giving a map where TRUE blocks.
     */
    private Map<Long, Boolean> checkLicenseBatch(List<Long> orgids, String taxb, boolean isCheck, String ver) {
        Map<Long, Boolean> resultMap = new HashMap<>();
        if (isCheck) {
            //根据组织orgid查出所属组织名称
            DynamicObjectCollection doc = QueryServiceHelper.query("tctb_license_from", "id,orgid,orgid.name,licensestatus", new QFilter[]{
                    new QFilter("orgid", "in", orgids),
                    new QFilter("group", "=", Long.parseLong(taxb)),
                    new QFilter("ver", "=", ver)});
            if (doc.size() > 0) {
                // Keeps one status per orgid, the first row on duplicates. Only organizations in
                // this map get a value further down, so ids without a license row are left out of
                // the result.
                Map<Long, String> collect = doc.stream().collect(Collectors.toMap(k -> k.getLong("orgid"), v -> v.getString("licensestatus"), (k1, k2) -> k1));
                //查出组织的社会统一信用代码
                DynamicObjectCollection unifiedsocialcode = QueryServiceHelper.query("bastax_taxorg", "id,unifiedsocialcode",
                        new QFilter[]{new QFilter("org", "in", orgids)});
                // If none of the organizations has a tax organization record, every id is marked
                // FALSE (allowed), including ones whose status is A or C.
                if (EmptyCheckUtils.isEmpty(unifiedsocialcode)) {
                    orgids.forEach(v -> {
                        Boolean b = resultMap.put(v, Boolean.FALSE);
                    });
                } else {
                    // Keyed by the tax organization row's id field, while the query filtered on
                    // its org field.
                    Map<Long, String> mappingOrgLicense = unifiedsocialcode.stream().collect(Collectors.toMap(k -> k.getLong("id"), v -> v.getString("unifiedsocialcode"), (k1, k2) -> k1));
                    List<String> list = unifiedsocialcode.stream().map(e -> e.getString("unifiedsocialcode")).collect(Collectors.toList());
                    if (EmptyCheckUtils.isEmpty(list)) {
                        orgids.forEach(v -> {
                            Boolean b = resultMap.put(v, Boolean.FALSE);
                        });
                    } else {
                        DynamicObjectCollection license = QueryServiceHelper.query("tctb_license_from", "id,unifiedsocialcode,orgid,licensestatus,group,password",
                                new QFilter[]{new QFilter("group", "=", Long.parseLong(taxb)),
                                        new QFilter("orgid", "in", orgids),
                                        new QFilter("unifiedsocialcode", "in", list)});
                        // Likewise, if no license row matches the group, the ids and the collected
                        // credit codes, every id is marked FALSE regardless of status.
                        if (EmptyCheckUtils.isEmpty(license)) {
                            orgids.forEach(v -> {
                                Boolean b = resultMap.put(v, Boolean.FALSE);
                            });
                        } else {
                            Map<Long, String> mappingLicenseOrg = license.stream().collect(Collectors.toMap(k -> k.getLong("orgid"), v -> v.getString("unifiedsocialcode"), (k1, k2) -> k1));
                            // Example: statuses 1→A, 2→B, 3→X give 1 TRUE and 3 TRUE. 2 is FALSE
                            // only when the code looked up by key 2 in both mappings is equal,
                            // where two nulls also count as equal.
                            collect.forEach((key, licenseStatus) -> {
                                if (StringUtils.equals(STATUS_A, licenseStatus) || StringUtils.equals(STATUS_C, licenseStatus)) {
                                    resultMap.put(key, Boolean.TRUE);
                                } else if (StringUtils.equals(STATUS_B, licenseStatus)) {
                                    String orgLicenseTaxNo = mappingOrgLicense.get(key);
                                    String licenseOrgTaxNo = mappingLicenseOrg.get(key);
                                    if (!StringUtils.equals(orgLicenseTaxNo, licenseOrgTaxNo)) {
                                        resultMap.put(key, Boolean.TRUE);
                                    } else {
                                        resultMap.put(key, Boolean.FALSE);
                                    }
                                } else {
                                    resultMap.put(key, Boolean.TRUE);
                                }
                            });
                        }
                    }
                }

            } else {
                //查询当前所有组织
                DynamicObjectCollection dcs = TreeUtils.getOrgLists();
                //根据orgid查询到组织
                List<Long> orgList = dcs.stream().map(v -> v.getLong("id")).collect(Collectors.toList());
                orgList.retainAll(orgids);
                orgList.forEach(v -> {
                    Boolean b = resultMap.put(v, Boolean.TRUE);
                });
            }
        } else {
            orgids.forEach(v -> {
                Boolean b = resultMap.put(v, Boolean.FALSE);
            });
        }

        return resultMap;
    }

    @Override
    public boolean checkGrayLicense(String appId) {
        // Delegates to TaxcLicenseBusiness without touching the license tables used above.
        return TaxcLicenseBusiness.checkGrayLicense(appId);
    }

    @Override
    public List<Map<String, Object>> checkOrgInfoCanBeDelete(List<Map<String, Object>> orgTaxsysInfoList) {
        // Delegates to TaxcLicenseBusiness and returns its list as is.
        return TaxcLicenseBusiness.checkLicenseCanBeDelete(orgTaxsysInfoList);
    }
    

}
