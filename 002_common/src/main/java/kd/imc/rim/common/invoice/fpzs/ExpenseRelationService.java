/*
 * Looks up the file bag number bound to an expense bill from rim_expense records, preferring the
 * record whose entity matches.
 */
package kd.imc.rim.common.invoice.fpzs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 报销单与发票、票据袋的关联
 */
public class ExpenseRelationService {

    /**
     * 单据绑定的票据袋编号（rim_expense.file_bag_no），优先取实体一致的单据记录，没有时返回null
     */
    public String queryFileBagNo(String expenseId, String entityId) {
        if (StringUtils.isEmpty(expenseId)) {
            return null;
        }
        QFilter filter = new QFilter("expense_id", "=", expenseId);
        // Newest records come first, so both the matching choice and the fallback favour the
        // latest update.
        DynamicObjectCollection bills = QueryServiceHelper.query("rim_expense", "entityid,file_bag_no",
                new QFilter[]{filter}, "update_time desc");
        String fileBagNo = null;
        for (DynamicObject bill : bills) {
            String bagNo = bill.getString("file_bag_no");
            // Records without a bag number are ignored entirely.
            if (StringUtils.isEmpty(bagNo)) {
                continue;
            }
            // 同一单据id下优先取实体一致的记录
            if (StringUtils.isEmpty(entityId) || entityId.equals(bill.getString("entityid"))) {
                return bagNo;
            }
            // Example: newest-first rows are (entity X, bag B1) and (entity Y, bag B2). Entity Y
            // returns B2, entity Z returns B1, and an empty entity returns B1.
            if (fileBagNo == null) {
                fileBagNo = bagNo;
            }
        }
        return fileBagNo;
    }
}
