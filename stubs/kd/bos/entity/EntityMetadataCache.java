/** Stand-in for the kd.bos platform's EntityMetadataCache: entity metadata read from classpath metadata/<entity>.json. */
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.entity.property.LongProp;

/**
 * File format: {"name": display name, "pk": "long"|"string", "fields": {name:
 * type or {"type": type, "name": display name}}, "entries": {entry: {"name": ..., "fields": {...}}}}.
 * Types: text, long, integer, decimal, date, boolean; any other word is a reference to that entity.
 * Every entity gets its pk "id"; entry rows get "id" (long) and "seq" (integer).
 */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    /**
     * Throws IllegalArgumentException for an entity without metadata.
     */
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = CACHE.get(entityNumber);
        if (type == null) {
            type = read(entityNumber);
            CACHE.put(entityNumber, type);
        }
        return type;
    }

    private static MainEntityType read(String entityNumber) {
        String path = "metadata/" + entityNumber + ".json";
        String text = DB.readResource(path);
        if (text == null) {
            throw new IllegalArgumentException("Unknown entity '" + entityNumber + "': no classpath resource " + path);
        }
        JSONObject json;
        try {
            json = JSON.parseObject(text);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Bad entity metadata " + path + ": " + e.getMessage(), e);
        }
        MainEntityType type = new MainEntityType(entityNumber, new LocaleString(json.getString("name")));
        if ("string".equals(json.getString("pk"))) {
            type.setPrimaryKey(new DynamicProperty("id", "text", new LocaleString("id")));
        } else {
            type.setPrimaryKey(new LongProp("id", new LocaleString("id")));
        }
        addFields(type, json.getJSONObject("fields"), path);
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String entryName : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(entryName);
                LocaleString entryDisplay = new LocaleString(entry.getString("name") == null ? entryName : entry.getString("name"));
                DynamicObjectType entryType = new DynamicObjectType(entryName, entryDisplay);
                entryType.setPrimaryKey(new LongProp("id", new LocaleString("id")));
                entryType.addProperty(new DynamicProperty("seq", "integer", new LocaleString("seq")));
                addFields(entryType, entry.getJSONObject("fields"), path);
                type.addProperty(DynamicProperty.entry(entryName, entryType, entryDisplay));
                type.getAllEntities().put(entryName, entryType);
            }
        }
        return type;
    }

    private static void addFields(DynamicObjectType type, JSONObject fields, String path) {
        if (fields == null) {
            return;
        }
        for (String name : fields.keySet()) {
            Object spec = fields.get(name);
            String dataType;
            String display = name;
            if (spec instanceof Map) {
                JSONObject specObject = fields.getJSONObject(name);
                dataType = specObject.getString("type");
                if (specObject.getString("name") != null) {
                    display = specObject.getString("name");
                }
            } else {
                dataType = spec == null ? null : spec.toString();
            }
            if (dataType == null || dataType.trim().isEmpty()) {
                throw new IllegalStateException("Bad entity metadata " + path + ": field '" + name + "' has no type");
            }
            switch (dataType) {
                case "text":
                case "long":
                case "integer":
                case "decimal":
                case "date":
                case "boolean":
                    type.addProperty(new DynamicProperty(name, dataType, new LocaleString(display)));
                    break;
                default:
                    type.addProperty(DynamicProperty.reference(name, dataType, new LocaleString(display)));
            }
        }
    }
}
