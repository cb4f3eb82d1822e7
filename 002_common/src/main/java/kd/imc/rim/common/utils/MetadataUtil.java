package kd.imc.rim.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Entity metadata helpers.
 */
public class MetadataUtil {

    private static final Log LOGGER = LogFactory.getLog(MetadataUtil.class);

    private MetadataUtil() {
    }

    /** Whether metadata of the entity can be loaded. */
    public static boolean exists(String entity) {
        if (StringUtils.isEmpty(entity)) {
            return false;
        }
        try {
            // An unknown entity may surface as an exception rather than null; both count as not
            // existing, and the exception is only logged at info.
            return EntityMetadataCache.getDataEntityType(entity) != null;
        } catch (Exception e) {
            LOGGER.info("entity {} not found: {}", entity, e.getMessage());
            return false;
        }
    }

    /** The head fields of the entity joined by commas (select list for query/load). */
    public static String getFields(String entity) {
        // Entry fields are not included, and the list always holds "id".
        return PropertieUtil.getAllPropertiesSplitByComma(entity, false);
    }

    /**
     * The display name of a combo value of the field; the value itself when the field has no such item,
     * "" for an empty value.
     */
    public static String getComboItemName(String entity, String field, String value) {
        if (StringUtils.isEmpty(value)) {
            return "";
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        // An unknown entity, an unknown field or a non-combo field all fall through to returning
        // the value itself.
        IDataEntityProperty property = type == null ? null : type.getProperty(field);
        if (property instanceof ComboProp) {
            for (ValueMapItem item : ((ComboProp) property).getComboItems()) {
                // An item without a name is passed over even when its value matches, so the raw
                // value may come back.
                if (value.equals(item.getValue()) && item.getName() != null) {
                    return item.getName().getLocaleValue();
                }
            }
        }
        return value;
    }

    /**
     * Field name to format ("decimal", "date", "boolean", "basedata", "mulcombo" or "string") for the head
     * fields, and for each entry its name to a JSONObject of its own field formats.
     */
    public static JSONObject getFeildFormatMap(String entity) {
        JSONObject result = new JSONObject();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            return result;
        }
        Map<String, EntityType> all = type.getAllEntities();
        addFormats(result, type.getFields().values(), all);
        for (Map.Entry<String, EntityType> entry : all.entrySet()) {
            // The main entity is skipped because its head fields are already in result. Each other
            // entry gets its own object under its entry name.
            if (entry.getValue() != type) {
                JSONObject entryFormats = new JSONObject();
                addFormats(entryFormats, entry.getValue().getProperties(), all);
                result.put(entry.getKey(), entryFormats);
            }
        }
        return result;
    }

    private static void addFormats(JSONObject formats, Iterable<? extends IDataEntityProperty> properties,
            Map<String, EntityType> entries) {
        for (IDataEntityProperty p : properties) {
            // A property whose name is an entity key is an entry collection, not a field; skipping
            // it keeps it from being reported as "string".
            if (entries.containsKey(p.getName())) {
                continue;
            }
            formats.put(p.getName(), formatOf(p));
        }
    }

    private static String formatOf(IDataEntityProperty p) {
        // The checks run in this order and the first match wins; any other property type is
        // "string".
        if (p instanceof DecimalProp) {
            return "decimal";
        }
        if (p instanceof DateTimeProp) {
            return "date";
        }
        if (p instanceof BooleanProp) {
            return "boolean";
        }
        if (p instanceof BasedataProp) {
            return "basedata";
        }
        if (p instanceof MulComboProp) {
            return "mulcombo";
        }
        return "string";
    }
}
