/*
 * Holds one attachment of an expense bill. ExpenseDTO.setAttachList fills it from request JSON,
 * one field per key of the same name. The getters and setters do no checking or conversion, so any
 * field may be null.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销单中的一个附件
 */
public class ExpenseAttachDTO {

    private String attachId;
    private String attachNo;
    private String attachName;
    private String attachType;
    private String attachUrl;
    /**
     * Comes from the request key attachRemark, or from remark when attachRemark is absent.
     */
    private String attachRemark;
    private String snapshotUrl;
    private String originalFileName;
    private String fileExtension;
    /**
     * Typed Object because setAttachList copies it with JSONObject.get rather than getString, so
     * it keeps whatever JSON type the request sent, such as a number or a string.
     */
    private Object attachCategory;
    /**
     * Copied as a string from the request key serialNo, the same as the other text fields.
     */
    private String serialNo;

    public String getAttachId() {
        return attachId;
    }

    public void setAttachId(String attachId) {
        this.attachId = attachId;
    }

    public String getAttachNo() {
        return attachNo;
    }

    public void setAttachNo(String attachNo) {
        this.attachNo = attachNo;
    }

    public String getAttachName() {
        return attachName;
    }

    public void setAttachName(String attachName) {
        this.attachName = attachName;
    }

    public String getAttachType() {
        return attachType;
    }

    public void setAttachType(String attachType) {
        this.attachType = attachType;
    }

    public String getAttachUrl() {
        return attachUrl;
    }

    public void setAttachUrl(String attachUrl) {
        this.attachUrl = attachUrl;
    }

    public String getAttachRemark() {
        return attachRemark;
    }

    public void setAttachRemark(String attachRemark) {
        this.attachRemark = attachRemark;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getOriginalFileName() {
        return originalFileName;
    }

    public void setOriginalFileName(String originalFileName) {
        this.originalFileName = originalFileName;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public Object getAttachCategory() {
        return attachCategory;
    }

    public void setAttachCategory(Object attachCategory) {
        this.attachCategory = attachCategory;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }
}
