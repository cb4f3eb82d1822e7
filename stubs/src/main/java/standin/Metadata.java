// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.MulComboProp;

/** Reads entity metadata from classpath resources metadata/&lt;entity&gt;.json (README-metadata.txt). */
public final class Metadata {
    /**
     * Builds entity types from JSON classpath resources named metadata/<entity>.json, looked up
     * through the thread's context class loader and then this class's own loader. declared parses
     * each entity name once and caches the outcome, a miss included. Each JSON key becomes a
     * property: "entry" objects nest an entry type, "combo" or "mulcombo" objects give option
     * lists, "basedata:" strings name the referenced entity, and unknown words give text. A
     * resource that fails to load is reported on standard error and treated as absent.
     */
    private static final Map<String, Optional<MainEntityType>> CACHE = new ConcurrentHashMap<>();

    private Metadata() {
    }

    /** The declared type of the entity, or null when no resource describes it. */
    public static MainEntityType declared(String entity) {
        if (entity == null) {
            return null;
        }
        return CACHE.computeIfAbsent(entity, e -> Optional.ofNullable(read(e))).orElse(null);
    }

    /** A JSON classpath resource (keys in order), or null when there is none. */
    static JSONObject resource(String path) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl == null ? null : cl.getResourceAsStream(path);
        if (in == null) {
            in = Metadata.class.getClassLoader().getResourceAsStream(path);
        }
        if (in == null) {
            return null;
        }
        try (InputStream is = in) {
            return JSON.parseObject(new String(is.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read " + path, e);
        }
    }

    private static MainEntityType read(String entity) {
        String path = "metadata/" + entity + ".json";
        try {
            JSONObject spec = resource(path);
            if (spec == null) {
                return null;
            }
            MainEntityType type = new MainEntityType(entity, true);
            addProperties(type, spec);
            return type;
        } catch (RuntimeException e) {
            System.err.println("[stand-in] metadata resource " + path + " ignored: " + e);
            return null;
        }
    }

    private static void addProperties(DynamicObjectType type, JSONObject spec) {
        for (Map.Entry<String, Object> e : spec.entrySet()) {
            type.addProperty(property(e.getKey(), e.getValue()));
        }
    }

    private static DynamicProperty property(String name, Object spec) {
        if (spec instanceof JSONObject) {
            JSONObject o = (JSONObject) spec;
            if (o.containsKey("entry")) {
                EntityType item = new EntityType(name, true);
                addProperties(item, o.getJSONObject("entry"));
                return new DynamicProperty(name, "entry", item);
            }
            if (o.containsKey("mulcombo")) {
                return new MulComboProp(name, items(o.getJSONObject("mulcombo")));
            }
            return new ComboProp(name, items(o.getJSONObject("combo")));
        }
        String s = String.valueOf(spec).trim();
        if (s.startsWith("basedata:")) {
            return new BasedataProp(name, s.substring("basedata:".length()).trim());
        }
        switch (s) {
            case "decimal":
                return new DecimalProp(name);
            case "date":
                return new DateTimeProp(name);
            case "boolean":
                return new BooleanProp(name);
            case "mulcombo":
                return new MulComboProp(name, new ArrayList<>());
            case "combo":
                return new ComboProp(name, new ArrayList<>());
            case "long":
            case "int":
                return new DynamicProperty(name, s);
            default:
                return new DynamicProperty(name, "text");
        }
    }

    private static List<ValueMapItem> items(JSONObject spec) {
        List<ValueMapItem> items = new ArrayList<>();
        if (spec != null) {
            for (Map.Entry<String, Object> e : spec.entrySet()) {
                Object v = e.getValue();
                if (v instanceof JSONObject) {
                    JSONObject o = (JSONObject) v;
                    items.add(new ValueMapItem(e.getKey(), new LocaleString(o.getString("name")), o.getString("image")));
                } else {
                    items.add(new ValueMapItem(e.getKey(), new LocaleString(v == null ? null : v.toString()), null));
                }
            }
        }
        return items;
    }
}
