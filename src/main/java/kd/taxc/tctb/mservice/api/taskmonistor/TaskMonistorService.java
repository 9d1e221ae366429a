/*
 * Declares task-center calls: create and update take and return loose parameter maps, while the
 * detail query passes selected properties and filters through and returns DynamicObject rows.
 */
package kd.taxc.tctb.mservice.api.taskmonistor;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 调度中心服务接口：主任务与子任务的创建、执行信息更新和子任务明细查询。
 */
public interface TaskMonistorService {

    Map<String, Object> branchCreateTask(Map<String, Object> params);

    Map<String, Object> updateTaskInfo(Map<String, Object> params);

    DynamicObject[] querySubTaskDetail(String selectProperties, QFilter[] qFilters);
}
