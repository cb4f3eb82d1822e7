/*
 * Tests full in/out download applications to the e-tax bureau on the download sample. againApply
 * resends a failed log, and applyHistoryData writes a new log for a period. isApplyHistory decides
 * whether a period may be applied. The tests show it true, paired with the log's id, for a period
 * whose earlier apply failed. They show it false for a period already applied, or one before the
 * begin month of an init record.
 */
package kd.imc.rim.common.invoice.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.invoice.download.impl.NewEtaxInputOutInvoiceApplyServiceImpl;
import standin.Values;

/** L8: full in/out download applications to the e-tax bureau and the once-per-period rule. */
class InputOutInvoiceApplyServiceTest {
    private static final String TAX = "91440300DWN00001X";

    private final NewEtaxInputOutInvoiceApplyServiceImpl service = new NewEtaxInputOutInvoiceApplyServiceImpl();

    @BeforeEach
    void setUp() throws Exception {
        standin.Host.prepare(Paths.get("../samples/download.json"));
    }

    @Test
    void againApplyRecordsTheBureauBatchOnTheFailedLog() {
        // Log 2702 is updated in place, with status 6, a task number starting with F, batch
        // DOWNFULL0002 and invoice type 4.
        service.againApply(2702L);
        DynamicObject log = BusinessDataServiceHelper.loadSingle(2702L, "rim_down_log");
        assertEquals("6", log.getString("gov_status"));
        assertTrue(log.getString("taskno").startsWith("F"));
        assertEquals("DOWNFULL0002", log.getString("batch_no"));
        assertEquals("4", log.getString("aws_invoice_type"));
    }

    @Test
    void aPeriodIsAppliedOnceUnlessItsApplyFailed() {
        Date nov1 = Values.toDate("2024-11-01");
        Date nov30 = Values.toDate("2024-11-30");
        assertEquals(Pair.of(Boolean.TRUE, 2702L), service.isApplyHistory(null, "4", "1", TAX,
                Values.toDate("2024-10-01"), Values.toDate("2024-10-31"))); // failed before this month: again, same log
        // Org 2100 applies for November, and the new log is then found by tax number and start
        // date.
        service.applyHistoryData(null, "4", "1", 2100L, TAX, nov1, nov30);
        DynamicObject log = QueryServiceHelper.queryOne("rim_down_log", "id,gov_status,sync_type,inout",
                new QFilter("tax_no", "=", TAX).and("invoice_startdate", "=", nov1).toArray());
        assertEquals("6", log.getString("gov_status"));
        assertEquals("3", log.getString("sync_type"));
        // With that log in place, November cannot be applied for again.
        assertFalse(service.isApplyHistory(null, "4", "1", TAX, nov1, nov30).getLeft());
        // not before the init record's begin month
        DynamicObject init = BusinessDataServiceHelper.newDynamicObject("rim_down_init");
        init.set("begin", Values.toDate("2024-12-05"));
        assertFalse(service.isApplyHistory(init, "4", "1", TAX, nov1, nov30).getLeft());
    }
}
