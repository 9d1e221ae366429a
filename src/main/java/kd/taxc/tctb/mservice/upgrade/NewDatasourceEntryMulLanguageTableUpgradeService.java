/*
 * Tells the parent multilingual upgrade which table, key field, multilingual field and route to
 * use: t_tctb_datasource_entry, its fentryid key, the fbizsubname field and the taxc route.
 */
package kd.taxc.tctb.mservice.upgrade;

import kd.bos.db.DBRoute;

public class NewDatasourceEntryMulLanguageTableUpgradeService extends NewMulLanguageTableUpgradeService {

    @Override
    protected String getMainTableName() {
        return "t_tctb_datasource_entry";
    }
    @Override
    protected String getMainTablePkIdFieldName() {
        return "fentryid";
    }
    @Override
    protected String getMulLanguageFieldName() {
        return "fbizsubname";
    }
    @Override
    protected DBRoute getDBRoute() {
        return DBRoute.of("taxc");
    }
}
