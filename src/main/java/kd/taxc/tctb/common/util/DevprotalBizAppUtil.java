/*
 * Looks up business apps by number in a single query and returns a map from number to id.
 */
package kd.taxc.tctb.common.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开发平台业务应用（bos_devportal_bizapp）
 */
public class DevprotalBizAppUtil {

    private static final String BIZAPP = "bos_devportal_bizapp";

    /**
     * 应用编码到应用 id 的映射；空编码与不存在的应用不在结果中。
     */
    public static Map<String, String> getTaxcAppByNumbers(List<String> numbers) {
        Map<String, String> apps = new HashMap<>(numbers.size());
        List<String> appNumbers = numbers.stream().filter(StringUtils::isNotBlank).collect(Collectors.toList());
        // An empty or all-blank input returns the empty map without querying.
        if (appNumbers.isEmpty()) {
            return apps;
        }
        for (DynamicObject app : QueryServiceHelper.query(BIZAPP, "id,number", new QFilter[]{new QFilter("number", "in", appNumbers)})) {
            // Ids are read as strings; if two apps share a number, the later row wins.
            apps.put(app.getString("number"), app.getString("id"));
        }
        return apps;
    }
}
