/*
 * Holds a train ticket's fields on top of Invoice: eight String fields with getters and setters
 * and no behaviour. The train number and both stations carry @NullValidate; the other five fields
 * do not. Each key list starts with the field name and adds one alternate. The alternates are
 * snake_case spellings for the train number and the stations, and other names for the rest.
 */
package kd.imc.rim.common.invoice.model.type;

import kd.imc.rim.common.invoice.model.Invoice;
import kd.imc.rim.common.invoice.model.annotation.NullValidate;
import kd.imc.rim.common.invoice.model.annotation.RecognitionConvert;

/**
 * 火车票；识别结果的键与入库一致（sequenceNo、seatGrade、customerIdNo），识别不完整时才改为展示用的键
 */
public class TrainInvoice extends Invoice {

    // 车次
    @NullValidate
    @RecognitionConvert(keys = {"trainNum", "train_number"})
    private String trainNum;

    // 印刷序号
    @RecognitionConvert(keys = {"sequenceNo", "printingSequenceNo"})
    private String sequenceNo;

    @NullValidate
    @RecognitionConvert(keys = {"stationGetOn", "departure_station"})
    private String stationGetOn;

    @NullValidate
    @RecognitionConvert(keys = {"stationGetOff", "arrival_station"})
    private String stationGetOff;

    // 席别
    @RecognitionConvert(keys = {"seatGrade", "seat"})
    private String seatGrade;

    @RecognitionConvert(keys = {"passengerName", "name"})
    private String passengerName;

    // 身份证号
    @RecognitionConvert(keys = {"customerIdNo", "customerIdentityNum"})
    private String customerIdNo;

    // 售/退
    @RecognitionConvert(keys = {"businessType"})
    private String businessType;

    public String getTrainNum() {
        return trainNum;
    }

    public void setTrainNum(String trainNum) {
        this.trainNum = trainNum;
    }

    public String getSequenceNo() {
        return sequenceNo;
    }

    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    public String getStationGetOn() {
        return stationGetOn;
    }

    public void setStationGetOn(String stationGetOn) {
        this.stationGetOn = stationGetOn;
    }

    public String getStationGetOff() {
        return stationGetOff;
    }

    public void setStationGetOff(String stationGetOff) {
        this.stationGetOff = stationGetOff;
    }

    public String getSeatGrade() {
        return seatGrade;
    }

    public void setSeatGrade(String seatGrade) {
        this.seatGrade = seatGrade;
    }

    public String getPassengerName() {
        return passengerName;
    }

    public void setPassengerName(String passengerName) {
        this.passengerName = passengerName;
    }

    public String getCustomerIdNo() {
        return customerIdNo;
    }

    public void setCustomerIdNo(String customerIdNo) {
        this.customerIdNo = customerIdNo;
    }

    /**
     * businessType is a free String; this class does not check it against any set of values.
     */
    public String getBusinessType() {
        return businessType;
    }

    public void setBusinessType(String businessType) {
        this.businessType = businessType;
    }
}
