/*
 * Builds a sortable numeric upload sequence from a batch key, a page number and an in-page index.
 */
package kd.imc.rim.common.service;

/**
 * 识别查验公共方法
 */
public class RecognitionCheckService {

    private RecognitionCheckService() {
    }

    /**
     * 发票的上传序号：上传批次序号（数字）在前，文件页码、页内序号在后，保证同一批次内按上传顺序排列。
     * 例如批次 1700000000000、第2页第3张为 170000000000002003
     */
    public static Long getInvoiceSeq(String key, int pageNo, int index) {
        long base;
        // A null or non-numeric key falls back to the current time in milliseconds.
        try {
            base = Long.parseLong(key.trim());
        } catch (RuntimeException e) {
            base = System.currentTimeMillis();
        }
        return base * 100000L + pageNo * 1000L + index;
    }
}
