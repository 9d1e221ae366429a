/*
 * Builds and updates task monitor records. saveSubTask creates an unsaved detail record in the
 * unsubmitted state, saveParentTask inserts or updates the parent record and saves it, and
 * handlerTaskDetailInfo uses fillExecuteInfo to write execution results. A detail's status moves
 * from STATUS_UNSUBMIT at creation to STATUS_SUBMITTED when TaskMonitorBusiness dispatches it,
 * then to success or fail. Detail ids are serial numbers and parent ids are strings, both supplied
 * by callers.
 */
package kd.taxc.tctb.business.task;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tctb.common.util.DevprotalBizAppUtil;

/**
 * 调度中心任务的保存与执行信息更新：主任务 tctb_task_monitor（主键为任务 id），子任务 tctb_task_monitor_detail
 * （主键为子任务流水号，taskid 为主任务 id）。
 */
public class TaskUpdateService {

    private static final Log logger = LogFactory.getLog(TaskUpdateService.class);

    public static final String TASK_MONITOR = "tctb_task_monitor";
    public static final String TASK_MONITOR_DETAIL = "tctb_task_monitor_detail";

    /** 子任务状态：未提交、已提交调度、执行成功、执行失败 */
    public static final String STATUS_UNSUBMIT = "0";
    /**
     * Stored as text codes; TaskMonitorBusiness sets STATUS_SUBMITTED on dispatch.
     */
    public static final String STATUS_SUBMITTED = "1";
    public static final String STATUS_SUCCESS = "2";
    public static final String STATUS_FAIL = "3";

    /**
     * 由入参子任务构建子任务明细（不保存），流水号即明细 id；appid 与业务参数中的 appid 按 taxcAppByNumbers 映射为应用。
     */
    public DynamicObject saveSubTask(Map<String, Object> subTask, String parentId, long serial, Map<String, String> taxcAppByNumbers) {
        // The record is only built here; the caller must save it.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject(TASK_MONITOR_DETAIL);
        // The serial becomes the primary key, which handlerTaskDetailInfo later matches together
        // with taskid.
        task.set("id", serial);
        task.set("taskid", parentId);
        task.set("taskname", subTask.get("taskName"));
        task.set("taskclassname", subTask.get("taskClassName"));
        // A null appid becomes "" through toText; an app number not in the map leaves app null.
        task.set("app", taxcAppByNumbers.get(toText(subTask.get("appid"))));
        // Without businessParams an empty map is used, so bizapp is looked up with "" and the
        // stored JSON is an empty object.
        Map<String, Object> businessParams = subTask.containsKey("businessParams") ? (Map<String, Object>) subTask.get("businessParams") : new HashMap<>();
        task.set("bizapp", taxcAppByNumbers.get(toText(businessParams.get("appid"))));
        // This JSON text is what dispatchSubTask later hands to JobScheduler.submit.
        task.set("businessparams", SerializationUtils.toJsonString(businessParams));
        task.set("status", STATUS_UNSUBMIT);
        task.set("createtime", new Date());
        return task;
    }

    /**
     * 保存主任务：已有该 id 的主任务时更新之。
     */
    public void saveParentTask(Map<String, Object> params, String parentId, String executeType) {
        DynamicObject[] exists = BusinessDataServiceHelper.load(TASK_MONITOR, "id", new QFilter[]{new QFilter("id", "=", parentId)});
        DynamicObject parent = exists.length > 0 ? exists[0] : BusinessDataServiceHelper.newDynamicObject(TASK_MONITOR);
        // createtime is set only when a new parent is created, so an update keeps the original
        // creation time.
        if (exists.length == 0) {
            parent.set("id", parentId);
            parent.set("createtime", new Date());
        }
        parent.set("taskname", params.get("taskName"));
        parent.set("taskclassname", params.get("taskClassName"));
        String appId = toText(params.get("appid"));
        // The app is resolved by its number; an unknown number leaves app null.
        parent.set("app", DevprotalBizAppUtil.getTaxcAppByNumbers(Collections.singletonList(appId)).get(appId));
        parent.set("executetype", executeType);
        SaveServiceHelper.save(new DynamicObject[]{parent});
    }

    /**
     * 调度中心回写子任务执行信息：按主任务 id 与子任务流水号找到子任务。
     */
    public void handlerTaskDetailInfo(Map<String, Object> params, String taskId, Long taskSerialNumber) {
        // Both the parent id and the serial must match, so a serial under another parent is not
        // touched.
        DynamicObject[] details = BusinessDataServiceHelper.load(TASK_MONITOR_DETAIL, "id,status,message,endtime",
                new QFilter[]{new QFilter("taskid", "=", taskId), new QFilter("id", "=", taskSerialNumber)});
        if (details.length == 0) {
            // A missing sub task is only logged, whereas TaskMonitorBusiness.updateTaskInfo raises
            // an error.
            logger.warn("TaskUpdateService handlerTaskDetailInfo: no sub task " + taskSerialNumber + " of task " + taskId);
            return;
        }
        // id is the primary key, so at most one detail is found.
        fillExecuteInfo(details[0], params);
        SaveServiceHelper.save(details);
    }

    /**
     * 执行结果：success 为 "true" 即成功，msg 为执行信息。
     */
    static void fillExecuteInfo(DynamicObject detail, Map<String, Object> params) {
        // Only "true" in any letter case means success: "TRUE" succeeds, while "yes" or a missing
        // value (read as "") is recorded as a failure.
        boolean success = Boolean.parseBoolean(toText(params.get("success")));
        detail.set("status", success ? STATUS_SUCCESS : STATUS_FAIL);
        // msg is stored as given, null included.
        detail.set("message", params.get("msg"));
        detail.set("endtime", new Date());
    }

    private static String toText(Object value) {
        // Turns null into "" so map lookups and parseBoolean get text instead of null.
        return value == null ? "" : value.toString();
    }
}
