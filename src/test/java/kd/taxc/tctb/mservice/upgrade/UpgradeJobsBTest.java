package kd.taxc.tctb.mservice.upgrade;

import static kd.taxc.tctb.mservice.upgrade.UpgradeJobsATest.seed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * U9, U11–U21: each upgrade service run as the upgrade runner runs it, on rows put into its tables first.
 */
public class UpgradeJobsBTest {

    @Before
    public void clearSharedTables() {
        seed("taxc", "t_tctb_tax_main(fid)");
        seed("taxc", "t_tctb_categoryinfo(fid)");
    }

    /** First column of every row, as text. */
    private static String col(String route, String query, Object... params) {
        return DB.query(DBRoute.of(route), query, params, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values.toString();
        });
    }

    private static String col(String query, Object... params) {
        return col("taxc", query, params);
    }

    private static UpgradeResult run(IUpgradeService service) {
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertTrue(result.isSuccess());
        return result;
    }

    private static void save(String entity, long id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    @Test
    public void taxCategoryCopiesEntriesIntoOneVersionPerOrg() {
        assertEquals("handler data is empty", run(new TaxCategoryUpgradeService()).getLog());
        seed("taxc", "t_tctb_tax_main(fid,forgid)", 1L, 11L, 2L, 12L, 3L, 11L);
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fenable)", 1L, 1L, "qtsf", "0", 2L, 2L, "hjbhs", "1");
        seed("taxc", "t_tctb_qtsf_entry(fid,fentryid,fcollectitem,ftaxperiod)", 1L, 101L, 5L, "M", 1L, 102L, 6L, "Q", 3L, 301L, 7L, "Y");
        seed("taxc", "t_tctb_hjbhs_entry(fid,fentryid,fnumber,facsb)", 2L, 201L, "P1", "1", 2L, 202L, "P2", null);
        seed("taxc", "t_tctb_tax_change_record(fmaintableid,ftype,fmodifier)", "2", "hjbhs", 99L);
        assertEquals("handler data success", run(new TaxCategoryUpgradeService()).getLog());
        // tax main 3 is a second one of org 11: no second header, none of its entries
        assertEquals("[11-0-0]", col("select forg || '-' || fenable || '-' || fmodifier from t_tctb_tax_ver_qtsf"));
        assertEquals("[1-5-M, 2-6-Q]", col("select e.fseq || '-' || e.fcollectitem || '-' || e.ftaxperiod from t_tctb_tax_ver_qtsf_e e"
                + " join t_tctb_tax_ver_qtsf h on h.fid = e.fid order by e.fseq"));
        assertEquals("[12-1-99-1- ]", col("select forg || '-' || fenable || '-' || fmodifier || '-' || facsb || '-' || fpollutanttype from t_tctb_tax_ver_hjbhs"));
        assertEquals("[P1, P2]", col("select e.fnumber from t_tctb_tax_ver_hjbhs_e e join t_tctb_tax_ver_hjbhs h on h.fid = e.fid order by e.fseq"));
        // a second run finds both orgs already versioned and adds nothing
        run(new TaxCategoryUpgradeService());
        assertEquals("[1, 2, 1, 2]", col("select (select count(*) from t_tctb_tax_ver_qtsf) union all select (select count(*) from t_tctb_tax_ver_qtsf_e)"
                + " union all select (select count(*) from t_tctb_tax_ver_hjbhs) union all select (select count(*) from t_tctb_tax_ver_hjbhs_e)"));
    }

    @Test
    public void regulatedAreaMovesToOrgAttrRowsOnce() {
        seed("taxc", "t_tctb_tax_main(fid,fregulatedareas)", 1L, 5L, 2L, 7L, 3L, 0L);
        run(new TaxMainInfoOrgAttrUpgradeService());
        run(new TaxMainInfoOrgAttrUpgradeService());
        assertEquals("[1-5, 2-7]", col("select fid || '-' || fbasedataid from t_tctb_tax_main_orgattr order by fid"));
        assertEquals("[0, 0, 0]", col("select fregulatedareas from t_tctb_tax_main"));
    }

    @Test
    public void blankResidentTypeFollowsRegisterType() {
        seed("taxc", "t_tctb_tax_main(fid,fregistertype)", 1L, 355L, 2L, 100L, 3L, 359L);
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fresidenttype)",
                1L, 11L, "qysds", " ", 2L, 21L, "qysds", null, 3L, 31L, "qysds", "jmqy", 3L, 32L, "zzs", null);
        UpgradeResult result = new TaxMainResidenttypeFieldUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals("[fjmqy, jmqy, jmqy, null]", col("select fresidenttype from t_tctb_categoryinfo order by fentryid"));
    }

    @Test
    public void taxOrgEntryIsTheEntryOfTheSameOrgAndTaxationSystem() {
        seed("taxc", "t_tctb_tax_main(fid,ftaxorg,ftaxationsys,ftaxorgentryid)", 1L, 11L, 1L, 0L, 2L, 12L, 1L, null, 3L, 11L, 1L, 555L, 4L, 13L, 1L, 0L);
        seed("sys", "t_bastax_taxorg(fid,forgid)", 100L, 11L, 101L, 12L);
        seed("sys", "t_bastax_taxorg_entity(fid,fentryid,ftaxationsys)", 100L, 1002L, 2L, 100L, 1001L, 1L, 101L, 1011L, 1L);
        run(new TaxMainTaxOrgEntryFieldUpgradeService());
        assertEquals("[1001, 1011, 555, 0]", col("select ftaxorgentryid from t_tctb_tax_main order by fid"));
    }

    @Test
    public void taxSourcesTakeTheTaxOfficeOfTheirOrgsTaxMain() {
        seed("taxc", "t_tctb_tax_main(fid,forgid,ftaxoffice)", 1L, 11L, 501L, 2L, 12L, 502L);
        seed("taxc", "t_tdm_tds_basic_info(fid,forgid,ftaxauthoritydyo)", 1L, 11L, 0L, 2L, 11L, 0L, 5L, 13L, 0L);
        seed("taxc", "t_tdm_house_rental_info(fid,forg,ftaxauthoritydyo)", 3L, 12L, 0L);
        seed("taxc", "t_tdm_fcs_basic_info(fid,forg,ftaxauthoritydyo)", 4L, 12L, 777L);
        assertEquals("更新税源数据税务机关数据成功。", run(new TaxOfficeUpgradeService()).getLog());
        assertEquals("[501, 501, 0]", col("select ftaxauthoritydyo from t_tdm_tds_basic_info order by fid"));
        assertEquals("[502, 777]", col("select ftaxauthoritydyo from t_tdm_house_rental_info union all select ftaxauthoritydyo from t_tdm_fcs_basic_info"));
        // a tax main without a tax office cannot be written to a source row: the run reports the failure
        seed("taxc", "t_tctb_tax_main(fid,forgid,ftaxoffice)", 1L, 11L, null);
        seed("taxc", "t_tdm_tds_basic_info(fid,forgid,ftaxauthoritydyo)", 1L, 11L, 0L);
        UpgradeResult failed = new TaxOfficeUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertFalse(failed.getLog(), failed.isSuccess());
    }

    @Test
    public void provisionEntriesGetFlexValueAndTaxPlanOfTheirDraft() {
        seed("sys", "t_bas_flex_property(fmasterid,fflexfield,fvaluesource,fenable)", 1L, "f000001", "bd_material", "1");
        seed("taxc", "t_itp_proviston_taxes(fid,fentitynumber)", 1L, "D1", 2L, "D2");
        seed("taxc", "t_tpo_declare_main_tsd(fbillno,faccrualplan)", "D1", 77L, "D2", 0L);
        seed("taxc", "t_tctb_taxes_entry(fid,fentryid,fbizdimensiontype,fbizdimensionid,fflexbizdims)", 1L, 11L, "bd_material", "900", null,
                1L, 12L, "bd_material", "abc", null, 2L, 21L, "bd_material", "901", 0L, 1L, 13L, "bd_material", "902", 55L);
        assertEquals("update success,count:1", run(new TaxProvisionFlexUpgradeServiceImpl()).getLog());
        assertEquals("[77, null, null, null]", col("select ftaxplan from t_tctb_taxes_entry order by fentryid"));
        assertEquals(col("sys", "select fid from t_bas_flex_value where fvalue like ?", "%f000001%900%"),
                col("select fflexbizdims from t_tctb_taxes_entry where fentryid = ?", 11L));
    }

    @Test
    public void apitudeAndCompanyTypesMoveToNewCodes() {
        seed("taxc", "t_tctb_apitudeinfo(fid,fapitudetype,fcompanytype,fprofittype,fshanghai)",
                1L, "1", 14L, "", "0", 2L, "1", 4L, "", "0", 3L, "3", 16L, "", "0", 4L, "2", 99L, "P", "0");
        assertEquals("更新资质及企业类型成功。", run(new TaxinfoIncInfoUpgradeService()).getLog());
        assertEquals("[2-1072517372947991552-资质期内减按15%税率-0, 4-1073169005721730048-资质期内减按15%税率-1, 3-1074618846347790336- -0, 2-99-P-0]",
                col("select fapitudetype || '-' || fcompanytype || '-' || fprofittype || '-' || fshanghai from t_tctb_apitudeinfo order by fid"));
    }

    @Test
    public void accountingStandardCodesBecomeCriterionIds() {
        seed("taxc", "t_tctb_tax_main(fid,faccountingstandards)", 1L, "1", 2L, "5", 3L, "9");
        run(new TaxinfoMainUpgradeService());
        assertEquals("[1072508277482326016, 1072508277482326033, null]", col("select faccountcriterion from t_tctb_tax_main order by fid"));
    }

    @Test
    public void entityTaxMainsGetTheTaxOrganOfTheirCountyElseCity() {
        save("bd_admindivision", 10L, "fullname", "CN_GD_SZ_NS");
        save("bd_admindivision", 11L, "fullname", "CN_GD");
        save("bd_admindivision", 12L, "fullname", "CN_GD_SZ");
        save("bd_admindivision", 13L, "fullname", "CN_GD_SZ_FT");
        save("bd_admindivision", 20L, "fullname", "CN_BJ_CY");
        save("bd_admindivision", 21L, "fullname", "CN_BJ");
        seed("sys", "t_bastax_taxorgan(fid,ftaxorganaddress)", 501L, 11L, 502L, 12L, 503L, 21L);
        seed("taxc", "t_tctb_tax_main(fid,fnumber,fisentity,fregisteraddress,ftaxoffice)", 1L, "A", "1", "10", null,
                2L, "B", "1", "20", 0L, 3L, "C", "0", "10", null, 4L, "D", "1", "10", 777L, 5L, "E", "1", " ", null, 6L, "F", "1", "13", null);
        assertEquals("纳税主体信息更新税务机关成功。", run(new TaxinfoTaxOfficeUpgradeService()).getLog());
        // A and F are in two districts of one city: both get its county office
        assertEquals("[502, 503, null, 777, null, 502]", col("select ftaxoffice from t_tctb_tax_main order by fid"));
    }

    @Test
    public void blankUnifiedSocialCodeComesFromTheOrgOfTheSameNumber() {
        save("bastax_taxorg", 1L, "unifiedsocialcode", " ");
        save("bastax_taxorg", 2L, "unifiedsocialcode", " ");
        save("bastax_taxorg", 3L, "unifiedsocialcode", "X3");
        for (long id = 1L; id <= 3L; id++) {
            save("bos_org", 20L + id, "number", "N" + id, "uniformsocialcreditcode", "U" + id);
            save("tctb_tax_main", 10L + id, "number", "N" + id, "taxorg", id);
        }
        run(new TaxinfoUniCodeUpgradeService());
        assertEquals("U1", BusinessDataServiceHelper.loadSingle(11L, "tctb_tax_main").getString("unifiedsocialcode"));
        assertEquals("U2", BusinessDataServiceHelper.loadSingle(12L, "tctb_tax_main").getString("unifiedsocialcode"));
        assertEquals("", BusinessDataServiceHelper.loadSingle(13L, "tctb_tax_main").getString("unifiedsocialcode"));
    }

    @Test
    public void templateTypesWithoutLanguageRowGetAChineseOneOnce() {
        seed("taxc", "t_tctb_template_type(fid,fname)", 1L, "A", 2L, "B", 3L, "C");
        seed("taxc", "t_tctb_template_type_l(fpkid,fid,flocaleid,fname)", "x", 3L, "en_US", "C");
        assertEquals("update success,count:2", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("update success,count:0", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("[1-zh_CN-A, 2-zh_CN-B, 3-en_US-C]", col("select fid || '-' || flocaleid || '-' || fname from t_tctb_template_type_l order by fid"));
    }

    @Test
    public void consumptionTaxEntriesTakeTheirCategoryDeadline() {
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fdeadline)", 1L, 1L, "xfs", "3", 2L, 2L, "zzs", "M");
        seed("taxc", "t_tctb_xfs_entry(fid,fentryid,fperiod,fdatasource)", 1L, 11L, null, "0", 1L, 12L, null, "1", 1L, 13L, "Y", "3", 2L, 21L, null, "0");
        assertEquals("taxc-XfsEntityUpgradeService succ", run(new XfsEntityUpgradeService()).getLog());
        assertEquals("[3-2, null-1, 3-2, null-0]", col("select coalesce(fperiod, 'null') || '-' || fdatasource from t_tctb_xfs_entry order by fentryid"));
    }
}
