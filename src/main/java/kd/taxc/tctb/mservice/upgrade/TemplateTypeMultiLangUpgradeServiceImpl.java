/*
 * Adds a zh_CN row to t_tctb_template_type_l for each template type that has no row there yet,
 * copying the type's name. doUpgrade left-joins the types to their localized rows on the taxc
 * route, keeps the types with no joined row and inserts them in batches, returning how many rows
 * it inserted. beforeExecuteSqlWithResult turns that count, or any exception, into the result.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.ExceptionUtils;

public class TemplateTypeMultiLangUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(TemplateTypeMultiLangUpgradeServiceImpl.class);

    private static final String TEMPLATE_TYPE_SELECT_SQL = "SELECT fid,fname FROM t_tctb_template_type";

    private static final String TEMPLATE_TYPE_L_INSERT_SQL = "INSERT INTO t_tctb_template_type_l(fpkid,fid,flocaleid,fname) VALUES (?,?,?,?)";

    private static final String TEMPLATE_TYPE_L_SELECT_SQL = "SELECT fpkid,fid as fparentid from t_tctb_template_type_l";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        try{
            int count = doUpgrade();
            result.setLog("update success,count:" + count);
            result.setSuccess(true);
        }catch (Exception e){
            // On failure the log only says the update failed; the stack trace goes into the error
            // info.
            result.setLog("update fail");
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
            result.setSuccess(false);
        }
        return result;
    }

    public int doUpgrade(){
        int totalCount = 0;
        try(DataSet templateTypeDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), TEMPLATE_TYPE_SELECT_SQL);
            DataSet templateTypeLDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of("taxc"), TEMPLATE_TYPE_L_SELECT_SQL);){
            // A type with a localized row in any locale yields only joined rows with a parent id
            // and is filtered out, so a second run inserts nothing for types already covered.
            try (DataSet dataSet = templateTypeDataSet.join(templateTypeLDataSet, JoinType.LEFT).on("fid","fparentid").select(new String[]{"fid","fparentid","fname"}).finish().where("fparentid = ' ' or fparentid is null")) {
                List<Object[]> paramList = new ArrayList<>(getBatchSize());
                while(dataSet.hasNext()){
                    Row row = dataSet.next();
                    // Each new row gets a fresh id generated for t_tctb_template_type_l.
                    String pkid = DB.genStringId("t_tctb_template_type_l");
                    paramList.add(new Object[] {pkid,row.get("fid"),"zh_CN",row.get("fname")});
                    // Rows are flushed every 2000 and the remainder at the end; e.g. 4500 types
                    // give batches of 2000, 2000 and 500 and a count of 4500.
                    if(paramList.size() == getBatchSize()){
                        DB.executeBatch(DBRoute.of("taxc"),TEMPLATE_TYPE_L_INSERT_SQL, paramList);
                        paramList.clear();
                        totalCount += getBatchSize();
                    }
                }
                if(paramList.size() > 0){
                    DB.executeBatch(DBRoute.of("taxc"),TEMPLATE_TYPE_L_INSERT_SQL, paramList);
                    totalCount += paramList.size();
                }
            }

        }
        return totalCount;

    }

    private int getBatchSize(){
        return 2000;
    }
}
