/** Replacement of the shared tax library's JsonUtil: JSON reading and writing, handed on to fastjson. */
package kd.taxc.common.json;

import java.util.List;

import com.alibaba.fastjson.JSON;

public class JsonUtil {

    public static <T> T fromJson(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    public static String toJson(Object obj) {
        return JSON.toJSONString(obj);
    }
}
