package kd.taxc.tctb.mservice.abstractService;

import kd.bos.dataentity.serialization.SerializationUtils;

/**
 * Base of the services that answer their callers with JSON text.
 */
public abstract class AbstractService {

    protected String result(Object data) {
        return SerializationUtils.toJsonString(data);
    }
}
