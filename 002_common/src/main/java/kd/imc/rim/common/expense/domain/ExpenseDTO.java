/*
 * Carries one expense bill: its identity and status fields, linked invoices, attachments, covers
 * and botp-linked bills, and flags that steer relation updates. Most fields use plain setters. The
 * attachment list and the two attachment-relation flags have no setters and are filled only by
 * setAttachList from request JSON. A repeat call always overwrites the flags but replaces the list
 * only when the request carries an attachment array.
 */
package kd.imc.rim.common.expense.domain;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 报销单：单据信息、发票、附件、封面、botp关联单据及处理标识
 */
public class ExpenseDTO {

    private String expenseId;
    private String expenseNum;
    private String expenseType;
    private String entityId;
    private String viewPage;
    private String resource;
    private String status;
    private String billUser;
    private String creatorName;
    private String remark;
    private Date expenseTime;
    private Long orgId;
    private String originalId;
    private String originalType;
    private String batch;
    private String reimbursingId;
    /**
     * Starts as Boolean.FALSE rather than null. The setter stores whatever Boolean it is given,
     * and isAllowRepeat returns it unchanged.
     */
    private Boolean allowRepeat = Boolean.FALSE;
    /**
     * Primitive flag, so it reads false until setUpdateInvoiceOrg is called.
     */
    private boolean updateInvoiceOrg;
    /**
     * This flag and deleteAttachRelation are written only by setAttachList; they have getters but
     * no setters.
     */
    private boolean updateAttachRelation;
    private boolean deleteAttachRelation;
    /**
     * None of the four lists is initialised, so a bill with no invoices, attachments, covers or
     * botp bills set reads null rather than an empty list.
     */
    private List<ExpenseInvoiceDTO> invoiceList;
    private List<ExpenseAttachDTO> attachDTOList;
    private List<ExpenseCoverDTO> coverDTOList;
    private List<Map<String, String>> botpBillList;

    /**
     * 从请求中取附件：attachData（或 attachList）数组，及 updateAttachRelation / deleteAttachRelation 标识
     */
    public void setAttachList(JSONObject request) {
        // A null request leaves the flags and the attachment list exactly as they were.
        if (request == null) {
            return;
        }
        // The flags are read before the array is looked up, so a request with flags but no
        // attachment array still updates them. An absent key makes a flag false.
        this.updateAttachRelation = isTrue(request.get("updateAttachRelation"));
        this.deleteAttachRelation = isTrue(request.get("deleteAttachRelation"));
        // attachData takes precedence, and attachList is read only when attachData is missing. An
        // empty attachData array therefore yields an empty list even if attachList holds entries.
        JSONArray attachArray = request.getJSONArray("attachData");
        if (attachArray == null) {
            attachArray = request.getJSONArray("attachList");
        }
        // When neither key is present, the method returns with any earlier attachDTOList kept.
        if (attachArray == null) {
            return;
        }
        // Sized to the array, but null elements are skipped, so the list can be shorter. For
        // example, [{...}, null, {...}] gives two DTOs.
        List<ExpenseAttachDTO> list = new ArrayList<>(attachArray.size());
        for (int i = 0; i < attachArray.size(); i++) {
            JSONObject attach = attachArray.getJSONObject(i);
            if (attach == null) {
                continue;
            }
            ExpenseAttachDTO dto = new ExpenseAttachDTO();
            dto.setAttachId(attach.getString("attachId"));
            dto.setAttachNo(attach.getString("attachNo"));
            dto.setAttachName(attach.getString("attachName"));
            dto.setAttachType(attach.getString("attachType"));
            dto.setAttachUrl(attach.getString("attachUrl"));
            String remark = attach.getString("attachRemark");
            // attachRemark wins over remark; remark is used only when attachRemark is absent or
            // null.
            dto.setAttachRemark(remark == null ? attach.getString("remark") : remark);
            dto.setSnapshotUrl(attach.getString("snapshotUrl"));
            dto.setOriginalFileName(attach.getString("originalFileName"));
            dto.setFileExtension(attach.getString("fileExtension"));
            dto.setAttachCategory(attach.get("attachCategory"));
            dto.setSerialNo(attach.getString("serialNo"));
            list.add(dto);
        }
        // Replaces any earlier list wholesale instead of merging with it.
        this.attachDTOList = list;
    }

    /**
     * Compares the value's toString, so the string "1", the Integer 1, Boolean.TRUE and "TRUE" all
     * count as true, while "0", "yes" and 2 count as false.
     */
    private static boolean isTrue(Object value) {
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getViewPage() {
        return viewPage;
    }

    public void setViewPage(String viewPage) {
        this.viewPage = viewPage;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getBillUser() {
        return billUser;
    }

    public void setBillUser(String billUser) {
        this.billUser = billUser;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public Date getExpenseTime() {
        return expenseTime;
    }

    public void setExpenseTime(Date expenseTime) {
        this.expenseTime = expenseTime;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOriginalId() {
        return originalId;
    }

    public void setOriginalId(String originalId) {
        this.originalId = originalId;
    }

    public String getOriginalType() {
        return originalType;
    }

    public void setOriginalType(String originalType) {
        this.originalType = originalType;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    public String getReimbursingId() {
        return reimbursingId;
    }

    public void setReimbursingId(String reimbursingId) {
        this.reimbursingId = reimbursingId;
    }

    /**
     * Returns the Boolean as stored, which is null if setAllowRepeat was given null.
     */
    public Boolean isAllowRepeat() {
        return allowRepeat;
    }

    public void setAllowRepeat(Boolean allowRepeat) {
        this.allowRepeat = allowRepeat;
    }

    public boolean isUpdateInvoiceOrg() {
        return updateInvoiceOrg;
    }

    public void setUpdateInvoiceOrg(boolean updateInvoiceOrg) {
        this.updateInvoiceOrg = updateInvoiceOrg;
    }

    public boolean isUpdateAttachRelation() {
        return updateAttachRelation;
    }

    public boolean isDeleteAttachRelation() {
        return deleteAttachRelation;
    }

    public List<ExpenseInvoiceDTO> getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(List<ExpenseInvoiceDTO> invoiceList) {
        this.invoiceList = invoiceList;
    }

    /**
     * No setter exists; the list changes only through setAttachList.
     */
    public List<ExpenseAttachDTO> getAttachDTOList() {
        return attachDTOList;
    }

    /**
     * Returns the list set by setCoverDTOList, or null if it was never set.
     */
    public List<ExpenseCoverDTO> getCoverDTOList() {
        return coverDTOList;
    }

    public void setCoverDTOList(List<ExpenseCoverDTO> coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    /**
     * Each entry is a string-to-string map stored as given by setBotpBillList.
     */
    public List<Map<String, String>> getBotpBillList() {
        return botpBillList;
    }

    public void setBotpBillList(List<Map<String, String>> botpBillList) {
        this.botpBillList = botpBillList;
    }
}
