/*
 * Mutable holder passed to RecognitionService implementations. The file stream and the extension
 * map are set only by the constructor; every other field is filled through setters afterwards.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.io.ByteArrayInputStream;
import java.util.Map;

/**
 * 识别入参：文件流及扩展字段（eid、taxNo、orgId 等）、文件信息与识别配置
 */
public class RecognitionParam {

    private ByteArrayInputStream fileByteArrayInputStream;

    /**
     * The sale-list service reads taxNo and eid from this map.
     */
    private Map<String, Object> extMap;

    private String fileName;

    /**
     * Has a setter but no getter in this class.
     */
    private String localUrl;

    /**
     * The key used by saveRecognition and getRecognitionResultFromDb; when it is empty, nothing is
     * stored and no stored result is reused.
     */
    private String localHash;

    private String fileUrl;

    /**
     * Part of the stored-result key, so each page is cached separately.
     */
    private int pageNo;

    /**
     * Hours a stored result stays reusable; the default 0 disables lookup.
     */
    private int cacheHour;

    private String recogType;

    private String appCode;

    /**
     * When null, the sale-list service reads the rim_recog_check config itself.
     */
    private Map<String, String> recogConfigMap;

    public RecognitionParam(ByteArrayInputStream fileByteArrayInputStream, Map<String, Object> extMap) {
        this.fileByteArrayInputStream = fileByteArrayInputStream;
        this.extMap = extMap;
    }

    public ByteArrayInputStream getFileByteArrayInputStream() {
        return fileByteArrayInputStream;
    }

    public Map<String, Object> getExtMap() {
        return extMap;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public String getLocalHash() {
        return localHash;
    }

    public void setLocalHash(String localHash) {
        this.localHash = localHash;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public int getCacheHour() {
        return cacheHour;
    }

    public void setCacheHour(int cacheHour) {
        this.cacheHour = cacheHour;
    }

    public String getRecogType() {
        return recogType;
    }

    public void setRecogType(String recogType) {
        this.recogType = recogType;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public Map<String, String> getRecogConfigMap() {
        return recogConfigMap;
    }

    public void setRecogConfigMap(Map<String, String> recogConfigMap) {
        this.recogConfigMap = recogConfigMap;
    }
}
