package kd.taxc.tctb.common.constant;

import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;

/**
 * 组织相关常量
 */
public class OrgConstant {

    /** 中国税收制度 id */
    public static final long TAX_CHINA = TaxationsysMappingEnum.CHN.getId();
}
