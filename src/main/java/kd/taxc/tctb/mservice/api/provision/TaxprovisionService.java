/*
 * Declares one call that takes its parameters as a JSON string and answers as text.
 */
package kd.taxc.tctb.mservice.api.provision;

/**
 * 生成计提单服务
 */
public interface TaxprovisionService {

    String createTaxprovision(String paramsJson);
}
