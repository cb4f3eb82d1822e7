/*
 * Plain data holder for one selection or posting operation log, with no logic beyond field access.
 * It records identifiers such as batch and task numbers, the operation types, organization, user
 * and tax number, outcome counts, and the result message in both object and text form. Nothing
 * ties the counts together or keeps the two result forms in step. Callers own every consistency
 * rule and must set each field they later read.
 */
package kd.imc.rim.common.invoice.model;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

/**
 * 勾选/入账操作日志：批次号、任务号、数量、类型、处理状态、组织、用户、税号及结果报文
 */
public class SelectLog {

    // 批次号
    private String batchNo;

    // 任务号
    private String taskNo;

    // 勾选类型
    private String selectType;

    // 操作类型
    private String operateType;

    // 勾选操作类型
    private String selectOperaType;

    /**
     * Boxed, so it stays null until set.
     */
    private Long orgId;

    /**
     * Kept as a String, unlike the numeric orgId.
     */
    private String userId;

    private String taxNo;

    // 异步标识
    private String asyncFlag;

    // 处理状态
    private String handleStatus;

    private String billType;

    private String description;

    /**
     * The counts are primitive ints, so an unset count reads 0, not null. Nothing here enforces
     * that successNum plus failNum equals totalNum.
     */
    private int totalNum;

    private int successNum;

    private int failNum;

    // 税款所属期
    private Date taxPeriod;

    // 统计状态
    private String statisticsStatus;

    /**
     * Parsed result message, stored independently of resultJsonText.
     */
    private JSONObject resultJson;

    /**
     * Text form of the result. Its setter does not update resultJson, so a caller that reads both
     * must set both.
     */
    private String resultJsonText;

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getTaskNo() {
        return taskNo;
    }

    public void setTaskNo(String taskNo) {
        this.taskNo = taskNo;
    }

    public String getSelectType() {
        return selectType;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getSelectOperaType() {
        return selectOperaType;
    }

    public void setSelectOperaType(String selectOperaType) {
        this.selectOperaType = selectOperaType;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    public String getAsyncFlag() {
        return asyncFlag;
    }

    public void setAsyncFlag(String asyncFlag) {
        this.asyncFlag = asyncFlag;
    }

    public String getHandleStatus() {
        return handleStatus;
    }

    public void setHandleStatus(String handleStatus) {
        this.handleStatus = handleStatus;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getTotalNum() {
        return totalNum;
    }

    public void setTotalNum(int totalNum) {
        this.totalNum = totalNum;
    }

    public int getSuccessNum() {
        return successNum;
    }

    public void setSuccessNum(int successNum) {
        this.successNum = successNum;
    }

    public int getFailNum() {
        return failNum;
    }

    public void setFailNum(int failNum) {
        this.failNum = failNum;
    }

    /**
     * Returns the stored Date itself, and Date is mutable, so changes made through it alter this
     * log.
     */
    public Date getTaxPeriod() {
        return taxPeriod;
    }

    public void setTaxPeriod(Date taxPeriod) {
        this.taxPeriod = taxPeriod;
    }

    public String getStatisticsStatus() {
        return statisticsStatus;
    }

    public void setStatisticsStatus(String statisticsStatus) {
        this.statisticsStatus = statisticsStatus;
    }

    /**
     * Returns the stored object itself, so edits made through it change this log's result.
     */
    public JSONObject getResultJson() {
        return resultJson;
    }

    public void setResultJson(JSONObject resultJson) {
        this.resultJson = resultJson;
    }

    public String getResultJsonText() {
        return resultJsonText;
    }

    public void setResultJsonText(String resultJsonText) {
        this.resultJsonText = resultJsonText;
    }
}
