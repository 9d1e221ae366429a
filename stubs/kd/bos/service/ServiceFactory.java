/** Stand-in for the kd.bos platform's ServiceFactory: hands out platform services (here the code-rule service). */
package kd.bos.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

public class ServiceFactory {

    private static final ICodeRuleService CODE_RULE_SERVICE = new CounterCodeRuleService();

    private ServiceFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> serviceClass) {
        if (serviceClass == ICodeRuleService.class) {
            return (T) CODE_RULE_SERVICE;
        }
        throw new KDBizException("No platform service for " + serviceClass.getName());
    }

    /**
     * Numbers bills from a counter per entity: entity number, "-", the counter padded to 6 digits.
     */
    private static final class CounterCodeRuleService implements ICodeRuleService {

        private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

        @Override
        public String getNumber(String entityNumber, DynamicObject dataObject, String orgId) {
            long next = counters.computeIfAbsent(entityNumber, k -> new AtomicLong()).incrementAndGet();
            return entityNumber + "-" + String.format("%06d", next);
        }
    }
}
