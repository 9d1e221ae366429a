/**
 * Stand-in for the kd.bos platform's job scheduler: it takes a job, logs it with the id it gives
 * the job and answers that id. It runs no task class and starts no thread.
 */
package kd.bos.schedule;

import java.util.UUID;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JobScheduler {

    private static final Log LOGGER = LogFactory.getLog(JobScheduler.class);

    private JobScheduler() {
    }

    public static String submit(String taskClassName, String appId, String params) {
        String jobId = UUID.randomUUID().toString();
        LOGGER.info("Job " + jobId + " submitted: " + taskClassName + " of app " + appId + ", params " + params);
        return jobId;
    }
}
