/*
 * Runs each tctb upgrade service the way the upgrade runner does, through
 * beforeExecuteSqlWithResult with fixed version, app, route and script arguments, or
 * afterExecuteSqlWithResult for the resident type service. Before a run the test puts rows
 * straight into the service's tables with seed or saves entities with save. rows and col read the
 * tables back as strings, so each expectation is one list literal. run asserts success, which is
 * why the test expecting a failure calls its service directly, and several tests run a service
 * twice to show the rerun adds or changes nothing.
 */
package kd.taxc.tctb.mservice.upgrade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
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
 * Each upgrade service run as the upgrade runner runs it, on rows put into its tables first.
 */
public class UpgradeJobsTest {

    /**
     * seed with no values only deletes: the tax main and category tables are seeded by many tests
     * with different column sets, and the category test first expects a run over empty tables, so
     * both start empty before every test.
     */
    @Before
    public void clearSharedTables() {
        seed("taxc", "t_tctb_tax_main(fid)");
        seed("taxc", "t_tctb_categoryinfo(fid)");
    }

    /** First column of every row, as text. */
    private static String col(String route, String query, Object... params) {
        // Reads column 1 alone; the list's toString gives results such as [a, b], with null shown
        // as null and no rows as [].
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
        // Asserts success so each test can go on to read the log; the arguments are the same for
        // every service.
        UpgradeResult result = service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertTrue(result.isSuccess());
        return result;
    }

    /**
     * fieldValues alternate field name and value, each pair set on the new entity before it is
     * saved.
     */
    private static void save(String entity, long id, Object... fieldValues) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        obj.set("id", id);
        for (int i = 0; i < fieldValues.length; i += 2) {
            obj.set((String) fieldValues[i], fieldValues[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /** Empties the tables, then inserts the values row by row: "table(a,b)" takes two values a row. */
    private static void seed(String route, String tableWithColumns, Object... values) {
        // The table name is everything before the parenthesis and the column count is the number
        // of comma-separated parts, so t(fid) counts 1 and t(a,b) counts 2.
        String table = tableWithColumns.substring(0, tableWithColumns.indexOf('('));
        DB.execute(DBRoute.of(route), "delete from " + table);
        int cols = tableWithColumns.split(",").length;
        List<Object[]> params = new ArrayList<>();
        // Values are cut into rows of cols values; if their count is not a multiple of cols,
        // copyOfRange pads the last row with nulls, so t(a,b) with 1, 2, 3 inserts (1, 2) and (3,
        // null).
        for (int i = 0; i < values.length; i += cols) {
            params.add(Arrays.copyOfRange(values, i, i + cols));
        }
        String marks = String.join(",", Collections.nCopies(cols, "?"));
        // With no values the table is only emptied, which clearSharedTables relies on.
        if (!params.isEmpty()) {
            DB.executeBatch(DBRoute.of(route), "insert into " + tableWithColumns + " values (" + marks + ")", params);
        }
    }

    /** Rows of a query, each as its values joined by "|". */
    private static List<String> rows(String route, String sql) {
        return DB.query(DBRoute.of(route), sql, rs -> {
            List<String> out = new ArrayList<>();
            // The column count comes from the result metadata, so any select works; null values
            // appear as the text null.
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
        // Entry 11 has access map 101, entry 12 has 0, entry 13 none, and entry 14 is already
        // mapped; a map row is expected only for 11, keyed by its entry id.
        seed("taxc", "t_tctb_datasource_entry(fid,fentryid,faccessmap)", 1L, 11L, 101L, 1L, 12L, 0L, 1L, 13L, null, 2L, 14L, 104L);
        seed("taxc", "t_tctb_datasource_orgmap(fpkid,fentryid,fbasedataid)", 14L, 14L, 104L);
        UpgradeResult result = run(new CustomDataSourceUpgradeService());
        // The second run must find entry 11 mapped and insert nothing, which the exact two-row
        // list checks.
        run(new CustomDataSourceUpgradeService());
        assertTrue(result.getErrorInfo(), result.isSuccess());
        assertEquals(Arrays.asList("11|11|101", "14|14|104"),
                rows("taxc", "select fpkid,fentryid,fbasedataid from t_tctb_datasource_orgmap order by fentryid"));
    }

    @Test
    public void dataSourceEditFillsRealNamesFromMetadata() {
        // Row 1 has an entity alone, row 2 an entity with its entry entity, row 3 a sub name that
        // is another entity, row 4 an entity that does not exist.
        seed("taxc", "t_tctb_datasource(fid,fentityname,fsubentityname,fentityrealname,fsubrealname)",
                1L, "bos_org", null, null, null,
                2L, "tctb_custom_datasource", "entryentity", " ", " ",
                3L, "tctb_custom_datasource", "bos_org", null, null,
                4L, "no_such_entity", null, null, null);
        UpgradeResult result = run(new DataSourceEditUpgradeService());
        assertTrue(result.isSuccess());
        // The log counts all four rows, even row 4 whose names stay null because no metadata was
        // found. Real names are the entity display names, the sub real name being entity and sub
        // names joined by a dot, written blank when there is no sub entity.
        assertEquals("升级成功：4", result.getLog());
        assertEquals(Arrays.asList("1|行政组织| ", "2|自定义数据源|自定义数据源.数据源分录", "3|自定义数据源|自定义数据源.行政组织", "4|null|null"),
                rows("taxc", "select fid,fentityrealname,fsubrealname from t_tctb_datasource order by fid"));
    }

    @Test
    public void bizsubNameGetsSubPropertyPrefixOnce() {
        // A child data source with one unprefixed entry and one already prefixed; the extra entry
        // added next has no fieldsubname.
        DynamicObject child = dataSource("1", "金额", "数据源分录.税额");
        child.getDynamicObjectCollection("entryentity").addNew().set("bizsubname", "名称");
        DynamicObject notChild = dataSource("0", "金额");
        SaveServiceHelper.save(new DynamicObject[]{child, notChild});
        UpgradeResult result = run(new DataSourceEntryBizsubNameUpgradeService());
        assertTrue(result.isSuccess());
        // The unprefixed entry gains the entry entity's display name as prefix, the prefixed one
        // is not prefixed twice, and the entry without fieldsubname keeps its name.
        assertEquals(Arrays.asList("数据源分录.金额", "数据源分录.税额", "名称"), bizsubNames(child));
        // With ischild 0 the entries are left as they were.
        assertEquals(Collections.singletonList("金额"), bizsubNames(notChild));
    }

    /**
     * Every entry points at the entryentity sub property, so each can be prefixed when ischild is
     * 1.
     */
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
        // Rule numbers the tax type codes are matched against: zzs occurs in two numbers and qysds
        // in one.
        seed("taxc", "t_tctb_datasource_pekrule(fid,fnumber)", 201L, "zzsybnsr", 202L, "zzsxgmnsr", 203L, "qysds");
        // Configs store tax types as comma-wrapped lists; config 2 holds a code no rule matches, 3
        // an unknown code and 4 none.
        seed("taxc", "t_tctb_datasource_configs(fid,ftaxtype)", 1L, ",zzs,qysds,", 2L, "xfs", 3L, ",unknown,", 4L, null);
        // An old rule row of config 1 that the migration must replace.
        seed("taxc", "t_tctb_datasource_pkrules(fpkid,fid,fbasedataid)", 9L, 1L, 999L);
        UpgradeResult result = run(new DataSourcePeekRuleUpgradeService());
        assertTrue(result.isSuccess());
        // The log names the values that matched no rule, xfs and unknown.
        assertTrue(result.getLog(), result.getLog().contains("newkey=[xfs]") && result.getLog().contains("oldkey=[unknown]"));
        List<String> migrated = Arrays.asList("1|201", "1|202", "1|203");
        String pkrules = "select fid,fbasedataid from t_tctb_datasource_pkrules order by fid,fbasedataid";
        // Config 1's old rule 999 is gone, replaced by the three rules its codes match.
        assertEquals(migrated, rows("taxc", pkrules));
        // Every non-null tax type is overwritten with two blanks once processed, even when no rule
        // matched; the null one is left.
        assertEquals(Arrays.asList("1|  ", "2|  ", "3|  ", "4|null"),
                rows("taxc", "select fid,ftaxtype from t_tctb_datasource_configs order by fid"));
        // the second run finds the old values blank: it neither clears nor rewrites the rules
        run(new DataSourcePeekRuleUpgradeService());
        assertEquals(migrated, rows("taxc", pkrules));
    }

    @Test
    public void peekRuleUpgradeStopsWithoutRules() {
        // An empty rule table stops the upgrade with a success result and a not-found log before
        // any config is touched.
        seed("taxc", "t_tctb_datasource_pekrule(fid,fnumber)");
        seed("taxc", "t_tctb_datasource_configs(fid,ftaxtype)", 1L, "qysds");
        UpgradeResult result = run(new DataSourcePeekRuleUpgradeService());
        assertTrue(result.isSuccess() && result.getLog().contains("数据不存在"));
        assertEquals(Collections.singletonList("1|qysds"), rows("taxc", "select fid,ftaxtype from t_tctb_datasource_configs"));
    }

    @Test
    public void mulLanguageRowsRebuiltFromEntries() {
        // Entries 21 and 22 carry their names in the main entry table; 21 already has a stale
        // zh_CN row and an en_US one.
        seed("taxc", "t_tctb_datasource_entry(fid,fentryid,fbizsubname)", 1L, 21L, "金额", 1L, 22L, "税额");
        seed("taxc", "t_tctb_datasource_entry_l(fpkid,fentryid,flocaleid,fbizsubname)", "a", 21L, "zh_CN", "旧", "b", 21L, "en_US", "Amount");
        UpgradeResult result = run(new NewDatasourceEntryMulLanguageTableUpgradeService());
        assertTrue(result.getLog(), result.isSuccess());
        // Each entry's zh_CN row is rebuilt from fbizsubname, replacing the stale text, while the
        // en_US row is kept and entry 22 gains its first row.
        assertEquals(Arrays.asList("21|en_US|Amount", "21|zh_CN|金额", "22|zh_CN|税额"), rows("taxc",
                "select fentryid,flocaleid,fbizsubname from t_tctb_datasource_entry_l order by fentryid,flocaleid"));
    }

    @Test
    public void orgMapEntityReusesOrCreatesFlexProperty() {
        // An existing flex property numbered taxorg over bos_org, at index 41 with flex field
        // f000041.
        seed("sys", "t_bas_flex_property(fid,fentryid,fmasterid,findex,fflexfield,fnumber,fname,fstatus,fenable,fvaluetype,fvaluesource)",
                1L, 500L, 500L, 41L, "f000041", "taxorg", "税务组织", "C", "1", "1", "bos_org");
        seed("sys", "t_bas_flex_property_l(fpkid,fentryid,flocaleid,fname)");
        // Row 1 maps bos_org with no new id, row 2 maps bd_customer with 0, row 3 already has one,
        // and row 4 maps bd_customer with none.
        seed("taxc", "t_tctb_orgmapentity(fid,fnumber,fname,fstatus,fenable,fmapobject,fcreatorid,fmapobjectnew)",
                1L, "taxorg", "税务组织", "C", "1", "bos_org", "100", null,
                2L, "taxorg", "税务组织", "C", "1", "bd_customer", "100", 0L,
                3L, "dept", "部门", "C", "1", "bos_adminorg", "100", 7L,
                4L, "taxorg", "税务组织", "C", "1", "bd_customer", "100", null);
        UpgradeResult result = run(new OrgMapEntityUpgradeService());
        assertTrue(result.getErrorInfo(), result.isSuccess());
        // Three rows are updated: row 1 reuses the existing bos_org property 500, rows 2 and 4
        // take one new property, and row 3 keeps 7.
        assertEquals("升级成功：3", result.getLog());
        List<String> created = rows("sys", "select fentryid,fmasterid,findex,fflexfield,fid,fcreatorid,fstatus,fenable,fvaluetype"
                + " from t_bas_flex_property where fnumber = 'taxorg1' and fname = '税务组织1' and fvaluesource = 'bd_customer'");
        assertEquals(1, created.size());
        String id = created.get(0).split("\\|")[0];
        // The new property takes the index after the highest, 41 becoming 42 with flex field
        // f000042, uses its id as entry and master id, takes the creator of the map row, and gets
        // number and name with suffix 1 because taxorg is taken.
        assertEquals(id + "|" + id + "|42|f000042|1|100|C|1|1", created.get(0));
        assertEquals(Collections.singletonList(id + "|zh_CN|税务组织1"), rows("sys", "select fentryid,flocaleid,fname from t_bas_flex_property_l"));
        // rows 2 and 4 share a mapping object: both are linked to the one new property
        assertEquals(Arrays.asList("1|500", "2|" + id, "3|7", "4|" + id), rows("taxc", "select fid,fmapobjectnew from t_tctb_orgmapentity order by fid"));
    }

    @Test
    public void provisionPlanEntriesFromBusinessDimensions() {
        // Plans 1 and 3 reference org map 11, plan 1 also map 12 and plan 2 map 13; map 12 has no
        // new property id.
        seed("taxc", "t_itp_proviston_plan(fid,fnumber)", 1L, "P1", 2L, "P2", 3L, "P3");
        seed("taxc", "t_tctb_business_dimension(fid,fbasedataid)", 1L, 11L, 1L, 12L, 2L, 13L, 3L, 11L);
        seed("taxc", "t_tctb_orgmapentity(fid,fmapobjectnew)", 11L, 501L, 12L, 0L, 13L, 503L);
        // Plan 3 already holds an entry for map 11 with its own property, which must survive.
        seed("taxc", "t_itp_proviston_plan_e(fid,fentryid,forgmap,ffzproperty)", 3L, 1L, 11L, 999L);
        UpgradeResult result = run(new ProvisionPlanUpgradeService());
        assertTrue(result.isSuccess());
        // Each plan gains one entry per dimension whose map has a nonzero property id, that id
        // going into ffzproperty; map 12 is skipped and plan 3's entry is neither replaced nor
        // duplicated.
        assertEquals(Arrays.asList("1|11|501", "2|13|503", "3|11|999"),
                rows("taxc", "select fid,forgmap,ffzproperty from t_itp_proviston_plan_e order by fid"));
    }

    /** An app's upgrade with one condition: the preset VAT rules, shared with the orgs of the VAT plan shares. */
    static class VatSharePlanUpgrade extends ProvisionRuleSharePlanUpgradeMServiceImpl {
        @Override
        protected List<ProvisionRuleUpgradeCondition> getUpgradeConditions() {
            // The service takes its conditions from this override: here a single one with number
            // GX001, a name and tax type 1001.
            ProvisionRuleUpgradeCondition condition = new ProvisionRuleUpgradeCondition();
            condition.setNumber("GX001");
            condition.setName("增值税共享");
            condition.setTaxtype(Collections.singletonList(1001L));
            return Collections.singletonList(condition);
        }
    }

    @Test
    public void sharePlanFromPresetRulesThenStops() {
        // Items 31 and 32 are of tax type 1001, item 33 of 2002.
        seed("taxc", "t_itp_proviston_item(fid,ftaxtype,ftaxsystem)", 31L, 1001L, 1L, 32L, 1001L, 1L, 33L, 2002L, 1L);
        // Rules 41 and 42 are system rules on 1001 items; 43 is not a system rule and 44 is on a
        // 2002 item, so neither qualifies.
        seed("taxc", "t_tctb_jtgz_rules(fid,fissystem,fprovistonitem)", 41L, "1", 31L, 42L, "1", 32L, 43L, "0", 31L, 44L, "1", 33L);
        seed("taxc", "t_itp_proviston_plan(fid,ftaxtype)", 51L, 1001L, 52L, 2002L);
        seed("taxc", "t_tctb_jtfashare(fid)", 61L, 62L);
        seed("taxc", "t_tctb_jtfashare_rules(fid,frule)", 61L, 51L, 62L, 52L);
        // Share 61 holds plan 51 of tax type 1001 with orgs 701 and 702; share 62 holds the 2002
        // plan with org 703.
        seed("taxc", "t_tctb_jtfashare_orgs(fid,forg)", 61L, 701L, 61L, 702L, 62L, 703L);
        UpgradeResult result = run(new VatSharePlanUpgrade());
        assertTrue(result.isSuccess());
        assertEquals("升级成功。", result.getLog());
        long user = RequestContext.get().getCurrUserId();
        List<String> plan = rows("taxc", "select fid,fnumber,fname,fstatus,fenable,fcreatorid,fmasterid from t_tctb_jtgz_shareplan");
        String id = plan.get(0).split("\\|")[0];
        // One audited, enabled plan is written with the condition's number and name, the current
        // user as creator and its own id as master id.
        assertEquals(Collections.singletonList(id + "|GX001|增值税共享|C|1|" + user + "|" + id), plan);
        assertEquals(Collections.singletonList(id + "|zh_CN|增值税共享"), rows("taxc", "select fid,flocaleid,fname from t_tctb_jtgz_shareplan_l"));
        // The qualifying rules 41 and 42 are shared, with the orgs of the share whose plan has tax
        // type 1001.
        assertEquals(Arrays.asList("41", "42"), rows("taxc", "select frule from t_tctb_jtgzshare_rules order by frule"));
        assertEquals(Arrays.asList("701", "702"), rows("taxc", "select forg from t_tctb_jtgzshare_orgs order by forg"));
        // the preset rules are shared now: a second run stops before writing another plan
        assertTrue(run(new VatSharePlanUpgrade()).getLog().contains("升级中止"));
        // The plan count stays one after the aborted rerun.
        assertEquals(1, rows("taxc", "select fid from t_tctb_jtgz_shareplan").size());
    }

    @Test
    public void taxMainSetToEntityByOrgPattern() {
        // Pattern type 1 for orgs A and C, type 3 for B; tax main D has no org.
        DynamicObject legal = pattern("1");
        DynamicObject other = pattern("3");
        SaveServiceHelper.save(new DynamicObject[]{org("A", legal), org("B", other), org("C", legal)});
        // A has no flags, while B and C already have them.
        seed("taxc", "t_tctb_tax_main(fid,fnumber,fisinitial,fisentity)",
                1L, "A", null, null, 2L, "B", "0", "0", 3L, "C", "1", "0", 4L, "D", null, null);
        UpgradeResult result = run(new TaxInfoIsEntityUpgradeService());
        assertTrue(result.isSuccess());
        assertEquals("更新是否实体开关成功。", result.getLog());
        // A, with blank flags and an org of pattern 1, gets both flags set to 1; C keeps its
        // values despite pattern 1, B keeps its own, and D without an org stays null.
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

    @Test
    public void taxCategoryCopiesEntriesIntoOneVersionPerOrg() {
        // Over empty tables the service logs that it had nothing to handle.
        assertEquals("handler data is empty", run(new TaxCategoryUpgradeService()).getLog());
        // Tax mains 1 and 3 both belong to org 11, main 2 to org 12.
        seed("taxc", "t_tctb_tax_main(fid,forgid)", 1L, 11L, 2L, 12L, 3L, 11L);
        // Main 1 has a disabled qtsf category and main 2 an enabled hjbhs one; main 3 has no
        // category row.
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fenable)", 1L, 1L, "qtsf", "0", 2L, 2L, "hjbhs", "1");
        seed("taxc", "t_tctb_qtsf_entry(fid,fentryid,fcollectitem,ftaxperiod)", 1L, 101L, 5L, "M", 1L, 102L, 6L, "Q", 3L, 301L, 7L, "Y");
        seed("taxc", "t_tctb_hjbhs_entry(fid,fentryid,fnumber,facsb)", 2L, 201L, "P1", "1", 2L, 202L, "P2", null);
        // A change record for main 2's hjbhs category supplies modifier 99.
        seed("taxc", "t_tctb_tax_change_record(fmaintableid,ftype,fmodifier)", "2", "hjbhs", 99L);
        assertEquals("handler data success", run(new TaxCategoryUpgradeService()).getLog());
        // tax main 3 is a second one of org 11: no second header, none of its entries
        assertEquals("[11-0-0]", col("select forg || '-' || fenable || '-' || fmodifier from t_tctb_tax_ver_qtsf"));
        // Main 1's entries are copied under the single qtsf header of org 11 in order, fseq
        // counting from 1; with no change record for it, that header's modifier is 0.
        assertEquals("[1-5-M, 2-6-Q]", col("select e.fseq || '-' || e.fcollectitem || '-' || e.ftaxperiod from t_tctb_tax_ver_qtsf_e e"
                + " join t_tctb_tax_ver_qtsf h on h.fid = e.fid order by e.fseq"));
        // The hjbhs header takes org 12, enable 1 and modifier 99, with facsb 1 and a blank
        // pollutant type.
        assertEquals("[12-1-99-1- ]", col("select forg || '-' || fenable || '-' || fmodifier || '-' || facsb || '-' || fpollutanttype from t_tctb_tax_ver_hjbhs"));
        assertEquals("[P1, P2]", col("select e.fnumber from t_tctb_tax_ver_hjbhs_e e join t_tctb_tax_ver_hjbhs h on h.fid = e.fid order by e.fseq"));
        // a second run finds both orgs already versioned and adds nothing
        run(new TaxCategoryUpgradeService());
        // Header and entry counts of 1, 2, 1, 2 after the rerun show nothing was copied twice.
        assertEquals("[1, 2, 1, 2]", col("select (select count(*) from t_tctb_tax_ver_qtsf) union all select (select count(*) from t_tctb_tax_ver_qtsf_e)"
                + " union all select (select count(*) from t_tctb_tax_ver_hjbhs) union all select (select count(*) from t_tctb_tax_ver_hjbhs_e)"));
    }

    @Test
    public void regulatedAreaMovesToOrgAttrRowsOnce() {
        // Mains 1 and 2 carry areas 5 and 7; main 3 has 0.
        seed("taxc", "t_tctb_tax_main(fid,fregulatedareas)", 1L, 5L, 2L, 7L, 3L, 0L);
        run(new TaxMainInfoOrgAttrUpgradeService());
        // Each nonzero area becomes one orgattr row and the source field is set to 0, so the
        // second run finds nothing left to move.
        run(new TaxMainInfoOrgAttrUpgradeService());
        assertEquals("[1-5, 2-7]", col("select fid || '-' || fbasedataid from t_tctb_tax_main_orgattr order by fid"));
        assertEquals("[0, 0, 0]", col("select fregulatedareas from t_tctb_tax_main"));
    }

    @Test
    public void blankResidentTypeFollowsRegisterType() {
        // Register types 355, 100 and 359 for mains 1, 2 and 3.
        seed("taxc", "t_tctb_tax_main(fid,fregistertype)", 1L, 355L, 2L, 100L, 3L, 359L);
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fresidenttype)",
                1L, 11L, "qysds", " ", 2L, 21L, "qysds", null, 3L, 31L, "qysds", "jmqy", 3L, 32L, "zzs", null);
        // This service does its work in the after-SQL step, so that step is called directly.
        UpgradeResult result = new TaxMainResidenttypeFieldUpgradeService().afterExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertTrue(result.isSuccess());
        // The blank and null qysds entries of mains 1 and 2 are filled, fjmqy for register type
        // 355 and jmqy for 100; main 3's set entry and the zzs entry stay as they were.
        assertEquals("[fjmqy, jmqy, jmqy, null]", col("select fresidenttype from t_tctb_categoryinfo order by fentryid"));
    }

    @Test
    public void taxOrgEntryIsTheEntryOfTheSameOrgAndTaxationSystem() {
        // Main 1 (org 11, system 1) has entry id 0 and main 2 (org 12) null; main 3 already has
        // 555 and main 4's org 13 has no tax org.
        seed("taxc", "t_tctb_tax_main(fid,ftaxorg,ftaxationsys,ftaxorgentryid)", 1L, 11L, 1L, 0L, 2L, 12L, 1L, null, 3L, 11L, 1L, 555L, 4L, 13L, 1L, 0L);
        seed("sys", "t_bastax_taxorg(fid,forgid)", 100L, 11L, 101L, 12L);
        // Tax org 100 of org 11 has entries for systems 2 and 1; tax org 101 of org 12 has one for
        // system 1.
        seed("sys", "t_bastax_taxorg_entity(fid,fentryid,ftaxationsys)", 100L, 1002L, 2L, 100L, 1001L, 1L, 101L, 1011L, 1L);
        run(new TaxMainTaxOrgEntryFieldUpgradeService());
        // Main 1 takes 1001, the entry of its own system rather than 1002; main 2 takes 1011, 555
        // is kept, and main 4 keeps 0.
        assertEquals("[1001, 1011, 555, 0]", col("select ftaxorgentryid from t_tctb_tax_main order by fid"));
    }

    @Test
    public void taxSourcesTakeTheTaxOfficeOfTheirOrgsTaxMain() {
        // Org 11's main has office 501, org 12's has 502.
        seed("taxc", "t_tctb_tax_main(fid,forgid,ftaxoffice)", 1L, 11L, 501L, 2L, 12L, 502L);
        // Two source rows of org 11 and one of org 13, which has no main, all with office 0.
        seed("taxc", "t_tdm_tds_basic_info(fid,forgid,ftaxauthoritydyo)", 1L, 11L, 0L, 2L, 11L, 0L, 5L, 13L, 0L);
        seed("taxc", "t_tdm_house_rental_info(fid,forg,ftaxauthoritydyo)", 3L, 12L, 0L);
        // A source row that already has office 777 is left alone, while the rental row of org 12
        // takes 502.
        seed("taxc", "t_tdm_fcs_basic_info(fid,forg,ftaxauthoritydyo)", 4L, 12L, 777L);
        assertEquals("更新税源数据税务机关数据成功。", run(new TaxOfficeUpgradeService()).getLog());
        assertEquals("[501, 501, 0]", col("select ftaxauthoritydyo from t_tdm_tds_basic_info order by fid"));
        assertEquals("[502, 777]", col("select ftaxauthoritydyo from t_tdm_house_rental_info union all select ftaxauthoritydyo from t_tdm_fcs_basic_info"));
        // a tax main without a tax office cannot be written to a source row: the run reports the failure
        seed("taxc", "t_tctb_tax_main(fid,forgid,ftaxoffice)", 1L, 11L, null);
        seed("taxc", "t_tdm_tds_basic_info(fid,forgid,ftaxauthoritydyo)", 1L, 11L, 0L);
        // Called directly because run asserts success and this run must fail.
        UpgradeResult failed = new TaxOfficeUpgradeService().beforeExecuteSqlWithResult("1.0", "1", "taxc", "x.sql");
        assertFalse(failed.getLog(), failed.isSuccess());
    }

    @Test
    public void provisionEntriesGetFlexValueAndTaxPlanOfTheirDraft() {
        // One enabled flex property over bd_material with flex field f000001.
        seed("sys", "t_bas_flex_property(fmasterid,fflexfield,fvaluesource,fenable)", 1L, "f000001", "bd_material", "1");
        seed("taxc", "t_itp_proviston_taxes(fid,fentitynumber)", 1L, "D1", 2L, "D2");
        // Draft D1 has accrual plan 77, draft D2 has 0.
        seed("taxc", "t_tpo_declare_main_tsd(fbillno,faccrualplan)", "D1", 77L, "D2", 0L);
        // Entry 11 has numeric dimension 900 and no flex value, 12 a non-numeric id, 21 belongs to
        // D2, and 13 already has flex value 55.
        seed("taxc", "t_tctb_taxes_entry(fid,fentryid,fbizdimensiontype,fbizdimensionid,fflexbizdims)", 1L, 11L, "bd_material", "900", null,
                1L, 12L, "bd_material", "abc", null, 2L, 21L, "bd_material", "901", 0L, 1L, 13L, "bd_material", "902", 55L);
        // Entry 11 is the one row updated, taking plan 77 from D1.
        assertEquals("update success,count:1", run(new TaxProvisionFlexUpgradeServiceImpl()).getLog());
        assertEquals("[77, null, null, null]", col("select ftaxplan from t_tctb_taxes_entry order by fentryid"));
        // Its flex value is the row whose value text holds both the flex field and the dimension
        // id, hence the LIKE on both.
        assertEquals(col("sys", "select fid from t_bas_flex_value where fvalue like ?", "%f000001%900%"),
                col("select fflexbizdims from t_tctb_taxes_entry where fentryid = ?", 11L));
    }

    @Test
    public void apitudeAndCompanyTypesMoveToNewCodes() {
        // Rows 1 to 3 carry type and company codes the service maps; row 4 has company type 99,
        // which is left as is.
        seed("taxc", "t_tctb_apitudeinfo(fid,fapitudetype,fcompanytype,fprofittype,fshanghai)",
                1L, "1", 14L, "", "0", 2L, "1", 4L, "", "0", 3L, "3", 16L, "", "0", 4L, "2", 99L, "P", "0");
        assertEquals("更新资质及企业类型成功。", run(new TaxinfoIncInfoUpgradeService()).getLog());
        // Row 1 moves type 1 to 2, row 2 moves type 1 with company 4 to type 4 and sets the
        // shanghai flag, and row 3 gets a blank profit type; the long numbers are the fixed ids
        // the service writes.
        assertEquals("[2-1072517372947991552-资质期内减按15%税率-0, 4-1073169005721730048-资质期内减按15%税率-1, 3-1074618846347790336- -0, 2-99-P-0]",
                col("select fapitudetype || '-' || fcompanytype || '-' || fprofittype || '-' || fshanghai from t_tctb_apitudeinfo order by fid"));
    }

    @Test
    public void accountingStandardCodesBecomeCriterionIds() {
        // Codes 1 and 5 map to fixed criterion ids; code 9 has no mapping and yields null.
        seed("taxc", "t_tctb_tax_main(fid,faccountingstandards)", 1L, "1", 2L, "5", 3L, "9");
        run(new TaxinfoMainUpgradeService());
        assertEquals("[1072508277482326016, 1072508277482326033, null]", col("select faccountcriterion from t_tctb_tax_main order by fid"));
    }

    @Test
    public void entityTaxMainsGetTheTaxOrganOfTheirCountyElseCity() {
        // Division full names are paths of segments, so 12 is the parent of 10 and 13, and 21 the
        // parent of 20.
        save("bd_admindivision", 10L, "fullname", "CN_GD_SZ_NS");
        save("bd_admindivision", 11L, "fullname", "CN_GD");
        save("bd_admindivision", 12L, "fullname", "CN_GD_SZ");
        save("bd_admindivision", 13L, "fullname", "CN_GD_SZ_FT");
        save("bd_admindivision", 20L, "fullname", "CN_BJ_CY");
        save("bd_admindivision", 21L, "fullname", "CN_BJ");
        // Tax organs sit at divisions 11, 12 and 21.
        seed("sys", "t_bastax_taxorgan(fid,ftaxorganaddress)", 501L, 11L, 502L, 12L, 503L, 21L);
        // A and F are entities in divisions 10 and 13 without an office, B has office 0, C is not
        // an entity, D already has 777 and E has a blank address.
        seed("taxc", "t_tctb_tax_main(fid,fnumber,fisentity,fregisteraddress,ftaxoffice)", 1L, "A", "1", "10", null,
                2L, "B", "1", "20", 0L, 3L, "C", "0", "10", null, 4L, "D", "1", "10", 777L, 5L, "E", "1", " ", null, 6L, "F", "1", "13", null);
        // With no organ at its own division, a main takes the organ of the parent division, 502
        // for A and F and 503 for B, not the one at 11 further up; C and E get none and D keeps
        // 777.
        assertEquals("纳税主体信息更新税务机关成功。", run(new TaxinfoTaxOfficeUpgradeService()).getLog());
        // A and F are in two districts of one city: both get its county office
        assertEquals("[502, 503, null, 777, null, 502]", col("select ftaxoffice from t_tctb_tax_main order by fid"));
    }

    @Test
    public void blankUnifiedSocialCodeComesFromTheOrgOfTheSameNumber() {
        // Tax orgs 1 and 2 have a blank code, tax org 3 has X3.
        save("bastax_taxorg", 1L, "unifiedsocialcode", " ");
        save("bastax_taxorg", 2L, "unifiedsocialcode", " ");
        save("bastax_taxorg", 3L, "unifiedsocialcode", "X3");
        for (long id = 1L; id <= 3L; id++) {
            // Each tax main has the number of one org and points to the tax org of the same index.
            save("bos_org", 20L + id, "number", "N" + id, "uniformsocialcreditcode", "U" + id);
            save("tctb_tax_main", 10L + id, "number", "N" + id, "taxorg", id);
        }
        run(new TaxinfoUniCodeUpgradeService());
        assertEquals("U1", BusinessDataServiceHelper.loadSingle(11L, "tctb_tax_main").getString("unifiedsocialcode"));
        assertEquals("U2", BusinessDataServiceHelper.loadSingle(12L, "tctb_tax_main").getString("unifiedsocialcode"));
        // Main 13's tax org already has a code, so the main is not filled from the org and keeps
        // an empty value.
        assertEquals("", BusinessDataServiceHelper.loadSingle(13L, "tctb_tax_main").getString("unifiedsocialcode"));
    }

    @Test
    public void templateTypesWithoutLanguageRowGetAChineseOneOnce() {
        // Type 3 already has an en_US row; types 1 and 2 have none.
        seed("taxc", "t_tctb_template_type(fid,fname)", 1L, "A", 2L, "B", 3L, "C");
        seed("taxc", "t_tctb_template_type_l(fpkid,fid,flocaleid,fname)", "x", 3L, "en_US", "C");
        // Two zh_CN rows are added from fname; a type with a row in any locale is skipped, so the
        // rerun counts 0.
        assertEquals("update success,count:2", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("update success,count:0", run(new TemplateTypeMultiLangUpgradeServiceImpl()).getLog());
        assertEquals("[1-zh_CN-A, 2-zh_CN-B, 3-en_US-C]", col("select fid || '-' || flocaleid || '-' || fname from t_tctb_template_type_l order by fid"));
    }

    @Test
    public void consumptionTaxEntriesTakeTheirCategoryDeadline() {
        // Main 1 has an xfs category with deadline 3, main 2 a zzs one.
        seed("taxc", "t_tctb_categoryinfo(fid,fentryid,ftaxtype,fdeadline)", 1L, 1L, "xfs", "3", 2L, 2L, "zzs", "M");
        // Entries of main 1 have data source 0, 1 and 3, the last with period Y; entry 21 belongs
        // to main 2.
        seed("taxc", "t_tctb_xfs_entry(fid,fentryid,fperiod,fdatasource)", 1L, 11L, null, "0", 1L, 12L, null, "1", 1L, 13L, "Y", "3", 2L, 21L, null, "0");
        assertEquals("taxc-XfsEntityUpgradeService succ", run(new XfsEntityUpgradeService()).getLog());
        // Entries with source 0 and 3 take the deadline as period, overwriting Y, and their source
        // becomes 2; the source 1 entry and main 2's entry keep their values.
        assertEquals("[3-2, null-1, 3-2, null-0]", col("select coalesce(fperiod, 'null') || '-' || fdatasource from t_tctb_xfs_entry order by fentryid"));
    }
}
