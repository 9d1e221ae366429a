/*
 * Declares compare, convert and save calls; compare and save also take an extension JSON.
 */
package kd.taxc.tctb.mservice.api.taxinfo;

/**
 * 税费税号服务接口：参数与结果均为 JSON 文本。
 */
public interface TaxtypeCardService {

    String compare(String json, String extensionJson);

    String convert(String json);

    String save(String json, String extensionJson);
}
