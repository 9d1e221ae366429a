/** Replacement of the bastax app's service registry: the one service this app calls there. */
package kd.bamp.bastax.mservice;

public class ServiceFactory {

    private static final TaxOrgUpdateService TAX_ORG_UPDATE_SERVICE = new TaxOrgUpdateService();

    private ServiceFactory() {
    }

    public static Object getService(String serviceName) {
        return "TaxOrgUpdateService".equals(serviceName) ? TAX_ORG_UPDATE_SERVICE : null;
    }
}
