/*
 * Maintains the links between accounting vouchers and invoices in rim_invoice_voucher, one row per
 * voucher and invoice serial number, and saves voucher covers through ExpenseService. saveVoucher
 * either deletes all rows of a cancelled voucher or updates existing rows and inserts missing
 * ones. deleteVoucher removes the rows of a bill. Both then call ExpenseService.updateInvoiceMain
 * with the affected serial numbers. queryVouchRelationBySerialNos reads the links back and exposes
 * the serial number under the alias billid.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.DateUtils;

/**
 * 凭证与发票的关联（rim_invoice_voucher，一张发票一个凭证一行）及凭证封面
 */
public class VoucherService {

    private static final String VOUCHER_ENTITY = "rim_invoice_voucher";

    /**
     * 保存凭证关联
     *
     * @param param voucherInfo 凭证信息；serialNoArray 发票流水号，未传时取单据（billId）关联的发票
     */
    public void saveVoucher(Map<String, Object> param) {
        // The map is round-tripped through JSON so that nested maps and lists become JSONObject
        // and JSONArray, which the getJSONObject and getJSONArray calls below rely on.
        JSONObject json = JSON.parseObject(JSON.toJSONString(param));
        JSONObject voucherInfo = json.getJSONObject("voucherInfo");
        // A missing voucherInfo or vouchId is rejected before any data is read or written.
        if (voucherInfo == null || StringUtils.isEmpty(voucherInfo.getString("vouchId"))) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        String billId = json.getString("billId");
        // Resolved before the cancel check, so a cancellation also produces the serial numbers
        // that updateInvoiceMain is called with at the end.
        List<String> serialNos = getSerialNos(json.getJSONArray("serialNoArray"), billId);
        String vouchId = voucherInfo.getString("vouchId");
        QFilter vouchFilter = new QFilter("vouch_id", "=", vouchId);
        // cancelState "1" deletes every row of this voucher, whatever serial numbers were passed.
        // Any other value, including none, updates or inserts rows.
        if ("1".equals(voucherInfo.getString("cancelState"))) {
            DeleteServiceHelper.delete(VOUCHER_ENTITY, new QFilter[]{vouchFilter});
        } else if (!serialNos.isEmpty()) {
            // Only rows that already link this voucher to one of the requested serial numbers are
            // found here. Each is then reloaded in full so that all its fields can be overwritten
            // and saved.
            DynamicObject[] exists = BusinessDataServiceHelper.load(VOUCHER_ENTITY, "id,serial_no",
                    new QFilter[]{vouchFilter, new QFilter("serial_no", "in", serialNos)});
            List<DynamicObject> saveList = new ArrayList<>(serialNos.size());
            Set<String> existSerials = new LinkedHashSet<>(exists.length);
            for (DynamicObject exist : exists) {
                DynamicObject voucher = BusinessDataServiceHelper.loadSingle(exist.getPkValue(), VOUCHER_ENTITY);
                setVoucherValue(voucher, voucherInfo, billId, json.getString("entityId"));
                saveList.add(voucher);
                existSerials.add(exist.getString("serial_no"));
            }
            // Example: serialNos [A, B, C] with existing rows for A and C gives two updated rows
            // and one new row for B, all saved in a single call.
            for (String serialNo : serialNos) {
                if (existSerials.contains(serialNo)) {
                    continue;
                }
                DynamicObject voucher = BusinessDataServiceHelper.newDynamicObject(VOUCHER_ENTITY);
                voucher.set("serial_no", serialNo);
                // create_time is set only on new rows, so an update keeps the original creation
                // time while setVoucherValue refreshes update_time.
                voucher.set("create_time", new Date());
                setVoucherValue(voucher, voucherInfo, billId, json.getString("entityId"));
                saveList.add(voucher);
            }
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
        }
        // Logged on every call, including cancellations and calls that resolved no serial numbers.
        InvoiceLog.insertExpenseLog("saveVoucher", billId, voucherInfo.getString("vouchNumber"), json.toJSONString());
        if (!serialNos.isEmpty()) {
            new ExpenseService().updateInvoiceMain(serialNos, null);
        }
    }

    private void setVoucherValue(DynamicObject voucher, JSONObject voucherInfo, String billId, String entityId) {
        voucher.set("vouch_id", voucherInfo.getString("vouchId"));
        voucher.set("vouch_code", voucherInfo.getString("vouchCode"));
        voucher.set("vouch_type", voucherInfo.getString("vouchType"));
        voucher.set("vouch_year", voucherInfo.getString("vouchYear"));
        voucher.set("vouch_period", voucherInfo.getString("vouchPeriod"));
        String vouchNo = voucherInfo.getString("vouchNumber");
        // vouch_no falls back to vouchCode when vouchNumber is null or empty.
        voucher.set("vouch_no", StringUtils.isEmpty(vouchNo) ? voucherInfo.getString("vouchCode") : vouchNo);
        voucher.set("account_date", DateUtils.stringToDate(voucherInfo.getString("vouchDate")));
        voucher.set("account_time", DateUtils.stringToDate(voucherInfo.getString("saveTime")));
        voucher.set("save_state", voucherInfo.getString("saveState"));
        voucher.set("resource", voucherInfo.getString("resource"));
        voucher.set("expense_id", billId);
        voucher.set("entity_id", entityId);
        voucher.set("voucher_info", voucherInfo.toJSONString());
        voucher.set("update_time", new Date());
    }

    /**
     * An explicit serialNoArray wins even when it is empty, and in that case the bill's relations
     * are not queried. Empty entries are dropped, and duplicates collapse while the first-seen
     * order is kept. Without the array, the serial numbers linked to billId in
     * rim_expense_relation are used; with neither, the result is empty.
     */
    private List<String> getSerialNos(JSONArray serialNoArray, String billId) {
        Set<String> serialNos = new LinkedHashSet<>(8);
        if (serialNoArray != null) {
            for (int i = 0; i < serialNoArray.size(); i++) {
                if (StringUtils.isNotEmpty(serialNoArray.getString(i))) {
                    serialNos.add(serialNoArray.getString(i));
                }
            }
        } else if (StringUtils.isNotEmpty(billId)) {
            DynamicObjectCollection relations = QueryServiceHelper.query("rim_expense_relation", "serial_no",
                    new QFilter[]{new QFilter("expense_id", "=", billId)});
            for (DynamicObject relation : relations) {
                serialNos.add(relation.getString("serial_no"));
            }
        }
        return new ArrayList<>(serialNos);
    }

    /**
     * 删除单据的凭证关联
     *
     * @param voucherIds 为空时删除单据的全部凭证关联
     */
    public void deleteVoucher(String billId, List<String> voucherIds) {
        // billId is always part of the filter, so voucherIds only narrow the rows of that bill. A
        // null or empty list deletes all of them.
        List<QFilter> filters = new ArrayList<>(2);
        filters.add(new QFilter("expense_id", "=", billId));
        if (voucherIds != null && !voucherIds.isEmpty()) {
            filters.add(new QFilter("vouch_id", "in", voucherIds));
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        // Serial numbers are read before the delete because the rows are gone afterwards. The same
        // filter array is used for both steps, so they cover the same rows.
        DynamicObjectCollection rows = QueryServiceHelper.query(VOUCHER_ENTITY, "serial_no", filterArray);
        List<String> serialNos = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            serialNos.add(row.getString("serial_no"));
        }
        DeleteServiceHelper.delete(VOUCHER_ENTITY, filterArray);
        if (!serialNos.isEmpty()) {
            new ExpenseService().updateInvoiceMain(serialNos, null);
        }
    }

    /**
     * 保存凭证封面：billId 凭证所在单据，coverData {coveNo, base64, coveType}
     */
    public void saveVoucherCover(Map<String, Object> param) {
        JSONObject json = JSON.parseObject(JSON.toJSONString(param));
        String billId = json.getString("billId");
        JSONObject coverData = json.getJSONObject("coverData");
        if (StringUtils.isEmpty(billId) || coverData == null) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }
        ExpenseCoverDTO cover = new ExpenseCoverDTO();
        cover.setCoverNo(coverData.getString("coveNo"));
        cover.setBase64(coverData.getString("base64"));
        cover.setLocalUrl(coverData.getString("localUrl"));
        String coveType = coverData.getString("coveType");
        // A coveType of "pdf" in any case, or "1", gives file type 1. Anything else, including
        // null, gives 2.
        cover.setFileType("pdf".equalsIgnoreCase(coveType) || "1".equals(coveType) ? 1 : 2);
        ExpenseDTO dto = new ExpenseDTO();
        dto.setExpenseId(billId);
        dto.setExpenseNum(json.getString("billNo"));
        dto.setEntityId(json.getString("entityId"));
        dto.setResource(json.getString("resource"));
        dto.setCoverDTOList(Collections.singletonList(cover));
        // Delegates to ExpenseService with a DTO holding this one cover. The log below is written
        // only if that call returns normally.
        new ExpenseService().saveCoverAndAttachmentRelation(dto);
        InvoiceLog.insertExpenseLog(ResManager.loadKDString("保存凭证封面", "VoucherService_0", "imc-rim-common",
                new Object[0]), billId, json.getString("billNo"), cover.getCoverNo());
    }

    /**
     * 发票的凭证关联：billid 为发票流水号，vouch_no、account_date、account_time
     */
    public DynamicObjectCollection queryVouchRelationBySerialNos(List<String> serialNos) {
        // Empty or null input returns a new empty collection without running a query.
        if (serialNos == null || serialNos.isEmpty()) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(VOUCHER_ENTITY, "serial_no as billid,vouch_no,account_date,account_time",
                new QFilter[]{new QFilter("serial_no", "in", serialNos)});
    }
}
