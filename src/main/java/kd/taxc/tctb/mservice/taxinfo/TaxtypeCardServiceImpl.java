/*
 * Accepts tax type verification records for an organisation and starts their processing over a
 * message queue. save replaces all existing tctb_taxtype_verify records of one org with records
 * built from a JSON payload, and returns the ids of the new records that still need comparing.
 * compare and convert then take such ids and set a status on each record. They group the ids by
 * organisation and send one queue message per organisation. They save the status in the same call,
 * and set it to "fail" if anything in that step throws.
 */
package kd.taxc.tctb.mservice.taxinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.constant.RequestResult;
import kd.taxc.common.json.JsonUtil;
import kd.taxc.common.util.DBUtils;
import kd.taxc.common.util.DateUtils;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.mq.MQSender;
import kd.taxc.tctb.mservice.api.taxinfo.TaxtypeCardService;

import org.apache.commons.lang.StringUtils;

/**
 * 税费税号实现类
 *
 */
public class TaxtypeCardServiceImpl implements TaxtypeCardService {
    /**
     * Each message on these queues is a JSON map holding one orgId and its pkIds, so a consumer
     * handles one organisation per message.
     */
    private static final String COMPARE_QUEUE = "taxc.tctb.sfzhd.compare";// 对比
    private static final String CONVERT_QUEUE = "taxc.tctb.sfzhd.convert";// 转换


    /**
     * Ids are loaded before the try, so a bad id JSON or a failed load propagates instead of
     * setting "fail" statuses.
     */
    @Override
    public String compare(String json, String extensionJson) {
        List<Long> ids = JsonUtil.fromJsonList(json,Long.class);
        DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("tctb_taxtype_verify"));
        RequestResult result;
        try {

            // Statuses are changed only in memory here; they are persisted by the save after all
            // messages have been sent.
            Arrays.stream(datas).forEach(dataObj->{
                dataObj.set("comparestatus","comparing");
            });

            // orgId 相同的进行合并
            Map<String, List<Long>> dataMap = Arrays.stream(datas).collect(Collectors.toMap(item -> {
                return item.getDynamicObject("org").getString("id");
            }, item -> {
                List<Long> list = new ArrayList<Long>();
                list.add(item.getLong("id"));
                return list;
            }, (existing, added) -> {existing.addAll(added); return existing;}));
            // 根据orgId分多条消息进行异步处理
            for(Map.Entry<String, List<Long>> entry : dataMap.entrySet()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("orgId",entry.getKey());
                data.put("pkIds",entry.getValue());
                // Extension entries are added after orgId and pkIds, so an extension key with
                // either of those names replaces the grouped value in the message.
                if (EmptyCheckUtils.isNotEmpty(extensionJson)){
                    Map<String,Object> extensionMap = JsonUtil.fromJson(extensionJson,Map.class);
                    data.putAll(extensionMap);
                }
                MQSender.send(COMPARE_QUEUE,JsonUtil.toJson(data));
            }
            SaveServiceHelper.save(datas);
            result = RequestResult.success(null);
        } catch (Throwable e) {
            Arrays.stream(datas).forEach(dataObj->{
                dataObj.set("comparestatus","fail");
            });
            SaveServiceHelper.save(datas);
            result = RequestResult.ex(e);
        }
        return SerializationUtils.toJsonString(result);
    }

    /**
     * Mirrors compare for the update step, using updatestatus and CONVERT_QUEUE, and sends no
     * extension data.
     */
    @Override
    public String convert(String json) {
        List<Long> ids = JsonUtil.fromJsonList(json,Long.class);
        DynamicObject[] datas = BusinessDataServiceHelper.load(ids.toArray(),
                EntityMetadataCache.getDataEntityType("tctb_taxtype_verify"));
        RequestResult result;
        try {

            Arrays.stream(datas).forEach(dataObj->{

                dataObj.set("updatestatus","updating");
            });
            // orgId 相同的进行合并
            Map<String, List<Long>> dataMap = Arrays.stream(datas).collect(Collectors.toMap(item -> {
                return item.getDynamicObject("org").getString("id");
            }, item -> {
                List<Long> list = new ArrayList<Long>();
                list.add(item.getLong("id"));
                return list;
            }, (existing, added) -> {existing.addAll(added); return existing;}));
            // 根据orgId分多条消息进行异步处理
            for(Map.Entry<String, List<Long>> entry : dataMap.entrySet()){
                Map<String,Object> data = new HashMap<String,Object>();
                data.put("orgId",entry.getKey());
                data.put("pkIds",entry.getValue());
                MQSender.send(CONVERT_QUEUE,JsonUtil.toJson(data));
            }
            SaveServiceHelper.save(datas);
            result = RequestResult.success(null);
        } catch (Exception e) {
            Arrays.stream(datas).forEach(dataObj->{
                dataObj.set("updatestatus","fail");
            });
            SaveServiceHelper.save(datas);
            result = RequestResult.ex(e);
        }
        return SerializationUtils.toJsonString(result);

    }

    /**
     * The payload is a map whose "tctb_taxtype_verify" key holds a list of field maps, and the
     * extension JSON must supply orgId.
     */
    @Override
    public String save(String json, String extensionJson) {
        try {
            // 获取税费税号信息Map
            Map sfzhdMap;
            // 定义要存储税费税号信息的动态对象数组
            List<DynamicObject> sfzhdxxs = new ArrayList<DynamicObject>();
            if (EmptyCheckUtils.isNotEmpty(json)) {
                sfzhdMap = JsonUtil.fromJson(json, Map.class);
            }else {
                // An empty payload, a missing data key or an empty extension is treated as nothing
                // to do, and returns success with a null payload.
                return SerializationUtils.toJsonString(RequestResult.success(null));
            }
            Object data = sfzhdMap.get("tctb_taxtype_verify");
            if (data == null){
                return SerializationUtils.toJsonString(RequestResult.success(null));
            }

            Map<String,Object> extensionMap = null;
            if (EmptyCheckUtils.isNotEmpty(extensionJson)){
                extensionMap = JsonUtil.fromJson(extensionJson,Map.class);
                if (!extensionMap.containsKey("orgId")){
                    return SerializationUtils.toJsonString(RequestResult.fail(ResManager.loadKDString("组织ID不能为空", "TaxtypeCardServiceImpl_0", "taxc-tctb-mservice", new Object[0])));
                }
            }else {
                return SerializationUtils.toJsonString(RequestResult.success(null));
            }

            List<Long> ids = new ArrayList<Long>();
            List<Map<String,Object>> dataMaps = (List<Map<String,Object>>)data;
            // Ids of the org's existing records are read before the new ones are inserted, so the
            // later delete cannot remove the records created in this call.
            DynamicObject[] verifyObjs = BusinessDataServiceHelper.load("tctb_taxtype_verify",
                    "id", new QFilter[]{new QFilter("org","=",extensionMap.get("orgId"))});
            List<Long> pkIds = new ArrayList<>();
            if ((verifyObjs != null && verifyObjs.length > 0)){
                pkIds = Arrays.stream(verifyObjs).map(verifyObj -> {
                    return verifyObj.getLong("id");
                }).collect(Collectors.toList());
            }

            for (Map<String,Object> map:dataMaps) {
                // 获取税费税号动态对象
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("tctb_taxtype_verify");
                boolean isexpiry = false;
                // 构建税费税号动态对象
                if (EmptyCheckUtils.isNotEmpty(map.get("expirydate"))){
                    Date  expirydate = DateUtils.stringToDate(String.valueOf(map.get("expirydate")),"yyyy-MM-dd");
                    obj.set("expirydate",expirydate);
                    isexpiry = (new Date()).after(expirydate);
                }
                Long id = DBUtils.getLongId(
                        "tctb_taxtype_verify");
                obj.set("id",id);
                // orgId is always present at this point, because a missing orgId has already
                // returned a failure result.
                if (extensionMap.containsKey("orgId")){
                    obj.set("taxorg",extensionMap.get("orgId"));
                    obj.set("org",extensionMap.get("orgId"));
                }
                obj.set("createtime",new Date());
                obj.set("creator", RequestContext.get().getUserId());
                obj.set("billstatus","C");
                obj.set("zsxm",map.get("zsxm"));
                obj.set("zspm",map.get("zspm"));
                obj.set("zszm",map.get("zszm"));
                obj.set("levytype",map.get("levytype"));
                obj.set("taxlimit",map.get("taxlimit"));
                obj.set("taxrate",map.get("taxrate"));
                if (EmptyCheckUtils.isNotEmpty(map.get("effectivedate"))){
                    Date  effectiveDate = DateUtils.stringToDate(String.valueOf(map.get("effectivedate")),"yyyy-MM-dd");
                    obj.set("effectivedate",effectiveDate);
                }

                // String.valueOf turns a missing levytype into the text "null", which is not blank
                // but still fails the "zxsb" test.
                String levytype = String.valueOf(map.get("levytype"));
                Object infotype = map.get("infotype");
                // For infotype "0" a record needs comparing only when levytype is "zxsb", it is
                // not expired, and zsxm and zspm are not both "0"; e.g. "zxsb" with a past expiry
                // date gets "without"/"nodata" and its id is not returned.
                if ("0".equals(infotype)){
                    if (StringUtils.isBlank(levytype)
                            || !StringUtils.equals("zxsb",levytype) || isexpiry
                            || ("0".equals(map.get("zsxm")) && "0".equals(map.get("zspm")))){
                        obj.set("updatestatus","without");
                        obj.set("comparestatus","nodata");
                    }else{
                        obj.set("updatestatus","undo");
                        obj.set("comparestatus","comparing");

                        ids.add(id);
                    }
                }else {
                    obj.set("updatestatus","undo");
                    obj.set("comparestatus","comparing");

                    ids.add(id);
                }

                setCwbbInfo(map,obj);
                obj.set("infotype",infotype);
                // 将构建好的对象添加到税费税号对象列表中
                sfzhdxxs.add(obj);
            }
            // Saving first and deleting afterwards means a failed insert leaves the org's old
            // records untouched.
            SaveServiceHelper.save(sfzhdxxs.toArray(new DynamicObject[0]));
            if (!CollectionUtils.isEmpty(pkIds)){
                DeleteServiceHelper.delete("tctb_taxtype_verify",new QFilter[]{new QFilter("id","in",pkIds)});
            }

            return SerializationUtils.toJsonString(RequestResult.success(ids));
        } catch (Exception e) {
            // A failure at any step is returned as a failed result with the exception message, not
            // thrown to the caller.
            return SerializationUtils.toJsonString(RequestResult.fail(e.getMessage()));
        }
    }

    /**
     * Copies ten report-related fields from the map exactly as given, so a key absent from the map
     * stores null on the record.
     */
    public void setCwbbInfo(Map<String,Object> map, DynamicObject obj){

        obj.set("zlbszldm", map.get("zlbszldm"));
        obj.set("zlbszlmc",map.get("zlbszlmc"));
        obj.set("zlbsxldm",map.get("zlbsxldm"));
        obj.set("zlbsxlmc",map.get("zlbsxlmc"));
        obj.set("bsqj",map.get("bsqj"));
        obj.set("bsqjdm",map.get("bsqjdm"));
        obj.set("tkjzd",map.get("tkjzd"));
        obj.set("kjzddm",map.get("kjzddm"));
        obj.set("ybabd",map.get("ybabd"));
        obj.set("wbabd",map.get("wbabd"));
    }
}
