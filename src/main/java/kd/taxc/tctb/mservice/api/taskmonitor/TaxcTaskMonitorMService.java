/*
 * Declares sub-job submission by task ids, with or without a batch number, and a monitor update
 * that takes a parameter map.
 */
package kd.taxc.tctb.mservice.api.taskmonitor;

import java.util.List;
import java.util.Map;

/**
 * 异步调度任务接口：结果为 ServiceResultUtils 的结果 map。
 */
public interface TaxcTaskMonitorMService {

    Map<String, Object> submitSubJob(List<Long> ids);

    Map<String, Object> submitSubJob(List<Long> ids, String batchNumber);

    Map<String, Object> updateTaskMonitor(Map<String, Object> params);
}
