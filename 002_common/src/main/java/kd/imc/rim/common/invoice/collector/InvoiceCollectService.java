/*
 * Collects invoices, checks them through SimplyCheckService when their type needs it, and stores
 * them through the type-specific InvoiceSaveService, either as checked invoices or as rows in
 * rim_invoice_uncheck. A successful check replaces the working JSON with the verified data, so the
 * check-and-save entry points copy caller fields aside first and write them back afterwards.
 * Signing, unlinking and cleanup methods edit rim_invoice and its per-type tables inside a
 * required transaction, which is marked for rollback on any throwable. For non-VAT tickets,
 * deductible tax comes from DeductionUtils and place names come from a remote place-mapping call.
 * Org and user values come from the current RequestContext unless the invoice JSON supplies them.
 */
package kd.imc.rim.common.invoice.collector;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.rim.common.constant.CheckContant;
import kd.imc.rim.common.constant.ExpenseConstant;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.helper.ImcSaveServiceHelper;
import kd.imc.rim.common.helper.RecognitionCheckHelper;
import kd.imc.rim.common.invoice.checknew.model.CheckParam;
import kd.imc.rim.common.invoice.checknew.model.CheckResult;
import kd.imc.rim.common.invoice.model.ConvertFieldUtil;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.query.convert.InvoiceConvertService;
import kd.imc.rim.common.invoice.save.InvoiceSaveResult;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.service.SimplyCheckService;
import kd.imc.rim.common.utils.AwsFpyService;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.CommonUtils;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DeductionUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.InvoiceConvertUtils;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.SysParamUtil;
import kd.imc.rim.common.utils.TenantUtils;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票采集公共服务
 */
public class InvoiceCollectService {

    /**
     * Shared static logger; saveInvoice and checkAndSaveInvoice log elapsed milliseconds measured
     * from their own start timestamps.
     */
    private static Log logger = LogFactory.getLog(InvoiceCollectService.class);

    /**
     * 发票入库
     *
     * @param invoice 发票信息
     */
    public JSONObject saveInvoice(JSONObject invoice, String filePath, String fileHash) {
        // The invoice JSON is changed in place and returned, so the caller gets back the same
        // object with repeat, serialNo and the save ids added. A null argument is returned as null
        // without logging.
        if (null != invoice) {
            long start = System.currentTimeMillis();
            // repeat defaults to false, so invoices that are skipped below (empty serialNo, or no
            // save service for the type) still report a value.
            invoice.put("repeat", Boolean.FALSE);
            // Saving only happens when a serialNo is already present; otherwise only the repeat
            // flag and the log line are produced.
            if (StringUtils.isNotEmpty(invoice.getString("serialNo"))) {
                //入发票表
                //初始化发票入库对象
                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoice.getString("invoiceType"));
                // InvoiceSaveService.newInstance picks the implementation from invoiceType. A null
                // result means the type has no save service, and the invoice is returned unsaved.
                if (invoiceSaveService != null) {
                    //已验证发票-查重
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoice);
                    invoice.put("repeat", repeatFlag);

                    // Any checkStatus other than the string "1", including null, goes to the
                    // unchecked store with the invoice's own resource value. Only "1" goes through
                    // save and also receives invoice_info, mainId and invoiceId.
                    if (!"1".equals(invoice.getString("checkStatus"))) {
                        //发票入库
                        InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoice, invoice.getString("resource"));
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("unCheckId", saveResult.getUnCheckId());
                    } else {
                        //发票入库
                        InvoiceSaveResult saveResult = invoiceSaveService.save(invoice);
                        invoice.put("serialNo", saveResult.getSerialNo());
                        invoice.put("invoice_info", saveResult.getInvoiceInfo());
                        invoice.put("mainId", saveResult.getMainId());
                        invoice.put("invoiceId", saveResult.getInvoiceId());
                    }
                }
            }
            // fileName and fileIndex are whatever the caller put in the JSON. start is taken
            // before the duplicate check, so the logged time covers both the check and the save.
            logger.info(invoice.getString("fileName") + "第" + invoice.getString("fileIndex") + "页，InvoiceCollectService.saveInvoice发票入库统计信息:" + invoice.getString("serialNo") + ",耗时：" + (System.currentTimeMillis() - start));
        }
        return invoice;
    }


    /**
     * Checks one invoice JSON when its type needs checking, then saves it. Returns a result with
     * checkStatus, repeat, data, saveFlag and, on a MsgException, saveMsg. With unChangedFlag
     * false the saved invoice is marked isRevise "2". A successful check replaces invoiceData with
     * the verified data, so the caller's file, collect and owner fields are read into locals first
     * and written back later. The incoming serialNo is kept as oldSerialNo: if saving issues a
     * different serial, the old invoice's links and unchecked row are removed.
     */
    public JSONObject checkAndSaveInvoice(JSONObject invoiceData, boolean unChangedFlag) {
        long start = System.currentTimeMillis();
        //处理并返回给AWS的结果
        JSONObject result = new JSONObject();
        //发票入库结果
        boolean saveFlag = false;
        //获取文件资源
        String resource = invoiceData.getString("resource");
        // resource, delete, uncheckListFlag and the old serial are read here, before the verified
        // data can replace invoiceData, because all four are still needed after the check.
        String delete = invoiceData.getString("delete");
        //无修改文件勾选是冲红换流水号
        Boolean uncheckListFlag = invoiceData.getBoolean("uncheckListFlag");
        String oldSerialNo = invoiceData.getString("serialNo");
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            // Codes below 1000 are mapped through InputInvoiceTypeEnum.getInvoiceType; larger
            // codes are stored back unchanged as a Long. parseLong throws on a non-numeric type
            // string.
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            //aws的类型转为金蝶的类型
            if (invoiceType < 1000) {
                invoiceData.put("invoiceType", InputInvoiceTypeEnum.getInvoiceType(String.valueOf(invoiceType)).getCode());
            } else {
                invoiceData.put("invoiceType", invoiceType);
            }
        }
        //增加责任人的修改，不能被发票的责任人给覆盖了
        Long rimUser = BigDecimalUtil.transDecimal(invoiceData.get("rim_user")).longValue();
        //组装AWS结果参数
        result.put("checkStatus", Boolean.TRUE);
        // checkResult starts as an empty result so that the errcode tests after saving can run for
        // types that skip checking. It is replaced only when InputInvoiceTypeEnum.needCheck is
        // true.
        CheckResult checkResult = new CheckResult();
        if (InputInvoiceTypeEnum.needCheck(invoiceData.getLong("invoiceType"))) {
            //按发票类型选择查验金额，未取到发票金额时用价税合计
            String totalAmount = invoiceData.getString("totalAmount");
            String invoiceAmount = invoiceData.getString("invoiceAmount");
            String checkAmount = "0";
            // These five types are checked against totalAmount. Every other checked type uses
            // invoiceAmount and falls back to totalAmount when it is empty. Example: a type
            // outside the list with invoiceAmount empty and totalAmount "113.00" is checked with
            // 113.00.
            if (InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceData.getLong("invoiceType")) || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceData.getLong("invoiceType")) || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceData.getLong("invoiceType")) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType")) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                checkAmount = totalAmount;
            } else {
                checkAmount = invoiceAmount;
                if (StringUtils.isEmpty(invoiceAmount)) {
                    checkAmount = totalAmount;
                }
            }
            //构建验真参数
            CheckParam checkParam = new CheckParam(invoiceData.getString("invoiceCode"), invoiceData.getString("invoiceNo"),
                    invoiceData.getLong("invoiceType"), invoiceData.getString("invoiceDate"),
                    new BigDecimal(checkAmount),
                    invoiceData.getString("checkCode"), null);
            // extMap carries orgId, taxNo and the requesting user id (eid) into the CheckParam.
            // The same org and tax number are also passed directly to
            // SimplyCheckService.checkInvoice.
            Map<String, Object> extMap = Maps.newHashMap();
            //获取发票采集的所在企业
            Long org_id = invoiceData.getLong("org_id");
            // The invoice's own org_id wins; the request org is used only when it is absent. The
            // tax number likewise falls back to the one TenantUtils resolves for that org.
            if (org_id == null) {
                org_id = RequestContext.get().getOrgId();
            }
            extMap.put("orgId", org_id);
            String taxNo = invoiceData.getString("tax_no");
            if (StringUtils.isEmpty(taxNo)) {
                taxNo = TenantUtils.getTaxNoByOrgId(org_id);
            }
            extMap.put("taxNo", taxNo);
            extMap.put("eid", RequestContext.get().getUserId());
            checkParam.setExtMap(extMap);
            //发票验真
            checkResult = SimplyCheckService.checkInvoice(checkParam, org_id, taxNo);


            // These file, image and layout values are saved in locals now, because a successful
            // check replaces invoiceData and they would otherwise be lost. orgId is read as a
            // string and written back after both branches.
            String snapshotUrl = invoiceData.getString("snapshotUrl");
            String fileName = invoiceData.getString("fileName");
            String fileIndex = invoiceData.getString("fileIndex");
            String kdcloudUrl = invoiceData.getString("kdcloudUrl");
            String imageUrl = invoiceData.getString("imageUrl");
            String downloadUrl = invoiceData.getString("downloadUrl");
            String ofdUrl = invoiceData.getString("ofdUrl");
            String localUrl = invoiceData.getString("localUrl");
            String rotationAngle = invoiceData.getString("rotationAngle");
            String region = invoiceData.getString("region");
            String pixel = invoiceData.getString("pixel");
            Object originalState = invoiceData.get("originalState");
            Object companySeal = invoiceData.get("companySeal");
            Object continuousNo = invoiceData.get("continuousNo");
            String orgId = invoiceData.getString("org_id");
            String sourceArea = invoiceData.getString("sourceArea");
            String destArea = invoiceData.getString("destArea");
            // errcode is written to the caller's JSON. On the success path that object is replaced
            // below, so the value stays only on the failure path, unless the verified data carries
            // its own errcode.
            invoiceData.put("errcode", checkResult.getErrcode());

            // 新增关联发票类型
            String imageType = invoiceData.getString("imageType");
            String barcode = null;
            String expenseNum = null;
            //如果为其他票，需要保存条码和费用编号
            if (InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                JSONArray barcodeArray = invoiceData.getJSONArray("barcode");
                if (!CollectionUtils.isEmpty(barcodeArray)) {
                    barcode = invoiceData.getString("barcode");
                    String expenseNumTemp = (String) barcodeArray.get(0);
                    if (StringUtils.isNotEmpty(expenseNumTemp)) {
                        expenseNum = expenseNumTemp;
                    }
                }
            }


            // Only errcode "0000" takes the branch that replaces invoiceData with the verified
            // data and marks it checked. Any other code keeps the caller's data, adds the
            // description and reports checkStatus false in the result.
            if ("0000".equals(checkResult.getErrcode())) {
                // Collect, authentication and management values are read from the caller's JSON
                // and put back after the replacement below, so the caller's values override
                // whatever the verified data holds.
                String collectType = invoiceData.getString("collect_type");
                Object authenticateFlag = invoiceData.get("authenticateFlag");
                Object authenticateTime = invoiceData.get("authenticateTime");
                Object selectTime = invoiceData.get("selectTime");
                Object taxPeriod = invoiceData.get("taxPeriod");
                Object deductionPurpose = invoiceData.get("deductionPurpose");
                Object effectiveTaxAmount = invoiceData.get("effectiveTaxAmount");
                Object manageStatus = invoiceData.get("manageStatus");
                //不保存用户和企业的关联关系
                String needUserRelation = invoiceData.getString("needUserRelation");
                //数据转换
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                // From here invoiceData is a new JSON parsed from the serialised check data. Every
                // caller field not put back below is dropped, including rim_user, which is
                // restored just before the duplicate check.
                invoiceData = JSON.parseObject(invoiceCheckStr);
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                // Air electronic invoices are merged with any stored rim_invoice row of the same
                // number. The train electronic merge used in checkInvoice is not applied on this
                // path.
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    //电子发票去库里找一下原发票，查到则与库中信息合并
                    invoiceData = putDbAirEleInfo(checkInvoiceType, invoiceData);
                }
                invoiceData.put("resource", resource);
                //收件不允许勾选抵扣标志
                if ("9".equals(resource) || "税盘".equals(resource)) {
                    invoiceData.put("allowDeduction", "1");
                }
                //增加验证状态，设置为已验证
                String checkStatus = invoiceData.getString("checkStatus");
                // After a successful check the status is forced to "1" whatever the verified data
                // said, so the later save always takes the checked path.
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //保存采集方式和是否认证等信息
                invoiceData.put("collect_type", collectType);
                invoiceData.put("authenticateFlag", authenticateFlag);
                invoiceData.put("authenticateTime", authenticateTime);
                invoiceData.put("selectTime", selectTime);
                invoiceData.put("taxPeriod", taxPeriod);
                invoiceData.put("deductionPurpose", deductionPurpose);
                invoiceData.put("effectiveTaxAmount", effectiveTaxAmount);
                invoiceData.put("manageStatus", manageStatus);
                // 新增关联发票类型，条码，费用编号
                invoiceData.put("imageType", imageType);
                invoiceData.put("barcode", barcode);
                invoiceData.put("expenseNum", expenseNum);

                //直接保存文件名称
                invoiceData.put("fileIndex", fileIndex);
                invoiceData.put("delete", delete);
                invoiceData.put("kdcloudUrl", kdcloudUrl);
                invoiceData.put("fileName", fileName);

                // needUserRelation is copied only when non-empty, so an empty caller value leaves
                // the verified data's own value in place. The owner settings further down may
                // still overwrite it with "0".
                if (StringUtils.isNotEmpty(needUserRelation)) {
                    invoiceData.put("needUserRelation", needUserRelation);
                }
            } else {
                // On the failure path the caller's JSON is kept, so its own checkStatus decides
                // below whether it goes to the checked or the unchecked store. The result reports
                // checkStatus false either way.
                invoiceData.put("description", checkResult.getDescription());
                //验真错误时，需要保存地点
                invoiceData.put("sourceArea", sourceArea);
                invoiceData.put("destArea", destArea);
                result.put("checkStatus", Boolean.FALSE);
            }
            //原截图地址不被覆盖
            if (StringUtils.isNotEmpty(snapshotUrl)) {
                //直接保存文件名称
                invoiceData.put("fileName", fileName);
                // These file and image fields are restored only when the caller sent a
                // snapshotUrl. Without one, a successful check keeps only fileName, fileIndex and
                // kdcloudUrl from the block above.
                invoiceData.put("fileIndex", fileIndex);
                invoiceData.put("snapshotUrl", snapshotUrl);
                invoiceData.put("imageUrl", imageUrl);
                invoiceData.put("downloadUrl", downloadUrl);
                invoiceData.put("ofdUrl", ofdUrl);
                invoiceData.put("localUrl", localUrl);
                invoiceData.put("rotationAngle", rotationAngle);
                invoiceData.put("region", region);
                invoiceData.put("pixel", pixel);
                invoiceData.put("kdcloudUrl", kdcloudUrl);
            }
            // org_id is written back as the caller's string, possibly null, on both paths.
            // originalState, companySeal and continuousNo are restored only when the caller sent
            // them.
            invoiceData.put("org_id", orgId);
            if (null != originalState) {
                invoiceData.put("originalState", originalState);
            }
            //增加印章信息
            if (null != companySeal) {
                invoiceData.put("companySeal", companySeal);
            }
            //增加连续号信息
            if (null != continuousNo) {
                invoiceData.put("continuousNo", continuousNo);
            }
        } else {
            //非查验类发票,根据发票类型设置字段信息，懒处理
            convertUnVatInvoice(invoiceData, true);
        }

        //发票类型处理
        if (StringUtils.isNotEmpty(invoiceData.getString("invoiceType"))) {
            // HGJKS invoices take totalTaxAmount from totalAmount. This runs for both checked
            // types and those passed through convertUnVatInvoice.
            Long invoiceType = Long.parseLong(invoiceData.getString("invoiceType"));
            if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoiceData.remove("totalTaxAmount");
                invoiceData.put("totalTaxAmount", invoiceData.getBigDecimal("totalAmount"));
            }
        }

        //检验发票与发票入库
        try {
            //增加验证状态返回给AWS
            logger.info("InvoiceCollectService.checkAndSaveInvoice查验发票统计信息结果：" + result + ",耗时：" + (System.currentTimeMillis() - start));

            //初始化发票入库对象
            InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));
            // A null save service for the final invoiceType skips saving entirely, leaving
            // saveFlag false and no data in the result.
            if (invoiceSaveService != null) {
                //已验证发票-查重
                //主要存在一张发票同时属于多个人的情况
                invoiceData.put("rim_user", rimUser);
                boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                result.put("repeat", repeatFlag);

                //无变动文件新增统一打标记为2
                if (!unChangedFlag) {
                    // isRevise "2" is set only when unChangedFlag is false; with true the field
                    // keeps whatever value invoiceData already carries.
                    invoiceData.put("isRevise", "2");
                }
                String checkCode = invoiceData.getString("checkCode");
                // Check codes longer than six characters are cut to their last six. Example:
                // "12345678901234567890" becomes "567890"; a code of six or fewer characters is
                // left as is.
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(checkCode) && checkCode.length() > 6) {
                    invoiceData.put("checkCode", checkCode.substring(checkCode.length() - 6));
                }

                //无修改文件勾选是冲红换流水号
                if (uncheckListFlag != null && uncheckListFlag) {
                    //增加不自动设置用的参数
                    boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner");
                    //总开关为开，再判断后面的参数是否被命中
                    if (isCollectOwner) {
                        // When the is_collectowner switch is on and collectowner_config contains
                        // "3", the old serial is stored and
                        // InvoiceSaveService.notSetUserRelationIfExist is called before saving. If
                        // the switch is off or the option is not hit, needUserRelation is set to
                        // "0". Both settings are read for the request org, not for the invoice's
                        // org_id.
                        boolean isHit = SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "3");
                        //不在范围之内，直接设置needUserRelation=0;
                        if (!isHit) {
                            invoiceData.put("needUserRelation", "0");
                        } else {
                            //无修改文件勾选是冲红换流水号
                            invoiceData.put("oldSerialNo", oldSerialNo);
                            //保存发票前的处理
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }
                    } else {
                        invoiceData.put("needUserRelation", "0");
                    }
                }

                // Unless checkStatus is "1", the invoice goes to the unchecked store with the
                // resource captured at the start. If that save issues a serial different from the
                // old one, the unchecked row under the old serial goes through
                // deleteUncheckInvoiceBySerialNo.
                if (!"1".equals(invoiceData.getString("checkStatus"))) {
                    //存入待验证发票
                    //发票入库
                    InvoiceSaveResult saveResult = invoiceSaveService.saveUncheckInvoice(invoiceData, resource);
                    invoiceData.put("mainId", saveResult.getMainId());
                    invoiceData.put("unCheckId", saveResult.getUnCheckId());
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    if (!invoiceData.getString("serialNo").equals(oldSerialNo)) {
                        deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                    }

                } else {
                    //已验证发票-入库
                    //发票入库
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);
                    //返回发票serialNo
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    invoiceData.put("mainId", saveResult.getMainId());
                }
                //  是否是验证销货清单 如果是销货清单 则做关联
                String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                // Sale-list invoices flagged isSaleListInvoice "1" are linked through
                // RecognitionCheckHelper after saving, when invoiceData already carries the new
                // serialNo.
                if ("1".equals(isSaleListInvoice)) {
                    RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                    recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                }

                // When a previous serial existed and the save produced a different one,
                // delOldInvoice unlinks the current user and org from the old invoice in its own
                // required transaction. For unchecked saves the returned repeat flag is then
                // forced to false, even if checkInvoiceExists reported true.
                if (StringUtils.isNotEmpty(oldSerialNo) && !invoiceData.getString("serialNo").equals(oldSerialNo)) {
                    delOldInvoice(oldSerialNo);
                    //前端展示逻辑处理，自动设置重复置否
                    if (!"1".equals(invoiceData.getString("checkStatus"))) {
                        result.put("repeat", Boolean.FALSE);
                    }
                }

                // After a successful check, the unchecked row under the old serial is handled too,
                // even when the serial did not change. An empty old serial makes this call return
                // at once.
                if ("0000".equals(checkResult.getErrcode())) {
                    deleteUncheckInvoiceBySerialNo(oldSerialNo, invoiceData.getString("checkStatus"));
                }
                // Air electronic invoices report their issueDate as invoiceDate in the returned
                // data.
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceData.getLong("invoiceType"))) {
                    invoiceData.put("invoiceDate", invoiceData.get("issueDate"));
                }
                // result.data holds the same JSONObject as invoiceData, so the saved ids and
                // serial reach the caller through it.
                result.put("data", invoiceData);
                saveFlag = true;
            }
        } catch (MsgException e) {
            // A MsgException from saving or cleanup is reported through saveMsg with saveFlag
            // false. Any other exception propagates to the caller with no result.
            saveFlag = false;
            result.put("saveMsg", e.getMessage());
        }
        //保存发票结果
        result.put("saveFlag", saveFlag);
        logger.info("InvoiceCollectService.checkAndSaveInvoice查验修改保存发票统计信息结果：" + result + ",耗时：" + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * 发票验真
     *
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param invoiceType   发票类型
     * @param date          开票日期
     * @param invoiceAmount 发票金额
     * @param checkCode     校验码
     * @return
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode) {
        // Overload with no business parameters: nothing is merged into the verified data and
        // notSetUserRelationIfExist is never called.
        return checkInvoice(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
    }

    /**
     * 发票验真
     *
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param invoiceType   发票类型
     * @param date          开票日期
     * @param invoiceAmount 发票金额
     * @param checkCode     校验码
     * @param businessParam 业务参数
     * @return
     */
    public JSONObject checkInvoice(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode, JSONObject businessParam) {
        // Checks an invoice for the current request org and, on errcode "0000", saves the verified
        // data as a checked invoice. errcode and description are first taken from the check; a
        // MsgException while saving overwrites them with the exception's code and message. When
        // saving ran, the result also carries data, repeat, serialNo, mainId and invoiceId.
        JSONObject result = new JSONObject();

        //构建验真参数
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        // Unlike checkAndSaveInvoice, the org and tax number always come from the request context
        // and TenantUtils; no parameter can override them.
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);

        //发票验真
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());

        try {
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);
                Long checkInvoiceType = invoiceData.getLong("invoiceType");
                // Air and train electronic invoices are merged with any stored rim_invoice row of
                // the same invoice number, and the verified values override the stored ones.
                if (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    invoiceData = putDbAirEleInfo(checkInvoiceType, invoiceData);
                }
                if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(checkInvoiceType)) {
                    invoiceData = putDbTrainEleInfo(checkInvoiceType, invoiceData);
                }
                //增加验证状态，设置为已验证
                String checkStatus = invoiceData.getString("checkStatus");
                if (StringUtils.isEmpty(checkStatus) || !"1".equals(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //获取标准发票类型
                ConvertFieldUtil.getStandardInvoice(invoiceData);

                // result.data is the same object that is changed below. The businessParam values,
                // the delete flag, serialNo and invoice_info added later therefore also appear in
                // the returned data.
                result.put("data", invoiceData);

                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));

                if (invoiceSaveService != null) {
                    //已验证发票-入库
                    if (null != businessParam) {
                        // businessParam is merged after checking, so any key it shares with the
                        // verified data takes the caller's value. A non-empty isSetUser triggers
                        // notSetUserRelationIfExist on the merged data.
                        invoiceData.putAll(businessParam);

                        //保存发票前的处理
                        if (StringUtils.isNotEmpty(businessParam.getString("isSetUser"))) {
                            InvoiceSaveService.notSetUserRelationIfExist(invoiceData);
                        }

                    }

                    //查验直接保存的开关
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // With the verify_save config at "0" the invoice is saved with delete "2". Any
                    // other value, or none, leaves delete as it is after the merge.
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }

                    //查重提示
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);
                    result.put("repeat", repeatFlag);

                    //发票入库
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }

                    //返回发票serialNo
                    result.put("serialNo", saveResult.getSerialNo());
                    //返回发票对象主键
                    result.put("mainId", saveResult.getMainId());
                    //aws识别的发票主键
                    result.put("invoiceId", saveResult.getInvoiceId());

                    //删除待验证表
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    // Unchecked rows are cleared by invoice code and number, not by serial.
                    // deleteUncheckInvoice leaves a row alone when it still has matching expense
                    // relations.
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            // Only MsgException is caught. The description comes from getMessage here, whereas
            // checkInvoiceOfWx uses getErrorMsg.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getMessage());
        }
        return result;
    }

    /**
     * 库中发票对象与invoiceEntity的字段进行组合
     *
     * @param checkInvoiceType 发票类型
     * @param invoiceData
     * @return
     */
    private JSONObject putDbTrainEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        // Looks up rim_invoice by invoice number alone. If a row exists and the type has a save
        // service, it converts that stored row together with the verified data as a DynamicObject,
        // then overlays the verified JSON so its values win. Otherwise the input JSON is returned
        // unchanged. totalTaxAmount is copied from taxAmount only on the merged path.
        QFilter invoiceNoFilter =
                new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        DynamicObject mainObject =
                QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                        new QFilter[]{invoiceNoFilter});
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert =
                        convertService.convert(mainObject, invoiceDynamicObject, null);
                // Example: the stored row converts to taxAmount 9 and remark "a", and the verified
                // JSON has taxAmount 10. After putAll the result holds taxAmount 10 and remark
                // "a", and the next line sets totalTaxAmount to 10.
                convert.putAll(invoiceData);
                //设置火车电子发票合计税额
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData = convert;
            }
        }
        return invoiceData;
    }

    /**
     * 库中发票对象与invoiceEntity的字段进行组合
     *
     * @param checkInvoiceType 发票类型
     * @param invoiceData
     * @return
     */
    private JSONObject putDbAirEleInfo(Long checkInvoiceType, JSONObject invoiceData) {
        // Does the same merge as putDbTrainEleInfo for air electronic invoices, then copies
        // invoice-level values from the first item row through
        // RecognitionCheckHelper.setFirstItemValue. The first-item step runs whether or not a
        // stored row was found.
        QFilter invoiceNoFilter =
                new QFilter("invoice_no", "=", invoiceData.getString("invoiceNo"));
        DynamicObject mainObject =
                QueryServiceHelper.queryOne("rim_invoice", MetadataUtil.getFields("rim_invoice"),
                        new QFilter[]{invoiceNoFilter});
        if (mainObject != null) {
            InvoiceSaveService saveService = InvoiceSaveService.newInstance(checkInvoiceType + "");
            InvoiceConvertService convertService = InvoiceConvertService.newInstance(checkInvoiceType);
            if (saveService != null) {
                DynamicObject invoiceDynamicObject = saveService.getInvoiceDynamicObject(invoiceData);
                JSONObject convert =
                        convertService.convert(mainObject, invoiceDynamicObject, null);
                convert.putAll(invoiceData);

                //设置航空电子发票合计税额
                convert.put("totalTaxAmount", convert.get("taxAmount"));
                invoiceData = convert;
            }
        }

        //用明细第一行设置发票信息
        JSONArray items = invoiceData.getJSONArray("items");
        // Only the first item row is used; further rows do not affect the invoice-level fields.
        if (items.size() > 0) {
            RecognitionCheckHelper.setFirstItemValue(items.getJSONObject(0), invoiceData);
        }
        return invoiceData;
    }

    /**
     * 发票验真
     *
     * @param invoiceCode   发票代码
     * @param invoiceNo     发票号码
     * @param invoiceType   发票类型
     * @param date          开票日期
     * @param invoiceAmount 发票金额
     * @param checkCode     校验码
     * @param checkInfo     识别json
     * @param businessParam 业务参数
     * @return
     */
    public JSONObject checkInvoiceOfWx(String invoiceCode, String invoiceNo, Long invoiceType, String date, BigDecimal invoiceAmount, String checkCode, JSONObject checkInfo, JSONObject businessParam) {
        // Variant of checkInvoice that also takes image links from checkInfo. It differs in three
        // ways: checkStatus is set to "1" only when the verified data has none; no stored-row
        // merge is done for air or train electronic invoices; and isSetUser in businessParam has
        // no effect. checkInfo must be non-null whenever the check succeeds and a save service
        // exists, since its URLs are read directly.
        JSONObject result = new JSONObject();

        //构建验真参数
        CheckParam checkParam = new CheckParam(invoiceCode, invoiceNo, invoiceType, date, invoiceAmount, checkCode, null);
        Map<String, Object> extMap = Maps.newHashMap();
        extMap.put("orgId", RequestContext.get().getOrgId());
        String taxNo = TenantUtils.getTaxNoByOrgId(RequestContext.get().getOrgId());
        extMap.put("taxNo", taxNo);
        extMap.put("eid", RequestContext.get().getUserId());
        checkParam.setExtMap(extMap);

        //发票验真
        CheckResult checkResult = SimplyCheckService.checkInvoice(checkParam, RequestContext.get().getOrgId(), taxNo);
        result.put("errcode", checkResult.getErrcode());
        result.put("description", checkResult.getDescription());

        try {
            if ("0000".equals(checkResult.getErrcode())) {
                Object invoiceEntity = checkResult.getData();
                String invoiceCheckStr = JSONObject.toJSONString(invoiceEntity);
                JSONObject invoiceData = JSON.parseObject(invoiceCheckStr);

                //增加验证状态，设置为已验证
                String checkStatus = invoiceData.getString("checkStatus");
                // Only a missing status is filled in; a status already in the verified data is
                // kept and passed to save unchanged.
                if (kd.bos.dataentity.utils.StringUtils.isEmpty(checkStatus)) {
                    invoiceData.put("checkStatus", "1");
                }
                //获取标准发票类型
                ConvertFieldUtil.getStandardInvoice(invoiceData);

                result.put("data", invoiceData);

                InvoiceSaveService invoiceSaveService = InvoiceSaveService.newInstance(invoiceData.getString("invoiceType"));

                if (invoiceSaveService != null) {
                    //已验证发票-入库
                    if (null != businessParam) {
                        invoiceData.putAll(businessParam);
                    }

                    //已验证发票-查重
                    boolean repeatFlag = invoiceSaveService.checkInvoiceExists(invoiceData);

                    //图片附件地址
                    invoiceData.put("pdfUrl", checkInfo.getString("pdfUrl"));
                    // The pdf, image and snapshot URLs are attached after the duplicate check, so
                    // they play no part in it but are saved with the invoice.
                    invoiceData.put("imageUrl", checkInfo.getString("imageUrl"));
                    invoiceData.put("snapshotUrl", checkInfo.getString("snapshotUrl"));

                    result.put("repeat", repeatFlag);

                    //查验直接保存的开关
                    String verifySaveFlag = RimConfigUtils.getConfig("verify_save");
                    // Same verify_save switch as in checkInvoice: "0" saves the invoice with
                    // delete "2".
                    if ("0".equals(verifySaveFlag)) {
                        invoiceData.put("delete", "2");
                    }

                    //发票入库
                    InvoiceSaveResult saveResult = invoiceSaveService.save(invoiceData);

                    String isSaleListInvoice = invoiceData.getString("isSaleListInvoice");
                    if ("1".equals(isSaleListInvoice)) {
                        RecognitionCheckHelper recognitionCheckHelper = new RecognitionCheckHelper();
                        recognitionCheckHelper.dealInvoiceAttachRelation(invoiceData);
                    }

                    //返回发票serialNo
                    result.put("serialNo", saveResult.getSerialNo());
                    //返回发票对象主键
                    result.put("mainId", saveResult.getMainId());
                    //aws识别的发票主键
                    result.put("invoiceId", saveResult.getInvoiceId());

                    //删除待验证表
                    invoiceData.put("serialNo", saveResult.getSerialNo());
                    invoiceData.put("invoice_info", saveResult.getInvoiceInfo());
                    deleteUncheckInvoice(invoiceCode, invoiceNo);
                }
            }
        } catch (MsgException e) {
            // A MsgException replaces errcode with getErrorCode and description with getErrorMsg.
            result.put("errcode", e.getErrorCode());
            result.put("description", e.getErrorMsg());
        }
        return result;
    }

    /**
     * 根据流水号集合获取签收结果
     *
     * @param serialNosList
     * @param status
     * @return
     */
    public Pair<Boolean, List<String>> signInvoiceSuccessResult(List<String> serialNosList, String status) {
        // Signs (status "1") or un-signs the current tenant's rim_invoice rows with the given
        // serials, updates the matching per-type rows, writes a log entry and saves, all in one
        // required transaction. Returns a flag and the serials actually loaded; when no rows
        // match, the flag is false and the list is empty. Unlike signInvoice, this method always
        // adds or updates the current user's collect row.
        boolean signFlag = false;
        List<String> successList = Lists.newArrayList();
        try (TXHandle h = TX.required()) {
            try {
                // The primary-key query is capped at serialNosList.size(), so no more rows than
                // requested serials are loaded.
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                        new QFilter[]{tenantFilter, serialNosFilter}, null, serialNosList.size());
                RequestContext request = RequestContext.get();
                // receiver is parsed from the request user id before any row is touched. A
                // non-numeric id throws inside the transaction and rolls it back.
                Long receiver = Long.parseLong(request.getUserId());
                if (!CollectionUtils.isEmpty(idList)) {
                    Map<String, List<String>> typeMap = new HashMap<>(8);
                    DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        //设置签收状态,接收人为当前登录人
                        invoice.set("original_state", status);
                        // Signing sets the time to now, delete to "1" and the receiver to the
                        // current user. Any other status clears the time and the receiver but
                        // leaves delete as it was.
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }

                        //设置主表信息
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        //处理子表信息
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                        successList.add(invoice.getString("serial_no"));
                    }
                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        // Per-type rows receive only original_state; the time and the receiver are
                        // kept on rim_invoice alone.
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                //设置签收状态
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }
                    //签收、拒签日志记录
                    if ("1".equals(status)) {
                        InvoiceLog.insert("sign", serialNosList, "");
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "");
                    }
                    // Main rows are saved last, after the per-type rows and the log entry.
                    setUserAndOrg(saveList);
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                // Every throwable, not only exceptions, is logged, marks the surrounding
                // transaction for rollback and is rethrown, so the caller sees the failure.
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        return Pair.of(signFlag, successList);
    }

    /**
     * 根据流水号集合签收或拒签发票
     *
     * @param serialNosList
     * @param status
     * @return
     */
    public boolean signInvoice(List<String> serialNosList, String status) {
        // Same signing flow as signInvoiceSuccessResult, but returns only the flag. Here the
        // current user's collect row is touched only when the collect-owner settings below allow
        // it.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                List<DynamicObject> saveList = new ArrayList<>(serialNosList.size());
                String tenantNo = TenantUtils.getTenantNo();
                QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                QFilter serialNosFilter = new QFilter("serial_no", "in", serialNosList);
                List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice",
                        new QFilter[]{tenantFilter, serialNosFilter}, null, serialNosList.size());
                RequestContext request = RequestContext.get();
                Long receiver = Long.parseLong(request.getUserId());
                if (!CollectionUtils.isEmpty(idList)) {
                    Map<String, List<String>> typeMap = new HashMap<>(8);
                    DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                    for (DynamicObject invoice : invoiceArray) {
                        //设置签收状态,接收人为当前登录人
                        invoice.set("original_state", status);
                        if ("1".equals(status)) {
                            invoice.set("original_time", new Date());
                            invoice.set("delete", "1");
                            invoice.set("receiver", receiver);
                        } else {
                            invoice.set("original_time", null);
                            invoice.set("receiver", null);
                        }

                        //设置主表信息
                        InvoiceSaveService invoiceSaveService = new InvoiceSaveService();
                        invoiceSaveService.setMainInvoiceInfo(invoice);
                        saveList.add(invoice);
                        //处理子表信息
                        String entity = InputInvoiceTypeEnum.getEntity(invoice.getLong("invoice_type.id"));
                        List<String> invoiceList = typeMap.get(entity);
                        if (invoiceList == null) {
                            invoiceList = new ArrayList<>(4);
                        }
                        invoiceList.add(invoice.getString("serial_no"));
                        typeMap.put(entity, invoiceList);
                    }
                    for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
                        DynamicObject[] invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
                        if (invoiceBodys != null) {
                            for (DynamicObject body : invoiceBodys) {
                                //设置签收状态
                                body.set("original_state", status);
                            }
                            ImcSaveServiceHelper.save(invoiceBodys);
                        }
                    }
                    //签收、拒签日志记录
                    if ("1".equals(status)) {
                        InvoiceLog.insert("sign", serialNosList, "");
                    } else {
                        InvoiceLog.insert("unsign", serialNosList, "");
                    }
                    // The collect-owner update needs both the is_collectowner switch for the
                    // request org and option "1" in collectowner_config. With either missing,
                    // saveList is saved with only the signing changes made above.
                    boolean isCollectOwner = SysParamUtil.getSysParamByOrgId(RequestContext.get().getOrgId(), "is_collectowner");
                    boolean isHit = false;
                    if (isCollectOwner) {
                        isHit = SysParamUtil.isHitValue(RequestContext.get().getOrgId(), "collectowner_config", "1");
                        if (isHit) {
                            setUserAndOrg(saveList);
                        }
                    }
                    ImcSaveServiceHelper.save(saveList);
                    signFlag = true;
                }
            } catch (Throwable e) {
                logger.error("发票签收失败", e);
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * For each main invoice row, finds the collect_user_entry row whose collect_user key equals
     * the current user id and sets its org to the request org. If none matches, it appends a row
     * for the current user with rim_user 0, the request org and the current time. The objects are
     * only changed here; saving is left to the caller. A null or empty list returns at once.
     */
    private void setUserAndOrg(List<DynamicObject> saveList) {
        if (saveList == null || saveList.size() == 0) {
            return;
        }
        for (DynamicObject mainObj : saveList) {
            DynamicObjectCollection userEntry = mainObj.getDynamicObjectCollection("collect_user_entry");
            boolean curUserFlag = Boolean.FALSE;
            // The user id comes from getCurrUserId here, while the sign methods take the receiver
            // from getUserId. Users are matched by the string form of the primary key.
            String userId = RequestContext.get().getCurrUserId() + "";
            if (!CollectionUtils.isEmpty(userEntry)) {
                for (DynamicObject userObj : userEntry) {
                    DynamicObject user = userObj.getDynamicObject("collect_user");
                    if (null != user) {
                        String pk = user.getPkValue() + "";
                        if (pk.equals(userId)) {
                            userObj.set("collect_user_org", RequestContext.get().getOrgId());
                            curUserFlag = Boolean.TRUE;
                            // break stops at the first matching row, so later rows for the same
                            // user keep their old org.
                            break;
                        }
                    }
                }
            }

            if (!curUserFlag) {
                DynamicObject item = userEntry.addNew();
                item.set("collect_user", userId);
                item.set("rim_user", 0);
                item.set("collect_user_org", RequestContext.get().getOrgId());
                item.set("collect_user_time", new Date());
            }
        }
    }


    /**
     * 删除当前用户与发票的采集关联
     *
     * @param serialNo
     * @return
     */
    public boolean delInvoice(String serialNo) {
        // Removes the current user's collect_user_entry rows from the invoice with this serial, in
        // a required transaction. The entry ids are found by a query and deleted by the entry type
        // taken from the rim_invoice metadata. Returns true when nothing threw, including when the
        // serial is empty and nothing was done.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    //根据当前登录用户和流水号获取收件箱中的数据
                    Long userId = Long.valueOf(RequestContext.get().getUserId());
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
                    Map<String, EntityType> entity = mainEntityType.getAllEntities();
                    EntityType collectUserType = entity.get("collect_user_entry");

                    QFilter filter = new QFilter("serial_no", "=", serialNo);
                    QFilter userfilter = new QFilter("collect_user_entry.collect_user", "=", userId);
                    // 子表明细id
                    DynamicObjectCollection collect =
                            QueryServiceHelper.query("rim_invoice", "collect_user_entry.id as id",
                                    new QFilter[]{filter, userfilter});
                    List<Long> idList = new ArrayList<>(collect.size());
                    for (DynamicObject obj : collect) {
                        idList.add(obj.getLong("id"));
                    }

                    //根据id批量删除行数据
                    DeleteServiceHelper.delete(collectUserType, idList.toArray());
                }
                signFlag = true;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * 删除当前用户和企业与旧发票的采集关联，无关联时标记发票删除
     *
     * @param serialNo
     * @return
     */
    public boolean delOldInvoice(String serialNo) {
        // Detaches the current user and org from the tenant's rim_invoice row with this serial,
        // and marks the invoice deleted when no collect user or no collect org remains. It also
        // deletes the tenant's rim_invoice_uncheck rows with the same serial. Runs in a required
        // transaction and returns true when nothing threw, including for an empty serial or when
        // no row matched.
        boolean signFlag = false;
        try (TXHandle h = TX.required()) {
            try {
                if (StringUtils.isNotEmpty(serialNo)) {
                    //根据当前登录用户和流水号获取收件箱中的数据
                    String tenantNo = TenantUtils.getTenantNo();
                    String userId = RequestContext.get().getUserId();
                    String orgId = RequestContext.get().getOrgId() + "";
                    QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
                    QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
                    List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice", new QFilter[]{tenantFilter, serialNoFilter}, null, 100);
                    if (!CollectionUtils.isEmpty(idList)) {
                        DynamicObject[] mainDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice"));
                        // Up to 100 keys are queried, but only the first loaded row is changed.
                        DynamicObject mainDynamicObject = mainDynamicObjects[0];
                        DynamicObjectCollection userEntry = mainDynamicObject.getDynamicObjectCollection("collect_user_entry");
                        // Entries are scanned from the end, so remove(index) does not shift rows
                        // not yet visited. Every row for the current user is removed, not just the
                        // first.
                        for (int userIndex = userEntry.size() - 1; userIndex >= 0; userIndex--) {
                            DynamicObject userDynamicObject = userEntry.get(userIndex);
                            DynamicObject user = userDynamicObject.getDynamicObject("collect_user");
                            if (user != null) {
                                String pk = user.getPkValue() + "";
                                if (pk.equals(userId)) {
                                    userEntry.remove(userIndex);
                                }
                            }
                        }
                        DynamicObjectCollection orgEntry = mainDynamicObject.getDynamicObjectCollection("collect_org_entry");
                        for (int orgIndex = orgEntry.size() - 1; orgIndex >= 0; orgIndex--) {
                            DynamicObject orgDynamicObject = orgEntry.get(orgIndex);
                            DynamicObject org = orgDynamicObject.getDynamicObject("collect_org");
                            if (org != null) {
                                String pk = org.getPkValue() + "";
                                if (pk.equals(orgId)) {
                                    // The current org's row is removed only while some collect
                                    // user remains. Example: users [A, B], current user A, orgs
                                    // [O]: A is removed, B remains, so O is removed, the org list
                                    // is empty and the invoice is marked deleted. With users [A]
                                    // only, the user list empties, O stays, and the invoice is
                                    // still marked deleted.
                                    if (userEntry.size() != 0) {
                                        orgEntry.remove(orgIndex);
                                    }
                                }
                            }
                        }
                        boolean isDeleted = false;
                        // Marking as deleted sets delete to "3" and zeroes tax_org and org_id on
                        // the main row. The same marks, on the org field, plus modifier and
                        // modifytime, are then applied to this serial's per-type rows.
                        if (userEntry.size() == 0 || orgEntry.size() == 0) {
                            mainDynamicObject.set("delete", "3");
                            mainDynamicObject.set("tax_org", 0L);
                            mainDynamicObject.set("org_id", 0L);
                            isDeleted = true;
                        }
                        //保存数据
                        SaveServiceHelper.save(new DynamicObject[]{mainDynamicObject});
                        // The unchecked rows for this serial are deleted whether or not the
                        // invoice was marked deleted.
                        DeleteServiceHelper.delete("rim_invoice_uncheck", new QFilter[]{tenantFilter, serialNoFilter});

                        if (isDeleted) {
                            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(mainDynamicObject.get("invoice_type"));
                            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
                            List<String> serialNos = new ArrayList<>();
                            serialNos.add(serialNo);
                            DynamicObject[] objList = InvoiceQueryService.loadBySerialNo(entity, tenantNo, serialNos);
                            if (objList != null && objList.length > 0) {
                                for (DynamicObject obj : objList) {
                                    obj.set("delete", "3");
                                    obj.set("tax_org", 0L);
                                    obj.set("org", 0L);
                                    obj.set("modifytime", new Date());
                                    obj.set("modifier", userId);
                                }
                                SaveServiceHelper.save(objList);
                            }
                        }
                    }
                }

                signFlag = true;
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
        return signFlag;
    }

    /**
     * 非增值税发票转化后再入库和展示
     *
     * @param invoiceData
     */
    public void convertUnVatInvoice(JSONObject invoiceData, boolean isNeedConvert) {
        // Fills deductible tax fields for non-VAT travel tickets and always sets checkStatus to
        // "1"; with isNeedConvert true it also copies recognition fields to the stored names. Only
        // types accepted by DeductionUtils.countDeductionType get tax fields, computed by the
        // matching DeductionUtils function from the ticket data and the invoice date. Place names
        // are then resolved when the config selects the AwsRecognitionService implementation and
        // convertplace is "1".
        Long invoiceType = invoiceData.getLong("invoiceType");
        if (invoiceType != null && invoiceType < 1000) {
            // Codes of 1000 and above, and a null type, are used as they are.
            invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType.toString());
        }
        //需要计算抵扣的发票转化
        if (DeductionUtils.countDeductionType(invoiceType)) {
            // invoiceDate may be epoch milliseconds as a Long, or any value whose string form
            // DateUtils.stringToDate parses.
            Object date = invoiceData.get("invoiceDate");
            Date invoiceDate = null;
            if (date instanceof Long) {
                invoiceDate = new Date((Long) date);
            } else {
                invoiceDate = DateUtils.stringToDate(date.toString());
            }
            BigDecimal taxRate = null;
            BigDecimal totalTaxAmount = null;


            //火车票
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                // customerIdentityNum falls back to customerIdNo, so either key holding the
                // passenger id is used for the calculation and, when converting, written to
                // customerIdNo.
                String customerIdentityNum = invoiceData.getString("customerIdentityNum");
                if (StringUtils.isEmpty(customerIdentityNum)) {
                    customerIdentityNum = invoiceData.getString("customerIdNo");
                }
                totalTaxAmount = DeductionUtils.trainTaxAmountByInvoiceDate(invoiceDate,
                        invoiceData.getBigDecimal("totalAmount"),
                        invoiceData.getString("passengerName"),
                        customerIdentityNum,
                        invoiceData.getString("stationGetOn"),
                        invoiceData.getString("stationGetOff"),
                        invoiceData.getString("businessType"));
                if (isNeedConvert) {
                    // These are copies, not renames: printingSequenceNo and seat stay in the JSON
                    // alongside sequenceNo and seatGrade.
                    invoiceData.put("sequenceNo", invoiceData.getString("printingSequenceNo"));
                    invoiceData.put("seatGrade", invoiceData.getString("seat"));
                    invoiceData.put("customerIdNo", customerIdentityNum);
                }
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {//航空票
                // setTicketChange runs first because isRebook reads the ticketChanges value it
                // writes. Example: endorsement "退票费" with fee components that do not exceed
                // totalAmount gives ticketChanges "1", so isRebook is true and the tax is zero.
                setTicketChange(invoiceData);
                String ticketChanges = invoiceData.getString("ticketChanges");
                String endorsement = invoiceData.getString("endorsement");
                boolean isRebook = ("退票费".equals(endorsement) || "退票手续费".equals(endorsement)) && "1".equals(ticketChanges);
                // internationalFlag "2", or a rebook, sets totalTaxAmount to zero instead of
                // calculating it. Zero is non-null, so a tax rate is still looked up.
                String internationalFlag = invoiceData.getString("internationalFlag");
                //非改签，非国际机票业务，才走相应的计算逻辑；
                if (!"2".equals(internationalFlag) && !isRebook) {
                    //其它税
                    BigDecimal otherAmount = invoiceData.getBigDecimal("otherAmount");
                    // otherAmount falls back to otherTotalTaxAmount when the first key is missing.
                    if (otherAmount == null) {
                        otherAmount = invoiceData.getBigDecimal("otherTotalTaxAmount");
                    }
                    totalTaxAmount = DeductionUtils.airTaxAmountByInvoiceDate(invoiceDate,
                            invoiceData.getBigDecimal("invoiceAmount"),
                            invoiceData.getBigDecimal("fuelSurcharge"),
                            invoiceData.getString("customerName"),
                            otherAmount,
                            invoiceData.getBigDecimal("totalAmount"),
                            invoiceData.getBigDecimal("airportConstructionFee"),
                            invoiceData.getString("placeOfDeparture"),
                            invoiceData.getString("destination"));
                } else {
                    totalTaxAmount = BigDecimal.ZERO;
                }
                if (isNeedConvert) {
                    invoiceData.put("eticketNo", invoiceData.getString("electronicTicketNum"));
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
            } else if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType)) {//公路汽车票
                if (isNeedConvert) {
                    // The id copy happens before the calculation, which reads customerIdNo. With
                    // isNeedConvert true, the recognised customerIdentityNum is therefore the
                    // value used.
                    invoiceData.put("customerIdNo", invoiceData.getString("customerIdentityNum"));
                }
                totalTaxAmount = DeductionUtils.passengerTransport16TaxAmountByInvoiceDate(invoiceDate,
                        invoiceData.getBigDecimal("totalAmount"),
                        invoiceData.getString("passengerName"),
                        invoiceData.getString("customerIdNo"),
                        invoiceData.getBigDecimal("insurancePremium"),
                        invoiceData.getString("stationGetOn"),
                        invoiceData.getString("stationGetOff"));
            } else if (InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {//船票
                // Boat tickets get no field copies and read customerIdNo as it stands.
                totalTaxAmount = DeductionUtils.passengerTransport20TaxAmountByInvoiceDate(invoiceDate,
                        invoiceData.getBigDecimal("totalAmount"),
                        invoiceData.getString("passengerName"),
                        invoiceData.getString("customerIdNo"),
                        invoiceData.getString("stationGetOn"),
                        invoiceData.getString("stationGetOff"));
            }
            // The rate is looked up only when an amount was computed. For a deduction type that
            // matches none of the four branches, taxRate, totalTaxAmount and taxAmount are all
            // written as null.
            if (null != totalTaxAmount) {
                taxRate = DeductionUtils.taxRateByInvoiceDateAndInvoiceType(invoiceDate, invoiceType);
            }
            invoiceData.put("taxRate", taxRate);
            invoiceData.put("totalTaxAmount", totalTaxAmount);
            invoiceData.put("taxAmount", totalTaxAmount);
        }
        // checkStatus "1" is set for every type, including those outside the deduction list.
        invoiceData.put("checkStatus", "1");

        String recognitionImplStr = RimConfigUtils.getConfig("rim_recog_check", "rimpl");
        // An unset rimpl config counts as AwsRecognitionService, so place conversion then depends
        // only on convertplace being "1".
        boolean isAwsRecognition = StringUtils.isEmpty(recognitionImplStr) || "kd.imc.rim.common.invoice.recognitionnew.impl.AwsRecognitionService".equals(recognitionImplStr);
        boolean isConvertPlace = "1".equals(RimConfigUtils.getConfig("rim_recog_check", "convertplace"));
        if (isAwsRecognition && isConvertPlace) {
            convertPlace(invoiceData);
        }
    }

    /**
     * Sets ticketChanges and ticket_changes to 1, then to 2 when airport construction fee plus
     * fuel surcharge plus other amount plus invoice amount exceeds totalAmount. Each component is
     * read under its camelCase or snake_case key; one above FpzsConstant.sysMaxAmount, or one that
     * fails to parse, is left out of the sum. Example: 50 + 20 + 0 + 800 = 870; with totalAmount
     * 870 the flag stays 1, with 850 it becomes 2. An empty totalAmount leaves it at 1.
     */
    public void setTicketChange(JSONObject invoiceJson) {
        invoiceJson.put("ticketChanges", 1);
        invoiceJson.put("ticket_changes", 1);
        BigDecimal totalAmountTemp = new BigDecimal("0");
        String airportConstructionFeeStr = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"airportConstructionFee", "airport_construction_fee"});
        if (StringUtils.isNotEmpty(airportConstructionFeeStr)) {
            try {
                BigDecimal airportConstructionFee = new BigDecimal(airportConstructionFeeStr);
                if (airportConstructionFee.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(airportConstructionFee);
                }
            } catch (Exception e) {
            }
        }
        String fuelSurchargeStr = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"fuelSurcharge", "fuel_surcharge"});
        if (StringUtils.isNotEmpty(fuelSurchargeStr)) {
            try {
                BigDecimal fuelSurcharge = new BigDecimal(fuelSurchargeStr);
                if (fuelSurcharge.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(fuelSurcharge);
                }
            } catch (Exception e) {
            }
        }
        String otherAmount = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"otherAmount", "other_amount"});
        if (StringUtils.isNotEmpty(otherAmount)) {
            try {
                BigDecimal otherTotalTaxAmount = BigDecimalUtil.transDecimal(otherAmount);
                if (otherTotalTaxAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(otherTotalTaxAmount);
                }
            } catch (Exception e) {
            }
        }
        String invoiceAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"invoiceAmount", "invoice_amount"});
        if (StringUtils.isNotEmpty(invoiceAmountStr)) {
            try {
                BigDecimal invoiceAmount = BigDecimalUtil.transDecimal(invoiceAmountStr);
                if (invoiceAmount.compareTo(FpzsConstant.sysMaxAmount) <= 0) {
                    totalAmountTemp = totalAmountTemp.add(invoiceAmount);
                }
            } catch (Exception e) {
            }
        }
        BigDecimal totalAmount = null;
        String totalAmountStr = CommonUtils.getJsonValue(invoiceJson, String.class, new String[]{"totalAmount", "total_amount"});
        if (StringUtils.isNotEmpty(totalAmountStr)) {
            totalAmount = new BigDecimal(totalAmountStr);
        }
        if (null != totalAmount && null != totalAmountTemp && totalAmountTemp.compareTo(totalAmount) > 0) {
            invoiceJson.put("ticketChanges", 2);
            invoiceJson.put("ticket_changes", 2);
        }
    }

    /**
     * Resolves province, city and area names for the invoice's places through the msg_placemap
     * service, and writes them to sourceArea and destArea as "province_city_area". The first pass
     * builds one request entry per known place, with a key word and a placeType chosen by invoice
     * type. The second pass looks each place up in the returned data by the string it was sent
     * under. A failed lookup leaves empty parts, and if no entry is built nothing is written.
     */
    public void convertPlace(JSONObject invoiceJson) {
        JSONArray cityArrayParam = new JSONArray();
        if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceType"))) {
            // The type string is mapped through getInvoiceTypeByAwsType here and again in the
            // second pass, so both passes branch on the same mapped code.
            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));

            // VAT types, except the air and train electronic ones handled below, send the seller
            // name and address-phone joined as one key, together with the invoice code, with
            // placeType 61. Without an invoice code nothing is sent.
            if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                //普通发票
                if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                    JSONObject cityParam = new JSONObject();
                    cityParam.put("invoiceCode", invoiceJson.getString("invoiceCode"));
                    // nullToK keeps a missing name or phone from becoming the text "null" in the
                    // key. Example: salerName "A" and no phone give the key "A".
                    String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                    cityParam.put("salerAddressPhone", salerAddressPhone);
                    cityParam.put("placeType", 61);
                    cityArrayParam.add(cityParam);
                }
            } else {
                // Air tickets, paper or electronic, send departure and destination with the key
                // word "机场" and placeType 3.
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    //航空发票
                    if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("placeOfDeparture"));
                        cityParam.put("key", "机场");
                        cityParam.put("placeType", 3);
                        cityArrayParam.add(cityParam);
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                        JSONObject cityParam = new JSONObject();
                        cityParam.put("place", invoiceJson.getString("destination"));
                        cityParam.put("key", "机场");
                        cityParam.put("placeType", 3);
                        cityArrayParam.add(cityParam);
                    }
                } else {
                    //火车票
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                            JSONObject cityParam = new JSONObject();
                            // Train stations get a "站" suffix unless they already contain it, e.g.
                            // "北京" is sent as "北京站". The second pass adds the suffix the same way,
                            // so the lookup key matches.
                            cityParam.put("place", invoiceJson.getString("stationGetOn").contains("站")? invoiceJson.getString("stationGetOn") : invoiceJson.getString("stationGetOn") + "站");
                            cityParam.put("key", "火车站");
                            cityParam.put("placeType", 1);
                            cityArrayParam.add(cityParam);
                        }
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                            JSONObject cityParam = new JSONObject();
                            cityParam.put("place", invoiceJson.getString("stationGetOff").contains("站")? invoiceJson.getString("stationGetOff"): invoiceJson.getString("stationGetOff") + "站");
                            cityParam.put("key", "火车站");
                            cityParam.put("placeType", 1);
                            cityArrayParam.add(cityParam);
                        }
                    } else {
                        //火车电子票
                        if (InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                            // Train electronic tickets use departureStation and destinationStation
                            // instead of stationGetOn and stationGetOff, with the same suffix
                            // rule.
                            if (StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                                JSONObject cityParam = new JSONObject();
                                cityParam.put("place", invoiceJson.getString("departureStation").contains("站")? invoiceJson.getString("departureStation") : invoiceJson.getString("departureStation") + "站");
                                cityParam.put("key", "火车站");
                                cityParam.put("placeType", 1);
                                cityArrayParam.add(cityParam);
                            }
                            if (StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                                JSONObject cityParam = new JSONObject();
                                cityParam.put("place", invoiceJson.getString("destinationStation").contains("站")? invoiceJson.getString("destinationStation") : invoiceJson.getString("destinationStation") + "站");
                                cityParam.put("key", "火车站");
                                cityParam.put("placeType", 1);
                                cityArrayParam.add(cityParam);
                            }
                        } else {
                            // Road and boat stations are sent without a suffix, with the key word
                            // "交通" and placeType 2.
                            if (InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                                if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))) {
                                    JSONObject cityParam = new JSONObject();
                                    cityParam.put("place", invoiceJson.getString("stationGetOn"));
                                    cityParam.put("key", "交通");
                                    cityParam.put("placeType", 2);
                                    cityArrayParam.add(cityParam);
                                }
                                if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))) {
                                    JSONObject cityParam = new JSONObject();
                                    cityParam.put("place", invoiceJson.getString("stationGetOff"));
                                    cityParam.put("key", "交通");
                                    cityParam.put("placeType", 2);
                                    cityArrayParam.add(cityParam);
                                }
                            }
                        }
                    }
                }
            }
        }
        if (cityArrayParam.size() > 0) {
            Map<String, Object> placeParam = new HashMap<>();
            placeParam.put("data", cityArrayParam);
            // placeMapResult starts as the object from ResultContant.createSuccessJSONObject, so a
            // failed call, which is only logged, still leaves a non-null value to test below.
            JSONObject placeMapResult = ResultContant.createSuccessJSONObject();
            try {
                placeMapResult = AwsFpyService.newInstance().postAppJson("msg_placemap", RequestContext.get().getOrgId(), placeParam);
                logger.info("aws省市区接口返回：" + placeMapResult);
            } catch (Exception e) {
                logger.info("调用aws省市区接口异常：{}", e);
            }
            JSONObject placeMap = new JSONObject();

            // Only errcode "0000" with a data object supplies places. Any other reply leaves
            // placeMap empty and every area unresolved.
            if (placeMapResult != null && StringUtils.isNotEmpty(placeMapResult.getString("errcode")) && "0000".equals(placeMapResult.getString("errcode"))) {
                if (null != placeMapResult.get("data")) {
                    placeMap = placeMapResult.getJSONObject("data");
                }
            }

            Long invoiceType = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceJson.getString("invoiceType"));
            if (InvoiceConvertUtils.isVatInvoiceType(invoiceType) && !InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) {
                String cityName = "";
                String areaName = "";
                String provinceName = "";
                String salerAddressPhone = nullToK(invoiceJson.getString("salerName")) + nullToK(invoiceJson.getString("salerAddressPhone"));
                // A non-empty seller key is looked up for all three names. Only when that key is
                // empty is the invoice code used, and then only the city name is taken. destArea
                // is cleared for these invoices.
                if (StringUtils.isNotEmpty(salerAddressPhone)) {
                    JSONObject place = placeMap.getJSONObject(salerAddressPhone);
                    if (null != place) {
                        if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                            cityName = place.getString("cityName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                            areaName = place.getString("areaName");
                        }
                        if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                            provinceName = place.getString("provinceName");
                        }
                    }
                } else {
                    //普通发票
                    if (StringUtils.isNotEmpty(invoiceJson.getString("invoiceCode"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("invoiceCode"));
                        if (null != place && StringUtils.isNotEmpty(place.getString("cityName"))) {
                            cityName = place.getString("cityName");
                        }
                    }
                }
                // Example: a lookup giving province "P", city "C" and no area yields "P_C_"; no
                // match at all yields "__".
                invoiceJson.put("sourceArea", provinceName + "_" + cityName + "_" + areaName);
                invoiceJson.put("destArea", "");
            } else {
                if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceType)) {
                    //航空发票
                    String placeOfDepartureCityName = "";
                    String placeOfDepartureAreaName = "";
                    String placeOfDepartureProvinceName = "";
                    String destinationCityName = "";
                    String destinationAreaName = "";
                    String destinationProvinceName = "";
                    if (StringUtils.isNotEmpty(invoiceJson.getString("placeOfDeparture"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("placeOfDeparture"));
                        if (null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                placeOfDepartureCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                placeOfDepartureAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                placeOfDepartureProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    if (StringUtils.isNotEmpty(invoiceJson.getString("destination"))) {
                        JSONObject place = placeMap.getJSONObject(invoiceJson.getString("destination"));
                        if (null != place) {
                            if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                destinationCityName = place.getString("cityName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                destinationAreaName = place.getString("areaName");
                            }
                            if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                destinationProvinceName = place.getString("provinceName");
                            }
                        }
                    }
                    // Air places are resolved separately: departure goes into sourceArea and
                    // destination into destArea, each defaulting to empty parts.
                    invoiceJson.put("sourceArea", placeOfDepartureProvinceName + "_" + placeOfDepartureCityName + "_" + placeOfDepartureAreaName);
                    invoiceJson.put("destArea", destinationProvinceName + "_" + destinationCityName + "_" + destinationAreaName);
                } else {
                    //火车票、汽车票、船票
                    if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRANSPORT_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.BOAT_INVOICE.getCode().equals(invoiceType)) {
                        String stationGetOnCityName = "";
                        String stationGetOnAreaName = "";
                        String stationGetOnProvinceName = "";

                        String stationGetOffCityName = "";
                        String stationGetOffAreaName = "";
                        String stationGetOffProvinceName = "";
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn")) || StringUtils.isNotEmpty(invoiceJson.getString("departureStation"))) {
                            // stationGetOn wins over departureStation when both are present, which
                            // lets paper and electronic train tickets share this branch.
                            String stationGetOn = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOn"))? invoiceJson.getString("stationGetOn"): invoiceJson.getString("departureStation");
                            // Only train types get the suffix here, as in the first pass; road and
                            // boat stations are looked up as recognised.
                            if((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOn.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common", new Object[0]))){
                                stationGetOn = stationGetOn + "站";
                            }
                            JSONObject place = placeMap.getJSONObject(stationGetOn);
                            if (null != place) {
                                if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                    stationGetOnCityName = place.getString("cityName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                    stationGetOnAreaName = place.getString("areaName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                    stationGetOnProvinceName = place.getString("provinceName");
                                }
                            }
                        }
                        if (StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff")) || StringUtils.isNotEmpty(invoiceJson.getString("destinationStation"))) {
                            String stationGetOff = StringUtils.isNotEmpty(invoiceJson.getString("stationGetOff"))? invoiceJson.getString("stationGetOff"):invoiceJson.getString("destinationStation");
                            if((InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType) || InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceType)) && !stationGetOff.contains(ResManager.loadKDString("站", "InvoiceCollectService_0", "imc-rim-common", new Object[0]))){
                                stationGetOff = stationGetOff + "站";
                            }
                            JSONObject place = placeMap.getJSONObject(stationGetOff);
                            if (null != place) {
                                if (StringUtils.isNotEmpty(place.getString("cityName"))) {
                                    stationGetOffCityName = place.getString("cityName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("areaName"))) {
                                    stationGetOffAreaName = place.getString("areaName");
                                }
                                if (StringUtils.isNotEmpty(place.getString("provinceName"))) {
                                    stationGetOffProvinceName = place.getString("provinceName");
                                }
                            }
                        }

                        invoiceJson.put("sourceArea", stationGetOnProvinceName + "_" + stationGetOnCityName + "_" + stationGetOnAreaName);
                        invoiceJson.put("destArea", stationGetOffProvinceName + "_" + stationGetOffCityName + "_" + stationGetOffAreaName);
                    }

                }

            }
        }
    }

    /**
     * 根据流水号查询发票文件对象
     *
     * @param serialNo
     * @return
     */
    public DynamicObject getFileBySerial(String serialNo) {
        // Returns the tenant's first rim_invoice_file row for the serial, fully loaded, or null
        // when the serial is empty or nothing matches.
        DynamicObject mainDynamicObject = null;
        if (StringUtils.isNotEmpty(serialNo)) {
            String tenantNo = TenantUtils.getTenantNo();
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
            List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_file",
                    new QFilter[]{tenantFilter, serialNoFilter}, null, 1);
            if (!CollectionUtils.isEmpty(idList)) {
                mainDynamicObject = BusinessDataServiceHelper.loadSingle(idList.get(0),
                        "rim_invoice_file");
            }
        }
        return mainDynamicObject;
    }

    /**
     * 去验证表校验重复后删除
     *
     * @param invoiceCode 发票代码
     * @param invoiceNo   发票号码
     */
    public void deleteUncheckInvoice(String invoiceCode, String invoiceNo) {
        // Finds up to 100 unchecked rows of the tenant with this code and number whose delete flag
        // is not "3". Only the first is marked delete "3", and only when rim_expense_relation has
        // no row for its serial in the used statuses from ExpenseConstant and the failed check
        // statuses from CheckContant. Otherwise nothing changes.
        String tenantNo = TenantUtils.getTenantNo();
        QFilter tenantFilter = new QFilter("tenant_no", "=", tenantNo);
        QFilter invoiceCodeFilter = new QFilter("invoice_code", "=", invoiceCode);
        QFilter invoiceNoFilter = new QFilter("invoice_no", "=", invoiceNo);
        QFilter deleteFilter = new QFilter("delete", "!=", "3");
        List<Object> idList = QueryServiceHelper.queryPrimaryKeys("rim_invoice_uncheck",
                new QFilter[]{tenantFilter, invoiceCodeFilter, invoiceNoFilter, deleteFilter}, null, 100);
        if (!CollectionUtils.isEmpty(idList)) {
            DynamicObject[] uncheckDynamicObjectsTemp =
                    BusinessDataServiceHelper.load(idList.toArray(),
                            EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
            DynamicObject uncheckInvoice = uncheckDynamicObjectsTemp[0];
            QFilter serialFilte = new QFilter("serial_no", "=", uncheckInvoice.getString("serial_no"));
            QFilter statusFilte = new QFilter("status", "in", ExpenseConstant.getUsedStatus());
            QFilter checkStatusFilte = new QFilter("check_status", "in", CheckContant.getFailStatus());
            DynamicObjectCollection collect =
                    QueryServiceHelper.query("rim_expense_relation", "expense_id,expense_num", new QFilter[]{serialFilte, statusFilte, checkStatusFilte});
            if (CollectionUtils.isEmpty(collect)) {
            uncheckInvoice.set("delete", "3");
            SaveServiceHelper.save(new DynamicObject[]{uncheckInvoice});
            }
        }
    }

    /**
     * 根据流水号去验证表删除
     *
     * @param serialNo 发票流水号
     */
    private void deleteUncheckInvoiceBySerialNo(String serialNo, String checkStatus) {
        // Removes or updates the tenant's unchecked row for a serial; an empty serial or no
        // matching row returns at once. With expense_status empty or "1" the row is deleted.
        // Otherwise it is kept and its update_time refreshed; when checkStatus is "1" it is also
        // marked checked, with result "0000" and the current check time.
        if (StringUtils.isEmpty(serialNo)) {
            return;
        }
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
        DynamicObject unCheckObject = QueryServiceHelper.queryOne("rim_invoice_uncheck", "id", new QFilter[]{tenantFilter, serialNoFilter});

        if (unCheckObject == null) {
            return;
        }

        Long unCheckId = unCheckObject.getLong("id");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType("rim_invoice_uncheck");
        // queryOne fetched only the id, so the full row is loaded by primary key before
        // expense_status can be read and the row saved.
        unCheckObject = BusinessDataServiceHelper.loadSingle(unCheckId, entityType);

        String expense_status = unCheckObject.getString("expense_status");
        if (StringUtils.isEmpty(expense_status) || ("1".equals(expense_status))) {
            //没有报销状态或状态为1时删除未验真发票
            DeleteServiceHelper.delete(entityType, new Object[]{unCheckId});
        } else {
            //更新记录
            if ("1".equals(checkStatus)) {
                unCheckObject.set("check_status", "1");
                unCheckObject.set("check_time", new Date());
                unCheckObject.set("check_result", "0000");
            }
            unCheckObject.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{unCheckObject});
        }
    }

    /**
     * Maps null and the literal text "null" to an empty string, and returns toString() for
     * anything else; used to build place lookup keys.
     */
    public String nullToK(Object input) {
        if (input == null || input.equals("null")) {
            return "";
        }
        return input.toString();
    }

    /**
     * Reads a comma-separated field list from the rim_collect_field config, keyed by the form's
     * entity id, and returns the current model value of each listed field that has a control on
     * the form. DynamicObject values are reduced to their id. Returns null when nothing is
     * configured, and an empty map when no listed field has a control. Example: "a,,b" with only a
     * on the form gives {a: value}.
     */
    public Map<String, Object> addCustomField(AbstractFormPlugin plugin) {
        String entityId = plugin.getView().getEntityId();
        String fieldStr = RimConfigUtils.getConfig("rim_collect_field", entityId);
        if (StringUtils.isNotEmpty(fieldStr)) {
            Map<String, Object> customField = new HashMap<>(4);
            String[] fields = fieldStr.split(",");
            for (String field : fields) {
                if (StringUtils.isNotEmpty(field) && plugin.getControl(field) != null) {
                    Object obj = plugin.getView().getModel().getValue(field);
                    if (obj instanceof DynamicObject) {
                        customField.put(field, ((DynamicObject) obj).get("id"));
                    } else {
                        customField.put(field, obj);
                    }

                }
            }
            return customField;
        }
        return null;
    }
}
