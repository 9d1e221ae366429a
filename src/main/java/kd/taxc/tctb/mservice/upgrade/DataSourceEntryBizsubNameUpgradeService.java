/*
 * Prefixes the business sub-name of entry rows in custom datasource records
 * (tctb_custom_datasource) with the display name of the record's sub-entity. Only child records
 * with a non-blank subname are handled. All matching records are loaded in one call, changed in
 * memory and saved together with one update call. Errors are only logged, so the returned result
 * reports success.
 */
package kd.taxc.tctb.mservice.upgrade;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.utils.metadata.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class DataSourceEntryBizsubNameUpgradeService implements IUpgradeService {
    private static Log logger = LogFactory.getLog(DataSourceEntryBizsubNameUpgradeService.class);
    /**
     * Reports success whatever update does, because update catches and logs every exception
     * itself.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
                                                    String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        update();
        result.setLog(ResManager.loadKDString("升级成功。", "DataSourceEntryBizsubNameUpgradeService_0",
                "taxc-tctb-mservice", new Object[0]));
        return result;
    }

    private static void update() {
        try {
            DynamicObject[] loads = BusinessDataServiceHelper.load("tctb_custom_datasource", MetadataUtil.getAllSubFieldString("tctb_custom_datasource"),
                    new QFilter[]{new QFilter("subname", "is not null",null).and("subname", "!=", "").and((new QFilter("subname", "!=", " "))).and("ischild", "=", "1")});
            if (loads!=null&&loads.length>0) {
                logger.info("总共查询到数据条数=============="+loads.length);
                Arrays.stream(loads).forEach(o -> {
                    // Each record is handled in its own try, so a bad entity name or missing
                    // metadata skips only the rest of that record. Anything changed before the
                    // failure is still saved below.
                    try {
                        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(o.getString("entityname"));
                        String subName = o.getString("subname");
                        DynamicProperty property = mainEntityType.getProperty(subName);
                        DynamicObjectCollection entryentity = o.getDynamicObjectCollection("entryentity");
                        if (!CollectionUtils.isEmpty(entryentity)&& StringUtils.isNotBlank(subName)){
                            entryentity.stream().forEach(e -> {
                                String bizsubname = e.getString("bizsubname");
                                // The prefix is added only to rows whose fieldsubname equals the
                                // record's subname and whose bizsubname does not already start
                                // with the display name. With display name "Details", "Amount"
                                // becomes "Details.Amount", and a second run leaves it unchanged.
                                if (property!=null&&subName.equals(e.getString("fieldsubname"))&&StringUtils.isNotBlank(bizsubname)&&!bizsubname.startsWith(property.getDisplayName().getLocaleValue())){
                                    e.set("bizsubname", property.getDisplayName().getLocaleValue() + "." + e.getString("bizsubname"));
                                }
                            });
                        }
                    }catch (Exception e) {
                        logger.error("升级数据出问1==============", e);
                        logger.error("升级数据出问1==============", e.getMessage());
                    }
                });
                // Saves every loaded record, whether it was changed or not.
                SaveServiceHelper.update(loads);
            }
        }catch (Exception e) {
            logger.error("升级数据出问2==============", e);
            logger.error("升级数据出问2==============", e.getMessage());
        }
    }
}
