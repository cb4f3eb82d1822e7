/*
 * Holds the outcome of one invoice check as a serializable bean: an error code, its description
 * and the returned invoice data as an untyped object. No method here interprets the code or the
 * data.
 */
package kd.imc.rim.common.invoice.checknew.model;

import java.io.Serializable;

/**
 * 发票查验结果：errcode 为 "0000" 时查验成功，data 为查验得到的发票数据
 */
public class CheckResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String errcode;

    private String description;

    /**
     * Typed as Object, so callers must know the concrete shape and cast it. A non-serializable
     * value would make serializing the whole result fail.
     */
    private Object data;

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }
}
