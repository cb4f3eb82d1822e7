/*
 * Result holder filled by recognition services. The sale-list service sets errcode "0001" on its
 * own failures and otherwise copies errcode and description from the reply.
 */
package kd.imc.rim.common.invoice.recognitionnew.model;

import java.util.List;

/**
 * 识别结果：errcode、描述及识别出的发票实体列表
 */
public class RecognitionResult {

    private String errcode;

    private String description;

    @SuppressWarnings("rawtypes")
    private List data;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @SuppressWarnings("rawtypes")
    public List getData() {
        return data;
    }

    @SuppressWarnings("rawtypes")
    public void setData(List data) {
        this.data = data;
    }
}
