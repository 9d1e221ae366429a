/** Replacement of the shared tax library's TaxcDtxService: a distributed-transaction handler taking its parameters as JSON. */
package kd.taxc.bdtaxr.business.dtx;

public interface TaxcDtxService {

    void execute(String paramJson);
}
