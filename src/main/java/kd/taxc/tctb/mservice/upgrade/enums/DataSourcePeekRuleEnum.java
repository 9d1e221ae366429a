/*
 * Maps an old tax-type code to the rule codes that replace it. One old code can fan out to
 * several, as zzs does to two.
 */
package kd.taxc.tctb.mservice.upgrade.enums;

import java.util.Arrays;
import java.util.List;

/**
 * 自定义数据源取数规则升级映射：旧的税种（单口径）编码 -> 新的取数规则编码
 */
public enum DataSourcePeekRuleEnum {

    ZZS("zzs", "zzsybnsr", "zzsxgmnsr"),
    QYSDS("qysds", "qysds"),
    XFS("xfs", "xfs"),
    QTSF("qtsf", "qtsf"),
    HJBHS("hjbhs", "hjbhs");

    private final String type;

    private final List<String> newKeys;

    DataSourcePeekRuleEnum(String type, String... newKeys) {
        this.type = type;
        // Fixed-size list, so callers cannot add or remove keys.
        this.newKeys = Arrays.asList(newKeys);
    }

    public List<String> getNewKeys() {
        return newKeys;
    }

    /**
     * 根据旧的税种编码获取映射，未知编码返回null
     */
    public static DataSourcePeekRuleEnum getEnumByType(String type) {
        // Linear, case-sensitive match; a null type matches nothing and returns null.
        for (DataSourcePeekRuleEnum value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return null;
    }
}
