/** Stand-in for the kd.bos platform's SerializationUtils: JSON text, handed on to fastjson. */
package kd.bos.dataentity.serialization;

import java.util.List;

import com.alibaba.fastjson2.JSON;

/**
 * JSON objects read into a Map or untyped target come back as LinkedHashMaps, arrays as Lists.
 */
public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj);
    }

    public static <T> T fromJsonString(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> fromJsonStringToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }
}
