/*
 * Template for creating shared provision-rule plans during an upgrade, with subclasses supplying
 * the conditions. For each condition in turn, doUpgrade first checks whether preset system rules
 * of its tax types are already shared. It then collects those preset rule ids, together with the
 * org ids of older share plans whose plans match the condition's tax type, system and area.
 * Finally it writes one share plan header, its name row, and its rule and org entries. The first
 * condition that meets the stop check, or finds no rules or no orgs, ends the run with a localized
 * message that becomes the result log, while plans already written for earlier conditions stay in
 * place.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlBuilder;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 共享计提规则数据升级
 *
 */
public abstract  class ProvisionRuleSharePlanUpgradeMServiceImpl implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(ProvisionRuleSharePlanUpgradeMServiceImpl.class);

    /**
     * The column order in each insert string must match, position by position, the parameter
     * arrays built in generateProvisionRuleSharePlan.
     */
    private static String SHAREPLAN_INSERTSQL = "INSERT INTO t_tctb_jtgz_shareplan (fid,fnumber,fname,fstatus,fcreatorid,fmodifierid,fenable,fcreatetime,fmodifytime,fmasterid) VALUES (?,?,?,?,?,?,?,?,?,?)";

    private static String SHAREPLANLANGUAGE_INSERTSQL = "INSERT INTO t_tctb_jtgz_shareplan_l (fpkid,fid,flocaleid,fname) VALUES (?,?,?,?)";

    private static String RULES_INSERTSQL = "INSERT INTO t_tctb_jtgzshare_rules (fid,fentryid,fseq,frule) VALUES (?,?,?,?)";

    private static String ORGS_INSERTSQL = "INSERT INTO t_tctb_jtgzshare_orgs (fid,fentryid,fseq,forg) VALUES (?,?,?,?)";

    /**
     * The result is held per instance, so calling beforeExecuteSqlWithResult again on the same
     * object fills in and returns the same result.
     */
    private UpgradeResult result = new UpgradeResult();

    private boolean success = true;

    /**
     * Filled from the subclass at the start of each doUpgrade run.
     */
    private List<ProvisionRuleUpgradeCondition> upgradeConditions = null;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        // doUpgrade runs before setSuccess; if it throws, the throwable leaves this method and no
        // result is returned.
        result.setLog(doUpgrade());
        result.setSuccess(success);
        return result;
    }

    /**
     * 执行升级
     */
    protected String doUpgrade() {
        try {
            logger.info("共享计提规则数据升级，开始执行");
            long start = System.currentTimeMillis();
            this.upgradeConditions = getUpgradeConditions();
            // A null or empty list ends the run before any query is made, returning a failure
            // message.
            if (upgradeConditions == null || upgradeConditions.size() == 0) {
                logger.info("共享计提规则数据升级，升级失败，原因：升级条件为空。");
                return ResManager.loadKDString("共享计提规则数据升级，升级失败，原因：升级条件为空。",
                        "ProvisionRuleSharePlanUpgradeMServiceImpl_0", "taxc-tctb-mservice");
            }

            for (ProvisionRuleUpgradeCondition upgradeCondition : upgradeConditions) {

                // step.1 终止条件判断
                boolean stopCondition = getStopCondition(upgradeCondition);
                // Returning here ends the whole loop rather than just this condition, so no later
                // condition is processed.
                if (stopCondition) {
                    logger.info("共享计提规则数据升级，升级中止，原因：满足终止条件。");
                    return ResManager.loadKDString("共享计提规则数据升级，升级中止，原因：满足终止条件。",
                            "ProvisionRuleSharePlanUpgradeMServiceImpl_1", "taxc-tctb-mservice");
                }

                // step.2 预设计提规则Ids
                List<Long> ruleIds = getPresetRuleIds(upgradeCondition);
                // Without preset rules, or below without share orgs, the method returns before
                // writing anything, so a plan is never created with an empty rule list or org
                // list.
                if (ruleIds.size() == 0) {
                    logger.info("共享计提规则数据升级，升级失败，原因：未找到预设计提规则。");
                    return ResManager.loadKDString("共享计提规则数据升级，升级失败，原因：未找到预设计提规则。",
                            "ProvisionRuleSharePlanUpgradeMServiceImpl_2", "taxc-tctb-mservice");
                }

                // step.3 计提共享组织Ids
                List<Long> orgIds = getSharePlanOrgIds(upgradeCondition);
                if (orgIds.size() == 0) {
                    logger.info("共享计提规则数据升级，升级失败，原因：未找到计提共享组织。");
                    return ResManager.loadKDString("共享计提规则数据升级，升级失败，原因：未找到计提共享组织。",
                            "ProvisionRuleSharePlanUpgradeMServiceImpl_3", "taxc-tctb-mservice");
                }

                // step.4 持久化新规则数据
                this.generateProvisionRuleSharePlan(orgIds, ruleIds, upgradeCondition);
            }
            logger.info("共享计提规则数据升级，总体耗时：" + (System.currentTimeMillis() - start));
            return ResManager.loadKDString("升级成功。",
                    "ProvisionRuleSharePlanUpgradeMServiceImpl_4", "taxc-tctb-mservice");
        } catch (Throwable e) {
            logger.error("共享计提规则数据升级，异常报错" + e.getMessage());
            throw e;
        }
    }

    /**
     * 获取升级条件
     *
     * @return 升级条件
     */
    protected abstract List<ProvisionRuleUpgradeCondition> getUpgradeConditions();

    /**
     * 获取终止条件
     *
     * @return 是否终止
     */
    protected boolean getStopCondition(ProvisionRuleUpgradeCondition upgradeCondition) {
        // The query finds share rows whose rule is a system rule (fissystem '1') under a provision
        // item of the given tax types. When tax systems are set, the item must also match one of
        // those systems; an empty tax-system list drops that filter.
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(" select 1 from t_tctb_jtgzshare_rules sharerules", new Object[]{});
        selectSql.append(" inner join t_tctb_jtgz_rules rules on sharerules.frule = rules.fid  ", new Object[]{});
        selectSql.append(" inner join t_itp_proviston_item items on rules.fprovistonitem = items.fid", new Object[]{});
        selectSql.append(" where rules.fissystem = '1'", new Object[]{});
        selectSql.append(" and ", new Object[]{});
        selectSql.appendIn("items.ftaxtype", upgradeCondition.getTaxtype().toArray());
        if (upgradeCondition.getTaxsystem().size() > 0) {
            selectSql.append(" and ", new Object[]{});
            selectSql.appendIn("items.ftaxsystem", upgradeCondition.getTaxsystem().toArray());
        }

        // The handler stops at the first row, so one matching share row is enough to return true;
        // for example, taxtype [3] with one shared system rule of type 3 gives true and halts the
        // upgrade.
        return DB.query(DBRoute.of("taxc"), selectSql, new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet resultSet) throws Exception {
                if(resultSet.next()){
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * 获取预设计提规则Ids
     *
     * @return 预设计提规则Ids
     */
    protected List<Long> getPresetRuleIds(ProvisionRuleUpgradeCondition upgradeCondition) {
        // Applies the same filters as getStopCondition, but to the rule table without the share
        // join, and returns every matching system rule id in query order.
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(" select rules.fid as ruleid from t_tctb_jtgz_rules rules ", new Object[]{});
        selectSql.append(" inner join t_itp_proviston_item items on rules.fprovistonitem = items.fid", new Object[]{});
        selectSql.append(" where rules.fissystem = '1'", new Object[]{});
        selectSql.append(" and ", new Object[]{});
        selectSql.appendIn("items.ftaxtype", upgradeCondition.getTaxtype().toArray());
        if (upgradeCondition.getTaxsystem().size() > 0) {
            selectSql.append(" and ", new Object[]{});
            selectSql.appendIn("items.ftaxsystem", upgradeCondition.getTaxsystem().toArray());
        }

        return DB.query(DBRoute.of("taxc"), selectSql, new ResultSetHandler<List<Long>>() {
            @Override
            public List<Long> handle(ResultSet resultSet) throws Exception {
                List<Long> ruleIds = new ArrayList<>(10);
                while (resultSet.next()) {
                    ruleIds.add(resultSet.getLong("ruleid"));
                }
                return ruleIds;
            }
        });
    }

    /**
     * 获取计提共享组织Ids
     *
     * @return 计提共享组织Ids
     */
    protected List<Long> getSharePlanOrgIds(ProvisionRuleUpgradeCondition upgradeCondition) {
        // Orgs come from the older share tables, filtered by the tax type, system and area of the
        // plan that each share rule points to; an empty tax-system or tax-area list removes that
        // filter.
        SqlBuilder selectSql = new SqlBuilder();
        selectSql.append(" select shareorgs.forg as orgid  from t_tctb_jtfashare shareplan ", new Object[]{});
        selectSql.append(" inner join t_tctb_jtfashare_rules sharerules on shareplan.fid = sharerules.fid ", new Object[]{});
        selectSql.append(" inner join t_tctb_jtfashare_orgs shareorgs on shareplan.fid = shareorgs.fid", new Object[]{});
        selectSql.append(" inner join t_itp_proviston_plan rules on sharerules.frule = rules.fid", new Object[]{});
        selectSql.append(" where ", new Object[]{});
        selectSql.appendIn("rules.ftaxtype", upgradeCondition.getTaxtype().toArray());
        if (upgradeCondition.getTaxsystem().size() > 0) {
            selectSql.append(" and ", new Object[]{});
            selectSql.appendIn("rules.ftaxsystem", upgradeCondition.getTaxsystem().toArray());
        }
        if (upgradeCondition.getTaxarea().size() > 0) {
            selectSql.append(" and ", new Object[]{});
            selectSql.appendIn("rules.ftaxarea", upgradeCondition.getTaxarea().toArray());
        }

        // An org reached through several plans or rules appears once in the set, and the list
        // built from it has no fixed order.
        Set<Long> sharePlanOrgIds = DB.query(DBRoute.of("taxc"), selectSql, new ResultSetHandler<Set<Long>>() {
            @Override
            public Set<Long> handle(ResultSet resultSet) throws Exception {
                Set<Long> orgIds = new HashSet<>(10);
                while (resultSet.next()) {
                    orgIds.add(resultSet.getLong("orgid"));
                }
                return orgIds;
            }
        });
        return new ArrayList<>(sharePlanOrgIds);
    }

    /**
     * 生成计提共享规则
     *
     * @param orgIds           计提共享组织
     * @param ruleIds          预设计提规则ID
     * @param upgradeCondition 升级条件
     */
    protected void generateProvisionRuleSharePlan(List<Long> orgIds, List<Long> ruleIds, ProvisionRuleUpgradeCondition upgradeCondition) {
        // The new id serves as both the fid and the fmasterid of the header, and it is also the
        // fid that every child row points to.
        Long id = DB.genLongId("t_tctb_jtgz_shareplan");
        String number = upgradeCondition.getNumber();
        String name = upgradeCondition.getName();
        // The header is written with status "C", enable "1", the current user as both creator and
        // modifier, the current time as create time, and no modify time.
        String status = "C";
        String enable = "1";
        Long createId = RequestContext.get().getCurrUserId();
        // 计提规则共享表（头表、分录）信息组装，并持久化表中
        Object[] shareplanInsertParams = new Object[]{id, number, name, status, createId, createId, enable, new Date(), null, id};
        DB.execute(DBRoute.of("taxc"), SHAREPLAN_INSERTSQL, shareplanInsertParams);

        // Only a zh_CN name row is written, and it carries the condition's name.
        String pkid = DB.genStringId("t_tctb_jtgz_shareplan_l");
        Object[] shareplanLanguageInsertParams = new Object[]{pkid, id, "zh_CN", upgradeCondition.getName()};
        DB.execute(DBRoute.of("taxc"), SHAREPLANLANGUAGE_INSERTSQL, shareplanLanguageInsertParams);

        // Exactly one generated id is drawn per rule, and fseq is the zero-based position; for
        // example, rules [7,9] give the rows (id, g0, 0, 7) and (id, g1, 1, 9).
        long[] shareRuleIds = DB.genLongIds("t_tctb_jtgzshare_rules", ruleIds.size());
        List<Object[]> rulesInsertParamsList = new ArrayList<>(ruleIds.size());
        for (int i = 0, size = ruleIds.size(); i < size; i++) {
            rulesInsertParamsList.add(new Object[]{id, shareRuleIds[i], i, ruleIds.get(i)});
        }
        DB.executeBatch(DBRoute.of("taxc"), RULES_INSERTSQL, rulesInsertParamsList);

        // Orgs are written the same way, with their own generated ids and a zero-based fseq.
        long[] shareOrgIds = DB.genLongIds("t_tctb_jtgzshare_orgs", orgIds.size());
        List<Object[]> orgsInsertParamsList = new ArrayList<>(orgIds.size());
        for (int i = 0, size = orgIds.size(); i < size; i++) {
            orgsInsertParamsList.add(new Object[]{id, shareOrgIds[i], i, orgIds.get(i)});
        }
        DB.executeBatch(DBRoute.of("taxc"), ORGS_INSERTSQL, orgsInsertParamsList);
    }

    /**
     * Holds the input for one upgrade step: the number and name of the new share plan, and the id
     * lists that filter rules and orgs.
     */
    public static class ProvisionRuleUpgradeCondition {

        /**
         * 计提规则共享信息组装
         */
        String number;
        String name;

        /**
         * 预设计提规则升级条件
         */
        List<Long> taxtype = new ArrayList<>(10);
        /**
         * Tax type is applied in every query, while an empty tax-system or tax-area list skips
         * that filter. No list may be set to null, since the queries call size() or toArray() on
         * them.
         */
        List<Long> taxsystem = new ArrayList<>(10);

        /**
         * 计提共享信息升级条件
         */
        List<Long> taxarea = new ArrayList<>(10);

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public List<Long> getTaxtype() {
            return taxtype;
        }

        public void setTaxtype(List<Long> taxtype) {
            this.taxtype = taxtype;
        }

        public List<Long> getTaxsystem() {
            return taxsystem;
        }

        public void setTaxsystem(List<Long> taxsystem) {
            this.taxsystem = taxsystem;
        }

        public List<Long> getTaxarea() {
            return taxarea;
        }

        public void setTaxarea(List<Long> taxarea) {
            this.taxarea = taxarea;
        }
    }
}
