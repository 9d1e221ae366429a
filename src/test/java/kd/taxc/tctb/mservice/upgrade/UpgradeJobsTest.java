package kd.taxc.tctb.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upgrade jobs U1-U8, U10 run the way the upgrade runner runs them, on rows put into their tables first.
 */
public class UpgradeJobsATest {

    private static UpgradeResult run(IUpgradeService service) {
        return service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
    }

    /** Empties the tables, then inserts the values row by row: "table(a,b)" takes two values a row. */
    static void seed(String route, String tableWithColumns, Object... values) {
        String table = tableWithColumns.substring(0, tableWithColumns.indexOf('('));
        DB.execute(DBRoute.of(route), "delete from " + table);
        int cols = tableWithColumns.split(",").length;
        List<Object[]> params = new ArrayList<>();
        for (int i = 0; i < values.length; i += cols) {
            params.add(Arrays.copyOfRange(values, i, i + cols));
        }
        String marks = String.join(",", Collections.nCopies(cols, "?"));
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of(route), "insert into " + tableWithColumns + " values (" + marks + ")", params);
        }
    }

    /** Rows of a query, each as its values joined by "|". */
    private static List<String> rows(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, rs -> {
            List<String> out = new ArrayList<>();
            int n = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                StringBuilder b = new StringBuilder();
                for (int i = 1; i <= n; i++) {
                    b.append(i > 1 ? "|" : "").append(rs.getString(i));
                }
                out.add(b.toString());
            }
            return out;
        });
    }

    @Test
    public void customDataSourceCopiesAccessMapsOnce() {
        seed("taxc", "t_tctb_datasource_entry(fid,fentryid,faccessmap)", 1L, 11L, 101L, 1L, 12L, 0L, 1L, 13L, null, 2L, 14L, 104L);
        seed("taxc", "t_tctb_datasource_orgmap(fpkid,fentryid,fbasedataid)", 14L, 14L, 104L);
        UpgradeResult result = run(new CustomDataSourceUpgradeService());
        run(new CustomDataSourceUpgradeService());
        assertTrue(result.getErrorInfo(), result.isSuccess());
        assertEquals(Arrays.asList("11|11|101", "14|14|104"),
                rows("taxc", "select fpkid,fentryid,fbasedataid from t_tctb_datasource_orgmap order by fentryid"));
    }

    @Test
    public void dataSourceEditFillsRealNamesFromMetadata() {
        seed("taxc", "t_tctb_datasource(fid,fentityname,fsubentityname,fentityrealname,fsubrealname)",
                1L, "bos_org", null, null, null,
                2L, "tctb_custom_datasource", "entryentity", " ", " ",
                3L, "tctb_custom_datasource", "bos_org", null, null,
                4L, "no_such_entity", null, null, null);
        UpgradeResult result = run(new DataSourceEditUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals("升级成功：4", result.getLog());
        assertEquals(Arrays.asList("1|行政组织| ", "2|自定义数据源|自定义数据源.数据源分录", "3|自定义数据源|自定义数据源.行政组织", "4|null|null"),
                rows("taxc", "select fid,fentityrealname,fsubrealname from t_tctb_datasource order by fid"));
    }

    @Test
    public void bizsubNameGetsSubPropertyPrefixOnce() {
        DynamicObject child = dataSource("1", "金额", "数据源分录.税额");
        child.getDynamicObjectCollection("entryentity").addNew().set("bizsubname", "名称");
        DynamicObject notChild = dataSource("0", "金额");
        SaveServiceHelper.save(new DynamicObject[]{child, notChild});
        UpgradeResult result = run(new DataSourceEntryBizsubNameUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("数据源分录.金额", "数据源分录.税额", "名称"), bizsubNames(child));
        assertEquals(Collections.singletonList("金额"), bizsubNames(notChild));
    }

    private static DynamicObject dataSource(String ischild, String... bizsubnames) {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("tctb_custom_datasource");
        ds.set("entityname", "tctb_custom_datasource");
        ds.set("subname", "entryentity");
        ds.set("ischild", ischild);
        for (String name : bizsubnames) {
            DynamicObject entry = ds.getDynamicObjectCollection("entryentity").addNew();
            entry.set("fieldsubname", "entryentity");
            entry.set("bizsubname", name);
        }
        return ds;
    }

    private static List<String> bizsubNames(DynamicObject ds) {
        DynamicObjectCollection entries = BusinessDataServiceHelper.loadSingle(ds.getPkValue(), "tctb_custom_datasource")
                .getDynamicObjectCollection("entryentity");
        List<String> names = new ArrayList<>();
        entries.forEach(e -> names.add(e.getString("bizsubname")));
        return names;
    }

    @Test
    public void peekRulesReplaceTaxTypesAndRerunKeepsThem() {
        seed("taxc", "t_tctb_datasource_pekrule(fid,fnumber)", 201L, "zzsybnsr", 202L, "zzsxgmnsr", 203L, "qysds");
        seed("taxc", "t_tctb_datasource_configs(fid,ftaxtype)", 1L, ",zzs,qysds,", 2L, "xfs", 3L, ",unknown,", 4L, null);
        seed("taxc", "t_tctb_datasource_pkrules(fpkid,fid,fbasedataid)", 9L, 1L, 999L);
        UpgradeResult result = run(new DataSourcePeekRuleUpgradeService());
        assertTrue(result.isSuccess());
        assertTrue(result.getLog(), result.getLog().contains("newkey=[xfs]") && result.getLog().contains("oldkey=[unknown]"));
        List<String> migrated = Arrays.asList("1|201", "1|202", "1|203");
        String pkrules = "select fid,fbasedataid from t_tctb_datasource_pkrules order by fid,fbasedataid";
        assertEquals(migrated, rows("taxc", pkrules));
        assertEquals(Arrays.asList("1|  ", "2|  ", "3|  ", "4|null"),
                rows("taxc", "select fid,ftaxtype from t_tctb_datasource_configs order by fid"));
        // the second run finds the old values blank: it neither clears nor rewrites the rules
        run(new DataSourcePeekRuleUpgradeService());
        assertEquals(migrated, rows("taxc", pkrules));
    }

    @Test
    public void peekRuleUpgradeStopsWithoutRules() {
        seed("taxc", "t_tctb_datasource_pekrule(fid,fnumber)");
        seed("taxc", "t_tctb_datasource_configs(fid,ftaxtype)", 1L, "qysds");
        UpgradeResult result = run(new DataSourcePeekRuleUpgradeService());
        assertTrue(result.isSuccess() && result.getLog().contains("数据不存在"));
        assertEquals(Collections.singletonList("1|qysds"), rows("taxc", "select fid,ftaxtype from t_tctb_datasource_configs"));
    }

    @Test
    public void mulLanguageRowsRebuiltFromEntries() {
        seed("taxc", "t_tctb_datasource_entry(fid,fentryid,fbizsubname)", 1L, 21L, "金额", 1L, 22L, "税额");
        seed("taxc", "t_tctb_datasource_entry_l(fpkid,fentryid,flocaleid,fbizsubname)", "a", 21L, "zh_CN", "旧", "b", 21L, "en_US", "Amount");
        UpgradeResult result = run(new NewDatasourceEntryMulLanguageTableUpgradeService());
        assertTrue(result.getLog(), result.isSuccess());
        assertEquals(Arrays.asList("21|en_US|Amount", "21|zh_CN|金额", "22|zh_CN|税额"), rows("taxc",
                "select fentryid,flocaleid,fbizsubname from t_tctb_datasource_entry_l order by fentryid,flocaleid"));
    }

    @Test
    public void orgMapEntityReusesOrCreatesFlexProperty() {
        seed("sys", "t_bas_flex_property(fid,fentryid,fmasterid,findex,fflexfield,fnumber,fname,fstatus,fenable,fvaluetype,fvaluesource)",
                1L, 500L, 500L, 41L, "f000041", "taxorg", "税务组织", "C", "1", "1", "bos_org");
        seed("sys", "t_bas_flex_property_l(fpkid,fentryid,flocaleid,fname)");
        seed("taxc", "t_tctb_orgmapentity(fid,fnumber,fname,fstatus,fenable,fmapobject,fcreatorid,fmapobjectnew)",
                1L, "taxorg", "税务组织", "C", "1", "bos_org", "100", null,
                2L, "taxorg", "税务组织", "C", "1", "bd_customer", "100", 0L,
                3L, "dept", "部门", "C", "1", "bos_adminorg", "100", 7L,
                4L, "taxorg", "税务组织", "C", "1", "bd_customer", "100", null);
        UpgradeResult result = run(new OrgMapEntityUpgradeService());
        assertTrue(result.getErrorInfo(), result.isSuccess());
        assertEquals("升级成功：3", result.getLog());
        List<String> created = rows("sys", "select fentryid,fmasterid,findex,fflexfield,fid,fcreatorid,fstatus,fenable,fvaluetype"
                + " from t_bas_flex_property where fnumber = 'taxorg1' and fname = '税务组织1' and fvaluesource = 'bd_customer'");
        assertEquals(1, created.size());
        String id = created.get(0).split("\\|")[0];
        assertEquals(id + "|" + id + "|42|f000042|1|100|C|1|1", created.get(0));
        assertEquals(Collections.singletonList(id + "|zh_CN|税务组织1"), rows("sys", "select fentryid,flocaleid,fname from t_bas_flex_property_l"));
        // rows 2 and 4 share a mapping object: both are linked to the one new property
        assertEquals(Arrays.asList("1|500", "2|" + id, "3|7", "4|" + id), rows("taxc", "select fid,fmapobjectnew from t_tctb_orgmapentity order by fid"));
    }

    @Test
    public void provisionPlanEntriesFromBusinessDimensions() {
        seed("taxc", "t_itp_proviston_plan(fid,fnumber)", 1L, "P1", 2L, "P2", 3L, "P3");
        seed("taxc", "t_tctb_business_dimension(fid,fbasedataid)", 1L, 11L, 1L, 12L, 2L, 13L, 3L, 11L);
        seed("taxc", "t_tctb_orgmapentity(fid,fmapobjectnew)", 11L, 501L, 12L, 0L, 13L, 503L);
        seed("taxc", "t_itp_proviston_plan_e(fid,fentryid,forgmap,ffzproperty)", 3L, 1L, 11L, 999L);
        UpgradeResult result = run(new ProvisionPlanUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals(Arrays.asList("1|11|501", "2|13|503", "3|11|999"),
                rows("taxc", "select fid,forgmap,ffzproperty from t_itp_proviston_plan_e order by fid"));
    }

    /** An app's upgrade with one condition: the preset VAT rules, shared with the orgs of the VAT plan shares. */
    static class VatSharePlanUpgrade extends ProvisionRuleSharePlanUpgradeMServiceImpl {
        @Override
        protected List<ProvisionRuleUpgradeCondition> getUpgradeConditions() {
            ProvisionRuleUpgradeCondition condition = new ProvisionRuleUpgradeCondition();
            condition.setNumber("GX001");
            condition.setName("增值税共享");
            condition.setTaxtype(Collections.singletonList(1001L));
            return Collections.singletonList(condition);
        }
    }

    @Test
    public void sharePlanFromPresetRulesThenStops() {
        seed("taxc", "t_itp_proviston_item(fid,ftaxtype,ftaxsystem)", 31L, 1001L, 1L, 32L, 1001L, 1L, 33L, 2002L, 1L);
        seed("taxc", "t_tctb_jtgz_rules(fid,fissystem,fprovistonitem)", 41L, "1", 31L, 42L, "1", 32L, 43L, "0", 31L, 44L, "1", 33L);
        seed("taxc", "t_itp_proviston_plan(fid,ftaxtype)", 51L, 1001L, 52L, 2002L);
        seed("taxc", "t_tctb_jtfashare(fid)", 61L, 62L);
        seed("taxc", "t_tctb_jtfashare_rules(fid,frule)", 61L, 51L, 62L, 52L);
        seed("taxc", "t_tctb_jtfashare_orgs(fid,forg)", 61L, 701L, 61L, 702L, 62L, 703L);
        UpgradeResult result = run(new VatSharePlanUpgrade());
        assertTrue(result.isSuccess());
        assertEquals("升级成功。", result.getLog());
        long user = RequestContext.get().getCurrUserId();
        List<String> plan = rows("taxc", "select fid,fnumber,fname,fstatus,fenable,fcreatorid,fmasterid from t_tctb_jtgz_shareplan");
        String id = plan.get(0).split("\\|")[0];
        assertEquals(Collections.singletonList(id + "|GX001|增值税共享|C|1|" + user + "|" + id), plan);
        assertEquals(Collections.singletonList(id + "|zh_CN|增值税共享"), rows("taxc", "select fid,flocaleid,fname from t_tctb_jtgz_shareplan_l"));
        assertEquals(Arrays.asList("41", "42"), rows("taxc", "select frule from t_tctb_jtgzshare_rules order by frule"));
        assertEquals(Arrays.asList("701", "702"), rows("taxc", "select forg from t_tctb_jtgzshare_orgs order by forg"));
        // the preset rules are shared now: a second run stops before writing another plan
        assertTrue(run(new VatSharePlanUpgrade()).getLog().contains("升级中止"));
        assertEquals(1, rows("taxc", "select fid from t_tctb_jtgz_shareplan").size());
    }

    @Test
    public void taxMainSetToEntityByOrgPattern() {
        DynamicObject legal = pattern("1");
        DynamicObject other = pattern("3");
        SaveServiceHelper.save(new DynamicObject[]{org("A", legal), org("B", other), org("C", legal)});
        seed("taxc", "t_tctb_tax_main(fid,fnumber,fisinitial,fisentity)",
                1L, "A", null, null, 2L, "B", "0", "0", 3L, "C", "1", "0", 4L, "D", null, null);
        UpgradeResult result = run(new TaxInfoIsEntityUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals("更新是否实体开关成功。", result.getLog());
        assertEquals(Arrays.asList("1|1|1", "2|0|0", "3|1|0", "4|null|null"),
                rows("taxc", "select fid,fisinitial,fisentity from t_tctb_tax_main order by fid"));
    }

    private static DynamicObject pattern(String type) {
        DynamicObject pattern = BusinessDataServiceHelper.newDynamicObject("bos_org_pattern");
        pattern.set("patterntype", type);
        SaveServiceHelper.save(new DynamicObject[]{pattern});
        return pattern;
    }

    private static DynamicObject org(String number, DynamicObject pattern) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("orgpattern", pattern);
        return org;
    }
}
