/*
 * Decides which invoice-download applications to send for one tax number, for input ("1") and
 * output ("2") data, and records the service's replies. divideObject holds a distributed lock for
 * the tax number and, for each allowed pair of data type and invoice type, tries three kinds of
 * ranges in turn: initial history ranges, the previous one or two months on configured days, and
 * the current month in stages set by a download frequency. Each path looks up existing
 * rim_down_log rows through getLogDynamicObject before calling the abstract
 * applyInputOutDownInvoice that subclasses implement. dealResult turns a success result into a
 * saved rim_down_log row and may move the init object's "end" date forward. convertApplyResult
 * builds a success result with the keys dealResult reads.
 */
package kd.imc.rim.common.invoice.download;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.HolytaxInvoiceTypeEnum;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.LockUtils;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

public abstract class InputOutInvoiceApplyService {

    private static final Log LOGGER = LogFactory.getLog(InputOutInvoiceApplyService.class);



    /**
     * The lock key contains the tax number, so a second run for the same tax number is skipped,
     * not queued: when tryLock fails, the run only logs. An exception anywhere in the loops is
     * caught at the outer level, so the remaining type pairs are not applied in that run.
     */
    public void divideObject(DynamicObject initDynamicObject, Long orgId, String taxNo,List<Map<String, Date>> initDateList) {

        String lockKey = "InvoiceDownApplyLock-" + taxNo;
        // try-with-resources closes the lock however the block exits, including after an
        // exception.
        try (DLock lock = LockUtils.createDLockByMd5(lockKey, ResManager.loadKDString("InvoiceDownApplyLock锁", "InputOutInvoiceApplyService_0", "imc-rim-common",
                new Object[0]))) {
            if (lock.tryLock()) {
                LOGGER.info("进销项申请:{}", taxNo);
                List<String> outputDownloads = CommonUtils.getMultiValues(initDynamicObject.getString("output_download"));
                List<String> invoiceTypes = CommonUtils.getMultiValues(initDynamicObject.getString("invoice_type"));
                for (String outputDownload : outputDownloads) {
                    for (String invoiceType : invoiceTypes) {
                        // Pairs rejected by checkDownCustom are skipped before any query or apply,
                        // for example output data with invoice type "21".
                        if (!checkDownCustom(outputDownload, invoiceType, taxNo)) {
                            continue;
                        }

                        // 申请历史数据
                        applyInitHistoryData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo, initDateList);

                        // 申请上月与前两月
                        applyBeforeHistoryData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo);

                        // 申请当月
                        applyCurrentData(initDynamicObject, invoiceType, outputDownload, orgId, taxNo);
                    }
                }
            } else {
                LOGGER.info("InvoiceDownApplyLock-tryLock");
            }
        } catch (Exception e) {
            LOGGER.error("进销项申失败:" + taxNo, e);
        }
    }

    /**
     * Picks previous-month ranges by the current day of the month. The down_date config, when
     * present, replaces today, so a test date drives the choice. The day windows come from config
     * keys read through getPageSizeFromConfig, with the numbers 3, 2, 6 and 12 passed alongside
     * them. Appointed days from rim_deduction/appoint_days also open every window.
     */
    public void applyBeforeHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        // 测试开票与下载功能，设置查询开始时间
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }
        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);

        int day = cal.get(Calendar.DAY_OF_MONTH);
        Date startDate = null;
        Date endDate = null;
        int tryDays = InvoiceDownloadConstant.getPageSizeFromConfig(3, "try_apply_days");
        int outputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(2, "output_apply_date");
        String appointDaysStr = RimConfigUtils.getConfig("rim_deduction", "appoint_days");
        List<String> appointDays = CommonUtils.getMultiValues(appointDaysStr);
        //申请上月销项
        if ("2".equals(dataType) && checkDays(day, outputApplyDate, tryDays, appointDays)) {
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);

        }
        int inputApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(6, "input_apply_date");
        //申请上月进项
        if ("1".equals(dataType) && checkDays(day, inputApplyDate, tryDays, appointDays)) {
            Date behindMonth = DateUtils.addMonth(firstDay, -1);
            startDate = DateUtils.getFirstDateOfMonth(behindMonth);
            endDate = DateUtils.getLastDateOfMonthZero(behindMonth);
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);

        }

        //申请前两月
        int before2MonthApplyDate = InvoiceDownloadConstant.getPageSizeFromConfig(12, "before2_month_apply_date");
        // This block has no data-type check, so both input and output ask for the month two back.
        // Repeated days inside the window do not re-apply on their own, because applyHistoryData
        // first asks isApplyHistory.
        if (checkDays(day, before2MonthApplyDate, tryDays, appointDays)) {
            Date behind2Month = DateUtils.addMonth(firstDay, -2);
            startDate = DateUtils.getFirstDateOfMonth(behind2Month);
            endDate = DateUtils.getLastDateOfMonthZero(behind2Month);
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, startDate, endDate);

        }
    }

    /**
     * 判断当天是否在配置的申请日期范围内或为指定日期
     *
     * @param nowDay
     * @param configDay
     * @param tryDay
     * @param appointDays
     * @return
     */
    protected boolean checkDays(int nowDay, int configDay, int tryDay, List<String> appointDays) {

        // The window is half-open. With configDay 6 and tryDay 3, days 6, 7 and 8 pass and day 9
        // fails. Appointed days are matched against the day's plain decimal text, so "15" matches
        // day 15 but "05" would not match day 5. A null list only means there are no appointed
        // days.
        boolean isDays = nowDay >= configDay && nowDay < (configDay + tryDay);
        boolean isAppointDays = (appointDays != null && appointDays.contains(String.valueOf(nowDay)));
        return isDays || isAppointDays;
    }

    /**
     * 申请历史发票
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param initDateList
     */
    public void applyInitHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, List<Map<String, Date>> initDateList) {
        // A null or empty list means there are no initial ranges, so nothing is applied or logged.
        if (CollectionUtils.isEmpty(initDateList)) {
            return;
        }
        String asyncFlag = RimConfigUtils.getConfig("rim_deduction", "init_down_async");
        // Any value other than exactly "0", including null or empty, takes the deferred path. The
        // ranges are saved as init apply logs through InvoiceApplyLogService and are not applied
        // in this call.
        if (!"0".equals(asyncFlag)) {
            InvoiceApplyLogService service = new InvoiceApplyLogService();
            service.saveInitApplyLog(orgId, taxNo, dataType, invoiceType, initDateList);
            return;
        }
        for (Map<String, Date> stringDateMap : initDateList) {
            // Each map supplies its range under the keys "begin" and "end". The ranges are applied
            // one after another, each through the usual history check.
            applyHistoryData(initDynamicObject, invoiceType, dataType, orgId, taxNo, stringDateMap.get("begin"), stringDateMap.get("end"));
        }
    }

    /**
     * 申请符合条件的历史发票
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param firstDay
     * @param endDate
     */
    public void applyHistoryData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date firstDay, Date endDate) {

        // The right side of the pair is the id of an existing log to reapply, or null. A null id
        // leads the subclass apply to work without an existing log row.
        Pair<Boolean, Long> applyHistoryPair = isApplyHistory(initDynamicObject, invoiceType, dataType, taxNo, firstDay, endDate);
        Boolean isApply = applyHistoryPair.getLeft();
        if (isApply) {
            applyInputOutDownInvoice(applyHistoryPair.getRight(), initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
        }
    }

    /**
     * 判断是否可以申请
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param taxNo
     * @param firstDay
     * @param endDate
     * @return
     */
    public Pair<Boolean, Long> isApplyHistory(DynamicObject initDynamicObject, String invoiceType, String dataType, String taxNo, Date firstDay, Date endDate) {
        LOGGER.info("开始检查申请历史发票是否需要申请,{};invoiceType:{};downType:{};{}-{}", taxNo, invoiceType, dataType, DateUtils.format(firstDay), DateUtils.format(endDate));
        // With no init object, the begin-date limit is skipped. This is the case when the caller
        // passes null.
        if (initDynamicObject != null) {
            Date beginDownDate = initDynamicObject.getDate("begin");
            beginDownDate = DateUtils.getFirstDateOfMonth(beginDownDate);
            // Ranges that start before the first day of the init's "begin" month are refused. For
            // example, if begin is mid-March, a February range is refused and a March range goes
            // on to the log check.
            if (firstDay.before(beginDownDate)) {
                return Pair.of(Boolean.FALSE, null);
            }
        }
        //申请时间在这段时间之内
        Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "3", firstDay, endDate);
        DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
        if (logDynamicObject != null) {
            boolean isTimeBefore = logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date()));
            isTimeBefore = isTimeBefore || "7".equals(logDynamicObject.getString("download_errcode"));
            isTimeBefore = isTimeBefore || "10".equals(logDynamicObject.getString("download_errcode"));
            // In full, the result is true only when the log's gov_status is "7" and its apply_date
            // is before the first day of the current real month; down_date is not used here. The
            // existing log id is then returned so that the same row is reapplied.
            if (isTimeBefore && "7".equals(logDynamicObject.getString("gov_status")) && logDynamicObject.getDate("apply_date").before(DateUtils.getFirstDateOfMonth(new Date()))) {
                return Pair.of(Boolean.TRUE, logDynamicObject.getLong("id"));
            }
            // Any other existing log for the range blocks a new application, for example one
            // already in progress or one applied this month.
            return Pair.of(Boolean.FALSE, null);
        } else {
            //未申请过按需申请
            return Pair.of(Boolean.TRUE, null);
        }
    }

    /**
     * 重新申请
     *
     * @param logId
     */
    public void againApply(Long logId) {
        // Reapplies a logged range. Invoice type, data type, org, tax number and dates are read
        // back from the log, and the type comes from aws_invoice_type, falling back to a mapping
        // of the stored invoice_type id. Passing null as the init object means dealResult will not
        // touch any init record. Failures are only logged.
        try {
            QFilter qFilter = new QFilter("id", "=", logId);
            DynamicObject logObj = QueryServiceHelper.queryOne("rim_down_log", "id,invoice_type.id AS invoice_type,inout,invoice_startdate,invoice_enddate,org.id AS org,tax_no,apply_date,batch_no,aws_invoice_type", qFilter.toArray());
            String invoiceType = logObj.getString("aws_invoice_type");
            if (StringUtils.isEmpty(invoiceType)) {
                invoiceType = InputInvoiceTypeEnum.getAwsType(logObj.get("invoice_type"));
            }
            applyInputOutDownInvoice(logId, null, invoiceType, logObj.getString("inout"), logObj.getLong("org"), logObj.getString("tax_no"), logObj.getDate("invoice_startdate"), logObj.getDate("invoice_enddate"));
        } catch (Exception e) {
            LOGGER.error("重新申请失败", e);
        }
    }

    /**
     * 定时申请符合条件的当月发票
     *
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     */
    public void applyCurrentData(DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo) {
        // Applies the current month in stages. The thresholds come from the global
        // rim_deduction/down_frequency config when it contains ";", otherwise from the init's
        // down_frequency, otherwise from the built-in "5;10;15;20;26". Each apply covers the range
        // from the first of the month to the last threshold reached.
        Calendar cal = Calendar.getInstance();
        Date dateNow = new Date();
        // 测试开票与下载功能，设置查询开始时间
        String downDate = RimConfigUtils.getConfig("down_date");
        if (StringUtil.isNotEmpty(downDate)) {
            dateNow = DateUtils.stringToDate(downDate);
        }

        // 最后一天则不再申请当前月的发票
        Date lastDate = DateUtils.getLastDateOfMonth(dateNow);
        // The two dates are compared as DateUtils.format renders them, not as instants. On the
        // month's last day nothing is applied for the current month.
        if (Objects.equals(DateUtils.format(dateNow), DateUtils.format(lastDate))) {
            return;
        }

        cal.setTime(dateNow);
        Date firstDay = DateUtils.getFirstDateOfMonth(dateNow);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        Date endDate = null;
        String[] downFrequencyArray = "5;10;15;20;26".split(";");
        String downFrequency = initDynamicObject.getString("down_frequency");
        // 优先使用全局配置
        String downFrequencyConfig = RimConfigUtils.getConfig("rim_deduction", "down_frequency");
        if (StringUtils.isNotEmpty(downFrequencyConfig) && downFrequencyConfig.contains(";")) {
            downFrequency = downFrequencyConfig;
        }
        if (StringUtils.isNotEmpty(downFrequency)) {
            // A value containing any comma is split on commas; otherwise it is split on
            // semicolons.
            if (StringUtils.contains(downFrequency, ",")) {
                downFrequencyArray = downFrequency.split(",");
            } else {
                downFrequencyArray = downFrequency.split(";");
            }
        }

        List<Integer> frequencyList = Lists.newArrayList();
        for (String frequency : downFrequencyArray) {
            // "-1" stands for the day before the month's last day. In a 31-day month it becomes
            // 30, and in a 28-day month it becomes 27.
            if ("-1".equals(frequency)) {
                Date date1 = DateUtils.getLastDateOfMonth(dateNow);
                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(date1);
                frequencyList.add(cal1.get(Calendar.DAY_OF_MONTH) - 1);
            } else {
                try {
                    frequencyList.add(Integer.parseInt(frequency));
                } catch (NumberFormatException e) {
                    // Entries that do not parse as integers are dropped, so they do not count
                    // toward the five needed below.
                    continue;
                }
            }
        }
        // At least five thresholds are required, and only the first five are used. The checks
        // below expect them in ascending order.
        if (frequencyList.size() >= 5) {
            if (day < frequencyList.get(0)) {
                return;
            }

            int index = 0;
            // index counts the thresholds reached so far. With the defaults and day 12, the day
            // falls between 10 and 15, so index is 2. endDate is firstDay plus 9 days, which is
            // the 10th, the threshold day itself.
            if (day >= frequencyList.get(0) && day < frequencyList.get(1)) {
                index = 1;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(0) - 1);
            } else if (day >= frequencyList.get(1) && day < frequencyList.get(2)) {
                index = 2;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(1) - 1);
            } else if (day >= frequencyList.get(2) && day < frequencyList.get(3)) {
                index = 3;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(2) - 1);
            } else if (day >= frequencyList.get(3) && day < frequencyList.get(4)) {
                index = 4;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(3) - 1);
            } else if (day >= frequencyList.get(4)) {
                index = 5;
                endDate = DateUtils.addDay(firstDay, frequencyList.get(4) - 1);
            }
            if (endDate != null) {
                // Sync type "2" gathers every real-time or full log whose range lies inside this
                // month. The count is the number of distinct task numbers.
                Pair<DynamicObject, Integer> logDynamicObjectPair = getLogDynamicObject(taxNo, invoiceType, dataType, "2", firstDay, endDate);
                DynamicObject logDynamicObject = logDynamicObjectPair.getLeft();
                Integer count = logDynamicObjectPair.getRight();
                // One application is allowed per threshold reached. On day 12 with two distinct
                // task numbers already logged, index 2 is not above 2, so nothing is sent.
                if (index <= count) {
                    return;
                }

                if (logDynamicObject != null) {
                    Date downEndDate = logDynamicObject.getDate("invoice_enddate");
                    Date applyDate = logDynamicObject.getDate("apply_date");

                    Calendar applyDateCal = Calendar.getInstance();
                    applyDateCal.setTime(applyDate);
                    int applyDays = applyDateCal.get(Calendar.DAY_OF_YEAR);
                    // The gap is measured in day-of-year. A change of year always counts as a long
                    // enough gap, since day-of-year alone would restart at 1.
                    int nowDays = cal.get(Calendar.DAY_OF_YEAR);
                    int applyYear = applyDateCal.get(Calendar.YEAR);
                    int nowYear = cal.get(Calendar.YEAR);
                    // A new apply is sent only if the latest logged range ends before the new
                    // endDate and the last apply was more than one day ago. An apply made
                    // yesterday therefore blocks one made today.
                    if (downEndDate.before(endDate)) {
                        if (nowYear > applyYear || (nowDays - applyDays) > 1) {
                            applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
                        }
                    }

                } else {
                    applyInputOutDownInvoice(null, initDynamicObject, invoiceType, dataType, orgId, taxNo, firstDay, endDate);
                }
            }
        } else {
            LOGGER.info("下载频率配置错误:{},{}", taxNo, downFrequency);
        }

    }

    /**
     * Finds download logs for the tax number, data type and invoice type. For sync type "2", a log
     * matches when its range lies between startDate and the last day of endDate's month and its
     * sync_type is "2" or "3". For any other value, only sync_type "3" logs with exactly the same
     * start and end dates match. The left result is the log with the latest end date, and the
     * right result is the count of distinct task numbers. With no rows, the result is (null, 0).
     */
    public Pair<DynamicObject, Integer> getLogDynamicObject(String taxNo, String invoiceType, String dataType, String syncType, Date startDate, Date endDate) {
        Long invoiceTypeLong = InvoiceDownloadConstant.getInvoiceTypeByAwsType(invoiceType);
        QFilter awsTypeFilter = null;
        // Electric paper types must match aws_invoice_type exactly. For special, ordinary and
        // motor paper, rows whose aws type is "85", "86" or "87" respectively are excluded
        // instead. For all other types, awsTypeFilter stays null.
        if (InvoiceDownloadConstant.isElectricPaper(invoiceType)) {
            awsTypeFilter = new QFilter("aws_invoice_type", "=", invoiceType);
        } else if (InputInvoiceTypeEnum.SPECIAL_PAPER.getAwsType().equals(invoiceType)) {
            awsTypeFilter = new QFilter("aws_invoice_type", "!=", "85");
        } else if (InputInvoiceTypeEnum.ORDINARY_PAPER.getAwsType().equals(invoiceType)) {
            awsTypeFilter = new QFilter("aws_invoice_type", "!=", "86");
        } else if (InputInvoiceTypeEnum.MOTOR_INVOICE.getAwsType().equals(invoiceType)) {
            awsTypeFilter = new QFilter("aws_invoice_type", "!=", "87");
        }
        QFilter invoiceTypeFilter = new QFilter("invoice_type", "=", invoiceTypeLong);
        QFilter dataTypeFilter = new QFilter("inout", "=", dataType);
        QFilter taxNoFilter = new QFilter("tax_no", "=", taxNo);
        QFilter startFilter = null;
        QFilter endFilter = null;
        QFilter syncTypeFilter = null;
        if ("2".equals(syncType)) {
            startFilter = new QFilter("invoice_startdate", ">=", startDate);
            endFilter = new QFilter("invoice_enddate", "<=", DateUtils.getLastDateOfMonth(endDate));
            syncTypeFilter = new QFilter("sync_type", "in", new String[]{"2","3"});
        } else {
            syncTypeFilter = new QFilter("sync_type", "=", "3");
            startFilter = new QFilter("invoice_startdate", "=", startDate);
            endFilter = new QFilter("invoice_enddate", "=", endDate);
        }
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id,taskno,invoice_type,gov_status,invoice_startdate,invoice_enddate,download_errcode,apply_date",
                new QFilter[]{invoiceTypeFilter, dataTypeFilter, taxNoFilter, startFilter, endFilter, awsTypeFilter,syncTypeFilter}, "invoice_enddate desc");
        if (!CollectionUtils.isEmpty(collection)) {
            // 去重后流水数
            Set<String> tasknoSet = collection.stream().map(s -> s.getString("taskno")).collect(Collectors.toSet());
            // Rows are sorted by invoice_enddate descending, so get(0) is the log reaching
            // furthest into the period.
            return Pair.of(collection.get(0), tasknoSet.size());
        }
        return Pair.of(null, 0);
    }

    /**
     * 申请下载进/销项发票
     *
     * @param logId
     * @param initDynamicObject
     * @param invoiceType
     * @param dataType
     * @param orgId
     * @param taxNo
     * @param startDate
     * @param endDate
     * @return
     */
    public abstract JSONObject applyInputOutDownInvoice(Long logId, DynamicObject initDynamicObject, String invoiceType, String dataType, Long orgId, String taxNo, Date startDate, Date endDate);

    /**
     * 处理返回结果
     *
     * @param resultJson
     * @param initDynamicObject
     * @param logId
     * @param orgId
     * @param taxNo
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo) {

        // Passes null for the invoice type and sync type, so both are derived from the result data
        // and its start date.
        dealResult(resultJson, initDynamicObject, logId, orgId, taxNo, null, null);
    }


    /**
     * Only a success result is handled, and only its first data element is read. With a logId, the
     * existing log row is updated in place; otherwise a new row is created. The result keys map
     * onto log fields: rwh to taskno, sqrq to apply_date, sjlx to inout, requuid to requestid, and
     * kprqq and kprqz to the invoice dates.
     */
    public void dealResult(JSONObject resultJson, DynamicObject initDynamicObject, Long logId, Long orgId, String taxNo, String applyInvoiceType,String syncType) {
        if (ResultContant.isSuccess(resultJson)) {
            JSONArray data = resultJson.getJSONArray("data");
            JSONObject datum = data.getJSONObject(0);
            String batchNo = UUID.getBatchNo("DOWN");

            DynamicObject applyData = null;
            if (logId != null) {
                applyData = BusinessDataServiceHelper.loadSingle(logId, "rim_down_log");

                // Keeps the previous requestid and taskno in json_tag before they are overwritten
                // below. If json_tag does not parse, the exception is swallowed and json_tag stays
                // as it was.
                String json = applyData.getString("json_tag");
                if (StringUtils.isNotEmpty(json)) {
                    try {
                        JSONObject jsonObject = JSONObject.parseObject(json);
                        jsonObject.put("requestid", applyData.get("requestid"));
                        jsonObject.put("taskno", applyData.get("taskno"));
                        applyData.set("json_tag", jsonObject.toJSONString());
                    } catch (Exception e) {
                    }
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("requestid", applyData.get("requestid"));
                    jsonObject.put("taskno", applyData.get("taskno"));
                    applyData.set("json_tag", jsonObject.toJSONString());
                }

            } else {
                applyData = BusinessDataServiceHelper.newDynamicObject("rim_down_log");
                applyData.set("createtime", new Date());

            }
            String awsType = "";
            // The service's invoiceType wins. Otherwise the fplx value is mapped through
            // HolytaxInvoiceTypeEnum.
            if (StringUtils.isNotEmpty(datum.getString("invoiceType"))) {
                awsType = datum.getString("invoiceType");
            } else {
                awsType = HolytaxInvoiceTypeEnum.getAwsTypeByHolytaxType(datum.getString("fplx"));
            }
            Long invoiceType = InvoiceDownloadConstant.getInvoiceTypeByAwsType(awsType);
            applyData.set("invoice_type", invoiceType);
            // An explicit applyInvoiceType is stored as the aws type even when the result reports
            // another. The invoice_type id above still follows the reported type.
            if (StringUtils.isNotEmpty(applyInvoiceType)) {
                applyData.set("aws_invoice_type", applyInvoiceType);
            } else {
                applyData.set("aws_invoice_type", awsType);
            }

            applyData.set("taskno", datum.get("rwh"));
            applyData.set("apply_date", DateUtils.stringToDate(datum.getString("sqrq")));
            applyData.set("gov_status", "6");
            applyData.set("apply_step", 1);//申请成功步骤
            applyData.set("inout", datum.get("sjlx"));
            applyData.set("requestid", datum.get("requuid"));
            Date startDate = DateUtils.stringToDate(datum.getString("kprqq"));
            Date endDate = DateUtils.stringToDate(datum.getString("kprqz"));

            applyData.set("invoice_startdate", startDate);
            applyData.set("invoice_enddate", endDate);
            // A reapplied log keeps its existing batch number. The freshly generated batchNo is
            // still what gets put into resultJson below.
            if (StringUtils.isEmpty(applyData.getString("batch_no"))) {
                applyData.set("batch_no", batchNo);
            }
            applyData.set("tax_no", taxNo);
            applyData.set("org", orgId);
            // Clearing the error code and description resets any failure recorded by an earlier
            // attempt on this log.
            applyData.set("download_errcode", "");
            applyData.set("description", "");
            // 为了区分实时申请、还是全量申请(历史不变)
            if (StringUtils.isNotEmpty(syncType)){
                applyData.set("sync_type", syncType);
            } else if (DateUtils.format(new Date(), "yyyyMM").equals(DateUtils.format(startDate, "yyyyMM"))) {
                applyData.set("sync_type", 2);
            } else {
                applyData.set("sync_type", 3);
            }
            applyData.set("modifytime", new Date());
            // The init "end" only moves forward. It is set when it is null or earlier than the new
            // end date, and is saved before the log row.
            if (initDynamicObject != null && (null == initDynamicObject.getDate("end") || initDynamicObject.getDate("end").compareTo(endDate) < 0)) {
                initDynamicObject.set("end", endDate);
                SaveServiceHelper.save(new DynamicObject[]{initDynamicObject});
            }
            SaveServiceHelper.save(new DynamicObject[]{applyData});
            resultJson.put("batchNo", batchNo);
        }
    }



    /**
     * Returns false for an empty data type or invoice type, and for any data type other than "1"
     * or "2". The tax number does not affect the result.
     */
    public boolean checkDownCustom(String inout, String invoiceType, String taxNo) {
        if (StringUtils.isEmpty(inout) || StringUtils.isEmpty(invoiceType)) {
            return false;
        }
        if(!"1".equals(inout)&&!"2".equals(inout)){
            return false;
        }
        if ("2".equals(inout) && ("21".equals(invoiceType) || "13".equals(invoiceType) || InputInvoiceTypeEnum.WITHHOLDING.getAwsType().equals(invoiceType))) {
            //销项发票 不处理代扣代缴发票 不处理卷票
            return false;
        }
        return true;
    }

    /**
     * Same as the six-argument form with a null requuid.
     */
    protected JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end) {
        return convertApplyResult(rwh, dataType, invoiceType, begin, end, null);
    }

    /**
     * Builds a one-element success result with the keys dealResult reads. The apply date sqrq is
     * always today, and the dates are rendered with DateUtils.format.
     */
    protected JSONObject convertApplyResult(String rwh, String dataType, String invoiceType, Date begin, Date end, String requuid) {

        JSONArray data = new JSONArray();
        JSONObject applyData = new JSONObject();
        applyData.put("rwh", rwh);//税局流水号
        applyData.put("requuid", requuid);//请求流水号
        applyData.put("kprqq", DateUtils.format(begin));
        applyData.put("sjlx", dataType);
        applyData.put("invoiceType", invoiceType);
        applyData.put("sqrq", DateUtils.format(new Date()));
        applyData.put("kprqz", DateUtils.format(end));
        data.add(applyData);
        return ResultContant.createSuccessJSONObject(data);
    }


}
