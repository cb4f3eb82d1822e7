// Tests of the stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class QueryTest {
    private long org1;

    @BeforeEach
    void setUp() {
        EntityStore.reset();
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "ORG1");
        SaveServiceHelper.save(new DynamicObject[] {org});
        org1 = (Long) org.getPkValue();
        invoice("S1", "A", 10, "2024-01-05", org, 101L, 102L);
        invoice("S2", "B", 20, "2024-02-05", null, 102L);
        invoice("S3", "A", 30, "2024-03-05", null);
    }

    private void invoice(String serial, String type, int amount, String date, DynamicObject org, Long... users) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("t_invoice");
        inv.set("serial_no", serial);
        inv.set("type", type);
        inv.set("amount", new BigDecimal(amount));
        inv.set("invoice_date", Values.toDate(date));
        inv.set("org", org);
        for (Long u : users) {
            inv.getDynamicObjectCollection("collect_user_entry").addNew().set("collect_user", u);
        }
        SaveServiceHelper.save(new DynamicObject[] {inv});
    }

    private List<String> serials(QFilter... filters) {
        return QueryServiceHelper.query("t_invoice", "serial_no", filters, "serial_no").stream()
                .map(o -> o.getString("serial_no")).collect(Collectors.toList());
    }

    @Test
    void operators() {
        assertEquals(Arrays.asList("S1", "S3"), serials(new QFilter("type", "=", "A")));
        assertEquals(Arrays.asList("S2"), serials(new QFilter("type", "!=", "A")));
        assertEquals(Arrays.asList("S2", "S3"), serials(new QFilter("amount", ">", new BigDecimal("10"))));
        assertEquals(Arrays.asList("S1", "S2"), serials(new QFilter("amount", "<=", 20L)));
        assertEquals(Arrays.asList("S2", "S3"), serials(new QFilter("invoice_date", ">=", Values.toDate("2024-02-01"))));
        assertEquals(Arrays.asList("S1", "S2"), serials(new QFilter("serial_no", "in", Arrays.asList("S1", "S2"))));
        assertEquals(Arrays.asList("S3"), serials(new QFilter("serial_no", "in", new String[] {"S3", "X"})));
        assertEquals(Arrays.asList("S2"), serials(new QFilter("serial_no", "in", "S2")));
        assertEquals(Arrays.asList("S3"), serials(new QFilter("serial_no", "not in", Collections.singleton("S1"))
                .and("type", "=", "A")));
        assertEquals(Arrays.asList("S1", "S2", "S3"), serials(new QFilter("serial_no", "like", "S%")));
        assertEquals(Arrays.asList("S2", "S3"), serials(new QFilter("org", "is null", null)));
        assertEquals(Arrays.asList("S1"), serials(new QFilter("id", "in", Collections.emptyList()).or("org.number", "=", "ORG1")));
        assertEquals(Arrays.asList("S1"), serials(new QFilter("org", "=", org1), null));
    }

    @Test
    void andOrMutateReceiverAndNest() {
        QFilter f = new QFilter("type", "=", "A");
        f.and(new QFilter("amount", "=", 10L).or("amount", "=", 30L));
        f.and("serial_no", "!=", "S1");
        assertEquals(Arrays.asList("S3"), serials(f.toArray()));
        assertEquals(Arrays.asList("S2", "S3"), serials(new QFilter("type", "=", "B").or("amount", "=", 30L)));
    }

    @Test
    void entryPathsInFiltersAndSelect() {
        assertEquals(Arrays.asList("S1", "S2"), serials(new QFilter("collect_user_entry.collect_user", "=", 102L)));
        DynamicObjectCollection rows = QueryServiceHelper.query("t_invoice", "collect_user_entry.id as id",
                new QFilter[] {new QFilter("serial_no", "=", "S1"), new QFilter("collect_user_entry.collect_user", "=", 101L)});
        assertEquals(1, rows.size());
        DynamicObject s1 = BusinessDataServiceHelper.loadSingle("t_invoice", "id",
                new QFilter("serial_no", "=", "S1").toArray());
        assertEquals(s1.getDynamicObjectCollection("collect_user_entry").get(0).getLong("id"), rows.get(0).getLong("id"));
        DynamicObjectCollection all = QueryServiceHelper.query("t_invoice",
                "serial_no, collect_user_entry.collect_user", null, "serial_no desc");
        assertEquals(Arrays.asList("S3", "S2", "S1", "S1"),
                all.stream().map(o -> o.getString("serial_no")).collect(Collectors.toList()));
        assertEquals(102L, all.get(1).getLong("collect_user_entry.collect_user"));
    }

    @Test
    void selectPathsAndAliases() {
        DynamicObject row = QueryServiceHelper.queryOne("t_invoice",
                "id,org.number as orgno, org.id AS org, org.id,type", new QFilter("serial_no", "=", "S1").toArray());
        assertEquals("ORG1", row.getString("orgno"));
        assertEquals(org1, row.getLong("org"));
        assertEquals(org1, row.get("org.id"));
        assertEquals("A", row.getString("type"));
        assertNull(QueryServiceHelper.queryOne("t_invoice", "id", new QFilter("serial_no", "=", "none").toArray()));
        DynamicObject plain = QueryServiceHelper.queryOne("t_invoice", "org", new QFilter("serial_no", "=", "S1").toArray());
        assertEquals(org1, plain.getLong("org"));
        assertEquals("ORG1", plain.getDynamicObject("org").getString("number"));
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("t_invoice", new QFilter("type", "=", "A").toArray(), "amount desc", 1);
        assertEquals("S3", BusinessDataServiceHelper.loadSingle(ids.get(0), "t_invoice").getString("serial_no"));
        assertTrue(QueryServiceHelper.exists("t_invoice", new QFilter("type", "=", "B").toArray()));
    }

    @Test
    void rowTypeHasSelectedFieldsAndCompanionIds() {
        DynamicObject row = QueryServiceHelper.queryOne("t_invoice", "serial_no, org_id as o, amount",
                new QFilter("org_id", "=", org1).toArray());
        assertEquals(org1, row.getLong("o"));
        assertEquals(Arrays.asList("serial_no", "o", "amount"), row.getDynamicObjectType().getProperties().stream()
                .map(p -> p.getName()).collect(Collectors.toList()));
        assertEquals(Arrays.asList("S2", "S3"), serials(new QFilter("org_id", "=", 0L)));
    }
}
