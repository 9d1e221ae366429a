/*
 * Passes sub-task dispatch and task-info updates through to TaskMonitorBusiness and wraps each
 * outcome with ServiceResultUtils. A KDBizException becomes a failure result that carries its
 * error code and message; exceptions of other types are not caught here. The success paths wrap
 * the dispatched task ids or Boolean.TRUE.
 */
package kd.taxc.tctb.mservice.taskmonitor;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.utils.ServiceResultUtils;
import kd.taxc.tctb.business.task.TaskMonitorBusiness;
import kd.taxc.tctb.mservice.api.taskmonitor.TaxcTaskMonitorMService;

/**
 * 异步调度任务接口
 */
public class TaxcTaskMonitorMServiceImpl implements TaxcTaskMonitorMService {

    @Override
    public Map<String, Object> submitSubJob(List<Long> ids) {
        List<String> taskIds = null;
        try {
            taskIds = TaskMonitorBusiness.dispatchSubTask(ids);
        }catch (KDBizException e){
            // Dispatch threw before assigning, so taskIds is still null in the failure result.
            return ServiceResultUtils.returnResultHandler(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), taskIds);
        }
        return ServiceResultUtils.returnResultHandler(taskIds);
    }

    @Override
    public Map<String, Object> submitSubJob(List<Long> ids, String batchNumber) {
        List<String> taskIds = null;
        try {
            taskIds = TaskMonitorBusiness.dispatchSubTask(ids, batchNumber);
        }catch (KDBizException e){
            return ServiceResultUtils.returnResultHandler(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), taskIds);
        }
        return ServiceResultUtils.returnResultHandler(taskIds);
    }

    @Override
    public Map<String, Object> updateTaskMonitor(Map<String, Object> params) {
        try {
            // Missing fields are thrown inside the try, so they reach the same catch and produce
            // the same failure shape as business errors; taskId is checked before success.
            if(Objects.isNull(params.get("taskId"))){
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getCode(), String.format(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getMessage(),"taskId")));
            }
            if(Objects.isNull(params.get("success"))){
                throw new KDBizException(new ErrorCode(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getCode(), String.format(TaxcErrorCode.TAXC_PARAM_IS_NULL_CODE.getMessage(),"success")));
            }
            TaskMonitorBusiness.updateTaskInfo(params);
        }catch (KDBizException e){
            // Failure results carry Boolean.FALSE as their data, matching the Boolean.TRUE
            // returned on success.
            return ServiceResultUtils.returnResultHandler(false, e.getErrorCode().getCode(), e.getErrorCode().getMessage(), Boolean.FALSE);
        }
        return ServiceResultUtils.returnResultHandler(Boolean.TRUE);
    }
}
