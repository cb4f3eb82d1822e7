/*
 * Plain mutable holder with no logic of its own: every field is read and written through its
 * getter and setter, and a file's parts nest as further instances in the same type, so a tree of
 * any depth can be built.
 */
package kd.imc.rim.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

/**
 * A file being recognised: where it is stored, its hash, size and type, whether it carries a signature,
 * invoice data already read from it, and the files it consists of (e.g. the pages of a PDF).
 */
public class FormFileEntity {

    private String fileUrl;
    private String fileName;
    private String fileHash;
    /**
     * Size held as an int, so it cannot represent sizes above Integer.MAX_VALUE bytes.
     */
    private int fileSize;
    private String fileType;
    /**
     * Starts as FALSE rather than null, but the setter accepts null, so readers of the getter may
     * still see null.
     */
    private Boolean signatureFlag = Boolean.FALSE;
    private JSONObject invoiceInfo;
    /**
     * Stays null, not an empty list, until a caller sets it.
     */
    private List<FormFileEntity> subFileList;

    public FormFileEntity() {
    }

    /**
     * Sets only location and name; all other fields keep their defaults.
     */
    public FormFileEntity(String fileUrl, String fileName) {
        this.fileUrl = fileUrl;
        this.fileName = fileName;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public int getFileSize() {
        return fileSize;
    }

    public void setFileSize(int fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public Boolean getSignatureFlag() {
        return signatureFlag;
    }

    public void setSignatureFlag(Boolean signatureFlag) {
        this.signatureFlag = signatureFlag;
    }

    public JSONObject getInvoiceInfo() {
        return invoiceInfo;
    }

    public void setInvoiceInfo(JSONObject invoiceInfo) {
        this.invoiceInfo = invoiceInfo;
    }

    public List<FormFileEntity> getSubFileList() {
        return subFileList;
    }

    public void setSubFileList(List<FormFileEntity> subFileList) {
        this.subFileList = subFileList;
    }
}
