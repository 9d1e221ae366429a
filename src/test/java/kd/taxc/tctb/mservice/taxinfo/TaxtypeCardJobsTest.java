/*
 * Exercises TaxtypeCardService, whose methods take JSON strings and reply with JSON text that call
 * parses into an object. save posts the ROWS payload for one org and returns the ids the service
 * marks for comparison; compare and convert take such id lists and publish to message queues,
 * which the test reads back through MQSender.getMessages. seedOrgs creates orgs 101 and 102 before
 * any test so saved cards can reference them.
 */
package kd.taxc.tctb.mservice.taxinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.BeforeClass;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.mq.MQSender;

/**
 * Tax type cards saved per org, then compared and converted with one queue message per org.
 */
public class TaxtypeCardJobsTest {

    /**
     * One infotype 1 row and two infotype 0 rows that differ only in expiry; the already expired
     * one is saved as nodata and left out of the returned ids, so three rows give two ids.
     */
    private static final String ROWS = "{\"tctb_taxtype_verify\":[{\"infotype\":\"1\",\"zsxm\":\"101\"},"
            + "{\"infotype\":\"0\",\"levytype\":\"zxsb\",\"zsxm\":\"101\",\"zspm\":\"1\",\"expirydate\":\"2999-12-31\"},"
            + "{\"infotype\":\"0\",\"levytype\":\"zxsb\",\"zsxm\":\"101\",\"zspm\":\"1\",\"expirydate\":\"2000-01-01\"}]}";

    private static JSONObject call(String method, Object... args) {
        return JSON.parseObject((String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxtypeCardService", method, args));
    }

    /**
     * Fails the calling test at once if the save is refused.
     */
    private static List<Long> save(long orgId) {
        JSONObject result = call("save", ROWS, "{\"orgId\":" + orgId + "}");
        assertTrue(result.getBooleanValue("success"));
        return result.getJSONArray("data").toJavaList(Long.class);
    }

    @BeforeClass
    public static void seedOrgs() {
        for (long id : new long[]{101L, 102L}) {
            DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
            org.set("id", id);
            SaveServiceHelper.save(new DynamicObject[]{org});
        }
    }

    @Test
    public void saveReplacesTheOrgsRowsAndListsThoseToCompare() {
        save(101L);
        // The second save replaces org 101's rows instead of adding to them, so three rows remain,
        // not six.
        List<Long> ids = save(101L);
        // the expired "0" row is saved as nodata and left out
        assertEquals(2, ids.size());
        assertEquals(3, QueryServiceHelper.query("tctb_taxtype_verify", "id", new QFilter[]{new QFilter("org", "=", 101L)}).size());
        assertEquals(1, QueryServiceHelper.query("tctb_taxtype_verify", "id", new QFilter[]{new QFilter("org", "=", 101L), new QFilter("comparestatus", "=", "nodata")}).size());

        // Params without orgId are refused with a message and nothing is saved.
        JSONObject noOrg = call("save", ROWS, "{\"other\":1}");
        assertFalse(noOrg.getBooleanValue("success"));
        assertEquals("组织ID不能为空", noOrg.getString("message"));
    }

    @Test
    public void compareAndConvertSendOneMessagePerOrg() {
        List<Long> ids = save(101L);
        // Ids of both orgs go into one list, two per org, four in all.
        ids.addAll(save(102L));
        assertTrue(call("compare", JSON.toJSONString(ids), "{\"batch\":\"b1\"}").getBooleanValue("success"));
        assertTrue(call("convert", JSON.toJSONString(ids)).getBooleanValue("success"));
        // Each queue receives one message per org, two in total, and each message lists that org's
        // two ids in pkIds.
        for (String queue : new String[]{"taxc.tctb.sfzhd.compare", "taxc.tctb.sfzhd.convert"}) {
            List<String> messages = MQSender.getMessages(queue);
            assertEquals(2, messages.size());
            JSONObject message = JSON.parseObject(messages.get(0));
            assertEquals(2, message.getJSONArray("pkIds").size());
        }
        // The batch passed in compare's params is carried into each compare message.
        assertEquals("b1", JSON.parseObject(MQSender.getMessages("taxc.tctb.sfzhd.compare").get(1)).getString("batch"));
        DynamicObject card = BusinessDataServiceHelper.loadSingle(ids.get(0), "tctb_taxtype_verify");
        // Cards handed to the queues are marked updating.
        assertEquals("updating", card.getString("updatestatus"));

        // A card saved without an org makes convert fail and publish nothing, so the convert queue
        // still holds two messages.
        DynamicObject noOrg = BusinessDataServiceHelper.newDynamicObject("tctb_taxtype_verify");
        SaveServiceHelper.save(new DynamicObject[]{noOrg});
        assertFalse(call("convert", "[" + noOrg.getPkValue() + "]").getBooleanValue("success"));
        assertEquals(2, MQSender.getMessages("taxc.tctb.sfzhd.convert").size());
    }
}
