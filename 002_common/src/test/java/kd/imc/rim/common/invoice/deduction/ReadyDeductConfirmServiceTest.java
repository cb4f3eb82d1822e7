/*
 * Tests ReadyDeductConfirmService on the deduct sample: counts and amounts for the confirm page by
 * authenticate flag, pushing pre-selected invoices by id, and the refusals when the ids hold no
 * pre-selected invoice. Pushed results land in the background, so flags are read after
 * Background.await.
 */
package kd.imc.rim.common.invoice.deduction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import standin.Background;
import standin.Values;

/** L6: counts and lists of the pre-selection confirm page, pushing the pre-selected invoices, transport deduction. */
class ReadyDeductConfirmServiceTest {

    private final ReadyDeductConfirmService service = new ReadyDeductConfirmService();

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/deduct.json"));
    }

    private static String flag(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "rim_invoice").getString("authenticate_flag");
    }

    @Test
    void countsThenPushesThePreSelection() {
        // Counts are for org 3100 and its tax number from 2024-11-01. ids lists the one
        // pre-selected invoice, 3307, whose amount is the 91.
        Map<String, Object> counts = service.getDeductNumAndAmount(3100L, null, "91440300DED00004X", Values.toDate("2024-11-01"));
        assertEquals(1, counts.get("selected_deduct_num")); // pre-selected (flag 4)
        assertEquals(0, counts.get("selected_deduct_num1")); // selected (flags 1-3)
        assertEquals(0, new BigDecimal("91").compareTo((BigDecimal) counts.get("selected_deduct_amount")));
        assertEquals(List.of(3307L), counts.get("ids"));
        Map<String, Object> leqi = service.getDeductNumAndAmount(3200L, null, "91440300DED00005X", Values.toDate("2024-11-01"));
        assertEquals(1, leqi.get("selected_deduct_num1"));

        // Ids travel as a comma-separated string. After the wait, invoice 3307's flag has gone
        // from 4 to 1.
        JSONObject pushed = service.getBatchSelectDeductAndPush("91440300DED00004X", "3307", "1", 3100L, 0L);
        assertEquals(1, pushed.getIntValue("successNum"));
        assertTrue(Background.await(10000));
        assertEquals("1", flag(3307));
    }

    @Test
    void pushNeedsPreSelectedInvoices() {
        // Empty ids give 0001. Invoice 3301, which is not pre-selected, gives 0010 both when
        // pushed and in transportDeduct.
        assertEquals("0001", service.getBatchSelectDeductAndPush("91440300DED00004X", "", "1", 3100L, 0L).getString("errcode"));
        assertEquals("0010", service.getBatchSelectDeductAndPush("91440300DED00004X", "3301", "1", 3100L, 0L).getString("errcode"));
        assertEquals("0010", service.transportDeduct(List.of(3301L), "1", Values.toDate("2024-11-01")).getString("errcode"));
    }
}
