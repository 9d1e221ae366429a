/*
 * Resolves a service name to one shared instance of its implementation class. The name-to-class
 * table is filled once in the static initializer and only read afterwards. An instance is created
 * lazily on the first request for its name, using the class's no-argument constructor, and is kept
 * in a concurrent map, so every later call with that name returns the same object. An unknown name
 * returns null and creates nothing. The tests cast three of the entries to TaxcDtxService and
 * drive them through execute.
 */
package kd.taxc.tctb.mservice;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.taxc.tctb.mservice.dtx.SyncUpdateTaxOrgStatusMServiceImpl;
import kd.taxc.tctb.mservice.dtx.UpdateBusinessUnitTaxpayerTypeMServiceImpl;
import kd.taxc.tctb.mservice.dtx.UpdateTaxOrgTaxpayerMServiceImpl;
import kd.taxc.tctb.mservice.hzsp.HzspBillMServiceImpl;
import kd.taxc.tctb.mservice.license.LicenseCheckServiceImpl;
import kd.taxc.tctb.mservice.license.TaxcLicenseCheckMServiceImpl;
import kd.taxc.tctb.mservice.org.OrgServiceImpl;
import kd.taxc.tctb.mservice.org.TaxOrgMappingServiceImpl;
import kd.taxc.tctb.mservice.org.TaxOrgTakeRelationServiceImpl;
import kd.taxc.tctb.mservice.provision.TaxprovisionServiceImpl;
import kd.taxc.tctb.mservice.taskmonistor.TaskMonistorServiceImpl;
import kd.taxc.tctb.mservice.taskmonitor.TaxcTaskMonitorMServiceImpl;
import kd.taxc.tctb.mservice.taxcorggroup.TaxcOrgGroupMServiceImpl;
import kd.taxc.tctb.mservice.taxinfo.TaxtypeCardServiceImpl;

/**
 * The app's start: the platform asks it for a service or a DTX handler by name (null when there is
 * none).
 */
public class ServiceFactory {

    private static final Map<String, Class<?>> SERVICE_MAP = new HashMap<>(16);

    /**
     * Keyed by service name rather than class, so each name holds its own instance.
     */
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>(16);

    static {
        SERVICE_MAP.put("LicenseCheckService", LicenseCheckServiceImpl.class);
        SERVICE_MAP.put("TaxcLicenseCheckMService", TaxcLicenseCheckMServiceImpl.class);
        SERVICE_MAP.put("OrgService", OrgServiceImpl.class);
        SERVICE_MAP.put("TaxOrgMappingService", TaxOrgMappingServiceImpl.class);
        SERVICE_MAP.put("TaxOrgTakeRelationService", TaxOrgTakeRelationServiceImpl.class);
        SERVICE_MAP.put("TaxcOrgGroupMService", TaxcOrgGroupMServiceImpl.class);
        SERVICE_MAP.put("TaxprovisionService", TaxprovisionServiceImpl.class);
        SERVICE_MAP.put("TaskMonistorService", TaskMonistorServiceImpl.class);
        SERVICE_MAP.put("TaxcTaskMonitorMService", TaxcTaskMonitorMServiceImpl.class);
        SERVICE_MAP.put("TaxtypeCardService", TaxtypeCardServiceImpl.class);
        SERVICE_MAP.put("HzspBillMService", HzspBillMServiceImpl.class);
        SERVICE_MAP.put("SyncUpdateTaxOrgStatusMService", SyncUpdateTaxOrgStatusMServiceImpl.class);
        SERVICE_MAP.put("UpdateBusinessUnitTaxpayerTypeMService", UpdateBusinessUnitTaxpayerTypeMServiceImpl.class);
        SERVICE_MAP.put("UpdateTaxOrgTaxpayerMService", UpdateTaxOrgTaxpayerMServiceImpl.class);
    }

    public static Object getService(String serviceName) {
        Class<?> clazz = SERVICE_MAP.get(serviceName);
        if (clazz == null) {
            return null;
        }
        // computeIfAbsent runs the constructor at most once per name, even under concurrent calls;
        // if the constructor throws, nothing is stored and the next call tries again.
        return INSTANCES.computeIfAbsent(serviceName, name -> {
            try {
                return clazz.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                // Reflection failures surface unchecked, so callers get an IllegalStateException
                // instead of a null service.
                throw new IllegalStateException(e);
            }
        });
    }
}
