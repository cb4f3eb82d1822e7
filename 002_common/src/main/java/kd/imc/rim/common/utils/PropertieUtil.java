/*
 * Builds a comma-separated select list from the cached metadata of an entity. The list holds the
 * head fields and, on request, entry fields qualified by their entry name. An unknown entity gives
 * just "id".
 */
package kd.imc.rim.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class PropertieUtil {

    private PropertieUtil() {
    }

    /**
     * The head fields of the entity joined by commas, with includeEntries also the fields of its entries
     * as "entry.field".
     */
    public static String getAllPropertiesSplitByComma(String entity, boolean includeEntries) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        if (type == null) {
            return "id";
        }
        List<String> names = new ArrayList<>(type.getFields().keySet());
        // The primary key must always be selected; "id" is put first only when the head fields
        // lack it, and otherwise stays where it is.
        if (!names.contains("id")) {
            names.add(0, "id");
        }
        if (includeEntries) {
            Map<String, EntityType> all = type.getAllEntities();
            for (Map.Entry<String, EntityType> entry : all.entrySet()) {
                // getAllEntities also contains the head entity itself, so it is skipped here to
                // avoid listing head fields twice.
                if (entry.getValue() == type) {
                    continue;
                }
                for (IDataEntityProperty p : entry.getValue().getProperties()) {
                    // Properties named after an entry are the entry collections themselves, not
                    // fields. For example, entry "items" with field "qty" adds "items.qty".
                    if (!all.containsKey(p.getName())) {
                        names.add(entry.getKey() + '.' + p.getName());
                    }
                }
            }
        }
        return String.join(",", names);
    }
}
