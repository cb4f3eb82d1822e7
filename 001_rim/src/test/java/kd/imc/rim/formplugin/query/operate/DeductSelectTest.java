/*
 * Runs deduction selection and unselection from the invoice query list end to end and checks what
 * they leave behind. Each test opens a list page through list, clicks a toolbar item and answers
 * any dialog. It then waits for background work with Background.await and reads the page's last
 * message and the invoices' authenticate_flag. setUp reloads the deduct sample before every test,
 * so flags changed by one test never reach the next.
 */
package kd.imc.rim.formplugin.query.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Map;
import java.util.stream.LongStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Background;
import standin.EntityStore;
import standin.FormHost;

/** F9 selection / unselection from the deduction list, F10 the tax-bureau login loop behind it. */
public class DeductSelectTest {

    @BeforeEach
    void setUp() throws Exception {
        // Reloading here is what lets several tests select the same invoice ids and still find
        // them unselected at the start.
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    /**
     * Opens rim_invoice_query with the given querytype and invoicetype "0", then selects rows by
     * primary key only, with the other row fields left null. It is public and static because
     * TaxRecordedOperateTest builds its "recorded" lists with it.
     */
    public static FormHost list(String queryType, long... ids) {
        FormHost page = FormHost.create("rim_invoice_query", Map.of("querytype", queryType, "invoicetype", "0"));
        page.open();
        page.selectListRows(LongStream.of(ids).mapToObj(id -> new ListSelectedRow(id, null, null)).toArray(ListSelectedRow[]::new));
        return page;
    }

    /**
     * Reads authenticate_flag straight from the stored invoice; the tests expect "1" after a
     * successful select and "0" after an unselect or when nothing was sent.
     */
    static String flag(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice").getString("authenticate_flag");
    }

    /**
     * Takes the final entry of the "messages" array of the page description, so a test sees the
     * most recent outcome. An empty array fails with an index error, because size() - 1 is -1.
     */
    private static String lastMessage(FormHost page) {
        var messages = JSON.parseObject(page.describe()).getJSONArray("messages");
        return messages.getJSONObject(messages.size() - 1).getString("text");
    }

    @Test
    void selectsOnEtaxAndLeqiThenUnselects() {
        FormHost page = list("deduction", 3301, 3302, 3303);
        page.itemClick("toolbarap", "deduction_select");
        page.child("rim_deduct_edit").click("btnok");
        // await must return true within 10000 ms; the summary message and the flag changes exist
        // only once the background work has finished.
        assertTrue(Background.await(10000));
        assertEquals("发票勾选\r\n成功3条，失败0条", lastMessage(page));
        assertEquals("1", flag(3301));
        assertEquals("1", flag(3303));
        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(3302L, "rim_invoice");
        assertEquals("1", invoice.getString("deduction_purpose"));
        assertEquals("2024-11", new java.text.SimpleDateFormat("yyyy-MM").format(invoice.getDate("tax_period")));
        // one log per tax number (channel 4 and channel 5), one ledger row per invoice
        QFilter fresh = new QFilter("batch_no", "!=", "L-DED-0001");
        // Filtering out batch L-DED-0001, which the sample already holds, makes the counts cover
        // only rows written by this run: two logs and three successful ledger rows.
        assertEquals(2, QueryServiceHelper.query("rim_select_log", "id", new QFilter[] {fresh}).size());
        assertEquals(3, QueryServiceHelper.query("rim_select_account", "id", new QFilter[] {fresh, new QFilter("select_result", "=", "1")}).size());

        FormHost unselect = list("deduction", 3303);
        unselect.itemClick("toolbarap", "deduction_unselect");
        // Unselect first asks for confirmation, and only the Yes answer starts the background work
        // awaited below.
        unselect.answerConfirm("deduction_unselect", MessageBoxResult.Yes);
        assertTrue(Background.await(10000));
        assertEquals("撤销勾选\r\n成功1条，失败0条", lastMessage(unselect));
        assertEquals("0", flag(3303));
    }

    @Test
    void checksRejectTheBatchBeforeAnythingIsSent() {
        // Snapshot of the store's change count; if the two refusals below wrote nothing, the count
        // is the same at the end.
        int before = EntityStore.changes().size();
        FormHost page = list("deduction", 3304, 3305);
        page.itemClick("toolbarap", "deduction_unselect");
        // 3305 is not selected, so unselecting the pair is refused and its invoice code-number
        // pair is named in the message.
        assertTrue(lastMessage(page).contains("044031900309-30000009未勾选"));
        FormHost select = list("deduction", 3304);
        select.itemClick("toolbarap", "deduction_select");
        // 3304 is already in a selecting, selected or certified state, so selecting it is refused
        // before the edit dialog appears.
        assertTrue(lastMessage(select).contains("勾选中、已勾选或者已认证"));
        assertEquals(before, EntityStore.changes().size());
    }

    @Test
    void unknownTaxNumberHasNoChannel() {
        int before = EntityStore.changes().size();
        FormHost page = list("deduction", 3305);
        page.itemClick("toolbarap", "deduction_select");
        page.child("rim_deduct_edit").click("btnok");
        // Read without awaiting Background: the missing-channel failure is reported when OK is
        // clicked, before any work is queued.
        assertEquals("操作失败:发票：044031900309-30000009，税号对应的收票通道为空\r\n", lastMessage(page));
        assertEquals("0", flag(3305));
        assertEquals(before, EntityStore.changes().size());
    }

    @Test
    void loginPageInterruptsTheLoopAndItResumesAfterLogin() {
        FormHost page = list("deduction", 3306, 3301);
        page.itemClick("toolbarap", "deduction_select");
        page.child("rim_deduct_edit").click("btnok");
        JSONObject view = JSON.parseObject(page.describe());
        // Index 1 of "forms" is the second open form, the login form stacked over the edit dialog.
        // Its customParams carry the account of the first tax number in the loop.
        JSONObject login = view.getJSONArray("forms").getJSONObject(1);
        assertEquals("bdm_tax_login", login.getString("formId"));
        assertEquals("13800000006", login.getJSONObject("customParams").getString("account"));
        assertEquals("0", flag(3301)); // the loop waits for the login of the first tax number
        // Closing the login child with loginType "1" is how the test stands in for a finished
        // login; the loop then resumes and handles both invoices.
        page.closeChild("deduct_login_select", "{\"loginType\":\"1\"}");
        assertTrue(Background.await(10000));
        assertEquals("发票勾选\r\n成功2条，失败0条", lastMessage(page));
        assertEquals("1", flag(3306));
        assertEquals("1", flag(3301));
    }
}
