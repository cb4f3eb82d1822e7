package kd.imc.rim.formplugin.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.EntityStore;
import standin.FormHost;

/** F8: the toolbar of an invoice list by query type, config and permission, and the operations behind its items. */
class InvoiceQueryListTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
    }

    private static FormHost list(String queryType) {
        FormHost page = FormHost.create("rim_invoice_query", Map.of("querytype", queryType, "invoicetype", "0"));
        page.open();
        // Every test acts on invoices 2301 and 2302, selected right after opening.
        page.selectListRows(new ListSelectedRow(2301L, null, null), new ListSelectedRow(2302L, null, null));
        return page;
    }

    private static List<String> items(FormHost page) {
        return JSON.parseObject(page.describe()).getJSONObject("controls").getJSONObject("toolbarap").getJSONArray("items")
                .stream().map(i -> ((JSONObject) i).getString("key")).collect(Collectors.toList());
    }

    @Test
    void toolbarFollowsQueryTypeConfigAndPermission() {
        // ticket pool: items the user may use; import / expense / voucher / unsign need permissions the user lacks
        assertEquals(List.of("delete_invoice", "export", "item_org", "download_invoice", "invoice_sign", "invoice_detail",
                "invoice_tag", "refresh", "close"), items(list("ticket_pool")));
        // deduction: the config puts export first and hides deduction_unselect; deduction_select lacks the permission
        assertEquals(List.of("export", "excel_select", "refresh", "close"), items(list("deduction")));
    }

    @Test
    void itemsRunTheirOperationsOnTheSelectedInvoices() {
        FormHost page = list("ticket_pool");
        page.itemClick("toolbarap", "export");
        page.itemClick("toolbarap", "invoice_sign");
        page.itemClick("toolbarap", "change_org");
        ListSelectedRowCollection org = new ListSelectedRowCollection();
        org.add(new ListSelectedRow(2200L, "DWN-L", "Leqi Org"));
        // Picking org 2200 moves the selected invoices; 2302 is checked below.
        page.closeChild("change_org", org);
        page.click("invoice_no"); // link column: the invoice of the first selected row
        page.itemClick("toolbarap", "delete_invoice");
        page.answerConfirm("delete_invoice", MessageBoxResult.Yes);

        JSONObject view = JSON.parseObject(page.describe());
        assertTrue(view.getJSONArray("clientCommands").getJSONObject(0).getJSONArray("args").getString(0).endsWith(".xlsx"));
        assertEquals(2200L, BusinessDataServiceHelper.loadSingle(2302L, "rim_invoice").getDynamicObject("org").getLong("id"));
        assertTrue(EntityStore.changes().stream().anyMatch(c -> "rim_invoice_log".equals(c.entity))); // signed
        assertTrue(EntityStore.changes().stream().anyMatch(c -> "deleted".equals(c.action) && c.id == 2311L)); // user's copy
        // Three messages, one each for signing, the org change and the delete.
        assertEquals(3, view.getJSONArray("messages").size()); // sign, change org, delete results
        // Index 1, because the org picker from change_org was the first form opened.
        assertEquals("rim_inv_collect_edit", view.getJSONArray("forms").getJSONObject(1).getString("formId"));
    }
}
