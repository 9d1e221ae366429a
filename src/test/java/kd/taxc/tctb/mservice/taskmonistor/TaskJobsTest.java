/*
 * Drives the task monitor services end to end through the platform's dispatch call. createTask
 * saves a parent task with two sub-tasks via branchCreateTask, and the tests then read those
 * sub-tasks back by id. They change them either through updateTaskInfo, which finds a sub-task by
 * its detail id, or through submitSubJob followed by updateTaskMonitor, which finds it by the
 * scheduler task id the submission stored. seedApps runs before any test because sub-task app
 * numbers are resolved to those saved app rows, and each test creates its own task so no task rows
 * are shared.
 */
package kd.taxc.tctb.mservice.taskmonistor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Tasks made by branchCreateTask, handed to the scheduler by submitSubJob and updated by both
 * callbacks.
 */
public class TaskJobsTest {

    /**
     * Invokes the named method of a tctb service in the taxc app and casts the reply to whatever
     * type the caller assigns it to; the cast is unchecked, so a wrong expectation fails with a
     * ClassCastException at the assignment, not here.
     */
    private static <T> T call(String service, String method, Object... args) {
        return (T) DispatchServiceHelper.invokeBizService("taxc", "tctb", service, method, args);
    }

    private static Map<String, Object> monitor(String method, Object... args) {
        return call("TaxcTaskMonitorMService", method, args);
    }

    /**
     * Reads arguments as key, value, key, value: keys must be Strings, an odd count throws
     * ArrayIndexOutOfBoundsException at the last key, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    @BeforeClass
    public static void seedApps() {
        for (String number : new String[]{"tctb", "tpo"}) {
            DynamicObject app = BusinessDataServiceHelper.newDynamicObject("bos_devportal_bizapp");
            app.set("id", "app_" + number);
            app.set("number", number);
            SaveServiceHelper.save(new DynamicObject[]{app});
        }
    }

    /**
     * s1 names app tpo and carries tctb inside businessParams, while s2 names only tctb. The first
     * test shows the top-level appid fills the sub-task's app and businessParams.appid fills
     * bizapp, so s2 has no bizapp. The reply's subIds follow the order of this list.
     */
    private static Map<String, Object> createTask() {
        List<Map<String, Object>> subTasks = Arrays.asList(
                map("taskName", "s1", "appid", "tpo", "businessParams", map("appid", "tctb")),
                map("taskName", "s2", "appid", "tctb"));
        return call("TaskMonistorService", "branchCreateTask",
                map("taskClassName", "x.Task", "taskName", "main", "appid", "tctb", "subTasks", subTasks));
    }

    private static DynamicObject detail(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "tctb_task_monitor_detail");
    }

    @Test
    public void branchCreateTaskSavesParentAndSubTasksWithTheirApps() {
        Map<String, Object> result = createTask();
        assertEquals("true", result.get("success"));
        String taskId = (String) result.get("taskId");
        List<Long> subIds = (List<Long>) result.get("subIds");
        assertEquals("main", BusinessDataServiceHelper.loadSingle(taskId, "tctb_task_monitor").getString("taskname"));
        // querySubTaskDetail takes the fields to select and the filters; filtering on the parent
        // id returns both sub-tasks, each starting in status 0.
        DynamicObject[] details = call("TaskMonistorService", "querySubTaskDetail", "id", new QFilter[]{new QFilter("taskid", "=", taskId)});
        assertEquals(2, details.length);
        DynamicObject first = detail(subIds.get(0));
        assertEquals("app_tpo", first.getString("app.id"));
        assertEquals("app_tctb", first.getString("bizapp.id"));
        assertEquals("0", first.getString("status"));
        assertNull(detail(subIds.get(1)).get("bizapp"));

        // The parent lacks taskName here, so the reply is success "false" with a message naming
        // that field rather than an exception; a blank field list below gives null instead of an
        // empty array.
        Map<String, Object> missing = call("TaskMonistorService", "branchCreateTask",
                map("taskClassName", "x.Task", "subTasks", Collections.singletonList(map("taskName", "s"))));
        assertEquals("false", missing.get("success"));
        assertEquals("“taskName”不能为空。", missing.get("msg"));
        assertNull(call("TaskMonistorService", "querySubTaskDetail", " ", new QFilter[]{new QFilter("id", "=", 1L)}));
    }

    @Test
    public void updateTaskInfoWritesTheResultOfOneSubTask() {
        Map<String, Object> created = createTask();
        List<Long> subIds = (List<Long>) created.get("subIds");
        // taskSerialNumber is the sub-task detail id: success "false" moves only that row to
        // status 3 and stores msg as its message, leaving the sibling at 0.
        Map<String, Object> result = call("TaskMonistorService", "updateTaskInfo",
                map("taskId", created.get("taskId"), "success", "false", "taskSerialNumber", subIds.get(0), "msg", "boom"));
        assertEquals("true", result.get("success"));
        assertEquals("3", detail(subIds.get(0)).getString("status"));
        assertEquals("boom", detail(subIds.get(0)).getString("message"));
        assertEquals("0", detail(subIds.get(1)).getString("status"));

        Map<String, Object> missing = call("TaskMonistorService", "updateTaskInfo", map("taskId", created.get("taskId"), "success", "true"));
        assertEquals("“taskSerialNumber”不能为空。", missing.get("msg"));
    }

    @Test
    public void submitSubJobMarksSubTasksSubmittedWithNewTaskIds() {
        List<Long> subIds = (List<Long>) createTask().get("subIds");
        // With no batch argument each sub-task goes to status 1 with an empty batch number, and
        // data lists one scheduler task id per sub-task in subIds order.
        List<String> first = (List<String>) monitor("submitSubJob", subIds).get("data");
        assertEquals("1", detail(subIds.get(0)).getString("status"));
        assertEquals("", detail(subIds.get(0)).getString("batchnumber"));
        // Resubmitting the same rows with batch B1 draws new scheduler task ids and overwrites
        // jobtaskid and batchnumber on every row; an empty id list is refused with a code.
        List<String> again = (List<String>) monitor("submitSubJob", subIds, "B1").get("data");
        assertEquals(2, again.size());
        assertFalse(first.contains(again.get(0)));
        for (Long id : subIds) {
            assertEquals("B1", detail(id).getString("batchnumber"));
            assertTrue(again.contains(detail(id).getString("jobtaskid")));
        }
        assertEquals("TAXC_PARAM_IS_NULL", monitor("submitSubJob", new ArrayList<Long>()).get("code"));
    }

    @Test
    public void updateTaskMonitorWritesTheResultByTheSchedulersTaskId() {
        List<Long> subIds = (List<Long>) createTask().get("subIds");
        List<String> taskIds = (List<String>) monitor("submitSubJob", subIds).get("data");
        // The sub-task is looked up by scheduler task id, and index 1 of taskIds belongs to subIds
        // index 1; success "true" gives status 2 to that row alone, the other keeping the 1 set by
        // submission.
        assertEquals(Boolean.TRUE, monitor("updateTaskMonitor", map("taskId", taskIds.get(1), "success", "true")).get("data"));
        assertEquals("2", detail(subIds.get(1)).getString("status"));
        assertEquals("1", detail(subIds.get(0)).getString("status"));

        // A missing success flag is reported as data FALSE with a message, while an unknown task
        // id yields the not-found code.
        Map<String, Object> noSuccess = monitor("updateTaskMonitor", map("taskId", taskIds.get(0)));
        assertEquals(Boolean.FALSE, noSuccess.get("data"));
        assertEquals("参数“success”不能为空。", noSuccess.get("message"));
        assertEquals("tctb.task.notfound", monitor("updateTaskMonitor", map("taskId", "nope", "success", "true")).get("code"));
    }
}
