/*
 * Hands task monitor detail records to the platform JobScheduler and writes scheduler results back
 * onto them. dispatchSubTask loads the details, submits each, stamps the job task id, the
 * submitted status and the time, then saves them all in one call. updateTaskInfo later finds
 * details by that job task id and fills in the outcome through TaskUpdateService.fillExecuteInfo,
 * so the stored job task id is what links the two calls.
 */
package kd.taxc.tctb.business.task;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.JobScheduler;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.common.util.EmptyCheckUtils;

/**
 * 异步调度：子任务交给平台调度（调度本身不在本应用内），子任务记下调度任务 id（jobtaskid）并标记为已提交；
 * 调度执行完后按调度任务 id 回写执行信息。
 */
public class TaskMonitorBusiness {

    public static List<String> dispatchSubTask(List<Long> ids) {
        // Without a batch number the details' existing batchnumber is left as it is.
        return dispatchSubTask(ids, null);
    }

    /**
     * 提交子任务，返回各子任务的调度任务 id（按子任务明细读出的次序）；batchNumber 非空时记为子任务的批次号。
     */
    public static List<String> dispatchSubTask(List<Long> ids, String batchNumber) {
        if (EmptyCheckUtils.isEmpty(ids)) {
            throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getCode(),
                    String.format(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getMessage(), "Ids")));
        }
        // Ids with no detail are skipped, so the returned list can be shorter than ids, and it
        // follows load order rather than the order of ids.
        DynamicObject[] details = BusinessDataServiceHelper.load(TaskUpdateService.TASK_MONITOR_DETAIL,
                "id,taskclassname,app,businessparams,status,jobtaskid,batchnumber,submittime", new QFilter[]{new QFilter("id", "in", ids)});
        List<String> taskIds = new ArrayList<>(details.length);
        for (DynamicObject detail : details) {
            // The class name, the app id read through the app reference and the JSON business
            // parameters are the values saveSubTask stored.
            String jobTaskId = JobScheduler.submit(detail.getString("taskclassname"), detail.getString("app.id"),
                    detail.getString("businessparams"));
            detail.set("jobtaskid", jobTaskId);
            detail.set("status", TaskUpdateService.STATUS_SUBMITTED);
            detail.set("submittime", new Date());
            if (EmptyCheckUtils.isNotEmpty(batchNumber)) {
                detail.set("batchnumber", batchNumber);
            }
            taskIds.add(jobTaskId);
        }
        // All details are saved together once every job in the loop has been submitted.
        SaveServiceHelper.save(details);
        return taskIds;
    }

    /**
     * 调度任务执行完后回写子任务：taskId 为调度任务 id，success 为 "true" 即成功，msg 为执行信息。
     */
    public static void updateTaskInfo(Map<String, Object> params) {
        // A missing taskId key makes toString throw a NullPointerException before any lookup.
        String taskId = params.get("taskId").toString();
        DynamicObject[] details = BusinessDataServiceHelper.load(TaskUpdateService.TASK_MONITOR_DETAIL,
                "id,status,message,endtime", new QFilter[]{new QFilter("jobtaskid", "=", taskId)});
        // No detail carries this job task id: a KDBizException with a localized message naming the
        // id is raised.
        if (details.length == 0) {
            throw new KDBizException(new ErrorCode("tctb.task.notfound", String.format(ResManager.loadKDString(
                    "调度任务%s不存在。", "TaskMonitorBusiness_0", "taxc-tctb-mservice"), taskId)));
        }
        // Every detail holding this job task id gets the same outcome.
        for (DynamicObject detail : details) {
            TaskUpdateService.fillExecuteInfo(detail, params);
        }
        SaveServiceHelper.save(details);
    }
}
