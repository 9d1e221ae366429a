/** Replacement of the shared tax library's TaxationsysMappingEnum: the ids of the taxation systems. */
package kd.taxc.bdtaxr.common.enums;

public enum TaxationsysMappingEnum {
    /** 中国税收制度 */
    CHN(1L);

    private final long id;

    TaxationsysMappingEnum(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }
}
