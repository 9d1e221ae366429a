package kd.taxc.tctb.mservice.upgrade;

import static org.junit.Assert.assertEquals;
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
        sql("taxc", "delete from t_tctb_tax_main", "delete from t_tctb_categoryinfo");
    }

    private static void sql(String route, String... statements) {
        for (String statement : statements) {
            DB.execute(DBRoute.of(route), statement);
        }
    }

    /** First column of every row, as text. */
    private static String col(String route, String query) {
        return DB.query(DBRoute.of(route), query, rs -> {
            List<String> values = new ArrayList<>();
            while (rs.next()) {
                values.add(rs.getString(1));
            }
            return values.toString();
        });
    }

    private static String col(String query) {
        return col("taxc", query);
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
        sql("taxc", "insert into t_tctb_tax_main (fid, forgid) values (1, 11), (2, 12), (3, 11)",
                "insert into t_tctb_categoryinfo (fid, fentryid, ftaxtype, fenable) values (1, 1, 'qtsf', '0'), (2, 2, 'hjbhs', '1')",
                "insert into t_tctb_qtsf_entry (fid, fentryid, fcollectitem, ftaxperiod) values (1, 101, 5, 'M'), (1, 102, 6, 'Q'), (3, 301, 7, 'Y')",
                "insert into t_tctb_hjbhs_entry (fid, fentryid, fnumber, facsb) values (2, 201, 'P1', '1'), (2, 202, 'P2', null)",
                "insert into t_tctb_tax_change_record (fmaintableid, ftype, fmodifier) values ('2', 'hjbhs', 99)");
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
        sql("taxc", "insert into t_tctb_tax_main (fid, fregulatedareas) values (1, 5), (2, 7), (3, 0)");
        run(new TaxMainInfoOrgAttrUpgradeService());
        run(new TaxMainInfoOrgAttrUpgradeService());
        assertEquals("[1-5, 2-7]", col("select fid || '-' || fbasedataid from t_tctb_tax_main_orgattr order by fid"));
        assertEquals("[0, 0, 0]", col("select fregulatedareas from t_tctb_tax_main"));
    }

    @Test
    public void blankResidentTypeFollowsRegisterType() {
        sql("taxc", "insert into t_tctb_tax_main (fid, fregistertype) values (1, 355), (2, 100), (3, 359)",
                "insert into t_tctb_categoryinfo (fid, fentryid, ftaxtype, fresidenttype) values (1, 11, 'qysds', ' '), (2, 21, 'qysds', null),"
                        + " (3, 31, 'qysds', 'jmqy'), (3, 32, 'zzs', null)");
        UpgradeResult result = new TaxMainResidenttypeFieldUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertTrue(result.isSuccess());
        assertEquals("[fjmqy, jmqy, jmqy, null]", col("select fresidenttype from t_tctb_categoryinfo order by fentryid"));
    }

    @Test
    public void taxOrgEntryIsTheEntryOfTheSameOrgAndTaxationSystem() {
        sql("taxc", "insert into t_tctb_tax_main (fid, ftaxorg, ftaxationsys, ftaxorgentryid) values (1, 11, 1, 0), (2, 12, 1, null), (3, 11, 1, 555), (4, 13, 1, 0)");
        sql("sys", "insert into t_bastax_taxorg (fid, forgid) values (100, 11), (101, 12)",
                "insert into t_bastax_taxorg_entity (fid, fentryid, ftaxationsys) values (100, 1002, 2), (100, 1001, 1), (101, 1011, 1)");
        run(new TaxMainTaxOrgEntryFieldUpgradeService());
        assertEquals("[1001, 1011, 555, 0]", col("select ftaxorgentryid from t_tctb_tax_main order by fid"));
    }

    @Test
    public void taxSourcesTakeTheTaxOfficeOfTheirOrgsTaxMain() {
        sql("taxc", "insert into t_tctb_tax_main (fid, forgid, ftaxoffice) values (1, 11, 501), (2, 12, 502)",
                "insert into t_tdm_tds_basic_info (fid, forgid, ftaxauthoritydyo) values (1, 11, 0), (2, 11, 0), (5, 13, 0)",
                "insert into t_tdm_house_rental_info (fid, forg, ftaxauthoritydyo) values (3, 12, 0)",
                "insert into t_tdm_fcs_basic_info (fid, forg, ftaxauthoritydyo) values (4, 12, 777)");
        assertEquals("更新税源数据税务机关数据成功。", run(new TaxOfficeUpgradeService()).getLog());
        assertEquals("[501, 501, 0]", col("select ftaxauthoritydyo from t_tdm_tds_basic_info order by fid"));
        assertEquals("[502, 777]", col("select ftaxauthoritydyo from t_tdm_house_rental_info union all select ftaxauthoritydyo from t_tdm_fcs_basic_info"));
    }

    @Test
    public void provisionEntriesGetFlexValueAndTaxPlanOfTheirDraft() {
        sql("sys", "insert into t_bas_flex_property (fmasterid, fflexfield, fvaluesource, fenable) values (1, 'f000001', 'bd_material', '1')");
        sql("taxc", "insert into t_itp_proviston_taxes (fid, fentitynumber) values (1, 'D1'), (2, 'D2')",
                "insert into t_tpo_declare_main_tsd (fbillno, faccrualplan) values ('D1', 77), ('D2', 0)",
                "insert into t_tctb_taxes_entry (fid, fentryid, fbizdimensiontype, fbizdimensionid, fflexbizdims) values"
                        + " (1, 11, 'bd_material', '900', null), (1, 12, 'bd_material', 'abc', null), (2, 21, 'bd_material', '901', 0), (1, 13, 'bd_material', '902', 55)");
        assertEquals("update success,count:1", run(new TaxProvisionFlexUpgradeServiceImpl()).getLog());
        assertEquals("[77, null, null, null]", col("select ftaxplan from t_tctb_taxes_entry order by fentryid"));
        assertEquals(col("sys", "select fid from t_bas_flex_value where fvalue like '%f000001%900%'"),
                col("select fflexbizdims from t_tctb_taxes_entry where fentryid = 11"));
    }

    @Test
    public void apitudeAndCompanyTypesMoveToNewCodes() {
        sql("taxc", "insert into t_tctb_apitudeinfo (fid, fapitudetype, fcompanytype, fprofittype, fshanghai) values"
                + " (1, '1', 14, '', '0'), (2, '1', 4, '', '0'), (3, '3', 16, '', '0'), (4, '2', 99, 'P', '0')");
        assertEquals("更新资质及企业类型成功。", run(new TaxinfoIncInfoUpgradeService()).getLog());
        assertEquals("[2-1072517372947991552-资质期内减按15%税率-0, 4-1073169005721730048-资质期内减按15%税率-1, 3-1074618846347790336- -0, 2-99-P-0]",
                col("select fapitudetype || '-' || fcompanytype || '-' || fprofittype || '-' || fshanghai from t_tctb_apitudeinfo order by fid"));
    }

    @Test
    public void accountingStandardCodesBecomeCriterionIds() {
        sql("taxc", "insert into t_tctb_tax_main (fid, faccountingstandards) values (1, '1'), (2, '5'), (3, '9')");
        run(new TaxinfoMainUpgradeService());
        assertEquals("[1072508277482326016, 1072508277482326033, null]", col("select faccountcriterion from t_tctb_tax_main order by fid"));
    }

    @Test
    public void entityTaxMainsGetTheTaxOrganOfTheirCountyElseCity() {
        save("bd_admindivision", 10L, "fullname", "CN_GD_SZ_NS");
        save("bd_admindivision", 11L, "fullname", "CN_GD");
        save("bd_admindivision", 12L, "fullname", "CN_GD_SZ");
        save("bd_admindivision", 20L, "fullname", "CN_BJ_CY");
        save("bd_admindivision", 21L, "fullname", "CN_BJ");
        sql("sys", "insert into t_bastax_taxorgan (fid, ftaxorganaddress) values (501, 11), (502, 12), (503, 21)");
        sql("taxc", "insert into t_tctb_tax_main (fid, fnumber, fisentity, fregisteraddress, ftaxoffice) values"
                + " (1, 'A', '1', '10', null), (2, 'B', '1', '20', 0), (3, 'C', '0', '10', null), (4, 'D', '1', '10', 777), (5, 'E', '1', ' ', null)");
        assertEquals("纳税主体信息更新税务机关成功。", run(new TaxinfoTaxOfficeUpgradeService()).getLog());
        assertEquals("[502, 503, null, 777, null]", col("select ftaxoffice from t_tctb_tax_main order by fid"));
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
        sql("taxc", "insert into t_tctb_template_type (fid, fname) values (1, 'A'), (2, 'B'), (3, 'C')",
                "insert into t_tctb_template_type_l (fpkid, fid, flocaleid, fname) values ('x', 3, 'en_US', 'C')");
        assertEquals("update success,count:2", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("update success,count:0", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("[1-zh_CN-A, 2-zh_CN-B, 3-en_US-C]", col("select fid || '-' || flocaleid || '-' || fname from t_tctb_template_type_l order by fid"));
    }

    @Test
    public void consumptionTaxEntriesTakeTheirCategoryDeadline() {
        sql("taxc", "insert into t_tctb_categoryinfo (fid, fentryid, ftaxtype, fdeadline) values (1, 1, 'xfs', '3'), (2, 2, 'zzs', 'M')",
                "insert into t_tctb_xfs_entry (fid, fentryid, fperiod, fdatasource) values (1, 11, null, '0'), (1, 12, null, '1'), (1, 13, 'Y', '3'), (2, 21, null, '0')");
        assertEquals("taxc-XfsEntityUpgradeService succ", run(new XfsEntityUpgradeService()).getLog());
        assertEquals("[3-2, null-1, 3-2, null-0]", col("select coalesce(fperiod, 'null') || '-' || fdatasource from t_tctb_xfs_entry order by fentryid"));
    }
}
