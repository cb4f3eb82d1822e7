/*
 * Computes deductible input tax for passenger transport tickets (air, train, road and ship) and
 * supports collecting downloaded invoices: it fills defaults, stores invoices as records,
 * validates deduction fields and translates labels to codes. The four ticket calculations follow
 * the same steps. Each checks the invoice date against FIRST_TAX_PERIOD and clears eligibility for
 * places naming Hong Kong, Macao or Taiwan. Each then picks a rate from taxRateMap1 or taxRateMap2
 * through compare_date and returns amount / (1 + rate) * rate at two places.
 * saveInvoiceToInputTable stores rim_input_table rows with status "3", and handleInputTable later
 * takes those rows, marks them "1" and hands them to the asynchronous save. eTaxClientLogin keeps
 * a per-tax-number failure count in the cache when the lock config is on, and other methods read
 * retry codes and switches from configuration.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.CollectTypeEnum;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.invoice.deduction.DeductInvoiceOperateService;
import kd.imc.rim.common.invoice.deduction.impl.NewEtaxDeductService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.message.exception.MsgException;

public class DeductionUtils {
    private static Log logger = LogFactory.getLog(DeductionUtils.class);
    /**
     * 火车票 税率1 9%
     */
    private static final Long TRAIN_INVOICE_TYPE = 961640926684439552L;
    /**
     * 航空运输电子客票行程单票 税率1 9%
     */
    private static final Long AIR_INVOICE_TYPE = 961641064953820160L;
    /**
     * 道路客运运输票 税率1 3%
     */
    private static final Long TRANSPORT_INVOICE_TYPE = 961642651029877760L;
    /**
     * 内河船票 税率1 3%
     */
    private static final Long SHIP_INVOICE_TYPE = 961642939052733440L;

    /**
     * 火车票 税率1 9%
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    /**
     * 航空运输电子客票行程单票 税率1 9%
     */
    private static final BigDecimal AIR_INVOICE_TAXRATE_ONE = new BigDecimal("0.090000");
    /**
     * 道路客运运输票 税率1 3%
     */
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");
    /**
     * 内河船票 税率1 3%
     */
    private static final BigDecimal SHIP_INVOICE_TAXRATE_ONE = new BigDecimal("0.030000");

    /**
     * 火车票 税率2 9%
     */
    private static final BigDecimal TRAIN_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    /**
     * 航空运输电子客票行程单票 税率2 9%
     */
    private static final BigDecimal AIR_INVOICE_TAXRATE_TWO = new BigDecimal("0.090000");
    /**
     * 道路客运运输票 税率2 3%
     */
    private static final BigDecimal TRANSPORT_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");
    /**
     * 内河船票 税率2 3%
     */
    private static final BigDecimal SHIP_INVOICE_TAXRATE_TWO = new BigDecimal("0.030000");

    /**
     * 首次税期，2019年4月1日之前使用
     */
    private static final String FIRST_TAX_PERIOD = "2019-03-31 23:59:59";
    /**
     * 税率列表1
     */
    private static Map<Long, BigDecimal> taxRateMap1 = new HashMap<>();
    /**
     * 税率列表2
     */
    private static Map<Long, BigDecimal> taxRateMap2 = new HashMap<>();

    static {
        // Both maps are keyed by the same four ticket type ids and hold the same rate for each
        // type: 0.09 for train and air, 0.03 for road and ship. So the map picked by compare_date
        // does not change the rate returned.
        taxRateMap1.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_ONE);
        taxRateMap1.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_ONE);

        taxRateMap2.put(TRAIN_INVOICE_TYPE, TRAIN_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(AIR_INVOICE_TYPE, AIR_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(TRANSPORT_INVOICE_TYPE, TRANSPORT_INVOICE_TAXRATE_TWO);
        taxRateMap2.put(SHIP_INVOICE_TYPE, SHIP_INVOICE_TAXRATE_TWO);
    }

    /**
     * 获得航空运输电子客票行程单的抵扣税额（含基建，其他，燃油附加费）
     *
     * @param invoiceDate         开票日期
     * @param invoiceAmount       票价
     * @param fuelSurcharge       燃油附加费
     * @param customerName        乘机人姓名
     * @param otherTotalTaxAmount 其他税费合计
     * @param totalAmount         价税合计
     * @param airportConstructionFee 机场建设费
     * @return 抵扣税额计算结果
     */
    public static BigDecimal airTaxAmountByInvoiceDate(Date invoiceDate,
                                                       BigDecimal invoiceAmount,
                                                       BigDecimal fuelSurcharge,
                                                       String customerName,
                                                       BigDecimal otherTotalTaxAmount,
                                                       BigDecimal totalAmount,
                                                       BigDecimal airportConstructionFee,
                                                       String placeOfDeparture,
                                                       String destination) {
        // The result is null when invoiceAmount, fuelSurcharge or invoiceDate is null. It is also
        // null when the overflow branch below is not taken and flag is false. BigDecimal.ZERO is
        // returned only when the details exceed totalAmount and flag is false.
        BigDecimal totalTaxAmount = null;
        if (null != invoiceAmount && null != fuelSurcharge && null != invoiceDate) {
            boolean flag = false;
            try {
                // flag becomes true only for dates strictly after FIRST_TAX_PERIOD. The constant
                // matches the pattern, so the empty catch only satisfies the checked
                // ParseException and leaves flag false.
                flag = invoiceDate.after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD));
            } catch (ParseException e) {}

            // A departure or destination containing 香港, 澳门 or 台湾 clears flag, so such tickets end
            // in the null or zero result.
            if(checkPlace(placeOfDeparture) || checkPlace(destination)){
                flag = false;
            }

            // The rate is fetched before both branches because both use it. invoiceDate is
            // non-null here, so for AIR_INVOICE_TYPE it is 0.09 from either map.
            BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, AIR_INVOICE_TYPE);
            // 汇总机场建设费、其他税费、燃油附加费和票价
            BigDecimal totalAmountTemp = new BigDecimal("0");
            // The parts are summed only to compare the total with totalAmount. A part that is not
            // below FpzsConstant.sysMaxAmount is left out of the sum, and a null airport fee adds
            // nothing.
            if (null != airportConstructionFee) {
                try {
                    if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                        totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                    }
                } catch (Exception e) {}
            }
            // Replacing a null other-tax total with zero keeps both the comparison and the later
            // subtraction from totalAmount working.
            if (otherTotalTaxAmount == null) {
                otherTotalTaxAmount = BigDecimal.ZERO;
            }
            try {
                if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception e) {}
            if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
            }
            if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) < 0) {
                totalAmountTemp = totalAmountTemp.add(invoiceAmount);
            }
            // Example: fare 1000, fuel 100, airport fee 50, other taxes 50 and totalAmount 1000
            // give a sum of 1200, above 1000. With flag true the base is 1000 - 50 = 950; 950 /
            // 1.09 = 871.559633 at six places, times 0.09 = 78.44036697, rounded to 78.44.
            if (null != totalAmount && totalAmountTemp.compareTo(totalAmount) > 0) {
                // 明细总和大于价税合计时，按价税合计扣除其他税费后计算；未过切换时间则不抵扣
                if (!flag) {
                    return BigDecimal.ZERO;
                }
                totalTaxAmount = totalAmount.subtract(otherTotalTaxAmount);
                totalTaxAmount = totalTaxAmount
                    .divide(new BigDecimal("1.00").add(taxRate),
                        6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                // A result that rounds to zero, such as 0.00, is replaced by a scale-0 zero, so
                // callers see 0 rather than 0.00. The same step follows each ticket calculation
                // below.
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
                return totalTaxAmount;
            }
            // Only fare and fuel surcharge form the base here; the airport fee and other taxes
            // take part only in the comparison above. Example: fare 1000 and fuel 50 give 1050 /
            // 1.09 = 963.302752, times 0.09 = 86.69724768, rounded half up to 86.70.
            if (flag) {
                // 4月1日之后按（票价+燃油附加费）/(1+税率)*税率计算抵扣税额
                totalTaxAmount = invoiceAmount.add(fuelSurcharge);
                totalTaxAmount = totalTaxAmount
                    .divide(new BigDecimal("1.00").add(taxRate),
                        6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 根据火车票的发票日期区分获得抵扣税额
     *
     * @param invoiceDate            发票日期
     * @param totalAmount            票面金额
     * @param customerIdentityNum    证件号码
     * @return 抵扣税额
     */
    public static BigDecimal trainTaxAmountByInvoiceDate(Date invoiceDate,
                                                         BigDecimal totalAmount, String passageName,
                                                         String customerIdentityNum,
                                                         String stationGetOn,
                                                         String stationGetOff,
                                                         String businessType) {
        // A null result means one of these: the amount or date is missing, neither passenger name
        // nor identity number is present, or flag ended false.
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate
            && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdentityNum))) {
            boolean flag = false;
            try {
                flag = invoiceDate
                    .after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD));
            } catch (ParseException e) {}

            // Business types "2", "3" and "4" get no deduction whatever the invoice date.
            if("2".equals(businessType) || "3".equals(businessType) || "4".equals(businessType)){
                flag = false;
            }

            if(checkPlace(stationGetOn) || checkPlace(stationGetOff)){
                flag = false;
            }

            if (flag) {
                // The rate is looked up only after eligibility is known. Example: a 109 ticket
                // gives 109 / 1.09 = 100.000000, times 0.09 = 9.00.
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate, TRAIN_INVOICE_TYPE);
                // 乘车人不为空
                totalTaxAmount = totalAmount
                    .divide(new BigDecimal("1.00").add(taxRate),
                        6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 公路客运运输
     *
     * @param invoiceDate         发票日期
     * @param totalAmount         票面金额
     * @param passageName         乘车人
     * @param customerIdNo        证件号码
     * @param insurancePremium    保险费
     * @param stationGetOn        上车地点
     * @param stationGetOff       下车地点
     * @return 抵扣税额
     */
    public static BigDecimal passengerTransport16TaxAmountByInvoiceDate(Date invoiceDate,
                                                                        BigDecimal totalAmount,
                                                                        String passageName,
                                                                        String customerIdNo,
                                                                        BigDecimal insurancePremium,
                                                                        String stationGetOn,
                                                                        String stationGetOff) {
        // The preconditions match the train method: amount, date and a passenger name or identity
        // number are needed, otherwise the result is null.
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate
            && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag = false;
            try {
                flag = invoiceDate
                    .after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            if(checkPlace(stationGetOn) || checkPlace(stationGetOff)){
                flag = false;
            }
            // 判断是否在4月1日之后
            if (flag) {
                // 乘车人不为空
                if (null != insurancePremium) {
                    // 保险费
                    totalAmount = totalAmount.subtract(insurancePremium);
                }
                // The insurance premium is taken off the ticket amount before dividing; only the
                // local parameter is reassigned. Example: amount 106 and premium 3 give 103 / 1.03
                // = 100.000000, times 0.03 = 3.00.
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate,
                    TRANSPORT_INVOICE_TYPE);
                totalTaxAmount = totalAmount
                    .divide(new BigDecimal("1.00").add(taxRate),
                        6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }
        }
        return totalTaxAmount;
    }

    /**
     * 船票旅客运输
     *
     * @param invoiceDate         发票日期
     * @param totalAmount         票面金额
     * @param passageName         乘客名字
     * @param customerIdNo        证件号码
     * @param stationGetOn        上车地点
     * @param stationGetOff       下车地点
     * @return 抵扣税额
     */
    public static BigDecimal passengerTransport20TaxAmountByInvoiceDate(Date invoiceDate,
                                                                        BigDecimal totalAmount,
                                                                        String passageName,
                                                                        String customerIdNo,
                                                                        String stationGetOn,
                                                                        String stationGetOff) {
        // Unlike the road method, no premium is deducted. A null return means the name-or-id and
        // date checks failed, or the place check cleared flag.
        BigDecimal totalTaxAmount = null;
        if (null != totalAmount && null != invoiceDate
            && (StringUtils.isNotEmpty(passageName) || StringUtils.isNotEmpty(customerIdNo))) {
            boolean flag = false;
            try {
                flag = invoiceDate
                    .after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }

            if(checkPlace(stationGetOn) || checkPlace(stationGetOff)){
                flag = false;
            }
            // 判断是否在4月1日之后
            if (flag) {
                // 乘车人不为空
                BigDecimal taxRate = taxRateByInvoiceDate(invoiceDate,
                    SHIP_INVOICE_TYPE);
                // Example: a 51.5 ticket gives 51.5 / 1.03 = 50.000000, times 0.03 = 1.50.
                totalTaxAmount = totalAmount
                    .divide(new BigDecimal("1.00").add(taxRate),
                        6, BigDecimal.ROUND_HALF_UP)
                    .multiply(taxRate).setScale(2,
                        BigDecimal.ROUND_HALF_UP);
                if (totalTaxAmount.compareTo(new BigDecimal("0")) == 0) {
                    totalTaxAmount = new BigDecimal(0);
                }
            }

        }
        return totalTaxAmount;
    }

    /**
     * 根据发票日期区分税率，并获取具体税率值，仅对首次税期之后的发票返回税率
     *
     * @param invoiceDate 发票日期
     * @param invoiceType 发票类型
     * @return 税率，不满足条件时为null
     */
    public static BigDecimal taxRateByInvoiceDateAndInvoiceType(Date invoiceDate, Long invoiceType, Object... param) {
        // Null is returned in three cases: either argument is null, the date is not after
        // FIRST_TAX_PERIOD, or invoiceType is not one of the four keyed types. Otherwise the
        // lookup matches taxRateByInvoiceDate.
        BigDecimal taxRate = null;
        if (null != invoiceDate && null != invoiceType) {
            boolean flag = false;
            try {
                flag = invoiceDate
                    .after(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD));
            } catch (ParseException e) {
            }
            if (flag) {
                try {
                    Date secondTaxPeriod = new Date(System.currentTimeMillis());
                    int compare = compare_date(
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD),
                        secondTaxPeriod, invoiceDate);
                    // compare_date returns 1 for a date strictly between the cutoff and the
                    // current time, which selects taxRateMap1. A date at or after now falls to
                    // taxRateMap2.
                    if (compare == 1) {
                        taxRate = taxRateMap1.get(invoiceType);
                    } else {
                        taxRate = taxRateMap2.get(invoiceType);
                    }
                } catch (ParseException e) {}
            }
        }
        return taxRate;
    }

    /**
     * 根据发票日期区分税率，并获取具体税率值
     *
     * @param invoiceDate 发票日期
     * @param invoiceType 发票类型
     * @param param 其他参数
     * @return 税率
     */
    public static BigDecimal taxRateByInvoiceDate(Date invoiceDate, Long invoiceType, Object... param) {
        // No cutoff check is made here, so dates before FIRST_TAX_PERIOD still get a rate from
        // taxRateMap2. A null or unlisted invoiceType gets null from the map, and a null date
        // gives null directly.
        BigDecimal taxRate = null;
        if (null != invoiceDate) {
            try {
                // The current time is taken afresh on each call as the upper bound, so the window
                // that selects taxRateMap1 moves with the clock.
                Date secondTaxPeriod = new Date(System.currentTimeMillis());
                int compare = compare_date(
                    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(DeductionUtils.FIRST_TAX_PERIOD),
                    secondTaxPeriod, invoiceDate);
                if (compare == 1) {
                    taxRate = taxRateMap1.get(invoiceType);
                } else {
                    taxRate = taxRateMap2.get(invoiceType);
                }
            } catch (ParseException e) {}
        }
        return taxRate;
    }

    /**
     * 比较日期大小
     *
     * @param Date1 开始日期
     * @param Date2 结束日期
     * @param Date3 目标日期
     * @return 1为Date3介于开始和结束日期之间，0为不为
     */
    public static int compare_date(Date Date1, Date Date2, Date Date3) {
        // Both bounds are exclusive: the result is 1 only when Date1 < Date3 < Date2 in
        // milliseconds. Example: a Date3 equal to Date1 returns 0, and a Date3 just after Date1
        // but before Date2 returns 1. A null argument throws inside the try and is mapped to 0.
        try {
            if (Date1.getTime() >= Date3.getTime()) {
                return 0;
            } else {
                return Date3.getTime() < Date2.getTime() ? 1 : 0;
            }
        } catch (Exception exception) {
            return 0;
        }
    }


    /**
     * A plain substring test on the three place names 香港, 澳门 and 台湾. A null or empty place is
     * never matched, so missing stations leave a ticket eligible.
     */
    private static boolean checkPlace(String place) {
        boolean flag = false;
        if(StringUtils.isNotEmpty(place) && (place.contains("香港") || place.contains("澳门") || place.contains("台湾"))){
            flag = true;
        }
        return flag;
    }

    /**
     * 是否是统计抵扣类型的发票
     */
    public static boolean countDeductionType(Long invoiceType) {
        // True only for the four ticket type ids used as keys in the rate maps; a null type
        // returns false.
        if (null != invoiceType && (TRAIN_INVOICE_TYPE.equals(invoiceType) || AIR_INVOICE_TYPE.equals(invoiceType)
            || TRANSPORT_INVOICE_TYPE.equals(invoiceType) || SHIP_INVOICE_TYPE.equals(invoiceType))) {
            return true;
        }
        return false;
    }

    public static void unitTest() {
    }

    /**
     * 删除查验结果缓存
     *
     * @param invoice 发票信息
     */
    public static void deleteCheckCache(JSONObject invoice, Long invoiceType) {
        // 查验
        if (!InputInvoiceTypeEnum.needCheck(invoiceType) || ObjectUtils.isEmpty(invoice)) {
            return;
        }
        // 发票状态为0时不删除
        if ("0".equals(invoice.getString("invoiceStatus")) ) {
            return;
        }
        // Rows in rim_check_result are matched on invoice_no, plus invoice_code for types other
        // than the two electronic ones. For those two, the first slot of the filter array handed
        // to delete stays null.
        QFilter filter1 = null;
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType)
            || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType)) {
            // 电子普通发票和电子专用发票不按发票代码过滤
            filter1 = null;
        } else {
            filter1 = new QFilter("invoice_code", "=",
                invoice.getString("invoiceCode"));
        }
        QFilter filter2 = new QFilter("invoice_no", "=",
            invoice.getString("invoiceNo"));

        DeleteServiceHelper.delete("rim_check_result", new QFilter[] {filter1, filter2});
    }



    /**
     * Fills only blank buyer fields, and only when addFlag is "1", so values already on the
     * invoice are kept. An empty invoice or an empty tax number makes the call do nothing.
     */
    public static void addBuyerInfo(JSONObject invoiceJson, String taxNo,
                                    String companyName, String addFlag) {
        if (ObjectUtils.isEmpty(invoiceJson) || StringUtils.isEmpty(taxNo)) {
            return;
        }
        if ("1".equals(addFlag)) {
            String buyerName = invoiceJson.getString("buyerName");
            if (StringUtils.isEmpty(buyerName)) {
                invoiceJson.put("buyerName", companyName);
            }
            String buyerTaxNo = invoiceJson.getString("buyerTaxNo");
            if (StringUtils.isEmpty(buyerTaxNo)) {
                invoiceJson.put("buyerTaxNo", taxNo);
            }
        }
    }

    /**
     * 默认税盘采集
     */
    public static void setTaxDownCollectInfo(JSONObject invoiceJson) {
        if (invoiceJson == null) {
            return;
        }
        // allowDeduction is overwritten with "1" every time. resource, collect_type and
        // overrideOrg are filled only when blank, so values the caller supplied survive.
        invoiceJson.put("allowDeduction", "1");
        logger.info("数据来源不为空时的来源{}", invoiceJson.getString("resource"));
        if (StringUtils.isEmpty(invoiceJson.getString("resource"))) {

            // The source label comes from the deduction type configured for the invoice's taxNo.
            // "4" and "5" map to their own download labels, and any other value, including null,
            // falls back to 税盘.
            String dkType = DeductionConstant.getDkType(invoiceJson.getString("taxNo"));
            logger.info("获取的抵扣类型和税号{}，{}", dkType, invoiceJson.getString("taxNo"));
            if ("4".equals(dkType)) {
                invoiceJson.put("resource", "电子税局下载");
            } else if ("5".equals(dkType)) {
                invoiceJson.put("resource", "乐企下载");
            } else {
                invoiceJson.put("resource", "税盘");
            }
        }
        if (StringUtils.isEmpty(invoiceJson.getString("collect_type"))) {
            invoiceJson.put("collect_type", CollectTypeEnum.PC_SHUIPAN.getCode());
        }
        if (StringUtils.isEmpty(invoiceJson.getString("overrideOrg"))) {
            // 获取下载时的组织覆盖配置，未配置时为0
            String downOverrideOrg = RimConfigUtils.getConfig("rim_deduction", "down_override_org");
            if (StringUtils.isNotEmpty(downOverrideOrg)) {
                invoiceJson.put("overrideOrg", downOverrideOrg);
            } else {
                invoiceJson.put("overrideOrg", "0");
            }
        }
        // Unlike the fields above, delete is set whenever update_delete is "0", even if the caller
        // already gave a value.
        String updateDelete = RimConfigUtils.getConfig("rim_deduction", "update_delete");
        if ("0".equals(updateDelete)) {
            // 更新时如果遇到已删除的照样更新
            invoiceJson.put("delete", "99");
        }

        // 海关缴款书类型发票默认subject为1
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
        // The invoice type arrives as an external type string and is mapped to the internal id
        // before it is compared with HGJKS.
        if(InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)){
            invoiceJson.put("subject","1");
        }
    }

    /**
     * 将异步标志等参数添加到服务返回结果中
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo, String taskNo) {
        // Nothing is added unless the result is a success. A missing data object is created and
        // attached, so result.data is never null after a successful call.
        if (ResultContant.isSuccess(result)) {
            JSONObject data = result.getJSONObject("data");
            if (data == null) {
                data = new JSONObject();
            }
            // A null asyncFlag becomes "0". batchNo is written only when non-null, but taskNo is
            // written as given, null included.
            asyncFlag = Optional.ofNullable(asyncFlag).orElse("0");
            // 同步标志
            data.put("asyncFlag", asyncFlag);
            if (batchNo != null) {
                data.put("batchNo", batchNo);
            }
            // 任务号
            data.put("taskNo", taskNo);
            result.put("data", data);
        }
        return result;
    }

    /**
     * This overload generates the task number from UUID.randomUUID() before delegating.
     */
    public static JSONObject setBatchNo2Result(JSONObject result, String asyncFlag, String batchNo) {
        return setBatchNo2Result(result, asyncFlag, batchNo, UUID.randomUUID());
    }

    /**
     * 弹出结果
     */
    public static void showResult(AbstractFormPlugin plugin) {
        String title = plugin.getPageCache().get("deduct_title");
        String resultCache = plugin.getPageCache().get("operation_result");
        // The login-loop cache entries are removed before the result is parsed, so they are
        // cleared on both the success and the failure path.
        DeductionConstant.removeLoopLoginCache(plugin.getPageCache());
        // A missing or unparsable cache entry gives a null result, which falls into the failure
        // branch with the generic message; a failed result shows the collected failure reasons.
        JSONObject result = JSONObject.parseObject(resultCache);
        if (ResultContant.isSuccess(result)) {
            String message = result.getString("message");
            // getIntValue yields 0 for a missing key, so a success result without failNum or
            // successNum shows zero counts.
            Integer failNum = result.getIntValue("failNum");
            Integer successNum = result.getIntValue("successNum");
            // 显示成功和失败条数
            ViewUtil.showMessage(plugin, title, message, successNum, failNum);
            // After a successful operation the billlistap list is deselected and reloaded, so it
            // reflects the new record states.
            BillList billlist = plugin.getControl("billlistap");
            billlist.clearSelection();
            billlist.refresh();
        } else {
            String description = result != null ? String.format(ResManager.loadKDString("操作失败:%1$s", "DeductionUtils_1", "imc-rim-common", new Object[0]),
                result.getString("message")) : ResManager.loadKDString("操作失败", "DeductionUtils_2", "imc-rim-common", new Object[0]);
            plugin.getView().showTipNotification(description);
        }
    }

    /**
     * 获得发票集市可自动重试的错误码
     */
    public static Set<String> getHolyRetryErrcodes() {
        // Merges the default collect codes, the fixed code "0200" and any codes listed in the
        // retry_errcode config. Duplicates collapse in the set, and the initial capacity is only a
        // sizing hint.
        Set<String> set = new HashSet<>(8);
        // 默认可重试的错误码
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        set.add("0200");
        // 配置表配置的错误码
        String retryErrcode =
            RimConfigUtils.getConfig("rim_deduction", "retry_errcode");
        // CommonUtils.getMultiValues turns the configured string into the list of codes. An empty
        // or missing config leaves only the built-in codes.
        if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 获得全电异步可自动重试的错误码
     */
    public static Set<String> getEtaxHeadAsynRetryErrcodes() {
        // Built from the default collect codes, the token-failure code, the RPA in-progress codes
        // and the etax_head_asyn_retrycode config. The capacity of 1 simply grows as codes are
        // added.
        Set<String> set = new HashSet<>(1);
        // 默认可重试的错误码
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        // 登录令牌失败
        set.add(ErrorType.ALL_E_TOKEN_FAIL.getCode());
        // RPA处理中的错误码
        set.addAll(Arrays.asList(DeductionConstant.RPA_HANDLING_ERRCODE));

        // 配置表配置的错误码
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "etax_head_asyn_retrycode");
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }


    /**
     * 获得全电（非异步）可自动重试的错误码
     */
    public static Set<String> getEtaxRetryErrcodes() {
        // Built from the default collect codes, the e-tax collect codes and the
        // all_e_retry_errcode config. Duplicates across the three sources collapse.
        Set<String> set = new HashSet<>(8);
        // 默认可重试的错误码
        set.addAll(Arrays.asList(DeductionConstant.DEFAULT_COLLECT_ERRCODE));
        // 默认电子税局和全电的一些错误码
        set.addAll(Arrays.asList(DeductionConstant.E_TAX_COLLECT_ERRCODE));
        // 配置表配置的错误码
        String retryErrcode = RimConfigUtils.getConfig("rim_deduction", "all_e_retry_errcode");
        if (StringUtils.isNotEmpty(retryErrcode)) {
            List<String> multiValues = CommonUtils.getMultiValues(retryErrcode);
            set.addAll(multiValues);
        }
        return set;
    }

    /**
     * 桌面端登录
     */
    public static JSONObject eTaxClientLogin(Long orgId, String taxNo) {
        // 当前租户缓存key
        String loginKey = "e_down_login_" + taxNo;
        // With e_login_lock set to "1", a failure count per tax number is kept in the cache under
        // loginKey. Any other value skips both the lock check and the counting.
        String loginConfig = RimConfigUtils.getConfig("rim_deduction", "e_login_lock");
        int failTimes = 0;
        if ("1".equals(loginConfig)) {
            String loginCache = CacheHelper.get(loginKey);
            // 默认登录重试次数
            int loginTimes = InvoiceDownloadConstant.getPageSizeFromConfig(5,
                "e_login_retry_times");
            // Example: with the default limit of 5 from e_login_retry_times, a cached count of 5
            // returns the 0001 lock result without calling the login service. A count of 4 still
            // attempts the login.
            if (StringUtils.isNotEmpty(loginCache)) {
                failTimes = Integer.parseInt(loginCache);
                if (failTimes >= loginTimes) {
                    return ResultContant.createJSONObject("0001",
                        ResManager.loadKDString("登陆已锁定30分钟", "DeductionUtils_3", "imc-rim-common", new Object[0]));
                }
            }
        }
        NewEtaxDeductService deductService = new NewEtaxDeductService(orgId);
        // 登录
        JSONObject login = deductService.login(taxNo);
        if (!ResultContant.isSuccess(login)) {
            // isNotConfig must be evaluated before errcode is overwritten with NEED_LOGIN below,
            // because it treats NEED_LOGIN as a configuration case. If it were checked afterwards,
            // no failure would ever be counted.
            boolean flag = isNotConfig(login);
            if (login == null) {
                login = ResultContant.createJSONObject(ErrorType.ALl_E_LOGIN_FAIL);
            }
            // Every failed login is reported with the NEED_LOGIN errcode, whatever the service
            // returned. A null response is first replaced by the generic login-failure result.
            login.put("errcode", ErrorType.NEED_LOGIN.getCode());
            // 开启了登录锁定配置，并且是登陆失败，次数+1
            if ("1".equals(loginConfig) && !flag) {
                // Only real login failures are counted; client-not-started, configuration and
                // NEED_LOGIN responses return without touching the cache. Example: a cached 4
                // becomes 5, and the next call hits the lock. Each failure rewrites the entry with
                // the lifetime from e_login_fail_times, default 1800.
                failTimes = failTimes + 1;
                // 默认标识过期时间30分钟
                int loginFailTimes = InvoiceDownloadConstant.getPageSizeFromConfig(1800,
                    "e_login_fail_times");
                CacheHelper.put(loginKey, String.valueOf(failTimes),
                    loginFailTimes);
                return login;
            } else {
                return login;
            }
        }
        JSONObject data = login.getJSONObject("data");
        // 需要手动弹窗登录时，轮询登录结果
        if (deductService.needOpenLoginPage(data)) {
            //查询拉取登陆结果次数以及间隔时间
            int retryTime= InvoiceDownloadConstant.getPageSizeFromConfig(1,
                    "all_e_login_retry_times");
            // Polling defaults to one attempt with a sleep value of 1000. Both can be changed
            // through all_e_login_retry_times and all_e_login_sleep_times.
            int sleepTime= InvoiceDownloadConstant.getPageSizeFromConfig(1000,
                    "all_e_login_sleep_times");
            // The predicate treats a status reply as unfinished when it failed or still asks for
            // the login page. retryPost uses it while re-querying getLoginStatus.
            Predicate<JSONObject> predicate = s -> !ResultContant.isSuccess(s)
                    || deductService.needOpenLoginPage(s.getJSONObject("data"));
            login=RimRetryPostUtil.retryPost(() -> getLoginStatus(orgId, taxNo), predicate, retryTime, sleepTime);
            logger.info("获取手工登录结果{},{}", taxNo, login);
            // The failure count is cleared only on a confirmed login. A poll that never confirms
            // returns NEED_LOGIN with its description and does not add to the count.
            if (ResultContant.isSuccess(login)
                    && !deductService.needOpenLoginPage(login.getJSONObject("data"))) {
               removeLoginCache(loginConfig, loginKey);
               return login;
            } else {
                if (login == null) {
                    login = new JSONObject();
                }
                login.put("errcode", ErrorType.NEED_LOGIN.getCode());
                login.put("description", ErrorType.NEED_LOGIN.getName());
               return login;
            }
        }
        // A direct success that needs no login page also clears the failure count when locking is
        // enabled.
        removeLoginCache(loginConfig, loginKey);
        return login;
    }

    public static boolean isNotConfig(JSONObject login) {
        // A null response is not a configuration case. Otherwise either description text or the
        // NEED_LOGIN errcode qualifies. The second text is loaded through ResManager, so it
        // matches the localized wording.
        return login != null && (StringUtils.contains(login.getString("description"), "客户端未启动") ||
            StringUtils.contains(login.getString("description"), ResManager
                .loadKDString("数电配置", "DeductionUtils_5", "imc-rim-common",
                    new Object[0])) || ErrorType.NEED_LOGIN.getCode()
            .equals(login.getString("errcode")));
    }

    /**
     * Removes the cached failure count, and only when the lock config is "1"; callers reach this
     * only after a successful login.
     */
    private static void removeLoginCache(String loginConfig, String loginKey) {
        // 当前租户缓存key
        if ("1".equals(loginConfig)) {
            CacheHelper.remove(loginKey);
        }
    }

    /**
     * 查询登陆结果
     */
    private static JSONObject getLoginStatus(Long orgId, String taxNo) {
        // The request id is produced from the same paramJson and written back under requestId
        // before the path and auth flag are added.
        JSONObject paramJson = new JSONObject();
        // 请求号
        String requestId = DeductionConstant.getRequestId(paramJson);
        paramJson.put("requestId", requestId);
        paramJson.put("request_path", "/fpdk/etax/login/status");
        String checkAuth = RimConfigUtils.getConfig("rim_deduction", "e_tax_check_auth");
        // A missing or empty e_tax_check_auth config counts as "0", so checkAuth is sent as false
        // unless the config holds some other value.
        checkAuth = Optional.ofNullable(checkAuth).filter(org.apache.commons.lang3.StringUtils::isNotEmpty)
            .orElse("0");
        paramJson.put("checkAuth", !"0".equals(checkAuth));
        AwsFpyService service = AwsFpyService.newInstance();
        return service.allEPostAppJson(orgId, taxNo, paramJson);
    }

    /**
     * 转换发票来源
     */
    public static String convertInvoiceSource(String invoiceSource) {
        // Maps both the Chinese and the English labels to the codes "0", "1" or "2". Null, empty
        // and unknown values, including codes already converted, come back unchanged. Example:
        // "E-Invoice Service Platform" becomes "2", and "2" stays "2".
        if (StringUtils.isEmpty(invoiceSource)) {
            return invoiceSource;
        }
        switch (invoiceSource) {
            case "无":
            case "Empty":
                return "0";
            case "增值税发票管理系统":
            case "VAT Invoice Management System":
                return "1";
            case "电子发票服务平台":
            case "E-Invoice Service Platform":
                return "2";
            default:
                return invoiceSource;
        }
    }

    /**
     * 转换发票风险等级
     */
    public static String convertInvoiceRiskLevel(String invoiceRiskLevel) {
        // Uses the same scheme for risk levels, with codes "0" to "3". Example: "Questionable
        // Invoice" becomes "2", and an unlisted label is returned as it is.
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return invoiceRiskLevel;
        }
        switch (invoiceRiskLevel) {
            case "无":
            case "Empty":
                return "0";
            case "正常":
            case "Normal":
                return "1";
            case "疑点发票":
            case "Questionable Invoice":
                return "2";
            case "异常凭证":
            case "Abnormal Voucher":
                return "3";
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * 将发票风险等级编码转换为名称，为空时为"正常"
     */
    public static String convertInvoiceRiskLevelToAws(String invoiceRiskLevel) {
        // Reverses convertInvoiceRiskLevel into the Chinese names, except that an empty value maps
        // to the name for code "1", not code "0". Example: "3" gives 异常凭证, while null gives 正常.
        if (StringUtils.isEmpty(invoiceRiskLevel)) {
            return "正常";
        }
        switch (invoiceRiskLevel) {
            case "0":
                return "无";
            case "1":
                return "正常";
            case "2":
                return "疑点发票";
            case "3":
                return "异常凭证";
            default:
                return invoiceRiskLevel;
        }
    }

    /**
     * Checks run in a fixed order: emptiness, the yyyyMM pattern, parsing, then the upper bound.
     * Each failure throws MsgException with the PARAM_ERROR code rather than returning null.
     */
    public static Date getParamTaxPeriod(String taxPeriod) {
        if (StringUtils.isEmpty(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                ResManager.loadKDString("税款所属期不能为空", "DeductionUtils_14",
                    "imc-rim-common", new Object[0]));
        }
        Date taxPeriodDate = null;
        if (!DateUtils.matchyyyyMM(taxPeriod)) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                String.format(
                    ResManager.loadKDString("日期[%1$s]格式错误,正确格式为:%2$s",
                        "DeductionUtils_13", "imc-rim-common", new Object[0]),
                    taxPeriod, "yyyyMM"));
        }
        try {
            taxPeriodDate = DateUtils.stringToDate(taxPeriod, "yyyyMM");
        } catch (Exception e) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(), e.getMessage());
        }
        Date lastDate = DateUtils.getLastDateOfMonth(new Date());
        // The parsed period is compared with DateUtils.getLastDateOfMonth for the current date,
        // and a period that parses to a later date is rejected.
        if (taxPeriodDate.compareTo(lastDate) > 0) {
            throw new MsgException(ErrorType.PARAM_ERROR.getCode(),
                String.format(
                    ResManager.loadKDString("税款所属期[%1$s]不能大于当前月份", "DeductionUtils_15",
                        "imc-rim-common", new Object[0]),
                    taxPeriod));
        }
        return taxPeriodDate;
    }

    /**
     * 导入记录表数据
     *
     * @param invoiceArray           发票信息
     * @param orgId                  组织id
     * @param taxNo                  税号
     * @param batchNo                批次号
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo,
                                               String batchNo) {
        // This convenience form leaves resource, collect_type and overrideOrg null on each stored
        // row.
        saveInvoiceToInputTable(invoiceArray, orgId, taxNo, batchNo, null, null, null);
    }

    /**
     * 导入记录表数据
     *
     * @param invoiceArray           发票信息
     * @param orgId                  组织id
     * @param taxNo                  税号
     * @param batchNo                批次号
     */
    public static void saveInvoiceToInputTable(JSONArray invoiceArray, Long orgId, String taxNo,
                                               String batchNo, String resource, String collect_type, String overrideOrg) {
        // A null or empty array saves nothing.
        if (CollectionUtils.isEmpty(invoiceArray)) {
            return;
        }
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoice = invoiceArray.getJSONObject(i);
            Long invoiceType = InputInvoiceTypeEnum
                .getInvoiceTypeByAwsType(invoice.getString("invoiceType"));
            String invoiceCode = StringUtils.trimToEmpty(invoice.getString("invoiceCode"));
            // The number is read through CommonUtils.getJsonValue from the keys invoiceNo, jkshm
            // and customDeclarationNo, so invoices that carry it under either of the other keys
            // still get a number.
            String invoiceNo = CommonUtils.getJsonValue(invoice, String.class,
                "invoiceNo", "jkshm", "customDeclarationNo");
            // A new rim_input_table row is built and saved inside each iteration, so there is one
            // save call per invoice.
            DynamicObject accountObject =
                    BusinessDataServiceHelper.newDynamicObject("rim_input_table");
            // 填充数据
            accountObject.set("org", orgId);
            accountObject.set("tax_no", taxNo);
            accountObject.set("batch_no", batchNo);
            accountObject.set("invoice_type", invoiceType);
            accountObject.set("invoice_code", invoiceCode);
            accountObject.set("invoice_no", invoiceNo);
            accountObject.set("electronic_no", invoice.getString("etaxInvoiceNo"));
            accountObject.set("collect_type", collect_type);
            accountObject.set("override_org", overrideOrg);
            accountObject.set("resource", resource);
            // invoiceDate may come as epoch milliseconds in a Long, which is converted directly,
            // or in any form that fastjson's getDate accepts.
            Object date = invoice.get("invoiceDate");
            if (date instanceof Long) {
                accountObject.set("invoice_date", new Date((Long)date));
            } else {
                accountObject.set("invoice_date", invoice.getDate("invoiceDate"));
            }
            accountObject.set("invoice_amount", BigDecimalUtil.transDecimal(invoice.get("invoiceAmount")));
            accountObject.set("total_amount", BigDecimalUtil.transDecimal(invoice.get("totalAmount")));

            // A zero total tax falls back to the skje field. Example: totalTaxAmount 0 with skje
            // 13.00 stores 13.00, while a non-zero totalTaxAmount is kept.
            BigDecimal totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("totalTaxAmount"));
            if (BigDecimal.ZERO.compareTo(totalTaxAmount) == 0) {
                totalTaxAmount = BigDecimalUtil.transDecimal(invoice.get("skje"));
            }
            accountObject.set("total_tax_amount", totalTaxAmount);
            String invoiceStatus = invoice.getString("invoiceStatus");
            accountObject.set("invoice_status", invoiceStatus);

            accountObject.set("invoice_source",
                convertInvoiceSource(invoice.getString("invoiceSource")));
            accountObject.set("invoice_risk_level",
                convertInvoiceRiskLevel(invoice.getString("invoiceRiskLevel")));
            // Status "3" is the state handleInputTable picks up; it skips rows with any other
            // status.
            accountObject.set("status", "3");
            accountObject.set("effective_tax_amount",
                invoice.getBigDecimal("effectiveTaxAmount"));
            // The flag starts at "0" and each later matching check overwrites it, so the last one
            // wins, and a non-empty authenticateFlag overrides them all. Example: checkFlag "1"
            // together with scanAuthenticateFlag "1" stores "3".
            accountObject.set("authenticate_flag", "0");
            if (StringUtils.isNotEmpty(invoice.getString("checkFlag"))
                    && "1".equals(invoice.getString("checkFlag"))) {
                accountObject.set("authenticate_flag", "1");
            }
            if (StringUtils.isNotEmpty(invoice.getString("checkAuthenticateFlag"))
                    && "1".equals(invoice.getString("checkAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "2");
            }
            if (StringUtils.isNotEmpty(invoice.getString("scanAuthenticateFlag"))
                    && "1".equals(invoice.getString("scanAuthenticateFlag"))) {
                accountObject.set("authenticate_flag", "3");
            }
            if (StringUtils.isNotEmpty(invoice.getString("authenticateFlag"))) {
                accountObject.set("authenticate_flag", invoice.getString("authenticateFlag"));
            }
            // selectTime is parsed as yyyy-MM-dd and taxPeriod below as yyyyMM. An empty string
            // stores null rather than being parsed.
            accountObject.set("select_time", StringUtils.isEmpty(invoice.getString("selectTime")) ? null
                    : DateUtils.stringToDate(invoice.getString("selectTime"), "yyyy-MM-dd"));

            // The time is chosen from the flag just settled on the row, so this step must stay
            // after the flag logic. Flag "2" reads selectAuthenticateTime, "3" reads
            // scanAuthenticateTime, and any other flag stores null.
            Date authenticateTime = null;
            if("2".equals(accountObject.getString("authenticate_flag"))) {
                authenticateTime = StringUtils.isEmpty(invoice.getString("selectAuthenticateTime")) ? null
                        : DateUtils.stringToDate(invoice.getString("selectAuthenticateTime"));
            } else if ("3".equals(accountObject.getString("authenticate_flag"))) {
                authenticateTime = StringUtils.isEmpty(invoice.getString("scanAuthenticateTime")) ? null
                        : DateUtils.stringToDate(invoice.getString("scanAuthenticateTime"));
            }
            accountObject.set("authenticate_time", authenticateTime);
            accountObject.set("tax_period", StringUtils.isEmpty(invoice.getString("taxPeriod")) ? null
                    : DateUtils.stringToDate(invoice.getString("taxPeriod"), "yyyyMM"));
            String deductionPurpose = invoice.getString("deductionPurpose");
            accountObject.set("deduction_purpose", deductionPurpose);
            if ("2".equals(deductionPurpose)) {
                // 如果不抵扣了再存储不抵扣类型
                accountObject.set("not_deductible_type", invoice.getString("notDeductibleType"));
            }
            accountObject.set("manage_status", invoice.getString("manageStatus"));
            accountObject.set("buyer_name", invoice.getString("buyerName"));
            accountObject.set("buyer_tax_no", invoice.getString("buyerTaxNo"));
            accountObject.set("saler_name", invoice.getString("salerName"));
            accountObject.set("saler_tax_no", invoice.getString("salerTaxNo"));
            // 保存
            SaveServiceHelper.save(new DynamicObject[] {accountObject});
        }
    }

    /**
     * 处理记录表数据，更新状态后异步保存下载的发票
     */
    public static void handleInputTable(Object[] ids) {
        if (ObjectUtils.isEmpty(ids)) {
            return;
        }
        // The caller's user id is passed on to the asynchronous save.
        String userId = RequestContext.get().getUserId();
        DeductInvoiceOperateService operateService = new DeductInvoiceOperateService();
        DynamicObject[] inputTables = BusinessDataServiceHelper.load(ids,
            EntityMetadataCache.getDataEntityType("rim_input_table"));
        List<JSONObject> invoiceList = new ArrayList<>(inputTables.length);
        Long orgId = null;
        String taxNo = null;
        // 获得选中勾选记录的发票信息
        for (DynamicObject inputTable : inputTables) {
            // Only status "3" rows, as written by saveInvoiceToInputTable, are processed; the
            // other rows are left as loaded.
            if (!"3".equals(inputTable.getString("status"))) {
                continue;
            }
            // orgId and taxNo come from the first processed row and apply to the whole batch. Ids
            // that span several organisations or tax numbers are all saved under the first one.
            if (orgId == null) {
                orgId = DynamicObjectUtil
                    .getDynamicObjectLongValue(inputTable.get("org"));
            }
            if (taxNo == null) {
                taxNo = inputTable.getString("tax_no");
            }
            // 修改 修改时间
            inputTable.set("modifytime", new Date());
            // Moving the status to "1" keeps the row from being picked up again by a later call.
            inputTable.set("status", "1");
            // The converted main info is then given the seller tax number, collect type, override
            // org, source and electronic number read from the row.
            JSONObject invoice = InvoiceConvertService.convertInviceMainInfo(inputTable);
            invoice.put("salerTaxNo",
                DynamicObjectUtil.fieldToString(inputTable.get("saler_tax_no")));
            invoice.put("collect_type", inputTable.get("collect_type"));
            invoice.put("overrideOrg", inputTable.get("override_org"));
            invoice.put("resource", inputTable.get("resource"));
            invoice.put("etaxInvoiceNo", inputTable.get("electronic_no"));
            invoiceList.add(invoice);
        }
        // 保存
        SaveServiceHelper.update(inputTables);
        // The update before this call writes the whole loaded array, skipped rows included, and
        // finishes before the asynchronous save starts. If no row had status "3", an empty list is
        // sent with a null org and tax number.
        operateService.asyncSaveDownInvoice(invoiceList, orgId, userId, taxNo);
    }

    /**
     * 按照条件校验,是否满足抵扣标记必填条件
     */
    public static String checkDeductionFiled(JSONObject invoice) {
        // Returns the message of the first rule that fails, or null when all pass or invoice is
        // null. Each field is read under its snake-case or camel-case key, so both naming styles
        // are accepted.
        if (invoice == null) {
            return null;
        }
        // 认证标志
        String authenticateFlag = CommonUtils.getJsonValue(invoice, String.class, "authenticate_flag", "authenticateFlag");
        // 税期
        String taxPeriod = CommonUtils.getJsonValue(invoice, String.class, "tax_period", "taxPeriod");
        // 抵扣用途
        String deductionPurpose = CommonUtils.getJsonValue(invoice, String.class, "deduction_purpose", "deductionPurpose");
        // 不抵扣原因
        String notDeductibleType = CommonUtils.getJsonValue(invoice, String.class, "not_deductible_type", "notDeductibleType");
        // 勾选时间
        Date selectTime = CommonUtils.getJsonValue(invoice, Date.class, "select_time", "selectTime");
        // 旅客运输抵扣类型
        String transportDeduction = CommonUtils.getJsonValue(invoice, String.class, "transport_deduction", "transportDeduction");
        // 认证时间
        String authenticateTime = CommonUtils.getJsonValue(invoice, String.class, true, "authenticate_time", "selectAuthenticateTime", "scanAuthenticateTime", "authenticateTime");

        // 预勾选状态，抵扣用途和税期均不允许为空
        if ("4".equals(authenticateFlag)) {
            // Rules by authenticateFlag: "4" needs tax period and purpose, "1" also needs select
            // time, and "2" and "3" also need the authentication time. Each also needs a
            // non-deduction reason when the purpose is "2". Example: flag "1", purpose "2", all
            // dates set and no reason gives the DeductionUtils_8 message.
            if (ObjectUtils.isEmpty(taxPeriod) || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败:预勾选状态,抵扣用途和税期均不允许为空", "DeductionUtils_6",
                    "imc-rim-common", new Object[0]);
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8",
                        "imc-rim-common", new Object[0]);
            }
        }
        // 已勾选状态，抵扣用途，勾选时间和税期均不允许为空
        if ("1".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime)
                    || ObjectUtils.isEmpty(taxPeriod)
                    || ObjectUtils.isEmpty(deductionPurpose)) {
                return ResManager.loadKDString("导入失败:已勾选状态,抵扣用途，勾选时间和税期均不允许为空", "DeductionUtils_7",
                    "imc-rim-common", new Object[0]);
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8",
                        "imc-rim-common", new Object[0]);
            }
        }
        // 认证状态，抵扣用途，勾选时间，税期和认证时间均不允许为空
        if ("2".equals(authenticateFlag)
                || "3".equals(authenticateFlag)) {
            if (ObjectUtils.isEmpty(selectTime)
                || ObjectUtils.isEmpty(taxPeriod)
                || ObjectUtils.isEmpty(deductionPurpose)
                || ObjectUtils.isEmpty(authenticateTime)) {
                return ResManager.loadKDString("导入失败:认证状态,抵扣用途，勾选时间，税期和认证时间均不允许为空", "DeductionUtils_9",
                    "imc-rim-common", new Object[0]);
            }
            if ("2".equals(deductionPurpose) && ObjectUtils.isEmpty(notDeductibleType)) {
                return ResManager.loadKDString("导入失败:抵扣用途为'不抵扣'时，不抵扣原因不能为空", "DeductionUtils_8",
                        "imc-rim-common", new Object[0]);
            }
        }
        // 旅客运输预抵扣或已抵扣时，税期不允许为空
        if (("1".equals(transportDeduction)
                || "2".equals(transportDeduction))
                && ObjectUtils.isEmpty(taxPeriod)) {
            // This check applies whatever the authenticate flag is, even when none is set. A
            // transport deduction of "1" or "2" without a tax period fails.
            return ResManager.loadKDString("导入失败:旅客运输抵扣为预抵扣或已抵扣时，抵扣税期不能为空", "DeductionUtils_10",
                "imc-rim-common", new Object[0]);
        }
        return null;
    }

    /**
     * 判断是否农产品品目：税率为3%且品目存在于农产品品目表中
     *
     * @param goodsCode 品目
     * @return true为农产品品目
     */
    public static boolean isAgricItems(String goodsCode) {
        // Uses the default rate "0.03", so only the goods code lookup decides the result.
        return isAgricItems(goodsCode, "0.03");
    }

    /**
     * 判断是否农产品品目：税率为3%且品目存在于农产品品目表中
     *
     * @param goodsCode 品目
     * @param taxRate 税率
     * @return true为农产品品目
     */
    public static boolean isAgricItems(String goodsCode, String taxRate) {
        if (StringUtils.isEmpty(goodsCode) || StringUtils.isEmpty(taxRate)) {
            return false;
        }
        // compareTo ignores scale, so "0.03", "0.030" and "0.0300" all pass. A rate such as "0.09"
        // returns false before any lookup.
        if (BigDecimalUtil.transDecimal(taxRate).compareTo(new BigDecimal("0.03")) != 0) {
            return false;
        }
        QFilter qFilter = new QFilter("number", "=", goodsCode);
        // A match on number in bdm_agric_goodscode, read through the cache, decides the result;
        // only the id field is loaded.
        DynamicObject object = BusinessDataServiceHelper.loadSingleFromCache("bdm_agric_goodscode", "id",
                new QFilter[] {qFilter});
        return object != null;
    }

    /**
     * 转换预抵扣类型
     */
    public static String convertAgricPrehandleType(String deductibleMode) {
        // Unlike the other converters, an unknown mode yields null rather than passing through,
        // while null or empty is returned unchanged. Example: "16" gives "4", and "12" gives null.
        if (StringUtils.isEmpty(deductibleMode)) {
            return deductibleMode;
        }
        switch (deductibleMode) {
            case "13":
                return "1";
            case "14":
                return "2";
            case "15":
                return "5";
            case "16":
                return "4";
            case "17":
                return "3";
            default:
                return null;
        }
    }

    /**
     * 判断税号是否配置为不下载差异表（配置项 rim_rpa_not_down_diff）
     *
     * @param taxNo 税号
     */
    public static boolean isNotDownDiffTable(String taxNo) {
        // Reads the rim_rpa_not_down_diff map. A blank tax number or an empty map gives false.
        if (ObjectUtils.isEmpty(taxNo)) {
            return false;
        }
        Map<String, String> downAsyncMap = ImcConfigUtil.getValue("rim_rpa_not_down_diff");
        if (ObjectUtils.isEmpty(downAsyncMap)) {
            return false;
        }
        // 全量标志
        String allAsync = downAsyncMap.get("all_taxno");
        String taxNoAsync = downAsyncMap.get(taxNo);
        String batchTaxNos = downAsyncMap.get("taxnos");
        // Any one of three settings is enough: all_taxno set to "1", an entry keyed by the tax
        // number set to "1", or a taxnos value containing the tax number. The last is a plain
        // substring test; for example, taxnos "A1,B2" matches "B2".
        return StringUtils.contains(batchTaxNos, taxNo) || "1".equals(allAsync) || "1".equals(taxNoAsync);
    }
}
