/** Replacement of the shared tax library's FlexFieldTypeEnum: the kinds of flex field. */
package kd.taxc.bdtaxr.common.enums.bos;

public enum FlexFieldTypeEnum {
    /** 弹性域属性 */
    FLEXPROP
}
