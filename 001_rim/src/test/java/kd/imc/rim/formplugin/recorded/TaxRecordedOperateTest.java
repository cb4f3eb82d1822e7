/*
 * Tests tax-entry commit, revoke and purpose maintenance from the invoice list opened with
 * querytype "recorded". Lists are built with DeductSelectTest.list. The dialogs' return values are
 * passed to closeChild, and the tests read back tax_recorded_status, the rim_select_log row of the
 * operation type and the page messages. setUp reloads the deduct sample, so each test starts with
 * the same entry statuses.
 */
package kd.imc.rim.formplugin.recorded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.RecordedConstant;
import kd.imc.rim.formplugin.query.operate.DeductSelectTest;
import standin.FormHost;

/** F11: tax entry (入账) commit / revoke / maintain from the entry list. */
class TaxRecordedOperateTest {

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    /**
     * tax_recorded_status of the stored invoice; "11" is the value both commit and revoke leave
     * while the bureau handles them.
     */
    private static String status(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice").getString("tax_recorded_status");
    }

    private static JSONArray messages(FormHost page) {
        return JSON.parseObject(page.describe()).getJSONArray("messages");
    }

    /**
     * queryOne gives the single log row of that operate_type, with its tax number, count and
     * handle status.
     */
    private static DynamicObject log(String operateType) {
        return QueryServiceHelper.queryOne("rim_select_log", "tax_no,total_num,handle_status",
                new QFilter[] {new QFilter("operate_type", "=", operateType)});
    }

    @Test
    void commitGoesToTheBureauWithTheDialogsPurposeAndTime() {
        FormHost page = DeductSelectTest.list("recorded", 3301);
        page.itemClick("toolbarap", "recorded_commit");
        // Commit first opens the rim_tax_recorded_commit dialog as the first form; nothing is sent
        // until that dialog closes.
        assertEquals("rim_tax_recorded_commit", JSON.parseObject(page.describe()).getJSONArray("forms").getJSONObject(0).getString("formId"));
        // what the commit dialog returns: the invoices per buyer tax number with the chosen purpose and time
        JSONObject chosen = JSON.parseObject("{\"nextEntryMarkStatus\": \"02\", \"recordedTime\": \"20241128\"}");
        // Builds the dialog's return value the way the dialog does: each queried invoice row
        // becomes a single entry through createRecordedSingle with the chosen purpose and time.
        // The entries are then grouped into a map keyed by buyerTaxNo.
        Map<String, List<JSONObject>> returned = QueryServiceHelper.query("rim_invoice", RecordedConstant.RECORDED_QUERY_FEILDS,
                new QFilter[] {new QFilter("id", "=", 3301L)}).stream()
                .map(row -> RecordedConstant.createRecordedSingle(row, "recorded_commit", chosen))
                .collect(Collectors.groupingBy(j -> j.getString("buyerTaxNo")));
        // Closing the child with that map is what submits the commit; the assertions below run
        // without awaiting Background.
        page.closeChild("recorded_commit", returned);
        assertEquals("11", status(3301)); // handling at the bureau
        DynamicObject log = log("02");
        assertEquals("91440300DED00004X", log.getString("tax_no"));
        // Handle status "3" is the value the commit log holds right after submission.
        assertEquals("3", log.getString("handle_status"));
        assertTrue(messages(page).getJSONObject(0).getString("text").startsWith("正在处理中"));
    }

    @Test
    void revokeAfterConfirmAndChecksOnTheEntryStatus() {
        FormHost page = DeductSelectTest.list("recorded", 3304);
        page.itemClick("toolbarap", "recorded_revoke");
        // Revoke is confirmed first; after Yes it sets the "11" status and writes a log with
        // operate type "06" for the invoice's tax number.
        page.answerConfirm("recorded_revoke", MessageBoxResult.Yes);
        assertEquals("11", status(3304));
        assertEquals("91440300DED00005X", log("06").getString("tax_no"));

        FormHost again = DeductSelectTest.list("recorded", 3303, 3304);
        again.itemClick("toolbarap", "recorded_commit");
        // 3304 was just revoked and is no longer in the not-recorded state, so committing it
        // together with 3303 is refused as a whole.
        assertTrue(messages(again).getJSONObject(0).getString("text").contains("044031900302-30000004的入账状态不等于未入账"));
        // An empty "forms" array shows the refusal comes before the commit dialog opens.
        assertEquals(0, JSON.parseObject(again.describe()).getJSONArray("forms").size());

        FormHost maintain = DeductSelectTest.list("recorded", 3303);
        maintain.itemClick("toolbarap", "maintain_recorded_purpose");
        // The maintain dialog returns a code and message, and the list shows that message as its
        // first message.
        maintain.closeChild("maintain_recorded_purpose", JSON.parseObject("{\"code\": \"0000\", \"message\": \"1 updated\"}"));
        assertEquals("1 updated", messages(maintain).getJSONObject(0).getString("text"));
    }
}
