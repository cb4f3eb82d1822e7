/*
 * Bean with getters and setters for one check result; its three fields match the configType, msg
 * and config keys of the entries that VerifyUtil.addVerifyResult writes.
 */
package kd.imc.rim.common.invoice.verify.dto;

/**
 * 一条校验结果：校验项、提示信息、提示级别（0:严重 1:中度 2:轻度）
 */
public class VerifyResultDto {

    private String configType;

    private String msg;

    private String config;

    public String getConfigType() {
        return configType;
    }

    public void setConfigType(String configType) {
        this.configType = configType;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }
}
