/*
 * Validates incoming invoice records held as fastjson JSONObjects with camelCase keys, then
 * reshapes them into new objects with snake_case keys. checkMust maps the invoiceType string to a
 * numeric code through InputInvoiceTypeEnum and picks a required-field set for that code. For
 * several codes it also picks between an edit set and an input set. It hands that set to
 * checkHaveNull, which returns a failed ApiResult for a missing field or null when all are
 * present; checkFieldFormat adds date and amount parsing on top. conver uses the same type
 * grouping to choose which field groups to copy, fills computed tax amounts from DeductionUtils,
 * and adds file and configured custom fields last for every type. The class keeps no mutable
 * state; the static sets are wrapped unmodifiable.
 */
package kd.imc.rim.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.invoice.collector.InvoiceCollectField;
import org.apache.commons.lang.StringUtils;

public class InvoiceCheckUtils {

    /**
     * Keys checked last on the VAT-like path of checkMust. Extra per-type keys (checkCode,
     * invoiceAmount or totalAmount) are checked before it and are not listed here.
     */
    private static final Set<String> SPECIAL_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate"));
    /**
     * The *_MUST sets apply when checkMust runs with isEdit true. Types with a single set
     * (general, tax proof, other, financial, train refund) use it in both modes. This set serves
     * both general paper and general electronic invoices.
     */
    private static final Set<String> GENERAL_PAPER_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> TAXI_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "place"));
    /**
     * Edit mode for trains requires printingSequenceNo and both stations, while the input set asks
     * for sequenceNo and passengerName instead.
     */
    private static final Set<String> TRAIN_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "trainNum", "printingSequenceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));
    /**
     * Edit mode for air tickets requires electronicTicketNum, the fare breakdown and the route,
     * while the input set uses eticketNo and customerName.
     */
    private static final Set<String> AIR_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "electronicTicketNum", "printNum", "invoiceDate", "invoiceAmount", "totalAmount", "otherTotalTaxAmount", "placeOfDeparture", "destination"));
    /**
     * Quota invoices need no invoiceDate in either mode.
     */
    private static final Set<String> QUOTA_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "place"));
    private static final Set<String> TRANSPORT_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));
    private static final Set<String> ROAD_BRIDGE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> TAX_PROOF_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "buyerTaxNo", "taxPaidProofNo", "invoiceDate", "totalAmount"));
    private static final Set<String> BOAT_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount", "stationGetOn", "stationGetOff"));
    /**
     * The smallest set: only the type and the total.
     */
    private static final Set<String> OTHER_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "totalAmount"));
    private static final Set<String> HGJKS_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));
    /**
     * Train refunds are keyed on number rather than invoiceCode and invoiceNo.
     */
    private static final Set<String> TRAIN_REFUND_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "number", "totalAmount"));
    private static final Set<String> FINANCIAL_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount", "invoiceDate"));
    /**
     * Used for the fully electronic group in checkMust; unlike SPECIAL_MUST it omits invoiceCode.
     */
    private static final Set<String> ELECTRIC_INVOICE_MUST = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceNo", "invoiceDate", "totalAmount"));

    /**
     * The *_MUST_INPUT sets apply when isEdit is false. Several are smaller than their edit sets:
     * taxi input drops place, and transport and boat input drop the two stations.
     */
    private static final Set<String> TAXI_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> TRAIN_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "trainNum", "sequenceNo", "invoiceDate", "totalAmount", "passengerName"));
    private static final Set<String> AIR_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "eticketNo", "printNum", "totalAmount", "invoiceDate", "customerName"));
    private static final Set<String> QUOTA_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "totalAmount"));
    private static final Set<String> TRANSPORT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> ROAD_BRIDGE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    private static final Set<String> BOAT_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "invoiceCode", "invoiceNo", "invoiceDate", "totalAmount"));
    /**
     * Customs input mode keys on customDeclarationNo and totalTaxAmount, where edit mode uses
     * invoiceNo and totalAmount.
     */
    private static final Set<String> HGJKS_INVOICE_MUST_INPUT = Collections.unmodifiableSet(Sets.newHashSet("invoiceType", "customDeclarationNo", "invoiceDate", "totalTaxAmount"));

    /**
     * Public sets of accepted string codes. Each one includes the empty string, so a contains test
     * against them also passes an empty value.
     */
    public static final Set<String> EXPENSE_STATUS_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "30", "60", "65", ""));
    public static final Set<String> ZERO_FOUR_CHECK = Collections.unmodifiableSet(Sets.newHashSet("0", "1", "2", "3", "4", ""));
    public static final Set<String> ONE_FIVE_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "2", "3", "4", "5", ""));
    public static final Set<String> ONE_TWO_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "2", ""));
    public static final Set<String> ZERO_ONE_CHECK = Collections.unmodifiableSet(Sets.newHashSet("1", "0", ""));
    public static final Set<String> ZERO_TWO_CHECK = Collections.unmodifiableSet(Sets.newHashSet("0", "1", "2", ""));


    /**
     * Same as the three-argument form with needCheckCode true, so ordinary and toll invoices must
     * carry checkCode.
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit) {
        return checkMust(invoice, isEdit, true);
    }

    /**
     * Returns null when every required field is present and a failed ApiResult otherwise, so
     * callers must treat null as success. A blank invoiceType fails with code 2001 before any
     * lookup is done.
     */
    public static ApiResult checkMust(JSONObject invoice, boolean isEdit, boolean needCheckCode) {
        String awsType = invoice.getString("invoiceType");
        if (StringUtils.isBlank(awsType)) {
            return ApiResult.fail(ResManager.loadKDString("发票类型为空", "InvoiceCheckUtils_0", "imc-rim-common", new Object[0]), "2001");
        }
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);
        // Codes outside the VAT list, and not one of used car, air electronic or train electronic,
        // are handled here by type-specific sets. Every branch of this block returns. All other
        // codes fall through to the VAT-like checks below.
        if (!Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType)
                && !InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            // General electronic invoices are reported under the general paper name in the error
            // message.
            if (InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType) || InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType)) {
                return checkHaveNull(GENERAL_PAPER_MUST, invoice, InputInvoiceTypeEnum.GENERAL_PAPER.getName());
            } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
                // isEdit true selects the fuller edit set; false selects the input set. The same
                // choice is made in each two-way branch below.
                if (isEdit) {
                    return checkHaveNull(TAXI_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TAXI_INVOICE.getName());
                } else {
                    return checkHaveNull(TAXI_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TAXI_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(TRAIN_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
                } else {
                    return checkHaveNull(TRAIN_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TRAIN_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(AIR_INVOICE_MUST, invoice, InputInvoiceTypeEnum.AIR_INVOICE.getName());
                } else {
                    return checkHaveNull(AIR_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.AIR_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(QUOTA_INVOICE_MUST, invoice, InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
                } else {
                    return checkHaveNull(QUOTA_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.QUOTA_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(TRANSPORT_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
                } else {
                    return checkHaveNull(TRANSPORT_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.TRANSPORT_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(ROAD_BRIDGE_MUST, invoice, InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
                } else {
                    return checkHaveNull(ROAD_BRIDGE_MUST_INPUT, invoice, InputInvoiceTypeEnum.ROAD_BRIDGE.getName());
                }
            } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
                // Tax proofs use one set regardless of isEdit.
                return checkHaveNull(TAX_PROOF_MUST, invoice, InputInvoiceTypeEnum.TAX_PROOF.getName());
            } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(BOAT_INVOICE_MUST, invoice, InputInvoiceTypeEnum.BOAT_INVOICE.getName());
                } else {
                    return checkHaveNull(BOAT_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.BOAT_INVOICE.getName());
                }
            } else if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceType)) {
                return checkHaveNull(OTHER_INVOICE_MUST, invoice, InputInvoiceTypeEnum.OTHER_INVOICE.getName());
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                if (isEdit) {
                    return checkHaveNull(HGJKS_INVOICE_MUST, invoice, InputInvoiceTypeEnum.HGJKS.getName());
                } else {
                    return checkHaveNull(HGJKS_INVOICE_MUST_INPUT, invoice, InputInvoiceTypeEnum.HGJKS.getName());
                }
            } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
                return checkHaveNull(FINANCIAL_INVOICE_MUST, invoice, InputInvoiceTypeEnum.FINANCIAL_INVOICE.getName());
            } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
                return checkHaveNull(TRAIN_REFUND_INVOICE_MUST, invoice, InputInvoiceTypeEnum.TRAIN_REFUND.getName());
            } else {
                // A code that matches none of the branches fails with 2002, which keeps it apart
                // from the 2001 used for missing values.
                return ApiResult.fail(ResManager.loadKDString("发票类型不在标准范围", "InvoiceCheckUtils_3", "imc-rim-common", new Object[0]), "2002");
            }
        }

        // type is used only for its display name in the messages below.
        InputInvoiceTypeEnum type = InputInvoiceTypeEnum.getInvoiceType(invoiceType);
        // The listed fully electronic types stop here. They are checked only against
        // ELECTRIC_INVOICE_MUST and skip the checkCode, invoiceAmount and SPECIAL_MUST checks.
        if (InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            return checkHaveNull(ELECTRIC_INVOICE_MUST, invoice, ResManager.loadKDString("数电发票", "InvoiceCheckUtils_1", "imc-rim-common", new Object[0]));
        }

        // With needCheckCode false, ordinary paper, electronic, roll and toll invoices pass
        // without checkCode; the later checks still apply to them.
        if (needCheckCode && (InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType))) {
            // Each extra check returns early on failure, so only one missing field is reported per
            // call; on success control falls through to the common set. Example: an ordinary paper
            // invoice with checkCode but no invoiceDate passes here and then fails at
            // SPECIAL_MUST.
            ApiResult result = checkHaveNull(Sets.newHashSet("checkCode"), invoice, type.getName());
            if (result != null) {
                return result;
            }
        }
        // Special paper, special electronic and motor invoices also need invoiceAmount.
        if (InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType)) {
            ApiResult result = checkHaveNull(Sets.newHashSet("invoiceAmount"), invoice, type.getName());
            if (result != null) {
                return result;
            }
        }

        // Used car invoices also need totalAmount, which SPECIAL_MUST does not include.
        if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType)) {
            ApiResult result = checkHaveNull(Sets.newHashSet("totalAmount"), invoice, type.getName());
            if (result != null) {
                return result;
            }
        }

        // The final check for every VAT-like code that gets this far. Failures name a shared VAT
        // label, not the specific type name.
        return checkHaveNull(SPECIAL_MUST, invoice, ResManager.loadKDString("增值税发票", "InvoiceCheckUtils_2", "imc-rim-common", new Object[0]));
    }

    /**
     * Returns at the first field whose value is null or a blank string, with code 2001 and a
     * message naming the type and the field. The loop follows HashSet order, not the order written
     * in the constant, so when several fields are missing the one reported may not be the first
     * one written. Non-string values, such as a number 0, count as present. Returns null when
     * nothing is missing.
     */
    private static ApiResult checkHaveNull(Set<String> fields, JSONObject data, String invoiceTypeName) {
        for (String field : fields) {
            Object value = data.get(field);
            if (Objects.isNull(value)) {
                return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "InvoiceCheckUtils_4", "imc-rim-common", new Object[0]), invoiceTypeName, field), "2001");
            }
            if (value instanceof String && StringUtils.isBlank((String) value)) {
                return ApiResult.fail(String.format(ResManager.loadKDString("%1$s缺少必录参数：%2$s", "InvoiceCheckUtils_4", "imc-rim-common", new Object[0]), invoiceTypeName, field), "2001");
            }

        }
        return null;
    }

    /**
     * Checks format, not presence. A blank invoiceDate is skipped, and a date or amount that
     * cannot be read returns a 2002 failure. Null means every check passed.
     */
    public static ApiResult checkFieldFormat(JSONObject invoice) {
        String invoiceDate = invoice.getString("invoiceDate");
        if (StringUtils.isNotBlank(invoiceDate)) {
            // A new formatter is built on each call because SimpleDateFormat is not thread-safe
            // and this method is a shared static. parse fails only when the text cannot be read as
            // yyyy-MM-dd from its first character.
            SimpleDateFormat dataFormater = new SimpleDateFormat("yyyy-MM-dd");
            try {
                dataFormater.parse(invoiceDate);
            } catch (ParseException e) {
                return ApiResult.fail(ResManager.loadKDString("发票日期格式错误", "InvoiceCheckUtils_5", "imc-rim-common", new Object[0]), "2002");
            }
        }
        try {
            // The amount keys come from InvoiceCollectField.getAmountField. Any exception,
            // including one thrown by that call, becomes the same amount-format failure.
            List<String> amountFields = InvoiceCollectField.getAmountField();
            for (String amountField : amountFields) {
                // only checks that the value can be read as a number
                invoice.getBigDecimal(amountField);
            }
        } catch (Exception e) {
            return ApiResult.fail(ResManager.loadKDString("金额字段格式错误", "InvoiceCheckUtils_6", "imc-rim-common", new Object[0]), "2002");
        }
        return null;
    }

    public static void enIDNum(DynamicObject invoice) {
    }

    /**
     * Masks the identity number stored under key in place. On the first masking it saves the
     * hidden characters under idNumMiddle. A null invoice is ignored, and a value that is blank or
     * shorter than 2 characters is written back unchanged.
     */
    public static void encodeIDNumber(JSONObject invoice, String key, int enlenth) {
        if (invoice == null){
            return;
        }
        String start = "";
        String end = "";
        String middleOriginal = "";
        String customerIdNo = invoice.getString(key);
        String middle = "";
        if (StringUtils.isNotBlank(customerIdNo) && customerIdNo.length() >= 2) {
            // For 18-character values a fixed window is masked. With enlenth 4, positions 10 to 13
            // become **** and the first 10 and last 4 are kept. With enlenth 8, positions 6 to 13
            // become ******** and the first 6 and last 4 are kept.
            if (customerIdNo.length() == 18) {
                if (enlenth == 4) {
                    start = customerIdNo.substring(0, 10);
                    end = customerIdNo.substring(14, 18);
                    middleOriginal = customerIdNo.substring(10, 14);
                    middle = "****";
                } else if (enlenth == 8) {
                    start = customerIdNo.substring(0, 6);
                    end = customerIdNo.substring(14, 18);
                    middleOriginal = customerIdNo.substring(6, 14);
                    middle = "********";
                }
            } else {
                // Any other length of 2 or more hides only the last two characters. Example:
                // ABC1234 becomes ABC12** and idNumMiddle becomes 34.
                start = customerIdNo.substring(0, customerIdNo.length() - 2);
                middleOriginal = customerIdNo.substring(customerIdNo.length() - 2);
                middle = "**";
            }
            // A value that already contains * is treated as masked, so idNumMiddle keeps the
            // characters saved earlier instead of being overwritten with asterisks. Masking such a
            // value again gives the same string, because the window already holds asterisks.
            if (!customerIdNo.contains("*")) {
                invoice.put("idNumMiddle", middleOriginal);
            }
            customerIdNo = start + middle + end;
        }
        invoice.put(key, customerIdNo);
    }

    /**
     * Builds and returns a new object and leaves source unchanged. invoice_type holds the numeric
     * code. Values copied through copyValue are skipped when null and trimmed when they are
     * strings.
     */
    public static JSONObject conver(JSONObject source) {
        JSONObject result = new JSONObject();
        Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(source.getString("invoiceType"));
        result.put("invoice_type", invoiceType);

        // These four keys keep their camelCase names in the result.
        copyValue(source, result, "invoiceIndex", "invoiceIndex");
        copyValue(source, result, "expenseInfo", "expenseInfo");
        copyValue(source, result, "voucherInfo", "voucherInfo");
        copyValue(source, result, "tag", "tag");

        convertExpense(source, result);
        convertVouch(source, result);

        // The same VAT-like grouping checkMust uses: the VAT list plus used car, air electronic
        // and train electronic.
        if (Arrays.asList(InputInvoiceTypeEnum.getVatTypes()).contains(invoiceType)
                || InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)
                || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "checkCode", "check_code");
            copyValue(source, result, "invoiceAmount", "invoice_amount");
            copyValue(source, result, "invoiceStatus", "invoice_status");
            copyValue(source, result, "checkStatus", "check_status");
            copyValue(source, result, "specialTypeMark", "special_type_mark");
            copyValue(source, result, "reviewer", "reviewer");
            copyValue(source, result, "remark", "remark");
            copyValue(source, result, "drawer", "drawer");
            copyValue(source, result, "payee", "payee");

            // Helper order matters where keys overlap. The train electronic helper runs after
            // converHead, so its copyValue2 for invoice_date replaces the header date whenever
            // issueDate is non-null.
            convertItems(source, result);
            converHead(source, result);
            convertTaxAndName(source, result);
            convertOrg(source, result);
            convertTransportOffset(source, result);
            convertInvoiceOffset(source, result);
            convertOriginalState(source, result);

            if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                converAirEleField(source, result);
            }

            if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                converTrainEleField(source, result);
            }

            // electronic_no is added only for codes that InputInvoiceTypeEnum.isExistEtaxInvoiceNo
            // accepts.
            if (InputInvoiceTypeEnum.isExistEtaxInvoiceNo(invoiceType)) {
                copyValue(source, result, "etaxInvoiceNo", "electronic_no");
            }
        } else if (InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType) || InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType)) {
            copyValue(source, result, "totalTaxAmount", "total_tax_amount");
            converHead(source, result);
            convertTaxAndName(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "timeGetOn", "time_get_on");
            copyValue(source, result, "timeGetOff", "time_get_off");
            copyValue(source, result, "mileage", "mileage");

            convertOriginalState(source, result);
            converHead(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "trainNum", "train_num");
            copyValue(source, result, "sequenceNo", "sequence_no");
            copyValue(source, result, "travelDate", "travel_date");

            convertSeatGrade(source, result);
            convertOriginalState(source, result);
            converDateAndAmount(source, result);
            convertTaxAmount(source, result);
            convertStationAndPassenger(source, result);
            convertTransportOffset(source, result);
            convertOrg(source, result);
            // The computed amount replaces any total_tax_amount copied by convertTaxAmount just
            // above, and is also written under taxAmount. Its inputs come straight from source and
            // are not trimmed.
            BigDecimal totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"), source.getString("passengerName"),
                    source.getString("customerIdentityNum"), source.getString("stationGetOn"), source.getString("stationGetOff"), source.getString("businessType"));
            result.put("total_tax_amount", totalTaxAmount);
            result.put("taxAmount", totalTaxAmount);
        } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "eticketNo", "eticket_no");
            copyValue(source, result, "printNum", "print_num");
            copyValue(source, result, "customerName", "customer_name");
            copyValue(source, result, "invoiceAmount", "invoice_amount");
            copyValue(source, result, "placeOfDeparture", "place_of_departure");
            copyValue(source, result, "destination", "destination");
            copyValue(source, result, "customerIdNo", "customer_id_no");

            convertAirOther(source, result);
            convertSeatGrade(source, result);
            converDateAndAmount(source, result);
            convertOriginalState(source, result);
            convertTransportOffset(source, result);
            convertTaxAmount(source, result);
            convertOrg(source, result);
            // As for trains, the DeductionUtils result overrides the copied total_tax_amount and
            // is duplicated under taxAmount.
            BigDecimal amount = DeductionUtils.airTaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("invoiceAmount"), source.getBigDecimal("fuelSurcharge"),
                    source.getString("customerName"), source.getBigDecimal("otherTotalTaxAmount"), source.getBigDecimal("totalAmount"), source.getBigDecimal("airportConstructionFee"),
                    source.getString("placeOfDeparture"), source.getString("destination"));
            result.put("total_tax_amount", amount);
            result.put("taxAmount", amount);
        } else if (InputInvoiceTypeEnum.QUOTA_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "invoiceCode", "invoice_code");
            copyValue(source, result, "invoiceNo", "invoice_no");
            copyValue(source, result, "totalAmount", "total_amount");
            copyValue(source, result, "place", "place");

            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
            // When both customerIdNo and customerIdentityNum are non-null, customerIdentityNum
            // wins because it is listed last.
            copyValue2(source, result, "customer_id_no", "customerIdNo", "customerIdentityNum");
            copyValue(source, result, "insurancePremium", "insurance_premium");

            convertTransportOffset(source, result);
            convertTaxAmount(source, result);
            convertStationAndPassenger(source, result);
            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
            // The calculation reads customer_id_no and both stations back from result, so it must
            // run after copyValue2 and convertStationAndPassenger; those values are trimmed.
            // Transport invoices also pass insurancePremium, while boat invoices use a calculation
            // without it.
            BigDecimal amount = null;
            if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {
                amount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"), source.getString("passengerName"),
                        result.getString("customer_id_no"), source.getBigDecimal("insurancePremium"), result.getString("station_get_on"), result.getString("station_get_off"));
            } else {
                amount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(source.getDate("invoiceDate"), source.getBigDecimal("totalAmount"), source.getString("passengerName"),
                        result.getString("customer_id_no"), result.getString("station_get_on"), result.getString("station_get_off"));
            }
            result.put("total_tax_amount", amount);
            result.put("taxAmount", amount);
        } else if (InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceType)) {
            copyValue(source, result, "entrance", "entrance");
            copyValue(source, result, "exit", "exit");
            copyValue(source, result, "time", "time");

            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
            copyValue(source, result, "taxPaidProofNo", "tax_paid_proof_no");

            convertBuyerTaxNo(source, result);
            converDateAndAmount(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
            copyValue(source, result, "customDeclarationNo", "custom_declaration_no");
            copyValue(source, result, "deptName", "dept_name");
            copyValue(source, result, "effectiveTaxAmount", "effective_tax_amount");

            converDateAndAmount(source, result);
            convertInvoiceOffset(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.FINANCIAL_INVOICE.getCode().equals(invoiceType)) {
            copyValue(source, result, "invoicingPartyCode", "invoicing_party_code");
            copyValue(source, result, "invoicingPartyName", "invoicing_party_name");
            copyValue(source, result, "payerPartyCode", "payer_party_code");
            copyValue(source, result, "payerPartyName", "payer_party_name");

            converHead(source, result);
            convertOriginalState(source, result);
            convertOrg(source, result);
        } else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
        }

        // resource is also copied inside convertOrg. Copying it here gives it to types whose
        // branch skips convertOrg, such as train refunds.
        copyValue(source, result, "resource", "resource");
        // File and custom fields are added last for every type.
        converFileValue(source, result);
        converCustomFieldValue(source, result);

        return result;
    }

    /**
     * Reads a comma-separated list of source keys from the cus_fields entry of the
     * rim_invoice_import configuration. Non-null values are nested, untrimmed, under
     * CustomFieldValue with their original keys. Names are split without trimming, so a name
     * written with a space around it looks up a key that includes that space. CustomFieldValue is
     * added only when at least one value is found.
     */
    private static void converCustomFieldValue(JSONObject source, JSONObject result) {
        String cusFields = RimConfigUtils.getConfig("rim_invoice_import", "cus_fields");
        if (!StringUtils.isEmpty(cusFields)) {
            JSONObject customMap = new JSONObject();
            String[] fields = cusFields.split(",");
            for (String field : fields) {
                Object val = source.get(field);
                if (val != null) {
                    customMap.put(field, source.get(field));
                }
            }
            if (!customMap.isEmpty()) {
                result.put("CustomFieldValue", customMap);
            }
        }
    }

    /**
     * The direct puts copy raw, untrimmed values and write the key even when the source value is
     * null. The copyValue2 calls after them replace a key with a trimmed value whenever one of
     * their aliases is non-null. Example: id_number is first set from customerIdentityNum, then
     * rewritten by copyValue2, where customerIdentityNum, listed last, wins over idNumber.
     */
    private static void converTrainEleField(JSONObject source, JSONObject result) {
        result.put("id_number", source.get("customerIdentityNum"));
        result.put("seller_deposit_bank_acc", source.get("sellerDepositBankAndAccountNum"));
        result.put("seller_addr_phone_num", source.get("sellerAddressPhoneNum"));
        result.put("seller_unif_soc_cre_code", source.get("sellerUnifiedSocialCreditCode"));
        result.put("seller_name", source.get("sellerName"));
        result.put("purc_deposit_bank_acc", source.get("purchaserDepositBankAccNum"));
        result.put("purchaser_addr_phone_num", source.get("purchaserAddressPhoneNum"));
        result.put("purch_unifie_soc_cre_code", source.get("purchaserUnifiedSocialCreditCode"));
        result.put("purchaser_name", source.get("purchaserName"));
        result.put("air_condi_characteristics", source.get("airConditCharacteristics"));
        result.put("seat", source.get("seatNo"));
        result.put("carriage", source.get("carriage"));
        result.put("departure_time", source.get("departureTime"));
        result.put("destin_station_phonics", source.get("destinationStationPhonics"));
        result.put("departure_station_phonics", source.get("departureStationPhonics"));
        result.put("original_invoice_no", source.get("originalInvoiceNo"));
        result.put("ele_ticket_number", source.get("eleTicketNumber"));
        // tax_amount takes taxAmount over totalTaxAmount when both are non-null, because the last
        // non-null alias wins.
        copyValue2(source, result, "tax_amount", "totalTaxAmount", "taxAmount");
        copyValue2(source, result, "tax_rate", "taxRate");
        copyValue2(source, result, "passenger_name", "passengerName");
        copyValue2(source, result, "detail_amount", "invoiceAmount");
        copyValue2(source, result, "seat_level", "seatLevel", "seat", "seatgrade");
        copyValue2(source, result, "invoice_date", "invoiceDate", "issueDate");
        copyValue2(source, result, "business_type", "businessType", "typeOfBusiness");
        copyValue2(source, result, "departure_station", "departureStation", "stationGetOn");
        copyValue2(source, result, "destination_station", "destinationStation", "stationGetOff");
        copyValue2(source, result, "train_num", "trainNum");
        copyValue2(source, result, "travel_date", "trainTime", "carrierDate");
        copyValue2(source, result, "id_number", "idNumber", "customerIdentityNum");
    }

    /**
     * Copies air electronic fields raw under snake_case keys, writing each key even when the
     * source value is null. fillingUnit is read from filling_unit, the reverse of the naming used
     * by the other lines.
     */
    private static void converAirEleField(JSONObject source, JSONObject result) {
        result.put("international_flag", source.get("internationalFlag"));
        result.put("gp_order_no", source.get("gpOrderNo"));
        result.put("customer_name", source.get("customerName"));
        result.put("customer_identity_num", source.get("customerIdentityNum"));
        result.put("place_of_departure", source.get("placeOfDeparture"));
        result.put("destination", source.get("destination"));
        result.put("flight_num", source.get("flightNum"));
        result.put("seat_grade", source.get("seatGrade"));
        result.put("carrier_date", source.get("carrierDate"));
        result.put("carrier", source.get("carrier"));
        result.put("air_time", source.get("airTime"));
        result.put("fare_basis", source.get("fareBasis"));
        result.put("free_bag_allowance", source.get("freeBaggageAllowance"));
        result.put("fuel_surcharge", source.get("fuelSurcharge"));
        result.put("airport_construction_fee", source.get("airportConstructionFee"));
        result.put("other_total_tax_amount", source.get("otherTotalTaxAmount"));
        result.put("electronic_ticket_num", source.get("electronicTicketNum"));
        result.put("insurance_premium", source.get("insurancePremium"));
        result.put("fillingUnit", source.get("filling_unit"));
        result.put("endorsement", source.get("endorsement"));
        result.put("verification_code", source.get("verificationCode"));
        result.put("purchaser_name", source.get("purchaserName"));
        result.put("pur_unified_cre_code", source.get("purUnifiedCreCode"));
        result.put("issue_date", source.get("issueDate"));
    }

    /**
     * original_type ends up as the value from the last rule that matches. A snapshot sets 2, a pdf
     * sets 1, then a downloadUrl sets 4, 1 or 2 by fileType. Example: snapshotUrl plus pdfurl with
     * no downloadUrl gives 1. Adding a downloadUrl with fileType ofd gives 4 and ofd_url, and
     * pdf_url stays in place.
     */
    private static void converFileValue(JSONObject source, JSONObject result) {
        String snapshotUrl = CommonUtils.getJsonValue(source, String.class, "snapshotUrl", "imageUrl");
        if (StringUtils.isNotEmpty(snapshotUrl)) {
            result.put("snapshot_url", snapshotUrl);
            result.put("original_type", "2");
        }

        String pdfurl = CommonUtils.getJsonValue(source, String.class, "pdfurl", "pdfUrl");
        if (StringUtils.isNotEmpty(pdfurl)) {
            result.put("pdf_url", pdfurl);
            result.put("original_type", "1");
        }

        String downloadUrl = CommonUtils.getJsonValue(source, String.class, "downloadUrl");
        String fileName = CommonUtils.getJsonValue(source, String.class, "fileName");
        // original_filename is written on every call, even when fileName is absent.
        result.put("original_filename", fileName);
        String fileType = CommonUtils.getJsonValue(source, String.class, "fileType");
        // A fileType is read only when downloadUrl is present; otherwise the three type rules
        // below are skipped.
        if (StringUtils.isNotEmpty(downloadUrl)) {
            if ("4".equals(fileType) || "ofd".equalsIgnoreCase(fileType)) {
                result.put("original_type", "4");
                result.put("ofd_url", downloadUrl);
            }

            if ("1".equals(fileType) || "pdf".equalsIgnoreCase(fileType)) {
                result.put("original_type", "1");
                result.put("pdf_url", downloadUrl);
            }

            // An image download also becomes snapshot_url, but only when no snapshot URL was
            // given, so an explicit snapshot is kept.
            if ("2".equals(fileType) || FileUtils.isImage(fileType)) {
                result.put("original_type", "2");
                result.put("image_url", downloadUrl);
                if (StringUtils.isEmpty(snapshotUrl)) {
                    result.put("snapshot_url", downloadUrl);
                }
            }
        }

        String rotationAngle = CommonUtils.getJsonValue(source, String.class, "rotationAngle");
        if (StringUtils.isNotEmpty(rotationAngle)) {
            // rotation_angle is stored as whatever BigDecimalUtil.transDecimal produces from the
            // string.
            result.put("rotation_angle", BigDecimalUtil.transDecimal(rotationAngle));
        }

        String region = CommonUtils.getJsonValue(source, String.class, "region");
        if (StringUtils.isNotEmpty(region)) {
            result.put("region", region);
        }

        String pixel = CommonUtils.getJsonValue(source, String.class, "pixel");
        if (StringUtils.isNotEmpty(pixel)) {
            result.put("pixel", pixel);
        }
    }


    /**
     * Copies the invoice code and number, then the total and date through converDateAndAmount.
     */
    private static void converHead(JSONObject source, JSONObject result) {
        copyValue(source, result, "invoiceCode", "invoice_code");
        copyValue(source, result, "invoiceNo", "invoice_no");
        converDateAndAmount(source, result);
    }

    private static void converDateAndAmount(JSONObject source, JSONObject result) {
        copyValue(source, result, "totalAmount", "total_amount");
        copyValue(source, result, "invoiceDate", "invoice_date");
    }

    private static void convertOriginalState(JSONObject source, JSONObject result) {
        copyValue(source, result, "originalState", "original_state");
    }

    private static void convertSeatGrade(JSONObject source, JSONObject result) {
        copyValue(source, result, "seatGrade", "seat_grade");
    }

    private static void convertTaxAndName(JSONObject source, JSONObject result) {
        copyValue(source, result, "salerName", "saler_name");
        copyValue(source, result, "salerTaxNo", "saler_tax_no");
        copyValue(source, result, "buyerName", "buyer_name");
        convertBuyerTaxNo(source, result);
    }

    private static void convertBuyerTaxNo(JSONObject source, JSONObject result) {
        copyValue(source, result, "buyerTaxNo", "buyer_tax_no");
    }

    /**
     * resource, org and tax_org keep the same key names in the result.
     */
    private static void convertOrg(JSONObject source, JSONObject result) {
        copyValue(source, result, "resource", "resource");
        copyValue(source, result, "org", "org");
        copyValue(source, result, "tax_org", "tax_org");
    }

    private static void convertAirOther(JSONObject source, JSONObject result) {
        copyValue(source, result, "airportConstructionFee", "airport_construction_fee");
        copyValue(source, result, "fuelSurcharge", "fuel_surcharge");
        copyValue(source, result, "insurancePremium", "insurance_premium");
    }

    private static void convertTransportOffset(JSONObject source, JSONObject result) {
        copyValue(source, result, "transportDeduction", "transport_deduction");
        copyValue(source, result, "effectiveTaxAmount", "effective_tax_amount");
    }

    private static void convertStationAndPassenger(JSONObject source, JSONObject result) {
        copyValue(source, result, "stationGetOn", "station_get_on");
        copyValue(source, result, "stationGetOff", "station_get_off");
        copyValue(source, result, "passengerName", "passenger_name");
    }

    /**
     * Both authenticateTlag and authenticateFlag feed authenticate_flag. authenticateFlag is
     * copied second, so it wins when both are non-null. The tax amount and period are copied at
     * the end.
     */
    private static void convertInvoiceOffset(JSONObject source, JSONObject result) {
        copyValue(source, result, "deductionFlag", "deduction_flag");
        copyValue(source, result, "deductionPurpose", "deduction_purpose");
        copyValue(source, result, "notDeductibleType", "not_deductible_type");
        copyValue(source, result, "authenticateTlag", "authenticate_flag");
        copyValue(source, result, "authenticateFlag", "authenticate_flag");
        copyValue(source, result, "selectTime", "select_time");
        copyValue(source, result, "authenticateTime", "authenticate_time");

        convertTaxAmount(source, result);
    }

    private static void convertTaxAmount(JSONObject source, JSONObject result) {
        copyValue(source, result, "totalTaxAmount", "total_tax_amount");
        copyValue(source, result, "taxPeriod", "tax_period");
    }

    /**
     * needClear is set to TRUE for every VAT-like invoice, even one without items. The items key
     * is added only when the source list is non-empty. Each source item becomes one result item at
     * the same index, and absent values are left out.
     */
    private static void convertItems(JSONObject source, JSONObject result) {
        JSONArray oldItems = source.getJSONArray("items");
        JSONArray newItems = new JSONArray();
        result.put("needClear", Boolean.TRUE);
        if (oldItems != null && !oldItems.isEmpty()) {
            result.put("items", newItems);
            for (int i = 0; i < oldItems.size(); i++) {
                JSONObject oldItem = oldItems.getJSONObject(i);
                JSONObject newItem = new JSONObject();
                newItems.add(newItem);


                copyValue(oldItem, newItem, "goodsName", "goods_name");
                copyValue(oldItem, newItem, "specModel", "spec_model");
                copyValue(oldItem, newItem, "unit", "unit");
                copyValue(oldItem, newItem, "num", "num");
                copyValue(oldItem, newItem, "unitPrice", "unit_price");
                copyValue(oldItem, newItem, "detailAmount", "detail_amount");
                copyValue(oldItem, newItem, "taxRate", "tax_rate");
                copyValue(oldItem, newItem, "taxAmount", "tax_amount");

                copyValue(oldItem, newItem, "goodsCode", "goods_code");
                copyValue(oldItem, newItem, "vehPlate", "veh_plate");
                copyValue(oldItem, newItem, "startDate", "start_date");
                copyValue(oldItem, newItem, "endDate", "end_date");

            }
        }
    }

    /**
     * The expense and voucher keys are already snake_case in the source, so they are copied under
     * the same names.
     */
    private static void convertExpense(JSONObject source, JSONObject result) {
        copyValue(source, result, "expense_num", "expense_num");
        copyValue(source, result, "expense_status", "expense_status");
    }

    private static void convertVouch(JSONObject source, JSONObject result) {
        copyValue(source, result, "account_date", "account_date");
        copyValue(source, result, "vouch_no", "vouch_no");
    }

    /**
     * Copies one value under a new key when it is not null, trimming strings first. A string that
     * trims to empty is still written. A null source value leaves any existing result key
     * untouched.
     */
    @Deprecated
    private static void copyValue(JSONObject source, JSONObject result, String sourceKey, String resultKey) {
        Object sourceValue = source.get(sourceKey);
        if (!Objects.isNull(sourceValue)) {
            if (sourceValue instanceof String) {
                sourceValue = ((String) sourceValue).trim();
            }
            result.put(resultKey, sourceValue);
        }
    }

    /**
     * Tries each source key in order and writes every non-null one, so the last non-null key in
     * the list wins, not the first. Example: with keys seatLevel, seat, seatgrade, where seat is A
     * and seatgrade is B, the result is B. Nothing is written when all of them are null.
     */
    private static void copyValue2(JSONObject source, JSONObject result, String resultKey, String... sourceKeys) {
        for (String sourceKey : sourceKeys) {
            Object sourceValue = source.get(sourceKey);
            if (!Objects.isNull(sourceValue)) {
                if (sourceValue instanceof String) {
                    sourceValue = ((String) sourceValue).trim();
                }
                result.put(resultKey, sourceValue);
            }
        }
    }
}
