/*
 * Keeps expense bills and the invoices they reimburse in step: it records each bill in
 * rim_expense, its claims on invoices by serial number in rim_expense_relation, and its attachment
 * and cover links, then recomputes the reimbursement fields on every invoice whose claims changed.
 * save is the main path: in a new transaction it moves claims from an original bill, checks for
 * repeat reimbursement, replaces the bill's relation rows through deleteExpense and newExpense,
 * refreshes covers and attachments, and passes every touched serial to updateInvoiceMain.
 * updateInvoiceMain folds voucher and relation rows into one summary map per serial and hands it
 * to updateMainExpense and updateUncheckExpense, which write the invoice tables. Extension
 * callbacks and cache refreshes run only after the data they report has been written. The
 * ExpenseDTO is changed in place: a null resource becomes a single space, and its downstream bill
 * list may be filled in.
 */
package kd.imc.rim.common.expense.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.InputInvoiceTypeEnum;
import kd.imc.rim.common.constant.InvoiceSaveConstant;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.ek.EkServiceFactory;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.expense.domain.ExpenseAttachDTO;
import kd.imc.rim.common.expense.domain.ExpenseCoverDTO;
import kd.imc.rim.common.expense.domain.ExpenseDTO;
import kd.imc.rim.common.expense.domain.ExpenseInvoiceDTO;
import kd.imc.rim.common.invoice.fpzs.FpzsMainService;
import kd.imc.rim.common.invoice.query.AttachQueryService;
import kd.imc.rim.common.invoice.query.InvoiceQueryService;
import kd.imc.rim.common.invoice.save.InvoiceSaveService;
import kd.imc.rim.common.invoice.verify.VerifyService;
import kd.imc.rim.common.message.exception.MsgException;
import kd.imc.rim.common.service.InvoiceLog;
import kd.imc.rim.common.utils.BigDecimalUtil;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.common.utils.DynamicObjectUtil;
import kd.imc.rim.common.utils.FileUploadUtils;
import kd.imc.rim.common.utils.FileUtils;
import kd.imc.rim.common.utils.ImcConfigUtil;
import kd.imc.rim.common.utils.MetadataUtil;
import kd.imc.rim.common.utils.RimConfigUtils;
import kd.imc.rim.common.utils.TenantUtils;
import kd.imc.rim.common.utils.UUID;
import kd.imc.rim.file.utils.FileConvertUtils;

/**
 * Holds no instance state, so every call works only from its ExpenseDTO and the database. save,
 * saveCoverAndAttachmentRelation and saveInvoiceAndExpenseOfAPI each open their own TX.requiresNew
 * transaction and mark it for rollback on any Throwable. The other public writers (delete,
 * deleteExpense, updateInvoiceMain, updateInvoiceOrg) open no transaction and run in whatever
 * transaction the caller holds.
 */
public class ExpenseService {

    private static Log LOGGER = LogFactory.getLog(ExpenseService.class);

    private static final String CACHE_INVOICE_ATTACH = "CACHE_INVOICE_ATTACH";

    /**
     * 保存报销单及其与发票、附件、封面的关联关系
     * 
     * @param param
     */
    public void save(ExpenseDTO param) {

        // A null resource is replaced by a single space before anything reads it, so the relation
        // filters and rows built later compare and store " " rather than null. The caller's DTO
        // keeps this change.
        if (param.getResource() == null) {
            param.setResource(" ");
        }
        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        // With no invoices the bill still gets its attachment and cover links and its rim_expense
        // row, but no relation rows, because newExpense receives a null serial list. deleteExpense
        // then removes every relation the bill held before.
        if (CollectionUtils.isEmpty(invoiceList)) {
            try (TXHandle h = TX.requiresNew()) {
                try {
                    saveAttachmentRelation(param);
                    saveCoverRelation(param);
                    newExpense(param, null);
                    List<String> delteSerialList = deleteExpense(param, false);
                    // With a null serial list, updateInvoiceByOriginalId moves the original bill's
                    // relation rows onto this bill instead of deleting them. Its returned serials,
                    // plus the serials just unlinked, are the invoices whose summary must be
                    // recomputed. The returned list is never null, so it can safely absorb the
                    // delete list.
                    List<String> origSerialList = updateInvoiceByOriginalId(param, null);
                    if (delteSerialList != null && !delteSerialList.isEmpty()) {
                        origSerialList.addAll(delteSerialList);
                    }
                    if (!CollectionUtils.isEmpty(origSerialList)) {
                        updateInvoiceMain(origSerialList, null);
                    }
                    FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(),null);
                    // The added list is null and the removed list holds the unlinked serials, so
                    // the callback sees this bill giving up every invoice it had.
                    saveCallBack("save", param, null, delteSerialList);
                    InvoiceImageNotifyService.imageNotify(param);
                } catch (Throwable e) {
                    // Any failure, checked or not, marks the requiresNew transaction for rollback
                    // and is rethrown. The relation deletes and inserts above are then undone
                    // together.
                    h.markRollback();
                    throw e;
                }
            }
            return;
        }
        // Three views of the request, keyed by serial number: the list used in queries, the DTO
        // used later for field updates, and each invoice's own allowRepeat flag. A serial sent
        // twice appears twice in the list but only once in each map, holding the last DTO and
        // flag.
        List<String> serialList = new ArrayList<>(invoiceList.size());
        Map<String, ExpenseInvoiceDTO> invoiceDtoMap = new HashMap<>(invoiceList.size());
        Map<String, Boolean> serialRepeatMap = new HashMap<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            serialList.add(invoiceDto.getSerialNo());
            invoiceDtoMap.put(invoiceDto.getSerialNo(), invoiceDto);
            serialRepeatMap.put(invoiceDto.getSerialNo(), invoiceDto.isAllowRepeat());
        }
        // 字段校验增加查询参数
        Map<String, Object> verifyParam = new HashMap<>(4);
        verifyParam.put("orgId", param.getOrgId());
        verifyParam.put("billType", param.getExpenseType());

        // The bill-level flag wins. Otherwise the verify config for this org and bill type
        // decides, and only a repeat_expense value of exactly "0" forbids repeats. A missing key
        // reads as null, which is not "0", so repeats are then allowed.
        Boolean allowRepeat = Boolean.FALSE;

        if (param.isAllowRepeat()) {
            allowRepeat = Boolean.TRUE;
        } else {
            JSONObject verifyConfig = VerifyService.getVerfifyConfig(verifyParam);
            allowRepeat = !"0".equals(verifyConfig.getString("repeat_expense"));
        }

        List<String> deleteSerialList = null;
        List<String> origSerialList = null;
        List<String> deleteExpenseId = new ArrayList<>(8);

        try (TXHandle h = TX.requiresNew()) {
            try {
                // Runs before the claim query so that, when the bill replaces an original, the
                // original's relation rows are already deleted (the serial list is non-empty
                // here). Without this, the original bill's claims would appear in the query below
                // as claims by another bill.
                origSerialList = updateInvoiceByOriginalId(param, serialList);
                // 1、根据流水号查询已有的报销单关联关系
                QFilter filter = new QFilter("serial_no", "in", serialList);
                // Reads every existing claim on the requested invoices, whether it comes from this
                // bill or from any other, together with the status and identity fields that the
                // repeat check needs.
                DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                        "id,expense_num,expense_id,status,resource,entityid,serial_no", new QFilter[] {filter});

                // Two branches skip the repeat check entirely: no invoice has any claim yet, or
                // this bill's own status is "1". In both, the bill's old relations are removed and
                // rebuilt from the request.
                if (CollectionUtils.isEmpty(collection)) {
                    // 1.1数据库里不存在数据那么该报销单的发票是新增的
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList);
                } else if ("1".equals(param.getStatus())) {
                    // 1.2数据库里存在,当前报销单状态为初始
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList);
                } else {
                    // 1.3数据库里存在,当前报销单状态不为初始
                    Set<String> doubleSet = new HashSet<>();

                    // 加载当前单据的下游关联单据
                    loadBillLinkDownNodes(param);
                    Set<String> idEqualSerialSet = new HashSet<>(8);
                    for (DynamicObject obj : collection) {
                        String status = obj.getString("status");
                        String serialNo = obj.getString("serial_no");
                        boolean idEqual = isEqual(param.getEntityId(), param.getExpenseId(), param.getResource(),
                                obj.getString("entityid"), obj.getString("expense_id"), obj.getString("resource"));
                        // A claim held by a downstream bill is collected separately rather than
                        // treated as a repeat. The loop stops at the first downstream bill that
                        // matches the row.
                        if (!idEqual && param.getBotpBillList() != null) {
                            // 下游关联单据占用的发票不视为重复报销
                            for (Map<String, String> botpBill : param.getBotpBillList()) {
                                if (isEqual(botpBill.get("entityId"), botpBill.get("billId"), param.getResource(),
                                        obj.getString("entityid"), obj.getString("expense_id"),
                                        obj.getString("resource"))) {
                                    idEqualSerialSet.add(serialNo);
                                    break;
                                }
                            }
                        }
                        // A claim that isEqual assigns to this same bill and whose resource is aws
                        // has its expense id remembered. After the relations are rebuilt, every
                        // aws-resource row with that expense id is deleted.
                        if (idEqual) {
                            // 同一报销单且来源为aws时，记录待删除的aws关联
                            if ("aws".equals(obj.getString("resource"))) {
                                deleteExpenseId.add(obj.getString("expense_id"));
                            }
                        }
                        // A claim by another bill counts as a repeat only when its status is
                        // non-empty and not "1". Even then, a claim is skipped when the request's
                        // own DTO for that serial sets allowRepeat. Claims with an empty status or
                        // status "1" never block the save.
                        if (!idEqual) {
                            if (StringUtils.isNotEmpty(status) && !"1".equals(obj.getString("status"))) {
                                // 只要有发票使用过，判断下是否配置允许重复报销参数（发票中设置的）
                                Boolean isAllowRepeat = serialRepeatMap.get(serialNo);
                                if (isAllowRepeat != null && isAllowRepeat) {
                                    continue;
                                }
                                doubleSet.add(serialNo);
                            }
                        }
                    }
                    // Removal works by serial number. Once any downstream bill holds an invoice,
                    // claims on that invoice by other bills are no longer reported either.
                    if (!idEqualSerialSet.isEmpty()) {
                        doubleSet.removeAll(idEqualSerialSet);
                    }
                    // 3、如果不允许重复报销-检验
                    if (!allowRepeat) {
                        // 全部重复
                        if (invoiceList.size() == doubleSet.size()) {
                            throw new MsgException(ErrorType.ALL_REPEAT.getCode(), ErrorType.ALL_REPEAT.getName());
                        }
                        // 部分重复
                        if (doubleSet.size() > 0) {
                            // Loads the type, code and number of the repeated invoices only to
                            // build the message. The thrown exception rolls back the transaction,
                            // including the original-bill changes made above.
                            QFilter doubleFilter = new QFilter("serial_no", "in", doubleSet);
                            DynamicObjectCollection doubleCollect = QueryServiceHelper.query("rim_invoice",
                                    "invoice_type, invoice_code, invoice_no", new QFilter[] {doubleFilter});
                            String partRepeatStr = String.format(
                                    ResManager.loadKDString("发票[%s]重复报销", "ExpenseService_2", "imc-rim-common"),
                                    getDoubleInvoiceStr(doubleCollect));
                            throw new MsgException(ErrorType.PART_REPEAT.getCode(), partRepeatStr);
                        }
                    }
                    // The check passed or repeats are allowed: this bill's old relations are
                    // removed and new ones are created for the requested serials.
                    deleteSerialList = deleteExpense(param, false);
                    newExpense(param, serialList);
                }

                // 删除报销单是aws来源-本地一对一关系
                if (!deleteExpenseId.isEmpty()) {
                    // Both filters apply together, so only the aws-resource rows of the remembered
                    // bills go. Rows with other resources under the same expense id stay.
                    QFilter expenseIdfilter = new QFilter("expense_id", "in", deleteExpenseId);
                    QFilter resourcefilter = new QFilter("resource", "=", "aws");
                    DeleteServiceHelper.delete("rim_expense_relation", new QFilter[] {expenseIdfilter, resourcefilter});
                }

                // saveCoverRelation throws PARAM_NULL when the expense id is blank. That exception
                // rolls back every relation change made above in this transaction.
                saveCoverRelation(param);

                saveAttachmentRelation(param);

                // addSerialList keeps the requested serials, and delSerialList becomes the old
                // serials that are no longer requested. serialList is then widened with the old
                // serials and the original bill's serials, so that every invoice whose claims
                // changed is refreshed. For example, old {A,B} and request {B,C} give add {B,C},
                // del {A} and refresh [B,C,A,B]. delSerialList stays null when the bill had no old
                // relations.
                List<String> addSerialList = new ArrayList<>(serialList);
                List<String> delSerialList = null;
                if (!CollectionUtils.isEmpty(deleteSerialList)) {
                    delSerialList = new ArrayList<>(deleteSerialList);
                    delSerialList.removeAll(serialList);
                    serialList.addAll(deleteSerialList);
                }
                if (!origSerialList.isEmpty()) {
                    serialList.addAll(origSerialList);
                }
                // The DTO map applies request values such as org, ext info and original state only
                // to the requested invoices. Serials that appear only in the old or original lists
                // are recomputed from relation rows alone.
                updateInvoiceMain(serialList, invoiceDtoMap);
                // Only the old serials that are no longer in the request are kept, so the
                // attachment cleanup receives the serials that were dropped from this bill.
                if (deleteSerialList != null) {
                    deleteSerialList.removeAll(addSerialList);
                    deleteInvoiceAttach(deleteSerialList, param.getExpenseId());
                }

                // The callback runs after the invoice tables are updated. It receives the
                // request's serials as added and the dropped serials (or null) as removed.
                saveCallBack("save", param, addSerialList, delSerialList);

                // 发票重新报销同步更新发票组织
                updateInvoiceOrg(param);
                FpzsMainService.cacheFpzsPushInvoices(param.getExpenseId(), param.getEntityId(), param.getResource(),null);
                InvoiceImageNotifyService.imageNotify(param);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Builds one label per repeated invoice, joined by commas. Electronic invoice types show only
     * the number, and others show code-number, so code C and number N appear as C-N. An empty
     * collection gives an empty string; otherwise the trailing comma is cut off.
     */
    private String getDoubleInvoiceStr(DynamicObjectCollection doubleCollect) {
        if (doubleCollect.size() > 0) {
            StringBuilder doubleInvoiceStr = new StringBuilder();
            for (DynamicObject obj : doubleCollect) {
                if (InputInvoiceTypeEnum.isEleInvoice(
                        DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type")))) {
                    doubleInvoiceStr.append(obj.getString("invoice_no")).append(",");
                } else {
                    doubleInvoiceStr.append(obj.getString("invoice_code")).append("-")
                            .append(obj.getString("invoice_no")).append(",");
                }
            }
            return doubleInvoiceStr.substring(0, doubleInvoiceStr.length() - 1);
        } else {
            return "";
        }
    }

    /**
     * Tests whether a request identity and a stored identity name the same bill. All inputs are
     * trimmed to empty, never null. With equal ids, equal resources decide true, and if the
     * resources differ but both entities are present, the entity comparison is returned directly.
     * Otherwise each id is prefixed with its entity unless it already starts with it. For example,
     * ("e1","100") equals ("e1","e1_100") and ("","e1_100"), while ("e1","100") against ("","100")
     * compares "e1_100" with "100" and fails. Resources play no part in that last comparison.
     */
    private boolean isEqual(String entityId1, String expenseId1, String resource1, String entityId2, String expenseId2,
            String resource2) {
        // 判空
        entityId1 = StringUtils.trimToEmpty(entityId1);
        expenseId1 = StringUtils.trimToEmpty(expenseId1);
        resource1 = StringUtils.trimToEmpty(resource1);
        entityId2 = StringUtils.trimToEmpty(entityId2);
        expenseId2 = StringUtils.trimToEmpty(expenseId2);
        resource2 = StringUtils.trimToEmpty(resource2);

        // 来源为aws且存在基础单据ID时，按来源4比较
        if ("aws".equals(resource2) && !StringUtils.isEmpty(entityId2)) {
            resource2 = "4";
        }

        if (expenseId1.equals(expenseId2)) {
            if (resource1.equals(resource2)) {
                return true;
            } else if (!StringUtils.isEmpty(entityId1) && !StringUtils.isEmpty(entityId2)) {
                return entityId1.equals(entityId2);
            }
        }

        // The check is a plain startsWith, so an id that already begins with the entity text is
        // left unchanged and is not prefixed a second time.
        if (!StringUtils.isEmpty(entityId1) && !expenseId1.startsWith(entityId1)) {
            expenseId1 = entityId1 + '_' + expenseId1;
        }
        if (!StringUtils.isEmpty(entityId2) && !expenseId2.startsWith(entityId2)) {
            expenseId2 = entityId2 + '_' + expenseId2;
        }
        return expenseId1.equals(expenseId2);
    }

    /**
     * 替换原单，修改报销单和报销单的关联关系
     */
    private List<String> updateInvoiceByOriginalId(ExpenseDTO param, List<String> serialList) {

        // Acts only when the request names an original bill, and returns an empty list otherwise.
        // The original's relation rows are selected by originalType, else by this bill's entity,
        // and by resource only when neither is set. The null filters left in the array stand for
        // the criteria that were not chosen. Returns the serials of every matched row, whatever
        // was done to them.
        List<String> updateSerialList = new ArrayList<>(16);
        // 替换原单
        if (StringUtils.isNotEmpty(param.getOriginalId())) {
            QFilter expenseIdfilter = new QFilter("expense_id", "=", param.getOriginalId());
            QFilter entityfilter = null;
            if (StringUtils.isNotEmpty(param.getOriginalType())) {
                entityfilter = new QFilter("entityid", "=", param.getOriginalType());
            }
            if (entityfilter == null && StringUtils.isNotEmpty(param.getEntityId())) {
                entityfilter = new QFilter("entityid", "=", param.getEntityId());
            }
            QFilter resourcefilter = null;
            if (entityfilter == null && StringUtils.isNotEmpty(param.getResource())) {
                resourcefilter = new QFilter("resource", "=", param.getResource());
            }

            DynamicObjectCollection collect =
                    QueryServiceHelper.query("rim_expense_relation", "id,serial_no",
                            new QFilter[] {expenseIdfilter, entityfilter, resourcefilter});
            List<Long> updateList = new ArrayList<>(16);
            List<Long> deleteList = new ArrayList<>(16);

            // 如果新保存的发票已经关联报销单，则删除此类旧单据;其他报销单关联的发票更新为新的报销单信息
            for (DynamicObject object : collect) {
                // The decision is made per call, not per row. A non-empty request list deletes
                // every row of the original, while a null or empty list re-points every row of the
                // original to this bill.
                if (serialList != null && !serialList.isEmpty()) {
                    deleteList.add(object.getLong("id"));
                } else {
                    updateList.add(object.getLong("id"));
                }
                updateSerialList.add(object.getString("serial_no"));
            }
            // Deletion goes through the entity metadata and primary keys, so only the rows found
            // by the query above are removed.
            if (!deleteList.isEmpty()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
                DeleteServiceHelper.delete(mainEntityType, deleteList.toArray());
            }

            // Re-pointed rows copy this bill's number, id, entity, page, type, status and
            // resource. Their serial, amounts and deduction fields stay as they were on the
            // original.
            if (!updateList.isEmpty()) {
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_expense_relation");
                DynamicObject[] objects = BusinessDataServiceHelper.load(updateList.toArray(), mainEntityType);
                for (DynamicObject obj : objects) {
                    obj.set("expense_num", param.getExpenseNum());
                    obj.set("expense_id", param.getExpenseId());
                    obj.set("entityid", param.getEntityId());
                    obj.set("view_page", param.getViewPage());
                    obj.set("expense_type", param.getExpenseType());
                    obj.set("status", param.getStatus());
                    obj.set("resource", param.getResource());
                }
                SaveServiceHelper.save(objects);
            }
        }
        return updateSerialList;
    }

    /**
     * 更新报销单封面和附件关联关系
     * 
     * @param param
     */
    public void saveCoverAndAttachmentRelation(ExpenseDTO param) {

        // Same blank-resource default as save, so the attachment and cover queries below never see
        // a null resource. This path touches no relation rows or invoice tables.
        if (param.getResource() == null) {
            param.setResource(" ");
        }

        // Attachments are linked before covers. A cover failure, such as the PARAM_NULL check on a
        // blank expense id, still rolls back the attachment links just written.
        try (TXHandle h = TX.requiresNew()) {
            try {

                saveAttachmentRelation(param);

                saveCoverRelation(param);

            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Packs the bill's id, number, entity, resource and status into one map for the extension
     * service. operate "delete" calls afterDelExpense with only the removed serials; any other
     * value calls afterSaveExpense with both lists, either of which may be null.
     */
    private void saveCallBack(String operate, ExpenseDTO param, List<String> addSerialList,
            List<String> delSerialList) {
        InvoiceSaveEkService ekService = EkServiceFactory.getInvoiceSaveEkService();
        Map<String, Object> expenseInfo = new HashMap<>(8);
        expenseInfo.put("billId", param.getExpenseId());
        expenseInfo.put("billNo", param.getExpenseNum());
        expenseInfo.put("entityId", param.getEntityId());
        expenseInfo.put("resource", param.getResource());
        expenseInfo.put("status", param.getStatus());
        if ("delete".equals(operate)) {
            ekService.afterDelExpense(expenseInfo, delSerialList);
        } else {
            ekService.afterSaveExpense(expenseInfo, addSerialList, delSerialList);
        }

    }


    /**
     * 此方法供api接口调用；接口一个发票可提供保存多张报销单逻辑
     */
    public void saveInvoiceAndExpenseOfAPI(List<ExpenseDTO> expenseList, String invoiceSerialNo) {
        // Lets one invoice be claimed by several bills through the API. The invoice's api-resource
        // relation rows are found here, before the transaction opens, and deleted inside it.
        List<String> serialList = Lists.newArrayList(invoiceSerialNo);
        QFilter filter = new QFilter("serial_no", "in", serialList);
        filter.and(new QFilter("resource", "in", "api"));
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "id,expense_num,expense_id,status,resource,serial_no",new QFilter[] {filter});
        try (TXHandle h = TX.requiresNew()) {
            try {
                if (collection != null && !collection.isEmpty()) {
                    // 1、删除发票对应的api来源报销单关联关系
                    DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                            collection.stream().map(v -> v.get("id")).toArray());
                }

                // For each bill, pending voucher entries for the serial are removed before the
                // bill and its relation are recreated. newExpenseRelation only writes rows for
                // serials that are in the bill's own invoice list, so a DTO whose list lacks this
                // serial gets a bill row but no relation.
                for (ExpenseDTO param : expenseList) {
                    deleteInvoiceReimEntry(serialList, param);
                    newExpense(param, serialList);
                }

                // A bare DTO that carries only the serial means the invoice summary is recomputed
                // from relation rows alone. No org change, ext info or original-state update is
                // applied.
                ExpenseInvoiceDTO invoiceDto = new ExpenseInvoiceDTO();
                invoiceDto.setSerialNo(invoiceSerialNo);
                Map<String, ExpenseInvoiceDTO> invoiceDtoMap = Maps.newHashMapWithExpectedSize(1);
                invoiceDtoMap.put(invoiceSerialNo, invoiceDto);
                updateInvoiceMain(serialList, invoiceDtoMap);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * Removes this bill's attachment links whose relation_id is one of the given serials. Blank
     * serials are dropped first, and an empty list or an empty bill id does nothing.
     */
    private void deleteInvoiceAttach(List<String> deletedSerials, String expenseId) {
        if (CollectionUtils.isEmpty(deletedSerials) || StringUtils.isEmpty(expenseId)) {
            return;
        }
        List<String> notNullList = new ArrayList<>(deletedSerials.size());
        for (String serialNo : deletedSerials) {
            if (!StringUtils.isEmpty(serialNo)) {
                notNullList.add(serialNo);
            }
        }
        QFilter filter = new QFilter("relation_id", "in", notNullList)
                .and("expense_id", "=", expenseId);
        DeleteServiceHelper.delete("rim_attach_relation", filter.toArray());
    }

    public void updateInvoiceOrg(ExpenseDTO param) {
        // Copies the bill's org onto the rim_invoice head of every requested invoice, but only
        // when the DTO asks for it or the rim_config save_update_org value is "1". The org id must
        // also be positive. Only head rows are saved; the per-type invoice tables that
        // updateMainExpense writes are not touched here.
        String saveUpdateOrg = ImcConfigUtil.getValue("rim_config", "save_update_org");
        // 是否需要同步更新发票组织（配置和参数都为false时，代表不自动更新）
        if (!param.isUpdateInvoiceOrg() && !"1".equals(saveUpdateOrg)) {
            return;
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();
        if (invoiceList.isEmpty()) {
            return;
        }
        // 报销单组织
        Long orgId = param.getOrgId();
        if (orgId == null || orgId <= 0) {
            return;
        }

        List<String> serialList = invoiceList.stream().map(ExpenseInvoiceDTO::getSerialNo).collect(Collectors.toList());

        // 查询发票接口
        DynamicObject[] mainInvoiceArr =
                InvoiceQueryService.queryInvoiceHead("rim_invoice", TenantUtils.getTenantNo(), serialList);
        for (DynamicObject mainInvoice : mainInvoiceArr) {
            mainInvoice.set("org_id", orgId);
        }

        SaveServiceHelper.save(mainInvoiceArr);
    }

    /**
     * Passes an empty origin, so updateMainExpense recomputes the delete marker instead of keeping
     * the invoice's current value.
     */
    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap) {
        updateInvoiceMain(serialList, invoiceDtoMap, "");
    }

    /**
     * 更新发票对应报销单信息
     */
    public void updateInvoiceMain(List<String> serialList, Map<String, ExpenseInvoiceDTO> invoiceDtoMap, String from) {
        // 根据serialList从报销单-发票关联表中找出所有关联到的单子
        // 如果找到多个，取状态最大的一个，并从中找出额外信息更新到发票中
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        // Builds one summary map per serial from voucher rows and relation rows, then writes it
        // with updateMainExpense (checked invoices) and updateUncheckExpense (unverified ones).
        // The relation query filters only by serial, and the tenant filter is applied only to the
        // unverified table. Relation rows are read with status descending, then create time, and
        // this order decides which row supplies the values where the last one seen wins.
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection relationList = QueryServiceHelper.query("rim_expense_relation",
                "id,serial_no,status,expense_num,preset_deduction_purpose,create_time,deduction_flag,"
                        + "deduction_amount,output_reason,output_amount,effective_tax_amount, not_deductible_type",
                new QFilter[] {serialFilter}, "status desc,create_time");

        // Keyed by invoice serial. Voucher rows are keyed by their billid field, so that field
        // must hold the invoice serial for voucher data and relation data to end up in the same
        // entry.
        Map<String, Map<String, Object>> statusMap = new HashMap<>(serialList.size());

        // 增加凭证信息到主表
        VoucherService voucherService = new VoucherService();
        DynamicObjectCollection vouchCollection = voucherService.queryVouchRelationBySerialNos(serialList);
        if (!CollectionUtils.isEmpty(vouchCollection)) {
            for (DynamicObject obj : vouchCollection) {
                String billid = obj.getString("billid");
                Map<String, Object> statusValueMap = statusMap.get(billid);
                if (statusValueMap == null) {
                    statusValueMap = new HashMap<>(8);
                    // A new entry starts with zero deduction and output amounts and an empty
                    // output reason. Any serial with a voucher or relation row therefore has these
                    // keys set, and downstream reads of the amounts are not null.
                    statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_amount", BigDecimal.ZERO);
                    statusValueMap.put("output_reason", "");
                }
                String vouch_no = obj.getString("vouch_no");
                Set<String> set = (Set<String>) statusValueMap.get("vouchNo");
                if (set == null) {
                    set = new HashSet<>(4);
                }
                set.add(vouch_no);
                statusValueMap.put("vouchNo", set);

                // 凭证日期、凭证时间取最新的一个
                Date accountDate1 = (Date) statusValueMap.get("accountDate");
                Date accountDate2 = obj.getDate("account_date");
                if (accountDate1 == null) {
                    statusValueMap.put("accountDate", accountDate2);
                    statusValueMap.put("accountTime", obj.getDate("account_time"));
                } else {
                    if (accountDate2 != null && accountDate2.compareTo(accountDate1) > 0) {
                        statusValueMap.put("accountDate", accountDate2);
                        statusValueMap.put("accountTime", obj.getDate("account_time"));
                    }
                }
                // Any voucher forces status 65. The relation loop below replaces it only with a
                // strictly larger relation status.
                statusValueMap.put("status", 65);
                statusMap.put(billid, statusValueMap);
            }
        }

        Map<String, Set<String>> expenNoMap = new HashMap<>(serialList.size());
        for (DynamicObject obj : relationList) {
            // getStausInteger maps an empty status to 1. A status that is not a number throws
            // NumberFormatException, which aborts the whole update.
            Integer status = getStausInteger(obj.getString("status"));
            String serailNo = obj.getString("serial_no");

            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(8);
                statusValueMap.put("deduction_amount", BigDecimal.ZERO);
                statusValueMap.put("output_amount", BigDecimal.ZERO);
                statusValueMap.put("output_reason", "");
            }
            Integer status2 = (Integer) statusValueMap.get("status");

            // Status keeps the maximum seen. For example, relation statuses "3" and "1" with no
            // voucher give 3, and with a voucher they give 65.
            if (status2 == null || status > status2) {
                statusValueMap.put("status", status);
            }
            // Blank bill numbers are not added, but the serial still gets an entry. A serial whose
            // relations all lack numbers therefore ends with an empty set, which later clears
            // expense_num.
            Set<String> set = expenNoMap.get(serailNo);
            if (set == null) {
                set = new HashSet<>();
            }
            String expense_num = obj.getString("expense_num");
            if (StringUtils.isNotEmpty(expense_num)) {
                set.add(obj.getString("expense_num"));
            }
            expenNoMap.put(serailNo, set);

            String deductionFlag = obj.getString("deduction_flag");
            BigDecimal deductionAmount = obj.getBigDecimal("deduction_amount");
            BigDecimal effectiveTaxAmount = obj.getBigDecimal("effective_tax_amount");
            String outputReason = obj.getString("output_reason");
            BigDecimal outputAmount = obj.getBigDecimal("output_amount");
            // The first non-empty flag is taken. Later non-empty flags overwrite it unless the
            // held value is "0", so a "0" sticks once reached. For example, flags read as
            // "1","0","1" end as "0".
            if (StringUtils.isNotEmpty(deductionFlag)) {
                String flag = (String) statusValueMap.get("deduction_flag");
                if (StringUtils.isEmpty(flag)) {
                    statusValueMap.put("deduction_flag", deductionFlag);
                } else {
                    // 已为0时不再覆盖
                    if (!"0".equals(flag)) {
                        statusValueMap.put("deduction_flag", deductionFlag);
                    }
                }
            }
            // 取大于0的抵扣额
            if (deductionAmount != null && deductionAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("deduction_amount", deductionAmount);
            }
            // 取大于0的有效抵扣税额
            if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0) {
                statusValueMap.put("effective_tax_amount", effectiveTaxAmount);
            }
            String preset_deduction_purpose = obj.getString("preset_deduction_purpose");
            // 直接覆盖
            if (!StringUtils.isEmpty(preset_deduction_purpose)) {
                statusValueMap.put("preset_deduction_purpose", preset_deduction_purpose);
            }
            // 增加不抵扣类型到主表
            String notDeductibleType = obj.getString("not_deductible_type");
            if (StringUtils.isNotBlank(notDeductibleType)) {
                statusValueMap.put("not_deductible_type", notDeductibleType);
            }
            // 取大于0的转出金额
            if (outputAmount != null && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                // The output reason is replaced only together with a positive output amount.
                // Reasons on rows with zero or no output amount are ignored.
                statusValueMap.put("output_amount", outputAmount);
                // 如果更新了转出金额，同时更新转出原因
                statusValueMap.put("output_reason", outputReason);
            }

            // Keeps the newest relation create time. It later becomes the invoice's expense_time.
            Date createDate = obj.getDate("create_time");
            if (null != createDate) {
                Date time = (Date) statusValueMap.get("create_time");
                if (time == null || createDate.compareTo(time) > 0) {
                    // 取最新创建时间
                    statusValueMap.put("create_time", createDate);
                }
            }

            statusMap.put(serailNo, statusValueMap);
        }

        // Skipped for an empty serial list, and the elapsed milliseconds and serial count are
        // logged. The unverified-table update below runs regardless, using the same filter.
        if (!CollectionUtils.isEmpty(serialList)) {
            long start = System.currentTimeMillis();
            updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, serialList, from);
            LOGGER.info("更新报销状态耗时:{},{}", (System.currentTimeMillis() - start), serialList.size());
        }

        // 更新未验证主表
        DynamicObjectCollection uncheckList = QueryServiceHelper.query("rim_invoice_uncheck",
                "id,serial_no,expense_status,expense_num", new QFilter[] {tenantFilter, serialFilter});
        // Only primary keys are collected here. updateUncheckExpense reloads full objects so it
        // can save them.
        List<Object> uncheckPkList = new ArrayList<>(uncheckList.size());
        for (DynamicObject obj : uncheckList) {
            uncheckPkList.add(obj.get("id"));
        }
        if (!CollectionUtils.isEmpty(uncheckPkList)) {
            updateUncheckExpense(invoiceDtoMap, statusMap, expenNoMap, uncheckPkList);
        }
    }

    /**
     * Writes the summary to unverified-invoice rows. A bill-number list longer than 450 characters
     * is cut at 450, possibly in the middle of a number. A positive DTO org replaces the org, and
     * expense_time and update_time are set to now on every row.
     */
    private void updateUncheckExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
            Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<Object> pkList) {

        DynamicObject[] mainDynamicObjectsTemp =
                BusinessDataServiceHelper.load(pkList.toArray(), EntityMetadataCache.getDataEntityType("rim_invoice_uncheck"));
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");

            String expense_status = obj.getString("expense_status");
            // A row already at status "65" keeps it. Otherwise the status comes from the summary,
            // or "1" when the serial has no summary entry; getOrDefault supplies an empty map so a
            // missing entry does not throw.
            if (!"65".equals(expense_status)) {
                Integer status2 = (Integer) statusMap.getOrDefault(serailNo, new HashMap<>(1)).get("status");
                if (status2 != null) {
                    obj.set("expense_status", status2.toString());
                } else {
                    obj.set("expense_status", "1");
                }
            }
            Set<String> set = expenNoMap.get(serailNo);
            if (set == null || set.isEmpty()) {
                obj.set("expense_num", "");
            } else {
                String num = String.join(",", set);
                if (num.length() > 450) {
                    obj.set("expense_num", num.substring(0, 450));
                } else {
                    obj.set("expense_num", String.join(",", set));
                }
            }

            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null && dto.getOrgId() != null && dto.getOrgId() > 0) {
                    obj.set("org", dto.getOrgId());
                }
            }

            obj.set("expense_time", new Date());
            obj.set("update_time", new Date());
        }

        SaveServiceHelper.save(mainDynamicObjectsTemp);
    }

    /**
     * Overload with an empty origin, so the delete marker is always recomputed.
     */
    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
            Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<String> serialList) {
        updateMainExpense(invoiceDtoMap, statusMap, expenNoMap, serialList, "");
    }

    private void updateMainExpense(Map<String, ExpenseInvoiceDTO> invoiceDtoMap,
            Map<String, Map<String, Object>> statusMap, Map<String, Set<String>> expenNoMap, List<String> serialList,
            String from) {
        // The head fields are read once from metadata so setExtInfo can match ext-info keys to
        // field types.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("rim_invoice");
        Map<String, IDataEntityProperty> fields = mainEntityType.getFields();

        DynamicObject[] mainDynamicObjectsTemp =
                InvoiceQueryService.queryInvoiceHead("rim_invoice", TenantUtils.getTenantNo(), serialList);
        // When delete_unused is "1", invoices left with no bill, a status of at most 1 and an
        // empty resource are marked delete "3" below.
        Boolean deleteUnused = "1".equals(RimConfigUtils.getConfig("delete_unused"));
        InvoiceSaveService service = new InvoiceSaveService();
        Map<String, List<String>> typeMap = new HashMap<>(8);
        Set<String> loadDetailSet = new HashSet<>(4);
        // Groups serials by the per-type entity that InputInvoiceTypeEnum maps each invoice type
        // to. Full detail is loaded for the whole entity whenever any of its invoices allows
        // transport deduction and has no EXT_DEDUCTION_FLAG in ext_info. Other entities load head
        // rows only.
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            if (InputInvoiceTypeEnum.canTransportDeduction(invoiceType)) {
                String extInfo = obj.getString("ext_info");
                if (extInfo == null || extInfo.indexOf(InvoiceSaveConstant.EXT_DEDUCTION_FLAG) < 0) {
                    loadDetailSet.add(entity);
                }
            }
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);
        }
        // Per-type rows keyed by serial. DeductionConstant.getDeductionFlag receives the row, or
        // null when none was found.
        Map<String, DynamicObject> detailMap = new HashMap<>(serialList.size());
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            DynamicObject[] invoiceBodys = null;
            if (loadDetailSet.contains(entry.getKey())) {
                invoiceBodys = InvoiceQueryService.loadBySerialNo(entry.getKey(), " ", entry.getValue());
            } else {
                invoiceBodys = InvoiceQueryService.queryInvoiceHead(entry.getKey(), " ", entry.getValue());
            }
            for (DynamicObject obj : invoiceBodys) {
                detailMap.put(obj.getString("serial_no"), obj);
            }
        }
        for (DynamicObject obj : mainDynamicObjectsTemp) {
            String serailNo = obj.getString("serial_no");
            String original_state = obj.getString("original_state");
            Map<String, Object> statusValueMap = statusMap.get(serailNo);
            if (statusValueMap == null) {
                statusValueMap = new HashMap<>(4);
            }
            // A serial with no summary gets status 1. The value is stored back so the per-type
            // rows get the same status in the second loop.
            Integer expenseStatus = (Integer) statusValueMap.get("status");
            if (expenseStatus == null) {
                expenseStatus = 1;
                statusValueMap.put("status", expenseStatus);
            }
            obj.set("expense_status", expenseStatus.toString());

            // Below 65 the voucher fields are cleared; at 65 or above they come from the voucher
            // data. A relation status of 65 or more without any voucher gives an empty vouch_no
            // and null dates, because getString(null) returns "" and the map holds no dates.
            if (expenseStatus < 65) {
                obj.set("vouch_no", "");
                obj.set("account_time", null);
                obj.set("account_date", null);
            } else {
                // 增加凭证相关信息到主表
                Set<String> vouchNoSet = (Set<String>) statusValueMap.get("vouchNo");
                obj.set("vouch_no", getString(vouchNoSet));
                obj.set("account_time", statusValueMap.get("accountTime"));
                obj.set("account_date", statusValueMap.get("accountDate"));
            }
            String deductionFlag = (String) statusValueMap.get("deduction_flag");
            String fpyDeductionFlag = DeductionConstant.getDeductionFlag(obj, detailMap.get(serailNo));
            BigDecimal deductionAmount = (BigDecimal) statusValueMap.get("deduction_amount");
            BigDecimal outputAmount = (BigDecimal) statusValueMap.get("output_amount");
            BigDecimal effectiveTaxAmount = (BigDecimal) statusValueMap.get("effective_tax_amount");

            LOGGER.info("修改发票主表，发票流水号: {}, 单据传过来的抵扣标识deductionFlag：{}, fpy计算的抵扣标识：{}", serailNo,
                    deductionFlag, fpyDeductionFlag);

            // fpy判定可抵扣且单据传了抵扣标识时以单据为准，否则取fpy计算的抵扣标识
            if ("1".equals(fpyDeductionFlag) && StringUtils.isNotEmpty(deductionFlag)) {
                obj.set("deduction_flag", deductionFlag);
                InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_BILL_DEDUCTION_FLAG, deductionFlag);
            } else {
                obj.set("deduction_flag", fpyDeductionFlag);
            }
            // 抵扣金额取自单据
            if (deductionAmount != null) {
                obj.set("entry_amount", deductionAmount);
            }

            // 可抵扣且转出金额大于0时更新转出金额
            if (outputAmount != null && "1".equals(fpyDeductionFlag) && outputAmount.compareTo(BigDecimal.ZERO) > 0) {
                obj.set("output_amount", outputAmount);
                // 如果更新了转出金额，插入转出原因
                obj.set("output_reason", statusValueMap.get("output_reason"));
            } else {
                obj.set("output_amount", BigDecimal.ZERO);
                // 如果转出金额为空，转出原因置空
                obj.set("output_reason", "");
            }

            // Null when the serial has no relation rows, which clears expense_time.
            Date create_time = (Date) statusValueMap.get("create_time");
            obj.set("expense_time", create_time);
            Set<String> set = expenNoMap.get(serailNo);

            // 更新主表delete字段，没有报销单关联且满足条件时标记为3
            String delete = "1";
            // The marker defaults to "1". Only saves coming from the invoice-save path keep the
            // invoice's current value. The unused-invoice rule below still overrides either with
            // "3", and the final value goes into the summary so the per-type row gets the same
            // marker.
            if (InvoiceSaveConstant.INVOICE_SAVE_FROM_VALUE.equals(from)) {
                delete = obj.getString("delete");
            }
            if (set == null || set.isEmpty()) {
                obj.set("expense_num", "");
                if (deleteUnused && (expenseStatus <= 1)
                        && StringUtils.isEmpty(obj.getString("resource"))) {
                    delete = "3";
                }
            } else {
                obj.set("expense_num", getString(set));
            }
            obj.set("delete", delete);
            statusValueMap.put("delete", delete);
            // 发票使用组织
            Long invoiceType = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("invoice_type"));
            if (invoiceDtoMap != null) {
                ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                if (dto != null) {
                    // 使用单据传入的值更新原始发票状态
                    if (!"1".equals(original_state) && "1".equals(dto.getOriginalState())) {
                        obj.set("original_state", "1");
                        obj.set("original_time", new Date());
                    }

                    if (StringUtils.isNotEmpty(dto.getInvoiceResource())) {
                        InvoiceSaveService.setExtInfo(obj, InvoiceSaveConstant.EXT_INVOICE_RESOURCE,
                                dto.getInvoiceResource());
                    }

                    Long orgId = DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"));
                    // Only a positive DTO org that differs from the head's org is applied. The tax
                    // org is derived from it only for types that do not need checking, and both
                    // values go into the summary so the per-type row receives them too.
                    if (dto.getOrgId() != null && dto.getOrgId() > 0 && !dto.getOrgId().equals(orgId)) {
                        obj.set("org", dto.getOrgId());
                        statusValueMap.put("org", dto.getOrgId());

                        if (!InputInvoiceTypeEnum.needCheck(invoiceType)) {
                            Long taxOrg = TenantUtils.getTaxOrgId(dto.getOrgId());
                            statusValueMap.put("tax_org", taxOrg);
                            obj.set("tax_org", taxOrg);
                        }

                    }

                    JSONObject extInfo = dto.getExtInfo();
                    // Ext-info keys are applied after the computed fields, so a key naming one of
                    // those fields overrides the computed value.
                    setExtInfo(fields, obj, extInfo);

                }
            }
            String entity = InputInvoiceTypeEnum.getEntity(invoiceType);
            List<String> invoiceList = typeMap.get(entity);
            if (invoiceList == null) {
                invoiceList = new ArrayList<>(4);
            }
            invoiceList.add(serailNo);
            typeMap.put(entity, invoiceList);

            // 抵扣才需要预抵扣目的
            // 如果认证状态为否，将预抵扣目的和有效抵扣税额更新到发票主表
            if ("1".equals(fpyDeductionFlag)) {
                String authenticate_flag = obj.getString("authenticate_flag");

                String preset_deduction_purpose = (String) statusValueMap.get("preset_deduction_purpose");
                if (preset_deduction_purpose == null) {
                    preset_deduction_purpose = "";
                }

                boolean isTransportTypes = Arrays.asList(InputInvoiceTypeEnum.getTransportTypes()).contains(invoiceType);
                String transportDeduction = obj.getString("transport_deduction");
                if (isTransportTypes && "0".equals(transportDeduction)) {
                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                            && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }
                } else if ("0".equals(authenticate_flag)) {// 否
                    obj.set("deduction_purpose", preset_deduction_purpose);

                    if (effectiveTaxAmount != null && effectiveTaxAmount.compareTo(BigDecimal.ZERO) > 0
                            && isTransportTypes) {
                        obj.set("effective_tax_amount", effectiveTaxAmount);
                    }

                    // 预抵扣目的为2时更新不抵扣类型
                    if ("2".equals(preset_deduction_purpose) && statusValueMap.containsKey("not_deductible_type")) {
                        obj.set("not_deductible_type", (String) statusValueMap.get("not_deductible_type"));
                    }
                }
                obj.set("preset_deduction_purpose", preset_deduction_purpose);
            }

            // Stores the summary for every head, including those that had none. The per-type loop
            // reads it without a null check.
            statusMap.put(serailNo, statusValueMap);
            // 更新修改时间
            obj.set("modifytime", new Date());

            service.setMainInvoiceInfo(obj);
        }

        // Writes the per-type rows. Serials without a loaded row are skipped, and the field map
        // for setExtInfo is built once per entity from the first row's properties.
        for (Map.Entry<String, List<String>> entry : typeMap.entrySet()) {
            List<String> bodySerials = entry.getValue();
            List<DynamicObject> invoiceBodys = new ArrayList<>(bodySerials.size());
            int i = 0;
            Map<String, IDataEntityProperty> bodyFields = null;
            for (String serailNo : bodySerials) {
                DynamicObject body = detailMap.get(serailNo);
                if (body == null) {
                    continue;
                }
                if (bodyFields == null) {
                    bodyFields = new HashMap<>(16);
                    DataEntityPropertyCollection mainPros = body.getDataEntityType().getProperties();
                    for (IDataEntityProperty property : mainPros) {
                        bodyFields.put(property.getName(), property);
                    }
                }
                Map<String, Object> statusValueMap = statusMap.get(serailNo);
                Object org = statusValueMap.get("org");
                if (org != null) {
                    body.set("org", statusValueMap.get("org"));
                }
                Object taxOrg = statusValueMap.get("tax_org");
                if (taxOrg != null) {
                    body.set("tax_org", taxOrg);
                }
                // Copies the delete marker and, further down, the status chosen for the head, so
                // the head and per-type rows agree.
                body.set("delete", statusValueMap.get("delete"));
                if (invoiceDtoMap != null) {
                    ExpenseInvoiceDTO dto = invoiceDtoMap.get(serailNo);
                    if (dto != null) {
                        setExtInfo(bodyFields, body, dto.getExtInfo());
                    }
                }
                // 更新修改时间
                body.set("modifytime", new Date());
                Object status = statusValueMap.get("status");
                if (status != null) {
                    body.set("expense_status", status);
                }
                invoiceBodys.add(body);
            }
            // Entities loaded with full detail are written with save, which covers their detail
            // collections. Head-only entities use update. The rim_invoice heads are updated last.
            if (invoiceBodys.size() > 0) {
                // 加载了明细的用save，其余用update
                if (loadDetailSet.contains(entry.getKey())) {
                    SaveServiceHelper.save(invoiceBodys.toArray(new DynamicObject[0]));
                } else {
                    SaveServiceHelper.update(invoiceBodys.toArray(new DynamicObject[0]));
                }

            }
        }

        SaveServiceHelper.update(mainDynamicObjectsTemp);
    }

    /**
     * Copies each ext-info key that names a field of the target. Basedata fields get a long,
     * decimal fields a BigDecimal, datetime fields a Date, and all others a string. Unknown keys
     * are ignored, and a null extInfo does nothing.
     */
    private void setExtInfo(Map<String, IDataEntityProperty> fields, DynamicObject obj, JSONObject extInfo) {
        if (extInfo != null) {
            Set<String> keySet = extInfo.keySet();
            Iterator<String> it = keySet.iterator();
            while (it.hasNext()) {
                String key = it.next();
                IDataEntityProperty property = fields.get(key);
                if (property != null) {
                    if (property instanceof BasedataProp) {
                        obj.set(key, extInfo.getLong(key));
                    } else if (property instanceof DecimalProp) {
                        obj.set(key, extInfo.getBigDecimal(key));
                    } else if (property instanceof DateTimeProp) {
                        obj.set(key, extInfo.getDate(key));
                    } else {
                        obj.set(key, extInfo.getString(key));
                    }
                }
            }
        }
    }

    /**
     * Joins the set with commas and keeps at most 450 characters; a null set gives "". Set order
     * is not defined, so the numbers that survive a cut can vary between calls.
     */
    private String getString(Set<String> set) {
        if (set == null) {
            return "";
        }
        // 总长度截取前450个字符
        String num = String.join(",", set);
        if (num.length() > 450) {
            return num.substring(0, 450);
        }
        return num;
    }

    /**
     * 根据报销单删除关联
     * 
     * @param param
     */
    public void delete(ExpenseDTO param) {
        // Removes all of the bill's relations and, with deleteAll, its rim_expense row, attachment
        // links and attachment cache, then recomputes the affected invoices. When the bill had no
        // relations, deleteExpense returns null and deletes nothing, not even the bill row. The
        // callback still fires, with a null list.
        List<String> delteSerialList = deleteExpense(param, true);
        if (!CollectionUtils.isEmpty(delteSerialList)) {
            updateInvoiceMain(delteSerialList, null);
        }
        saveCallBack("delete", param, null, delteSerialList);
    }

    /**
     * 根据状态转int，报销单状态是字符串，为空时取1
     * 
     * @param status
     * @return
     */
    private Integer getStausInteger(String status) {
        // A null or blank status counts as 1. Otherwise the trimmed text is parsed, so a
        // non-numeric status throws NumberFormatException.
        if (status == null || "".equals(status.trim())) {
            return Integer.parseInt("1");
        } else {
            return Integer.parseInt(status.trim());
        }
    }

    /**
     * 新增或修改报销单，并新增报销单-发票关联关系
     * 
     * @param param
     */
    private void newExpense(ExpenseDTO param, List<String> serialList) {
        // 新增或修改报销单
        QFilter idfilter = new QFilter("expense_id", "=", param.getExpenseId());
        // Upserts the bill row. It matches on expense id plus entity, or on resource when there is
        // no entity, so the same expense id under another entity is a different bill.
        if (!StringUtils.isEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter("entityid", "=", param.getEntityId()));
        } else if (!StringUtils.isEmpty(param.getResource())) {
            idfilter = idfilter.and(new QFilter("resource", "=", param.getResource()));
        }
        // Reads at most five keys and keeps the first. The duplicate delete uses the filter rather
        // than these keys, so every other matching bill is removed, however many there are.
        List<Object> list = QueryServiceHelper.queryPrimaryKeys("rim_expense", new QFilter[] {idfilter}, "id", 5);
        DynamicObject expenseObject = null;
        if (!CollectionUtils.isEmpty(list)) {
            Object pk = list.get(0);
            if (list.size() > 1) {
                QFilter pkfilter = new QFilter("id", "!=", pk);
                // 删除重复报销单
                DeleteServiceHelper.delete("rim_expense", new QFilter[] {idfilter, pkfilter});
            }
            expenseObject = BusinessDataServiceHelper.loadSingle(pk, "rim_expense");
            // An existing bill keeps its create_time. Every other field is overwritten from the
            // DTO, including nulls.
            expenseObject.set("update_time", new Date());
        } else {
            expenseObject = BusinessDataServiceHelper.newDynamicObject("rim_expense");
            expenseObject.set("create_time", new Date());
            expenseObject.set("update_time", new Date());
        }
        expenseObject.set("expense_num", param.getExpenseNum());
        expenseObject.set("expense_id", param.getExpenseId());
        expenseObject.set("expense_type", param.getExpenseType());
        expenseObject.set("status", param.getStatus());
        expenseObject.set("resource", param.getResource());
        expenseObject.set("entityid", param.getEntityId());
        expenseObject.set("view_page", param.getViewPage());
        expenseObject.set("creator_id", param.getBillUser());
        expenseObject.set("creator_name", param.getCreatorName());
        expenseObject.set("remark", param.getRemark());
        expenseObject.set("expense_time", param.getExpenseTime());
        expenseObject.set("orgid", param.getOrgId());
        expenseObject.set("batch", param.getBatch());
        SaveServiceHelper.save(new DynamicObject[] {expenseObject});

        // 新增报销单-发票关联关系
        if (serialList != null && serialList.size() > 0) {
            newExpenseRelation(param, serialList);
        }
    }

    /**
     * Creates one relation row per distinct requested serial that exists in rim_invoice for this
     * tenant. Unknown serials and repeats of a serial are skipped, so the first DTO for a serial
     * wins. Voucher entries are added for the saved serials before the relation rows themselves
     * are saved.
     */
    private void newExpenseRelation(ExpenseDTO param, List<String> serialList) {
        QFilter tenantFilter = new QFilter("tenant_no", "=", TenantUtils.getTenantNo());
        QFilter serialFilter = new QFilter("serial_no", "in", serialList);
        DynamicObjectCollection collection = QueryServiceHelper.query("rim_invoice",
                "id,check_status,total_amount,total_tax_amount,serial_no",
                new QFilter[] {tenantFilter, serialFilter});
        Map<String, DynamicObject> serialMap = new HashMap<>(collection.size());
        for (DynamicObject dynamicObject : collection) {
            serialMap.put(dynamicObject.getString("serial_no"), dynamicObject);
        }

        List<ExpenseInvoiceDTO> invoiceList = param.getInvoiceList();

        List<DynamicObject> relaitonList = new ArrayList<>(invoiceList.size());
        Set<String> savedSerialNo = new HashSet<>(invoiceList.size());
        for (ExpenseInvoiceDTO invoiceDto : invoiceList) {
            if (CollectionUtils.isEmpty(savedSerialNo) || !savedSerialNo.contains(invoiceDto.getSerialNo())) {
                DynamicObject dynamicObject = serialMap.get(invoiceDto.getSerialNo());
                if (dynamicObject != null) {
                    DynamicObject relationObject =
                            BusinessDataServiceHelper.newDynamicObject("rim_expense_relation");

                    relationObject.set("serial_no", invoiceDto.getSerialNo());
                    relationObject.set("expense_num", param.getExpenseNum());
                    relationObject.set("expense_id", param.getExpenseId());
                    relationObject.set("entityid", param.getEntityId());
                    relationObject.set("view_page", param.getViewPage());
                    relationObject.set("expense_type", param.getExpenseType());
                    relationObject.set("status", param.getStatus());
                    relationObject.set("resource", param.getResource());
                    relationObject.set("create_time", new Date());

                    // 添加发票的转出金额、转出原因、抵扣状态
                    relationObject.set("output_amount", invoiceDto.getOutputAmount());
                    // The output reason is taken from the DTO's remark. The relation also stores
                    // the bill's reimbursing-application id.
                    relationObject.set("output_reason", invoiceDto.getRemark());
                    relationObject.set("deduction_flag", invoiceDto.getDeductionFlag());
                    relationObject.set("deduction_amount", BigDecimal.ZERO);
                    relationObject.set("effective_tax_amount", BigDecimal.ZERO);

                    // 添加报销单与报销申请关联关系
                    relationObject.set("reimbursingid", param.getReimbursingId());

                    // 预抵扣目的与不抵扣类型
                    relationObject.set("preset_deduction_purpose", invoiceDto.getDeductionPurpose());
                    relationObject.set("not_deductible_type", invoiceDto.getNotDeductibleType());

                    // 未传抵扣金额时取发票税额
                    if (invoiceDto.getDeductionAmount() != null) {
                        relationObject.set("deduction_amount", invoiceDto.getDeductionAmount());
                    } else {
                        relationObject.set("deduction_amount", dynamicObject.get("total_tax_amount"));
                    }
                    // 有效抵扣
                    if (invoiceDto.getEffectiveTaxAmount() != null) {
                        relationObject.set("effective_tax_amount", invoiceDto.getEffectiveTaxAmount());
                    }
                    // 报销金额
                    if (invoiceDto.getExpenseAmount() != null) {
                        relationObject.set("expense_amount", invoiceDto.getExpenseAmount());
                    } else {
                        relationObject.set("expense_amount", dynamicObject.get("total_amount"));
                    }
                    // 发票校验状态
                    relationObject.set("check_status", dynamicObject.get("check_status"));

                    relaitonList.add(relationObject);
                    savedSerialNo.add(invoiceDto.getSerialNo());
                }
            }
        }

        saveInvoiceReimEntry(savedSerialNo, param);
        SaveServiceHelper.save(relaitonList.toArray(new DynamicObject[relaitonList.size()]));
    }

    /**
     * 根据参数删除关联关系&报销单
     * 
     * @param param
     * @param deleteAll
     */
    public List<String> deleteExpense(ExpenseDTO param, boolean deleteAll) {
        // Finds the bill's relation rows with the shared identity filter, deletes them with their
        // pending voucher entries, and returns their serials, or null when there were none. The
        // serial list can hold a serial more than once if the bill had duplicate relation rows.
        QFilter idfilter =
                getExpenseRelationQFilter(param, "expense_id", "entityid", "resource");

        DynamicObjectCollection collection = QueryServiceHelper.query("rim_expense_relation",
                "id,expense_num,expense_id,status,resource,serial_no", new QFilter[] {idfilter});

        List<String> delteSerialList = new ArrayList<>(collection.size());
        List<Object> pkList = new ArrayList<>(collection.size());
        for (DynamicObject obj : collection) {
            String serialNo = obj.getString("serial_no");
            pkList.add(obj.get("id"));
            delteSerialList.add(serialNo);
        }

        // 如果报销单已经有关联关系则删除
        if (pkList != null && !pkList.isEmpty()) {
            // 删除关联关系
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_expense_relation"),
                    pkList.toArray());

            // 处理凭证-发票关联附加分录删除
            deleteInvoiceReimEntry(delteSerialList, param);

            // Only reached when relations existed. The rim_expense delete reuses the relation
            // filter's field names, so rim_expense must have expense_id, entityid and resource
            // fields.
            if (deleteAll) {
                // 删除报销单
                DeleteServiceHelper.delete("rim_expense", idfilter.toArray());
                deleteInvoiceAttach(delteSerialList, param.getExpenseId());
                // 清除对应附件缓存
                AttachQueryService attachQueryService = new AttachQueryService();
                attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
            }
            return delteSerialList;
        } else {
            return null;
        }
    }

    /**
     * 报销单保存/更新附件关联关系
     * 
     * @param param
     */
    private void saveAttachmentRelation(ExpenseDTO param) {

        // Links attachments to the bill. With isUpdateAttachRelation set, updateAttachmentRelation
        // is used instead. Otherwise the attachments come from the stored list for this bill, else
        // from the original bill's list, else from the request's attachDTOList. The stored list is
        // logged before any change.
        AttachQueryService attachQueryService = new AttachQueryService();

        if (param == null) {
            LOGGER.info("请求参数param为空");
            return;
        }

        // 判断是否更新关联关系为附件替换
        if (param.isUpdateAttachRelation()) {
            updateAttachmentRelation(param);
            return;
        }

        String expenseId = param.getExpenseId();

        // 报销单附件
        JSONArray invoiceAttachArray =
                attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), false);
        // The original bill's attachments are used only when this bill has none of its own.
        // useOriginal then makes the original's cache refresh at the end.
        boolean useOriginal = false;
        if (StringUtils.isNotEmpty(param.getOriginalId())
                && (invoiceAttachArray == null || invoiceAttachArray.isEmpty())) {
            // 有原单信息时，取原单的附件
            invoiceAttachArray = attachQueryService.queryFpzsAttach(param.getOriginalId(), param.getOriginalType(),
                    param.getResource(), false);
            useOriginal = true;
        }

        // 报销单附件操作记录
        if (invoiceAttachArray != null) {
            InvoiceLog.insertExpenseLog(
                    ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common"),
                    param.getExpenseId(), param.getExpenseNum(), invoiceAttachArray.toJSONString());
        }

        // 判断是否删除关联关系
        if (param.isDeleteAttachRelation()) {
            // 先删除该报销单所有附件关系
            LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
            QFilter billFilter = new QFilter("expense_id", "=", expenseId);
            DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());
        }

        // 如果相关联的报销单附件为空，则根据请求拼接的发票附件，去构造
        if (invoiceAttachArray == null || invoiceAttachArray.isEmpty()) {
            List<ExpenseAttachDTO> attachDTOList = param.getAttachDTOList();

            if (!CollectionUtils.isEmpty(attachDTOList)) {

                /*
                 * 先进入批处理，查询数据库中附件信息：附件id，附件编号，附件地址 防止后续再一条一条查询
                 */
                Set<String> attachNoList = new HashSet<>(8);
                // Attachment ids are converted with transDecimal, and ids that convert to zero or
                // less are ignored. Attachment numbers are gathered into a set, but that set is
                // not used later in this method.
                Set<Long> attachIdList = new HashSet<>(8);
                for (ExpenseAttachDTO attDto : param.getAttachDTOList()) {
                    attachNoList.add(attDto.getAttachNo());
                    Long attachId = BigDecimalUtil.transDecimal(attDto.getAttachId()).longValue();
                    if (attachId > 0) {
                        attachIdList.add(attachId);
                    }
                }
                // 批量查询附件,根据附件主键查询
                if (!attachIdList.isEmpty()) {
                    DynamicObjectCollection collect =
                            QueryServiceHelper.query("rim_attach", "id", new QFilter("id", "in", attachIdList).toArray());
                    Set<Long> existsAttachIds = new HashSet<>(collect.size());
                    for (DynamicObject obj : collect) {
                        existsAttachIds.add(obj.getLong("id"));
                    }
                    List<DynamicObject> newAttachList = new ArrayList<>(attachIdList.size());
                    for (ExpenseAttachDTO attachDTO : param.getAttachDTOList()) {

                        Long attachId = BigDecimalUtil.transDecimal(attachDTO.getAttachId()).longValue();
                        // existsAttachIds.add is true only for an id that is neither in rim_attach
                        // nor seen earlier in this request. Each missing id is therefore created
                        // once, with the request's id as primary key and a new random attach_no.
                        if (attachId > 0 && existsAttachIds.add(attachId)) {
                            // 新增附件
                            DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                            String attachNo = UUID.randomUUID();
                            needSaveAttach.set("id", attachId);
                            needSaveAttach.set("attach_no", attachNo);
                            needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                            needSaveAttach.set("attach_name", attachDTO.getAttachName());
                            needSaveAttach.set("attach_type", attachDTO.getAttachType());
                            needSaveAttach.set("remark", attachDTO.getAttachRemark());
                            needSaveAttach.set("snapshot_url", attachDTO.getSnapshotUrl());
                            needSaveAttach.set("original_name", attachDTO.getOriginalFileName());
                            needSaveAttach.set("file_extension", attachDTO.getFileExtension());
                            needSaveAttach.set("attach_category",
                                    BigDecimalUtil.transDecimal(attachDTO.getAttachCategory()));
                            needSaveAttach.set("create_time", new Date());
                            needSaveAttach.set("update_time", new Date());
                            newAttachList.add(needSaveAttach);
                        }
                    }
                    if (!newAttachList.isEmpty()) {
                        SaveServiceHelper.save(newAttachList.toArray(new DynamicObject[] {}));
                    }
                }

                // Entries with neither id nor number are skipped. A missing id is looked up by
                // attach_no, the entry is skipped when no attachment has that number, and a found
                // id is written back into the DTO.
                invoiceAttachArray = new JSONArray();
                for (ExpenseAttachDTO dto : attachDTOList) {
                    if (StringUtils.isEmpty(dto.getAttachId()) && StringUtils.isEmpty(dto.getAttachNo())) {
                        continue;
                    }
                    if (StringUtils.isEmpty(dto.getAttachId())) {
                        QFilter filter = new QFilter("attach_no", "=", dto.getAttachNo());
                        DynamicObject dy = QueryServiceHelper.queryOne("rim_attach", "id", new QFilter[] {filter});
                        if (null == dy) {
                            continue;
                        } else {
                            dto.setAttachId(String.valueOf(dy.get("id")));
                        }
                    }
                    JSONObject dataJson = new JSONObject();
                    dataJson.put("attachId", dto.getAttachId());
                    dataJson.put("attachUrl", dto.getAttachUrl());
                    dataJson.put("attachType", dto.getAttachType());
                    dataJson.put("attachNo", dto.getAttachNo());
                    dataJson.put("attachName", dto.getAttachName());
                    dataJson.put("remark", dto.getAttachRemark());
                    dataJson.put("serialNo", dto.getSerialNo());
                    invoiceAttachArray.add(dataJson);
                }
            }

            // 如果新增的附件附件信息为空，不进行处理
            if (invoiceAttachArray == null || invoiceAttachArray.isEmpty()) {
                return;
            }
        }

        LOGGER.info("开始删除报销单和附件的关联关系...,报销单id" + expenseId);

        List<DynamicObject> dynamicObjects = new ArrayList<>(8);
        List<String> attachIdList = new ArrayList<>(8);
        // Each entry becomes a link of type 2 when it carries an invoice serial, stored as
        // relation_id, and type 1 otherwise.
        for (int i = 0; i < invoiceAttachArray.size(); i++) {
            JSONObject attach = invoiceAttachArray.getJSONObject(i);

            DynamicObject item =
                    BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
            String serialNo = attach.getString("serialNo");

            String attachId = attach.getString("attachId");
            attachIdList.add(attachId);
            item.set("relation_type", 1);
            if (!StringUtils.isEmpty(serialNo)) {
                item.set("relation_type", 2);
            }
            item.set("attach_id", attachId);
            // 新的附件关联上相应的发票和报销单
            item.set("expense_id", expenseId);
            item.set("relation_id", serialNo);

            dynamicObjects.add(item);
        }

        // 先删除报销单与这些附件的关联关系
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        QFilter idFilter = new QFilter("attach_id", "in", attachIdList);
        DeleteServiceHelper.delete("rim_attach_relation", new QFilter[] {billFilter, idFilter});

        // 存入新的关系，新的附件关联上相应的发票和报销单，无论新附件是存在还是不存在
        if (!CollectionUtils.isEmpty(dynamicObjects)) {
            SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[dynamicObjects.size()]));
        }

        // 重新设置缓存数据
        LOGGER.info("保存成功开始删除附件数据缓存：CACHE_INVOICE_ATTACH" + expenseId);

        // The bill's attachment cache is refreshed, and so is the original bill's when its
        // attachments were used.
        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        if (useOriginal) {
            attachQueryService.cacheFpzsAttach(param.getOriginalId(), param.getOriginalType(), param.getResource(), null);
        }
        return;
    }

    /**
     * 附件替换时只更新关联关系表，不新增修改附件
     * 
     * @param param
     */
    private void updateAttachmentRelation(ExpenseDTO param) {

        // Only relinks attachments that were already linked: a null request list returns without
        // change. The stored list is read before every link of the bill is deleted.
        if (param.getAttachDTOList() == null) {
            LOGGER.info("附件信息为空");
            return;
        }

        String expenseId = param.getExpenseId();

        AttachQueryService attachQueryService = new AttachQueryService();
        // 报销单附件
        JSONArray attachRelationArray =
                attachQueryService.queryFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), true);

        // 报销单附件操作记录
        if (attachRelationArray != null) {
            InvoiceLog.insertExpenseLog(
                    ResManager.loadKDString("附件缓存", "ExpenseService_3", "imc-rim-common"),
                    param.getExpenseId(), param.getExpenseNum(), attachRelationArray.toJSONString());
        }

        // 先删除该报销单所有附件关系
        LOGGER.info("开始删除原有单据所有附件关系。[{}]", expenseId);
        QFilter billFilter = new QFilter("expense_id", "=", expenseId);
        DeleteServiceHelper.delete("rim_attach_relation", billFilter.toArray());

        // 更新后的附件信息
        Set<String> attachNoList =
                param.getAttachDTOList().stream().map(ExpenseAttachDTO::getAttachNo).collect(Collectors.toSet());
        List<DynamicObject> attachRelationList = new ArrayList<>(8);

        // For each old attachment whose number (attachNo_1, else attachNo) is in the request, one
        // link is re-created with the same id and serial. Request entries not already linked are
        // not added, so an empty request list leaves the bill with no links.
        if (attachRelationArray == null) {
            attachRelationArray = new JSONArray();
        }
        for (int i = 0; i < attachRelationArray.size(); i++) {

            JSONObject attach = attachRelationArray.getJSONObject(i);
            String attachNo = attach.getString("attachNo_1");
            if (StringUtils.isBlank(attachNo)) {
                attachNo = attach.getString("attachNo");
            }
            String attachId = attach.getString("attachId");
            // 更新附件信息中包含此报销单附件时重建关联关系
            if (attachNoList.contains(attachNo)) {

                DynamicObject item =
                        BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
                String serialNo = attach.getString("serialNo");

                item.set("relation_type", 1);

                if (!StringUtils.isEmpty(serialNo)) {
                    item.set("relation_type", 2);
                }
                item.set("attach_id", attachId);
                // 新的附件关联上相应的发票和报销单
                item.set("expense_id", expenseId);
                item.set("relation_id", serialNo);

                attachRelationList.add(item);
            }
        }

        // 存入新的关系
        if (!CollectionUtils.isEmpty(attachRelationList)) {
            SaveServiceHelper.save(attachRelationList.toArray(new DynamicObject[attachRelationList.size()]));
        }

        // 重新设置缓存数据
        LOGGER.info("保存成功开始删除附件数据缓存：CACHE_INVOICE_ATTACH" + expenseId);

        attachQueryService.cacheFpzsAttach(param.getExpenseId(), param.getEntityId(), param.getResource(), null);
        return;
    }

    /**
     * 新增或替换报销单封面
     * 
     * @param billExpense
     * @return
     */
    private JSONObject saveCoverRelation(ExpenseDTO billExpense) {

        // A blank expense id throws PARAM_NULL. An empty cover list changes nothing. Otherwise the
        // old covers and their links are deleted and new ones are created, and the result is
        // always the success object, whatever the deletes returned.
        String expenseId = billExpense.getExpenseId();

        if (StringUtils.isBlank(expenseId)) {
            throw new MsgException(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        if (!CollectionUtils.isEmpty(coverDTOList)) {
            QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
            DynamicObjectCollection coverRelationObjs = QueryServiceHelper.query("rim_cover_relation",
                    "cover_id", coverFilter.toArray());

            if (CollectionUtils.isEmpty(coverRelationObjs)) {
                newCoverAndRelation(billExpense);
            } else {
                // 该报销单有封面，且封面需要更新
                List<Long> coverIds = new ArrayList<>();
                for (DynamicObject dynamicObject : coverRelationObjs) {
                    if (ObjectUtils.isEmpty(dynamicObject)) {
                        continue;
                    }
                    coverIds.add(dynamicObject.getLong("cover_id"));
                }

                // 删除原有封面
                if (!CollectionUtils.isEmpty(coverIds)) {
                    deleteCover(coverIds);
                }
                // 删除原有报销单和封面的关联关系
                deleteCoverRelation(billExpense.getExpenseId());

                // 保存现有封面和关联关系
                newCoverAndRelation(billExpense);
            }
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 保存附件
     * 
     * @param billExpense
     * @return
     */
    private JSONArray newAttach(ExpenseDTO billExpense) {
        // Creates rim_attach rows only for DTOs without an attach number, storing a SHA-256 of the
        // file read from the attachment service and the current user id parsed from
        // RequestContext. Returns the saved rows as JSON with the create time formatted as
        // yyyy-MM-dd HH:mm:ss.
        JSONArray attachCacheArray = new JSONArray();
        List<ExpenseAttachDTO> attachDTOList = billExpense.getAttachDTOList();
        if (CollectionUtils.isEmpty(attachDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return attachCacheArray;
        }
        // 获取需要保存的附件
        DynamicObject[] needSaveAttachs = new DynamicObject[attachDTOList.size()];
        Long userId = Long.parseLong(RequestContext.get().getUserId());
        int i = 0;
        for (ExpenseAttachDTO attachDTO : attachDTOList) {
            if (StringUtils.isEmpty(attachDTO.getAttachNo())) {
                // 新增附件
                DynamicObject needSaveAttach = BusinessDataServiceHelper.newDynamicObject("rim_attach");
                String attachNo = UUID.randomUUID();
                needSaveAttach.set("attach_no", attachNo);
                needSaveAttach.set("attach_url", attachDTO.getAttachUrl());
                needSaveAttach.set("attach_name", attachDTO.getAttachName());
                needSaveAttach.set("attach_type", attachDTO.getAttachType());
                needSaveAttach.set("remark", attachDTO.getAttachRemark());
                FileService service = FileServiceFactory.getAttachmentFileService();
                InputStream fileInputStream = service.getInputStream(attachDTO.getAttachUrl());
                String attachHash = FileUtils.getSHA256(fileInputStream);
                needSaveAttach.set("attach_hash_value", attachHash);
                needSaveAttach.set("user", userId);
                needSaveAttach.set("create_time", new Date());
                needSaveAttach.set("update_time", new Date());
                needSaveAttachs[i++] = needSaveAttach;
            }
        }
        // 批量保存数据
        if (ArrayUtils.isEmpty(needSaveAttachs)) {
            LOGGER.info("附件数据为空，无法保存");
            return attachCacheArray;
        }
        DynamicObject[] attachSaveResult = (DynamicObject[]) SaveServiceHelper.save(needSaveAttachs);

        for (DynamicObject att : attachSaveResult) {
            JSONObject dataJson = new JSONObject();
            dataJson.put("attachId", att.get("id"));
            dataJson.put("attachUrl", att.get("attach_url"));
            dataJson.put("attachType", att.get("attach_type"));
            dataJson.put("attachNo", att.get("attach_no"));
            dataJson.put("attachName", att.get("attach_name"));
            dataJson.put("remark", att.get("remark"));
            dataJson.put("attachSize", att.get("size"));
            dataJson.put("createTime", DateUtils.format(att.getDate("create_time"),
                    "yyyy-MM-dd HH:mm:ss"));
            attachCacheArray.add(dataJson);
        }
        return attachCacheArray;
    }

    /**
     * 新增封面和报销单-封面关联关系
     * 
     * @param billExpense
     */
    private void newCoverAndRelation(ExpenseDTO billExpense) {

        // Saves one rim_cover per DTO and then one link per saved cover. A local URL is stored as
        // it is. Otherwise base64 content is uploaded under the cover directory as
        // resource/entity_expenseId/coverNo, with .pdf for file type 1 and .jpg for any other
        // type. A DTO with neither source is still saved, with a null URL and snapshot.
        List<ExpenseCoverDTO> coverDTOList = billExpense.getCoverDTOList();
        if (CollectionUtils.isEmpty(coverDTOList)) {
            LOGGER.info("封面数据内容为空，不需要保存");
            return;
        }

        String expenseId = billExpense.getExpenseId();

        // 保存封面
        int i = 0;
        DynamicObject[] needSaveCovers = new DynamicObject[coverDTOList.size()];
        DynamicObject[] needSaveCoverRelations = new DynamicObject[coverDTOList.size()];
        for (ExpenseCoverDTO coverDTO : coverDTOList) {
            String localUrl = coverDTO.getLocalUrl();
            String savePath = null;
            String snapshotUrl = null;
            if (StringUtils.isEmpty(localUrl)) {
                if (StringUtils.isEmpty(coverDTO.getBase64())) {
                    LOGGER.info("封面文件为空:" + coverDTO.getCoverNo());
                } else {
                    if (1 == coverDTO.getFileType()) {
                        savePath = FileUploadUtils.uploadBase64(
                                resolveCoverPath(FileUploadUtils.getInvoiceDir("cover"), billExpense.getResource() + "/"
                                        + billExpense.getEntityId() + "_" + expenseId + "/" + coverDTO.getCoverNo()
                                        + ".pdf"),
                                coverDTO.getCoverNo() + ".pdf", coverDTO.getBase64());
                        // 将pdf转换为快照截图url
                        snapshotUrl = getCoverSnapshotUrlByBase64(coverDTO.getBase64());
                    } else {
                        savePath = FileUploadUtils.uploadBase64(
                                resolveCoverPath(FileUploadUtils.getInvoiceDir("cover"), billExpense.getResource() + "/"
                                        + billExpense.getEntityId() + "_" + expenseId + "/" + coverDTO.getCoverNo()
                                        + ".jpg"),
                                coverDTO.getCoverNo() + ".jpg", coverDTO.getBase64());
                        // 如果封面类型是图片，将图片路径作为快照截图
                        snapshotUrl = savePath;
                    }
                }
            }
            // 保存封面数据

            DynamicObject needSaveCover = BusinessDataServiceHelper.newDynamicObject("rim_cover");
            needSaveCover.set("cover_no", coverDTO.getCoverNo());
            // An empty file type is stored as cover type "1".
            if (!ObjectUtils.isEmpty(coverDTO.getFileType())) {
                needSaveCover.set("cover_type", coverDTO.getFileType());
            } else {
                needSaveCover.set("cover_type", "1");
            }
            needSaveCover.set("cover_url", StringUtils.isNotEmpty(localUrl) ? localUrl : savePath);
            needSaveCover.set("create_time", new Date());
            needSaveCover.set("update_time", new Date());
            needSaveCover.set("snapshot_url", snapshotUrl);
            needSaveCover.set("resource", billExpense.getResource());
            needSaveCovers[i++] = needSaveCover;
        }

        if (ArrayUtils.isEmpty(needSaveCovers)) {
            LOGGER.info("封面数据为空，无法保存");
            return;
        }

        Object[] coverSaveResult = SaveServiceHelper.save(needSaveCovers);

        if (ArrayUtils.isEmpty(coverSaveResult)) {
            return;
        }

        int j = 0;
        // 保存报销单和封面的关联关系
        for (Object obj : coverSaveResult) {
            if (!ObjectUtils.isEmpty(obj)) {
                DynamicObject needSaveCoverRelation =
                        BusinessDataServiceHelper.newDynamicObject("rim_cover_relation");
                needSaveCoverRelation.set("cover_id", ((DynamicObject) obj).getPkValue());
                needSaveCoverRelation.set("expense_id", expenseId);
                needSaveCoverRelation.set("resource", billExpense.getResource());
                needSaveCoverRelation.set("create_time", new Date());
                needSaveCoverRelations[j++] = needSaveCoverRelation;
            }
        }

        SaveServiceHelper.save(needSaveCoverRelations);
    }

    /**
     * 拼接封面存储路径，相对路径不允许跳出封面目录
     */
    private static String resolveCoverPath(String baseDir, String relativePath) {
        // Splits the relative path on both / and \ and rejects any segment that trims to "..",
        // throwing IllegalArgumentException. So "aws/e1_100/C1.pdf" is accepted and
        // "aws/../C1.pdf" is not. The base is joined to the path with no separator added.
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                throw new IllegalArgumentException("Invalid cover path: " + relativePath);
            }
        }
        return baseDir + relativePath;
    }

    /**
     * 将pdf转换为快照截图url
     *
     * @param coverUrl pdf路径url
     *
     * @return 快照截图后的图片url
     */
    private String getCoverSnapshotUrl(String coverUrl) {
        // Reads the PDF at the URL, converts it to a jpg at scale 1.5, and returns the resulting
        // URL. Any failure is logged and yields an empty string, and the stream is closed in every
        // case.
        InputStream fileInputStream = null;
        String snapshotUrl = "";
        try {
            fileInputStream = FileServiceFactory.getAttachmentFileService().getInputStream(coverUrl);
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            if (streamByte != null) {
                LOGGER.info("byteArray size:{}， coverUrl：{}", streamByte.length, coverUrl);
            } else {
                LOGGER.info("byteArray is empty， coverUrl：{}", coverUrl);
            }
            // 将pdf图片转换为截图url
            snapshotUrl = FileConvertUtils.pdf2image(streamByte, "jpg", 1.5f);
        } catch (Exception e) {
            LOGGER.error("pdf封面生成快照信息错误", e);
        } finally {
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    LOGGER.error("关闭附件流失败", e);
                }
            }
        }
        return snapshotUrl;
    }

    /**
     * Same conversion, taking the base64 content directly. A failure is logged and yields an empty
     * string.
     */
    private String getCoverSnapshotUrlByBase64(String base64) {
        String snapshotUrl = "";
        try {
            // 将pdf图片转换为截图url
            snapshotUrl = FileConvertUtils.pdf2image(base64, "jpg", 1.5f);
        } catch (Exception e) {
            LOGGER.error("pdf封面生成快照信息错误", e);
        }
        return snapshotUrl;
    }

    /**
     * 删除封面
     * 
     * @param coverIds
     * @return
     */
    private JSONObject deleteCover(List<Long> coverIds) {
        // Deletes covers by id and returns error code "1300" when no row was removed.
        // saveCoverRelation ignores the returned object.
        QFilter coverFilter = new QFilter("id", "in", coverIds);
        int deleteSize = DeleteServiceHelper.delete("rim_cover", coverFilter.toArray());

        if (deleteSize <= 0) {
            LOGGER.error("删除报销单和封面关联关系失败，deleteSize:" + deleteSize);
            return ResultContant.createJSONObject("1300",
                    ResManager.loadKDString("删除附件失败", "ExpenseService_0", "imc-rim-common"));
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 删除封面与报销单关联关系
     * 
     * @param expenseId
     * @return
     */
    private JSONObject deleteCoverRelation(String expenseId) {

        // Deletes every cover link of the bill and returns "1300" when none existed.
        // saveCoverRelation ignores the returned object.
        QFilter coverFilter = new QFilter("expense_id", "=", expenseId);
        int billDeleteSize = DeleteServiceHelper.delete("rim_cover_relation", coverFilter.toArray());

        // 删除关联关系
        if (billDeleteSize <= 0) {
            LOGGER.error("删除报销单和封面关联关系失败，deleteSize:" + billDeleteSize);
            return ResultContant.createJSONObject("1300",
                    ResManager.loadKDString("删除报销单和封面关联关系失败", "ExpenseService_1", "imc-rim-common"));
        }

        return ResultContant.createSuccessJSONObject();
    }

    /**
     * 通过条件查询报销单
     * 
     * @param mainFields
     * @param qFilter
     * @return
     */
    public DynamicObjectCollection findByFilter(String mainFields, QFilter qFilter) {
        // Runs a single filter against rim_expense. Callers supply both the field list and the
        // filter.
        return QueryServiceHelper.query("rim_expense", mainFields, new QFilter[] {qFilter});
    }

    /**
     * 查询是否存在报销单-发票关联关系
     * 
     * @param qFilter
     * @return
     */
    public boolean isExitst(QFilter qFilter) {
        return QueryServiceHelper.exists("rim_expense_relation", new QFilter[] {qFilter});
    }

    /* 发票-凭证关联关系处理 */
    private void deleteInvoiceReimEntry(List<String> deletedSerials, ExpenseDTO param) {
        // Runs only for a non-empty list and when dealReimEntry is on. It loads the invoices whose
        // voucher entries match this bill's identity, then removes the entries for this expense id
        // that have no voucher yet. Entries already tied to a voucher are kept.
        if (CollectionUtils.isEmpty(deletedSerials)) {
            return;
        }
        if (!dealReimEntry()) {
            return;
        }
        String selectClumn = "id,reim_expense_id,vouch_vouchid";
        QFilter invoiceFilter = new QFilter("serial_no", "in", deletedSerials);
        QFilter reimFilter = getExpenseRelationQFilter(param, "reimvouchrelation.reim_expense_id",
                "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_resource");
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
                new QFilter[] {invoiceFilter, reimFilter});
        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            // 删除当前报销单的、尚未关联凭证的记录
            relationEntry
                    .removeIf(v -> StringUtils.isBlank(v.getString("vouch_vouchid"))
                            && StringUtils.equals(param.getExpenseId(), v.getString("reim_expense_id")));
        }
        SaveServiceHelper.save(invoiceArr);
    }

    /**
     * On only when the rim_relation config vouch_reim_invoice is exactly "1". Both voucher-entry
     * methods check this first.
     */
    public static boolean dealReimEntry() {
        // 凭证加上报销单标识
        String config = RimConfigUtils.getConfig("rim_relation", "vouch_reim_invoice");
        return StringUtils.equals(config, "1");
    }

    /**
     * For each saved invoice, an existing entry for this bill only has its status updated.
     * Otherwise a new entry is appended with the voucher fields blank. Only the first matching
     * entry is updated.
     */
    private void saveInvoiceReimEntry(Set<String> savedSerialNo, ExpenseDTO param) {
        if (CollectionUtils.isEmpty(savedSerialNo)) {
            return;
        }
        if (!dealReimEntry()) {
            return;
        }
        List<String> listClumn = Lists.newArrayList("id", "reimvouchrelation.reim_resource",
                "reimvouchrelation.reim_entityid", "reimvouchrelation.reim_expense_id",
                "reimvouchrelation.reim_expense_num", "reimvouchrelation.reim_create_time",
                "reimvouchrelation.reim_status", "reimvouchrelation.reim_expense_type",
                "reimvouchrelation.vouch_vouchid", "reimvouchrelation.vouch_vouch_no",
                "reimvouchrelation.vouch_resource", "reimvouchrelation.vouch_account_date",
                "reimvouchrelation.vouch_account_time");
        String selectClumn = listClumn.stream().collect(Collectors.joining(","));
        QFilter invoiceFilter = new QFilter("serial_no", "in", savedSerialNo);
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("rim_invoice", selectClumn,
                new QFilter[] {invoiceFilter});
        for (DynamicObject invoice : invoiceArr) {
            DynamicObjectCollection relationEntry = invoice.getDynamicObjectCollection("reimvouchrelation");
            boolean isCurrentExpenseId = false;
            for (DynamicObject relation : relationEntry) {
                if (isCurrentExpenseId(param, relation)) {
                    // 已有当前报销单记录时只更新报销状态
                    relation.set("reim_status", param.getStatus());
                    isCurrentExpenseId = true;
                    break;
                }
            }
            if (!isCurrentExpenseId) {
                DynamicObject newRelation = getRelation(relationEntry, param);
                relationEntry.add(newRelation);
            }
        }
        SaveServiceHelper.save(invoiceArr);
    }

    /**
     * Blank bill values are stored as a single space. The voucher id is also a space, which is the
     * blank state that deleteInvoiceReimEntry treats as removable.
     */
    private DynamicObject getRelation(DynamicObjectCollection relation, ExpenseDTO param) {
        DynamicObject newRelation = new DynamicObject(relation.getDynamicObjectType());
        newRelation.set("reim_expense_id", StringUtils.defaultIfBlank(param.getExpenseId(), " "));
        newRelation.set("reim_resource", StringUtils.defaultIfBlank(param.getResource(), " "));
        newRelation.set("reim_entityid", StringUtils.defaultIfBlank(param.getEntityId(), " "));
        newRelation.set("reim_expense_num", StringUtils.defaultIfBlank(param.getExpenseNum(), " "));
        newRelation.set("reim_create_time", new Date());
        newRelation.set("reim_status", StringUtils.defaultIfBlank(param.getStatus(), " "));
        newRelation.set("reim_expense_type", StringUtils.defaultIfBlank(param.getExpenseType(), " "));
        newRelation.set("vouch_vouchid", " ");
        newRelation.set("vouch_vouch_no", " ");
        newRelation.set("vouch_resource", " ");
        newRelation.set("vouch_account_date", null);
        newRelation.set("vouch_account_time", null);

        return newRelation;
    }

    /**
     * Builds the bill-identity filter shared by relation and voucher-entry lookups. With an entity
     * and a non-null resource it matches id AND (entity OR resource). With an entity alone it
     * matches id AND entity. With no entity it matches id AND resource, and a null resource is
     * first set to " " on the DTO. For example, id 100, entity e1 and resource " " match rows for
     * bill 100 with entity e1 or with resource " ".
     */
    public QFilter getExpenseRelationQFilter(ExpenseDTO param, String expense_idKey, String entityidKey,
            String resourceKey) {
        QFilter idfilter = new QFilter(expense_idKey, "=", param.getExpenseId());
        if (StringUtils.isNotEmpty(param.getEntityId()) && param.getResource() != null) {
            // 实体id或来源任一匹配即可
            idfilter = idfilter.and(new QFilter(entityidKey, "=", param.getEntityId())
                    .or(new QFilter(resourceKey, "=", param.getResource())));
            return idfilter;
        }
        if (StringUtils.isNotEmpty(param.getEntityId())) {
            idfilter = idfilter.and(new QFilter(entityidKey, "=", param.getEntityId()));
            if (param.getResource() != null) {
                idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));
            }
        } else {
            if (param.getResource() == null) {
                param.setResource(" ");
            }
            idfilter = idfilter.and(new QFilter(resourceKey, "=", param.getResource()));
        }
        return idfilter;
    }

    /**
     * Stricter than the filter: with an entity and a resource, both must match, and two blank
     * resources count as equal. With only an entity, the entity decides. Without an entity, the
     * resource decides, and a null resource is first set to " " on the DTO.
     */
    private boolean isCurrentExpenseId(ExpenseDTO param, DynamicObject relation) {
        String expenseId = relation.getString("reim_expense_id");
        String entityId = relation.getString("reim_entityid");
        String resource = relation.getString("reim_resource");
        if (StringUtils.equals(param.getExpenseId(), expenseId)) {
            if (StringUtils.isNotEmpty(param.getEntityId())) {
                if (param.getResource() != null) {
                    return StringUtils.equals(param.getEntityId(), entityId)
                            && ((StringUtils.isBlank(param.getResource()) && StringUtils.isBlank(resource))
                                    || StringUtils.equals(param.getResource(), resource));
                } else {
                    return StringUtils.equals(param.getEntityId(), entityId);
                }
            } else {
                if (param.getResource() == null) {
                    param.setResource(" ");
                }
                return StringUtils.equals(param.getResource(), resource);
            }
        }
        return false;
    }

    /**
     * 通过发票流水号列表获取报销单ID列表
     *
     * @param serialNos：发票流水号列表
     *
     * @return List：报销单ID列表
     */
    public static List<Object> getBillIds(List<String> serialNos) {
        // A null or empty list gives an empty result. Empty serials are dropped, and the expense
        // ids of all their relations are returned once each, in first-seen order.
        List<Object> billIds = Lists.newArrayList();
        if (serialNos == null || serialNos.size() == 0) {
            return billIds;
        }
        // 发票流水号列表里面不能有空字符串
        List<String> nos = serialNos.stream().filter((i) -> !i.isEmpty()).collect(Collectors.toList());

        // 获取报销单和发票的关联关系：expense_id
        DynamicObjectCollection idCollect = QueryServiceHelper.query("rim_expense_relation", "expense_id",
                new QFilter[] {new QFilter("serial_no", "in", nos)});

        return idCollect.stream().map((o) -> o.get("expense_id")).distinct().collect(Collectors.toList());
    }

    /**
     * 获取当前单据的下游单据，初始化botpBillList列表
     * 
     * @param param
     */
    public void loadBillLinkDownNodes(ExpenseDTO param) {
        // A non-empty list the caller already supplied is kept and no lookup is made.
        if (param.getBotpBillList() != null && param.getBotpBillList().size() > 0) {
            return;
        }
        List<Map<String, String>> botpBillList = loadBillLinkDownNodes(param.getEntityId(), param.getExpenseId());
        param.setBotpBillList(botpBillList);
    }

    /**
     * 查询终点下游报销单据接口（关联关系最下游的节点）
     * 
     * @param entityId
     * @param billId
     * @return
     */
    public List<Map<String, String>> loadBillLinkDownNodes(String entityId, String billId) {
        // Calls CtBillLkServiceHelper.loadBillLinkDownNodes by reflection, passing the tenant,
        // account, entity, a one-element id array and true. The result is read as JSON under the
        // bill id's tnodes, and only nodes whose rowId.mainEntityKey equals this entity are kept.
        // For example, {"100":{"tnodes":{"k":{"rowId":{"billId":"200","mainEntityKey":"e1"}}}}}
        // for entity e1 gives [{billId=200, entityId=e1}]. An empty entity, an id that converts to
        // zero or less, or an entity without metadata gives an empty list. Any failure is logged
        // and returns what was collected.
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        long start = System.currentTimeMillis();
        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        if (!StringUtils.isEmpty(entityId) && id > 0 && MetadataUtil.exists(entityId)) {
            try {
                Long[] ids = new Long[] {};
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method method =
                        helperClass.getMethod("loadBillLinkDownNodes", String.class, String.class, String.class,
                                ids.getClass(), boolean.class);
                RequestContext context = RequestContext.get();
                Object obj = method.invoke(null, context.getTenantId(), context.getAccountId(), entityId,
                        new Long[] {id}, true);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    if (!result.isEmpty()) {
                        LOGGER.info("下查关联单据{}", json);
                    }
                    JSONObject bb = result.getJSONObject(billId);
                    if (bb != null) {
                        JSONObject tNodes = bb.getJSONObject("tnodes");
                        if (tNodes != null) {
                            for (Map.Entry<String, Object> entry : tNodes.entrySet()) {
                                JSONObject rowIdObject = tNodes.getJSONObject(entry.getKey());
                                if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                    JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                    if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                        Map<String, String> resultMap = new HashMap<>(2);
                                        resultMap.put("billId", rowId.getString("billId"));
                                        resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                        botpBillList.add(resultMap);
                                    }
                                }
                            }
                        }
                    }
                }
                LOGGER.info("下查关联单据[{},{}],关联单据:{}耗时{}", entityId, billId, botpBillList,
                        System.currentTimeMillis() - start);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                // 反射调用接口失败
                LOGGER.info("下查关联单据失败1:" + e);
            } catch (Throwable e) {
                LOGGER.info("下查关联单据失败2:" + e);
            }

        }
        return botpBillList;
    }

    /**
     * 查询终点上游报销单据接口（关联关系最上游的节点）非树状结构
     *
     * @param entityId
     * @param billId
     * @return 上游单据列表
     */
    public List<Map<String, String>> loadBillLinkUpNodes(String entityId, String billId) {
        // Mirrors the downstream lookup through loadBillLinkUpNodes, reading snodes instead of
        // tnodes. It keeps only the upstream nodes of the same entity, and any failure leaves the
        // list collected so far.
        long start = System.currentTimeMillis();
        Long id = BigDecimalUtil.transDecimal(billId).longValue();
        List<Map<String, String>> botpBillList = new ArrayList<>(4);
        if (!StringUtils.isEmpty(entityId) && id > 0 && MetadataUtil.exists(entityId)) {
            try {
                Long[] ids = new Long[] {};
                Class<?> helperClass = Class.forName("kd.bos.service.ctbotp.service.CtBillLkServiceHelper");
                Method method =
                        helperClass.getMethod("loadBillLinkUpNodes", String.class, String.class, String.class,
                                ids.getClass(), boolean.class);

                Object obj = method.invoke(null, RequestContext.get().getTenantId(),
                        RequestContext.get().getAccountId(), entityId, new Long[] {id}, true);

                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    if (!result.isEmpty()) {
                        LOGGER.info("上查关联单据{}", json);
                    }
                    JSONObject bb = result.getJSONObject(billId);
                    if (bb != null) {
                        JSONObject tNodes = bb.getJSONObject("snodes");
                        if (tNodes != null) {
                            for (Map.Entry<String, Object> entry : tNodes.entrySet()) {
                                JSONObject rowIdObject = tNodes.getJSONObject(entry.getKey());
                                if (rowIdObject != null && !rowIdObject.isEmpty()) {
                                    JSONObject rowId = rowIdObject.getJSONObject("rowId");
                                    if (entityId.equals(rowId.getString("mainEntityKey"))) {
                                        Map<String, String> resultMap = new HashMap<>(2);
                                        resultMap.put("billId", rowId.getString("billId"));
                                        resultMap.put("entityId", rowId.getString("mainEntityKey"));
                                        botpBillList.add(resultMap);
                                    }
                                }
                            }
                        }
                    }
                }
                LOGGER.info("上查关联单据[{},{}],关联单据:{}耗时{}", entityId, billId, botpBillList, System.currentTimeMillis() - start);
            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                // 反射调用接口失败
                LOGGER.info("上查关联单据失败1:" + e);
            } catch (Throwable e) {
                LOGGER.info("上查关联单据失败2:" + e);
            }

        }
        return botpBillList;
    }

    /**
     * Calls CtsyBaseServiceHelper.getCtsyTenant by reflection for a positive org id. It returns
     * tenantId and accountId only when both are non-empty, and an empty map in every other case,
     * including any failure.
     */
    private Map<String, String> queryCtsyTenant(Long orgId) {
        Map<String, String> resultMap = new HashMap<>(2);
        if (orgId != null && orgId > 0) {
            try {
                Class<?> helperClass = Class.forName("kd.bos.servicehelper.basedata.CtsyBaseServiceHelper");
                Method method = helperClass.getMethod("getCtsyTenant", Long.class);
                Object obj = method.invoke(null, orgId);
                if (obj != null) {
                    String json = SerializationUtils.toJsonString(obj);
                    JSONObject result = JSONObject.parseObject(json);
                    if (!result.isEmpty()) {
                        LOGGER.info("上游关联单据租户信息{}-{}", orgId, json);
                    }
                    String tenantId = result.getString("tenantId");
                    String accountId = result.getString("accountId");
                    if (StringUtils.isNotEmpty(tenantId) && StringUtils.isNotEmpty(accountId)) {
                        resultMap.put("tenantId", tenantId);
                        resultMap.put("accountId", accountId);
                    }
                }

            } catch (ClassNotFoundException | NoSuchMethodException | SecurityException | IllegalAccessException
                    | IllegalArgumentException | InvocationTargetException e) {
                LOGGER.info("上游关联单据租户信息失败1:" + e);
            } catch (Exception e) {
                LOGGER.info("上游关联单据租户信息失败2:" + e);
            }
        }
        return resultMap;
    }

}
