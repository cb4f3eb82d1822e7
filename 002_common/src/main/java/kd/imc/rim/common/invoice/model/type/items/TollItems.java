/*
 * Extends SpecialItems with four fields for toll lines: plate and vehicle type as Strings, and the
 * start and end of the travel period as Dates. Each field has a recognition key list and a check
 * list whose second entry is a short code. No rule here keeps endDate on or after startDate.
 */
package kd.imc.rim.common.invoice.model.type.items;

import java.util.Date;

import kd.imc.rim.common.invoice.model.annotation.CheckConvert;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 通行费发票明细：增加车牌号、类型和通行日期起止
 */
public class TollItems extends SpecialItems {

    // 车牌号
    @RecognitionConvert(keys = {"vehPlate", "plate_no"})
    @CheckConvert(keys = {"vehPlate", "cph"})
    private String vehPlate;

    // 类型
    @RecognitionConvert(keys = {"vehicleType"})
    @CheckConvert(keys = {"vehicleType", "lx"})
    private String vehicleType;

    // 通行日期起
    @RecognitionConvert(keys = {"startDate"})
    @CheckConvert(keys = {"startDate", "txrqq"})
    private Date startDate;

    // 通行日期止
    @RecognitionConvert(keys = {"endDate"})
    @CheckConvert(keys = {"endDate", "txrqz"})
    private Date endDate;

    public String getVehPlate() {
        return vehPlate;
    }

    public void setVehPlate(String vehPlate) {
        this.vehPlate = vehPlate;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }

    /**
     * Returns the stored Date itself, not a copy. Changing it from outside changes this item;
     * getEndDate works the same way.
     */
    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
