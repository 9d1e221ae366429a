/*
 * Declares licence checks that answer in plain values: check gives a map with code and failInfo,
 * checkBatch gives a blocked flag per org, and checkTxftPerformGroup gives a JSON string.
 */
package kd.taxc.tctb.mservice.api.license;

import java.util.List;
import java.util.Map;

/**
 * 许可校验服务：按组织与应用校验许可（"code" 为 "true" 表示被拦截）。
 */
public interface LicenseCheckService {

    String checkTxftPerformGroup(String appid);

    List<Long> getOrgByAppId(String appid, String licensestatus);

    Map<String, String> check(Object orgid, String appid);

    Map<Long, Boolean> checkBatch(List<Long> orgids, String appid);

    boolean checkGrayLicense(String appId);

    List<Map<String, Object>> checkOrgInfoCanBeDelete(List<Map<String, Object>> orgTaxsysInfoList);
}
