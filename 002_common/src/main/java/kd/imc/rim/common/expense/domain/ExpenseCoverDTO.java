/*
 * Holds one expense bill cover: its cover number, and its content given either inline as base64 or
 * as a local address.
 */
package kd.imc.rim.common.expense.domain;

/**
 * 报销单封面：封面号、base64内容或本地地址、文件类型（1:pdf 2:图片）
 */
public class ExpenseCoverDTO {

    private String coverNo;
    private String base64;
    private String localUrl;
    /**
     * A primitive int, so an unset cover reads 0, which is neither 1 (pdf) nor 2 (image).
     */
    private int fileType;

    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public String getLocalUrl() {
        return localUrl;
    }

    public void setLocalUrl(String localUrl) {
        this.localUrl = localUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }
}
