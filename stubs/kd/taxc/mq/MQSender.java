/** Replacement of the shared tax library's MQSender: a queue stand-in that logs and keeps each message sent, by queue name. */
package kd.taxc.mq;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class MQSender {

    private static final Log LOGGER = LogFactory.getLog(MQSender.class);

    private static final Map<String, List<String>> QUEUES = new ConcurrentHashMap<>();

    public static void send(String queue, String message) {
        LOGGER.info("MQ send to " + queue + ": " + message);
        QUEUES.computeIfAbsent(queue, k -> new CopyOnWriteArrayList<>()).add(message);
    }

    /**
     * The messages sent to the queue so far, in order (the stand-in's view of the queue server).
     */
    public static List<String> getMessages(String queue) {
        return QUEUES.getOrDefault(queue, new ArrayList<>());
    }
}
