/** Replacement of the shared tax library's TaxcErrorCode: error codes with their messages. */
package kd.taxc.bdtaxr.common.errorcode;

import kd.bos.dataentity.resource.ResManager;

public enum TaxcErrorCode {
    TAXC_ORG_ID_IS_NULL_CODE("TAXC_ORG_ID_IS_NULL", "组织ID不能为空。"),
    TAXC_APP_ID_IS_NULL_CODE("TAXC_APP_ID_IS_NULL", "应用ID不能为空。"),
    /** The message is a format taking the parameter's name. */
    TAXC_PARAM_IS_NULL_CODE("TAXC_PARAM_IS_NULL", "参数“%s”不能为空。");

    private final String code;

    private final String message;

    TaxcErrorCode(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return ResManager.loadKDString(message, "TaxcErrorCode_" + code, "taxc-tctb-mservice");
    }
}
