/*
 * Checks the invoice-assistant scheme form rim_fpzs_config, opened either empty as a new scheme or
 * loaded by id. Tab visibility comes from each scheme setting together with the user's permission.
 * Saving is refused when the chosen scope or bill-type setting leaves its list empty, and
 * duplicate bill-type picks are removed on save. setUp reloads the download sample, which holds
 * the scheme and the permission these tests read.
 */
package kd.imc.rim.formplugin.verify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.HashMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.EntityStore;
import standin.FormHost;

/** F4: invoice-assistant scheme: new / loaded scheme, tabs by setting and permission, save rules, bill types. */
class FpzsConfigPluginTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
    }

    private static boolean visible(FormHost page, String tab) {
        // Looks up the tab's entry under "controls" in the page description; getBooleanValue reads
        // a missing "visible" as false.
        return JSON.parseObject(page.describe()).getJSONObject("controls").getJSONObject(tab).getBooleanValue("visible");
    }

    @Test
    void newSchemeSavesItsRulesAndBillTypes() {
        // Empty params and open() without an id give a new, unsaved scheme.
        FormHost page = FormHost.create("rim_fpzs_config", new HashMap<>());
        page.open();
        assertTrue(visible(page, "pc_invoice_tab")); // "2": shown by the user's permission
        assertFalse(visible(page, "pc_oversea_tab"));
        page.setValue("scope", true);
        // suitable_bill_types "0" asks for specific bill types, so the entries picked below become
        // the scheme's rows.
        page.setValue("suitable_bill_types", "0");
        page.doOperation("add_bill_type");
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        picked.add(new ListSelectedRow(2601L, "ER01", "Travel"));
        picked.add(new ListSelectedRow(2602L, "ER02", "Meals"));
        // 2601 is picked twice on purpose; save keeps one row per bill type and reports that it
        // dropped the repeat.
        picked.add(new ListSelectedRow(2601L, "ER01", "Travel"));
        page.closeChild("rim_expense_type", picked);
        // doOperation returns whether the operation succeeded; here save must pass with scope set
        // and bill types present.
        assertTrue(page.doOperation("save"));

        // The saved primary key is read from the page model, because the new scheme has no id
        // before save.
        Object id = page.view().getModel().getDataEntity().getPkValue();
        DynamicObject saved = BusinessDataServiceHelper.loadSingle(id, "rim_fpzs_config");
        // A new scheme gets a generated schema_number with this prefix.
        assertTrue(saved.getString("schema_number").startsWith("FPYZS"));
        assertEquals(2, saved.getDynamicObjectCollection("rim_fpzs_config_entry").size()); // the repeated pick dropped
        // The PC and mobile settings are stored as JSON strings, so they are parsed before single
        // keys are read.
        assertEquals(1, JSONObject.parseObject(saved.getString("pc_config_tag")).getIntValue("cv"));
        assertEquals("2", JSONObject.parseObject(saved.getString("mobile_config_tag")).getString("mob_invoice_camera"));
        assertEquals("单据编码重复，已自动剔除重复的单据编码",
                JSON.parseObject(page.describe()).getJSONArray("messages").getJSONObject(0).getString("text"));
    }

    @Test
    void defaultSchemeShowsTabsByItsSettings() {
        FormHost page = FormHost.create("rim_fpzs_config", new HashMap<>());
        // open with an id loads scheme 2401 from the sample; its settings decide which tabs show.
        page.open(2401L);
        assertFalse(visible(page, "baritemap1"));
        assertTrue(visible(page, "pc_invoice_tab")); // "1"
        assertFalse(visible(page, "pc_oversea_tab")); // "0"
        assertFalse(visible(page, "pc_contract_tab")); // "2" without the permission
        // Changing pc_oversea updates the tab's visibility at once, without saving.
        page.setValue("pc_oversea", "1");
        assertTrue(visible(page, "pc_oversea_tab"));
    }

    @Test
    void saveIsRefusedWithoutBillTypesOrOrgs() {
        FormHost page = FormHost.create("rim_fpzs_config", new HashMap<>());
        page.open();
        // First refusal: scope still reads false, so organisations are required and none are
        // given.
        assertFalse(page.doOperation("save")); // scope unset reads false: orgs required
        page.setValue("scope", true);
        page.setValue("suitable_bill_types", "0");
        // Second refusal: scope is set, but suitable_bill_types "0" asks for bill types and none
        // were picked.
        assertFalse(page.doOperation("save"));
        JSONObject view = JSON.parseObject(page.describe());
        // The messages stay in order, so index 0 is the organisation refusal and index 1 the
        // bill-type refusal.
        assertEquals("指定组织时，适用的组织不能为空", view.getJSONArray("messages").getJSONObject(0).getString("text"));
        assertEquals("指定单据类型时，适用的单据类型不能为空", view.getJSONArray("messages").getJSONObject(1).getString("text"));
        // No change of any kind to rim_fpzs_config was recorded, which proves neither refused save
        // wrote anything.
        assertTrue(EntityStore.changes().stream().noneMatch(c -> "rim_fpzs_config".equals(c.entity)));
    }
}
