/*
 * Turns electronic invoice serial numbers into the invoice numbers whose tax-bureau files have
 * already been fetched. It uses two queries: first the file records for the current tenant, then
 * the electronic invoices for the serial numbers that have at least one file URL.
 */
package kd.imc.rim.common.invoice.download;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.utils.StringUtils;
import kd.imc.rim.common.utils.TenantUtils;

/**
 * 下载辅助
 */
public class InvoiceDownHelper {

    /**
     * 已下载税局文件（pdf/ofd/xml）的电票号码
     *
     * @param serialNos 电票流水号
     */
    public static Set<String> getDownloadedTaxFileNos(Object[] serialNos) {
        Set<String> invoiceNos = new HashSet<>(8);
        // Empty or null input returns an empty set without querying.
        if (ObjectUtils.isEmpty(serialNos)) {
            return invoiceNos;
        }
        QFilter filter = new QFilter("serial_no", "in", serialNos).and("tenant_no", "=", TenantUtils.getTenantNo());
        DynamicObjectCollection files = QueryServiceHelper.query("rim_invoice_file", "serial_no,tax_pdf_url,tax_ofd_url,tax_xml_url",
                filter.toArray());
        Set<String> downloaded = new HashSet<>(8);
        for (DynamicObject file : files) {
            // A row counts as downloaded when any one of the PDF, OFD or XML URLs is non-empty.
            if (StringUtils.isNotEmpty(file.getString("tax_pdf_url")) || StringUtils.isNotEmpty(file.getString("tax_ofd_url"))
                    || StringUtils.isNotEmpty(file.getString("tax_xml_url"))) {
                downloaded.add(file.getString("serial_no"));
            }
        }
        // Skips the second query when no file is present.
        if (downloaded.isEmpty()) {
            return invoiceNos;
        }
        DynamicObjectCollection invoices = QueryServiceHelper.query("rim_inv_electric", "invoice_no",
                new QFilter("serial_no", "in", downloaded).toArray());
        // Duplicate invoice numbers collapse in the set.
        for (DynamicObject invoice : invoices) {
            invoiceNos.add(invoice.getString("invoice_no"));
        }
        return invoiceNos;
    }
}
