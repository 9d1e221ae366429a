/*
 * Drives both licence services through the dispatcher, and the licence-status handler through the
 * factory. Named app ids are refused in every style: a code map, a JSON string, a result DTO or a
 * result map. A null app id is handled in two ways. The plain service lets it through unblocked.
 * The DTO and result-map service rejects it with an error code.
 */
package kd.taxc.tctb.mservice.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONObject;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.dtx.TaxcDtxService;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckQueryDto;
import kd.taxc.bdtaxr.common.dto.license.LicenseCheckResultDto;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.tctb.mservice.ServiceFactory;

/**
 * The licence jobs through their starts, behind the licence stand-in's refusal: every named app
 * is gated and refused; only an empty app id keeps the ungated branch.
 */
public class LicenseJobsTest {

    /**
     * Refusal text for app id tcvat, checked in the plain, JSON and DTO styles.
     */
    private static final String REFUSED = "“tcvat”未获得许可，请联系管理员购买。";

    /**
     * Calls LicenseCheckService by name; tlc below does the same for TaxcLicenseCheckMService.
     */
    private static Object lcs(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "LicenseCheckService", method, args);
    }

    private static Object tlc(String method, Object... args) {
        return DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxcLicenseCheckMService", method, args);
    }

    /**
     * A row gets only the org field and a status, which is enough for the status and delete
     * checks.
     */
    private static void seed(String entity, long orgId, String orgField, String status) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set(orgField, orgId);
        row.set("licensestatus", status);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    private static LicenseCheckResultDto dtoCheck(Long orgId, String appId) {
        return (LicenseCheckResultDto) tlc("check", new LicenseCheckQueryDto(orgId), appId);
    }

    @Test
    public void checkRefusesEveryNamedApp() {
        Map<String, String> named = (Map<String, String>) lcs("check", 1L, "tcvat");
        // Code "true" means blocked, so a named app is refused with its message, while a null app
        // gives "false".
        assertEquals("true", named.get("code"));
        assertEquals(REFUSED, named.get("failInfo"));
        assertEquals("false", ((Map<String, String>) lcs("check", 2L, null)).get("code"));
    }

    @Test
    public void checkBatchAnswersEveryChunkOf500() {
        List<Long> ids = new ArrayList<>();
        // 1001 is two chunks of 500 plus one, so the size check shows that the final partial chunk
        // is answered too.
        for (long i = 1; i <= 1001; i++) {
            ids.add(i);
        }
        Map<Long, Boolean> blocked = (Map<Long, Boolean>) lcs("checkBatch", ids, "tcvat");
        assertEquals(1001, blocked.size());
        // No id maps to false, so every org is blocked for a named app.
        assertFalse(blocked.containsValue(Boolean.FALSE));
        assertEquals(Boolean.FALSE, ((Map<Long, Boolean>) lcs("checkBatch", Arrays.asList(1L, 2L), null)).get(2L));
        assertTrue(((Map<?, ?>) lcs("checkBatch", new ArrayList<Long>(), "tcvat")).isEmpty());
    }

    @Test
    public void groupCheckAnswersEachFeatureAsJson() {
        // The answer is a JSON string, parsed here to read hasLicense and msg.
        JSONObject tcdrs = JSONObject.parseObject((String) lcs("checkTxftPerformGroup", "tcdrs"));
        assertFalse(tcdrs.getBoolean("hasLicense"));
        assertEquals("请购买计提底稿服务特性许可", tcdrs.getString("msg"));
        // tcdrs and tsdcs each get their own feature prompt; any other app id gets the app refusal
        // text.
        assertEquals("请购买税企直连特性许可", JSONObject.parseObject((String) lcs("checkTxftPerformGroup", "tsdcs")).getString("msg"));
        assertEquals(REFUSED, JSONObject.parseObject((String) lcs("checkTxftPerformGroup", "tcvat")).getString("msg"));
    }

    @Test
    public void orgsByAppNeedALicensedVersion() {
        // The plain service answers with a bare empty list; the result-map service wraps the same
        // empty list with success true.
        assertTrue(((List<?>) lcs("getOrgByAppId", "tcvat", "B")).isEmpty());
        Map<String, Object> result = (Map<String, Object>) tlc("getOrgByAppId", "tcvat", "B");
        assertEquals(Boolean.TRUE, result.get("success"));
        assertEquals(Collections.emptyList(), result.get("data"));
        // A null app id fails the result-map call with an error code instead of returning an empty
        // list.
        Map<String, Object> nullApp = (Map<String, Object>) tlc("getOrgByAppId", null, "B");
        assertEquals(Boolean.FALSE, nullApp.get("success"));
        assertEquals("TAXC_APP_ID_IS_NULL", nullApp.get("code"));
    }

    @Test
    public void grayLicenceIsRefused() {
        assertFalse((Boolean) lcs("checkGrayLicense", "tcvat"));
    }

    @Test
    public void orgsWithActivatedLicenceCannotBeDeleted() {
        // Org 11 is seeded in status B and org 12 in status A; org 13 gets no row.
        seed("tctb_license_from", 11L, "orgid", "B");
        seed("tctb_license_from", 12L, "orgid", "A");
        List<Map<String, Object>> rows = new ArrayList<>();
        for (long orgId = 11; orgId <= 13; orgId++) {
            Map<String, Object> row = new HashMap<>();
            row.put("orgId", orgId);
            row.put("taxationSysId", TaxationsysMappingEnum.CHN.getId());
            rows.add(row);
        }
        List<Map<String, Object>> result = (List<Map<String, Object>>) lcs("checkOrgInfoCanBeDelete", rows);
        // Only org 11, the one in status B, cannot be deleted. Status A and no row at all both
        // allow deletion, and results keep input order.
        assertEquals(Arrays.asList(false, true, true), result.stream().map(r -> r.get("canBeDelete")).collect(Collectors.toList()));
        assertTrue(((List<?>) lcs("checkOrgInfoCanBeDelete", new ArrayList<Map<String, Object>>())).isEmpty());
    }

    @Test
    public void dtoChecksRefuseNamedAppsAndNullIds() {
        LicenseCheckResultDto one = dtoCheck(1L, "tcvat");
        assertFalse(one.getHasLicense());
        assertEquals(REFUSED, one.getMsg());
        List<LicenseCheckQueryDto> dtos = Arrays.asList(new LicenseCheckQueryDto(1L), new LicenseCheckQueryDto(2L));
        List<LicenseCheckResultDto> many = (List<LicenseCheckResultDto>) tlc("checkBatch", dtos, "tcvat");
        assertEquals(Arrays.asList(false, false), many.stream().map(LicenseCheckResultDto::getHasLicense).collect(Collectors.toList()));
        // Each case pairs a null org id or a null app id with the error code it must raise.
        for (Object[] bad : new Object[][]{{null, "tcvat", "TAXC_ORG_ID_IS_NULL"}, {1L, null, "TAXC_APP_ID_IS_NULL"}}) {
            try {
                dtoCheck((Long) bad[0], (String) bad[1]);
                // fail throws an AssertionError, which the catch below does not take, so a call
                // that returns normally fails the test.
                fail();
            } catch (KDBizException e) {
                assertEquals(bad[2], e.getErrorCode().getCode());
            }
        }
    }

    @Test
    public void groupCheckAsResultMap() {
        Map<String, Object> result = (Map<String, Object>) tlc("checkTxftPerformGroup", "tcdrs");
        assertEquals(Boolean.TRUE, result.get("success"));
        Map<String, Object> data = (Map<String, Object>) result.get("data");
        assertEquals(Boolean.FALSE, data.get("hasLicense"));
        assertEquals("请购买计提底稿服务特性许可", data.get("msg"));
        // Wrapped in an array because a bare null for the varargs parameter would pass a null
        // argument array rather than one null argument.
        Map<String, Object> nullApp = (Map<String, Object>) tlc("checkTxftPerformGroup", new Object[]{null});
        assertEquals("TAXC_APP_ID_IS_NULL", nullApp.get("code"));
    }

    @Test
    public void licenceInfoAndModelTypeKnowNoLicensedVersion() {
        assertEquals("", ((Map<String, Object>) ((Map<String, Object>) tlc("getTaxcLicenseInfo")).get("data")).get("version"));
        assertEquals("3.0", ((Map<String, Object>) tlc("getModelType")).get("data"));
    }

    @Test
    public void overseaLicenceIsRefused() {
        // The refusal text names the overseas feature rather than an app id.
        LicenseCheckResultDto abroad = (LicenseCheckResultDto) tlc("checkOverseaTaxLicense", 1L, 99L, 5L, "save");
        assertFalse(abroad.getHasLicense());
        assertEquals("“境外税务”未获得许可，请联系管理员购买。", abroad.getMsg());
    }

    @Test
    public void licenceStatusReachesTheTaxOrgs() {
        for (long orgId = 21; orgId <= 23; orgId++) {
            // All three start in status A.
            seed("bastax_taxorg", orgId, "org", "A");
        }
        TaxcDtxService handler = (TaxcDtxService) ServiceFactory.getService("SyncUpdateTaxOrgStatusMService");
        // The second call, with an empty org list, must change nothing rather than every row.
        handler.execute("{\"status\":\"B\",\"orgIds\":[21,22]}");
        handler.execute("{\"status\":\"C\",\"orgIds\":[]}");
        // Reads every tax-org row, so toMap needs each org value to be unique across the whole
        // store, or it throws.
        Map<Long, String> status = QueryServiceHelper.query("bastax_taxorg", "org,licensestatus", null).stream()
                .collect(Collectors.toMap(r -> r.getLong("org"), r -> r.getString("licensestatus")));
        assertEquals("B", status.get(21L));
        assertEquals("B", status.get(22L));
        // 23 was never listed, and the empty-list call with status C left all three alone.
        assertEquals("A", status.get(23L));
    }

    @Test
    public void permItemUpgradeReportsSuccess() {
        // Only the success flag of the upgrade hook is checked.
        assertTrue(new TctbLicenseNewPermItemUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql").isSuccess());
    }
}
