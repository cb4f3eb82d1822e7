// Tests of the stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class StoreTest {
    @BeforeEach
    void setUp() {
        EntityStore.reset();
    }

    @Test
    void saveThenLoadWithEntries() {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("t_bill");
        assertEquals(0L, bill.getLong("id"));
        assertEquals(BigDecimal.ZERO, bill.getBigDecimal("amount"));
        assertNull(bill.getDate("bill_date"));
        bill.set("number", "B1");
        DynamicObjectCollection entry = bill.getDynamicObjectCollection("lines");
        entry.addNew().set("qty", 2);
        entry.addNew().set("qty", 3);
        DynamicObject saved = (DynamicObject) SaveServiceHelper.save(new DynamicObject[] {bill})[0];
        long id = (Long) saved.getPkValue();
        assertTrue(id > 0);
        assertTrue(entry.get(1).getLong("id") > 0);

        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(id, "t_bill");
        assertEquals("B1", loaded.getString("number"));
        assertEquals(2, loaded.getDynamicObjectCollection("lines").size());
        loaded.set("number", "B2");
        loaded.getDynamicObjectCollection("lines").remove(0);
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        DynamicObject again = BusinessDataServiceHelper.load(new Object[] {id},
                EntityMetadataCache.getDataEntityType("t_bill"))[0];
        assertEquals("B2", again.getString("number"));
        assertEquals(3, again.getDynamicObjectCollection("lines").get(0).getInt("qty"));

        long preset = ORM.create().genLongId("t_bill");
        DynamicObject b3 = BusinessDataServiceHelper.newDynamicObject("t_bill");
        b3.set("id", preset);
        b3.getDynamicObjectCollection("lines").addNew().set("qty", 7);
        SaveServiceHelper.save(new DynamicObject[] {b3});
        assertEquals(preset, QueryServiceHelper.queryOne("t_bill", "id", new QFilter("id", "=", preset).toArray()).getLong("id"));

        MainEntityType type = EntityMetadataCache.getDataEntityType("t_bill");
        EntityType lines = type.getAllEntities().get("lines");
        long lineId = b3.getDynamicObjectCollection("lines").get(0).getLong("id");
        DeleteServiceHelper.delete(lines, new Object[] {lineId});
        assertTrue(BusinessDataServiceHelper.loadSingle(preset, "t_bill").getDynamicObjectCollection("lines").isEmpty());
        assertEquals(1, DeleteServiceHelper.delete("t_bill", new QFilter("number", "=", "B2").toArray()));
        assertEquals(0, DeleteServiceHelper.delete("t_bill", new QFilter("number", "=", "B2").toArray()));
        assertNull(BusinessDataServiceHelper.loadSingle(id, "t_bill"));
    }

    @Test
    void declaredMetadata() {
        MainEntityType type = EntityMetadataCache.getDataEntityType("standin_bill");
        assertTrue(type.getProperty("org") instanceof BasedataProp);
        assertEquals("standin_org", ((BasedataProp) type.getProperty("org")).getBaseEntityId());
        MulComboProp tags = (MulComboProp) type.getProperty("tags");
        assertEquals("/a.png", tags.getComboItems().get(0).getImageKey());
        assertEquals("Beta", tags.getComboItems().get(1).getName().getLocaleValue());
        assertTrue(type.getAllEntities().containsKey("user_entry"));
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("standin_bill");
        assertThrows(RuntimeException.class, () -> bill.getBigDecimal("no_such_field"));
        assertEquals(BigDecimal.ZERO, bill.getBigDecimal("amount"));
        assertTrue(bill.getDynamicObjectCollection("user_entry").isEmpty());
        bill.set("amount", "12.30");
        bill.set("valid", "1");
        bill.set("bill_date", "2024-03-01");
        bill.set("number", 5L);
        assertEquals(new BigDecimal("12.30"), bill.get("amount"));
        assertEquals(Boolean.TRUE, bill.get("valid"));
        assertTrue(bill.get("bill_date") instanceof java.util.Date);
        assertEquals("5", bill.get("number"));
        bill.set("org_id", "7");
        assertEquals(7L, bill.getDynamicObject("org").getPkValue());
        assertEquals(7L, bill.get("org_id"));
        bill.set("org_id", 0L);
        assertNull(bill.get("org"));
    }

    @Test
    void dataFileRoundTrip(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("data.json");
        Files.write(file, ("{\"standin_org\":[{\"id\":7,\"number\":\"O7\",\"name\":\"Org seven\"}],"
                + "\"standin_bill\":[{\"id\":5,\"number\":\"N5\",\"amount\":\"12.50\",\"bill_date\":\"2024-03-01\","
                + "\"org\":7,\"user_entry\":[{\"id\":51,\"user\":{\"id\":9},\"qty\":2}]}],"
                + "\"t_other\":[{\"id\":3,\"owner\":{\"id\":7,\"@entity\":\"standin_org\"},\"when\":\"2024-01-02 03:04:05\"}],"
                + "\"@ledger\":{\"123\":[{\"no\":\"1\"}]}}").getBytes(StandardCharsets.UTF_8));
        EntityStore.load(file);
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(5L, "standin_bill");
        assertEquals(new BigDecimal("12.50"), bill.getBigDecimal("amount"));
        assertEquals("O7", bill.getString("org.number"));
        assertTrue(bill.get("org") instanceof DynamicObject);
        assertEquals(7L, bill.getLong("org.id"));
        assertEquals(9L, bill.getDynamicObjectCollection("user_entry").get(0).getDynamicObject("user").getPkValue());
        DynamicObject other = BusinessDataServiceHelper.loadSingle(3L, "t_other");
        assertEquals("Org seven", other.getDynamicObject("owner").getLocaleString("name").getLocaleValue());
        assertEquals("2024-01-02 03:04:05", Values.formatDate(other.getDate("when")));
        assertEquals(1, QueryServiceHelper.query("standin_bill", "id", new QFilter("org.number", "=", "O7").toArray()).size());
        assertFalse(EntityStore.changes().size() > 0);

        DynamicObject bill2 = BusinessDataServiceHelper.newDynamicObject("standin_bill");
        bill2.set("org", 7L);
        SaveServiceHelper.save(new DynamicObject[] {bill2});
        assertTrue((Long) bill2.getPkValue() > 51);
        assertEquals("saved standin_bill " + bill2.getPkValue(), EntityStore.changes().get(0).toString());
        ((JSONObject) EntityStore.section("@ledger")).put("456", "x");
        EntityStore.save(file);

        JSONObject json = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        assertEquals("x", json.getJSONObject("@ledger").getString("456"));
        assertEquals(7, json.getJSONArray("standin_bill").getJSONObject(1).getIntValue("org"));
        assertEquals("standin_org", json.getJSONArray("t_other").getJSONObject(0).getJSONObject("owner").getString("@entity"));
        EntityStore.load(file);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache(new Object[] {5L, bill2.getPkValue()}, "standin_bill");
        assertEquals(2, map.size());
        assertEquals("O7", map.get(bill2.getPkValue()).getDynamicObject("org").getString("number"));
        assertEquals("2024-03-01 00:00:00", Values.formatDate(map.get(5L).getDate("bill_date")));
        assertEquals("{\"id\":7,\"number\":\"O7\",\"name\":\"Org seven\"}",
                kd.bos.dataentity.serialization.SerializationUtils.toJsonString(BusinessDataServiceHelper.loadSingle(7L, "standin_org")));
    }
}
