/*
 * Moves a comma-joined old value on each history row into a new field through caller-supplied
 * callbacks. The rows are fetched once. For each row with text the order is: clearNew, then setNew
 * with the split pieces, then clearOld.
 */
package kd.taxc.tctb.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;

/**
 * 下拉（多选）字段升级为基础资料（多选）字段的通用过程
 */
public class ComboUpgradeBaseEditUtil {

    /**
     * 写入新值：历史行、旧值拆分后的各个值、参数
     */
    @FunctionalInterface
    public interface NewValueConsumer {
        void accept(Map<String, Object> row, List<String> oldValues, Object param);
    }

    /**
     * 逐行升级：没有旧值的行跳过；先清除上次写入的新数据，再写入旧值拆分后的各个值，最后清除旧值。
     * 多选下拉的值形如 ",a,b,"，单值形如 "a"。
     */
    public static void upgrade(Supplier<List<Map<String, Object>>> historySupplier,
                               Function<Map<String, Object>, String> oldValueOf,
                               Consumer<Map<String, Object>> clearNew,
                               Consumer<Map<String, Object>> clearOld,
                               NewValueConsumer setNew,
                               Object param) {
        for (Map<String, Object> row : historySupplier.get()) {
            String oldValue = oldValueOf.apply(row);
            if (StringUtils.isBlank(oldValue)) {
                continue;
            }
            clearNew.accept(row);
            List<String> oldValues = new ArrayList<>(4);
            // Example: ",a,b," splits to "", "a", "b", and the blank piece is dropped, giving [a,
            // b]. ",," passes the blank check above, so setNew still runs, with an empty list.
            for (String value : oldValue.split(",")) {
                if (StringUtils.isNotBlank(value)) {
                    oldValues.add(value.trim());
                }
            }
            setNew.accept(row, oldValues, param);
            // Cleared last, so a row whose setNew throws keeps its old value.
            clearOld.accept(row);
        }
    }
}
