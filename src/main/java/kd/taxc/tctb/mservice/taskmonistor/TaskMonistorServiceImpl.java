/*
 * Creates a parent task together with its sub-task detail records, records task updates sent by
 * the scheduling center, and loads sub-task detail records. In branchCreateTask,
 * validateCreateTaskParams runs first, then the code collects app ids from the main params, from
 * each sub-task and from each sub-task's businessParams. It maps those ids through
 * DevprotalBizAppUtil, reserves one id per sub-task and builds each detail through
 * TaskUpdateService. Finally it saves the parent and the details in one new transaction. Each
 * result map reports success as the string "true" or "false" together with a "msg" entry.
 */
package kd.taxc.tctb.mservice.taskmonistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.common.util.EmptyCheckUtils;
import kd.taxc.tctb.business.task.TaskUpdateService;
import kd.taxc.tctb.common.util.DevprotalBizAppUtil;
import kd.taxc.tctb.mservice.api.taskmonistor.TaskMonistorService;

import org.apache.commons.lang3.StringUtils;

/**
 * @description 调度中心服务实现
 */
public class TaskMonistorServiceImpl implements TaskMonistorService {

    private final static Log logger = LogFactory.getLog(TaskMonistorServiceImpl.class);

    /**
     * Used by branchCreateTask whenever params carries no executeType.
     */
    private final static String DEFAULT_EXECUTE_TYPE = "1";
    private final static String TASK_MONITOR_DETAIL = "tctb_task_monitor_detail";
    /**
     * Static, so one TaskUpdateService is shared by every call on every instance of this class.
     */
    private final static TaskUpdateService taskUpdateService = new TaskUpdateService();

    /**
     * 主任务批量创建子任务
     */
    @Override
    public Map<String, Object> branchCreateTask(Map<String, Object> params) {
        Map<String, Object> resultMap = new HashMap<>(8);
        // A true return means the params are invalid, and validateCreateTaskParams has already put
        // success "false" and a message into resultMap, so the map is returned unchanged.
        if(validateCreateTaskParams(params,resultMap)){
            return resultMap;
        }
        List<Map<String, Object>> subTasks = Objects.isNull(params.get("subTasks")) ? new ArrayList() : (List) params.get("subTasks");
        List<DynamicObject> detailList = new ArrayList<>(subTasks.size());
        List<Long> subIds = new ArrayList<>(subTasks.size());
        // Without a caller-supplied taskId, a random UUID becomes the parent id; it is returned as
        // taskId so the caller can refer to the new task later.
        String parentId = Objects.isNull(params.get("taskId")) ? UUID.randomUUID().toString() : (String) params.get("taskId");

        // Being a set, repeated app ids across sub-tasks are looked up only once; a missing appid
        // key adds a blank entry instead.
        Set<String> appidList = new HashSet<>(12);
        String mainAppId = params.containsKey("appid") ? params.get("appid").toString() : "";
        appidList.add(mainAppId);
        // 获取主任务及子任务的业务appid，为后续获取taxc产品应用映射做准备
        for (Map<String, Object> subTask : subTasks) {
            String appId = subTask.containsKey("appid") ? subTask.get("appid").toString() : "";
            appidList.add(appId);
            // Sub-tasks may name a further app inside businessParams, which is collected as well
            // so the mapping below covers it.
            Map<String, Object> businessParams = subTask.containsKey("businessParams") ? (Map<String, Object>) subTask.get("businessParams") : new HashMap<>();
            String businessAppId = businessParams.containsKey("appid") ? businessParams.get("appid").toString() : "";
            appidList.add(businessAppId);
        }
        String executeType = Objects.isNull(params.get("executeType")) ? DEFAULT_EXECUTE_TYPE : (String) params.get("executeType");
        // Validation already rejects an empty subTasks list, so on this path the block runs
        // whenever the method gets here.
        if (EmptyCheckUtils.isNotEmpty(subTasks)) {
            //入参主任务及所有子任务的appId
            Map<String,String> taxcAppByNumbers = DevprotalBizAppUtil.getTaxcAppByNumbers(new ArrayList<>(appidList));
            // 子任务流水号一次性批量生成
            long[] ids = DB.genLongIds("t_tctb_task_detail", subTasks.size());
            for (int i = 0; i < subTasks.size(); i++) {
                Map<String, Object> subTask = subTasks.get(i);
                long subTaskSerialNumber = ids[i];
                // The returned object is collected in detailList and written together with the
                // parent inside the transaction below.
                DynamicObject task = taskUpdateService.saveSubTask(subTask, parentId, subTaskSerialNumber,taxcAppByNumbers);
                subIds.add(subTaskSerialNumber);
                detailList.add(task);
            }
        }
        // 主任务与子任务在同一事务中保存，异常时回滚
        try (TXHandle h = TX.requiresNew()) {
            try{
                taskUpdateService.saveParentTask(params, parentId, executeType);

                if (EmptyCheckUtils.isNotEmpty(detailList)) {
                    SaveServiceHelper.save(detailList.toArray(new DynamicObject[0]));
                }
            }catch (Exception e){
                // The transaction is rolled back, and the exception is logged and answered as a failure.
                h.markRollback();
                logger.error("TaskMonistorServiceImpl branchCreateTask cause exception：", e);
                resultMap.put("success","false");
                resultMap.put("msg",e.getMessage());
                return resultMap;
            }
        }

        // handle return values
        resultMap.put("success","true");
        resultMap.put("taskId",parentId);
        // subIds are in the same order as the input subTasks, so the caller can pair each id with
        // the sub-task it came from.
        resultMap.put("subIds",subIds);
        resultMap.put("msg", ResManager.loadKDString("任务创建成功。", "TaskMonistorServiceImpl_0", "taxc-tctb-mservice"));

        return resultMap;
    }

    /**
     * 调度中心调用接口，更新任务信息
     */
    @Override
    public Map<String, Object> updateTaskInfo(Map<String, Object> params) {
        // Each missing field overwrites errorMsg, so only the last one checked is reported; with
        // both taskId and success missing, msg names success.
        Map<String, Object> resultMap = new HashMap<>(8);
        String errorMsg = "";

        // check whether input params exist null value
        if(Objects.isNull(params)){
            errorMsg = ResManager.loadKDString("参数不能为空。", "TaskMonistorServiceImpl_1", "taxc-tctb-mservice");
            resultMap.put("success","false");
            resultMap.put("msg",errorMsg);
            return resultMap;
        }
        // 校验非空参数-taskid
        String taskId = Objects.isNull(params.get("taskId")) ? null : (String) params.get("taskId");
        if (StringUtils.isBlank(taskId)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"), "taskId");
        }
        // 校验非空参数-success是否任务执行成功
        String success = Objects.isNull(params.get("success")) ? null : (String) params.get("success");
        if (StringUtils.isBlank(success)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"), "success");
        }
        // 校验非空参数-任务流水号
        Long taskSerialNumber = Objects.isNull(params.get("taskSerialNumber")) ? null : (Long) params.get("taskSerialNumber");
        if (Objects.isNull(taskSerialNumber)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"),"taskSerialNumber");
        }

        if(StringUtils.isNotBlank(errorMsg)){
            resultMap.put("success","false");
            resultMap.put("msg",errorMsg);
            return resultMap;
        }

        // update task info
        taskUpdateService.handlerTaskDetailInfo(params, taskId, taskSerialNumber);

        resultMap.put("success","true");
        resultMap.put("taskId",taskId);
        resultMap.put("msg", ResManager.loadKDString("更新调度任务日志成功。", "TaskMonistorServiceImpl_3", "taxc-tctb-mservice"));

        return resultMap;
    }

    @Override
    public DynamicObject[] querySubTaskDetail(String selectProperties, QFilter[] qFilters) {
        // Returns null, not an empty array, when no fields are requested or no filters are given,
        // which keeps an unfiltered load of tctb_task_monitor_detail from running.
        if(StringUtils.isBlank(selectProperties) || EmptyCheckUtils.isEmpty(qFilters)){
            return null;
        }
        return BusinessDataServiceHelper.load(TASK_MONITOR_DETAIL, selectProperties, qFilters);
    }

    /**
     * 批量创建子任务前的必填参数校验
     * @return true 参数有误存在异常
     */
    private boolean validateCreateTaskParams(Map<String, Object> params, Map<String, Object> resultMap) {
        String errorMsg = "";
        // check if null value exists
        if(Objects.isNull(params)){
            errorMsg = ResManager.loadKDString("参数不能为空。", "TaskMonistorServiceImpl_1", "taxc-tctb-mservice");
            resultMap.put("success","false");
            resultMap.put("msg",errorMsg);
            return true;
        }
        String taskClassName = Objects.isNull(params.get("taskClassName")) ? null : (String) params.get("taskClassName");
        if (StringUtils.isBlank(taskClassName)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"),"taskClassName");
        }
        String taskName = Objects.isNull(params.get("taskName")) ? null : (String) params.get("taskName");
        if (StringUtils.isBlank(taskName)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"),"taskName");
        }
        List<Map<String, Object>> subTasks = Objects.isNull(params.get("subTasks")) ? new ArrayList() : (List) params.get("subTasks");
        // A missing subTasks key and an empty list both count as missing.
        if (CollectionUtils.isEmpty(subTasks)) {
            errorMsg = String.format(ResManager.loadKDString("“%s”不能为空。", "TaskMonistorServiceImpl_2", "taxc-tctb-mservice"), "subTasks");
        }

        if(StringUtils.isNotBlank(errorMsg)){
            resultMap.put("success","false");
            resultMap.put("msg",errorMsg);
            return true;
        }

        return false;
    }
}
