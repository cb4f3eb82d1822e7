package kd.imc.rim.file.model;

/**
 * Addresses of the files made from one invoice file: the PDF, the page image, the OFD original
 * (when the source was an OFD) and the snapshot shown in lists.
 */
public class FileConvertResult {

    private String pdfUrl;
    private String imageUrl;
    /**
     * Stays null unless the source was an OFD.
     */
    private String ofdUrl;
    /**
     * convert sets this to the same address as imageUrl.
     */
    private String snapshotUrl;

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOfdUrl() {
        return ofdUrl;
    }

    public void setOfdUrl(String ofdUrl) {
        this.ofdUrl = ofdUrl;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }
}
