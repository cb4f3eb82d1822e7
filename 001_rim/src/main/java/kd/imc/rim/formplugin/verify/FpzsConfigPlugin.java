/*
 * Form plugin for an invoice-collection scheme (rim_fpzs_config), whose settings are stored as two
 * JSON strings in pc_config_tag and mobile_config_tag. When data is bound, an existing scheme has
 * its JSON unpacked into form fields, with defaults filling gaps. A new scheme instead gets its
 * tab visibility worked out and a generated schema number. Eight tab-selector fields control
 * whether a matching "_tab" is shown: "0" hides it, "1" shows it, and "2" defers to a permission
 * check. Before "save", the plugin validates the bill-type and organisation entries and packs the
 * fields back into the two JSON tags. The add_bill_type operation opens an expense-type list, and
 * its close callback appends the picked bill types to the entry.
 */
package kd.imc.rim.formplugin.verify;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.LoadDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.imc.rim.common.constant.FpzsConstant;
import kd.imc.rim.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class FpzsConfigPlugin extends AbstractFormPlugin {

    /**
     * This entity id also serves as the callback action id, which is how closedCallBack recognises
     * the list picker's return.
     */
    private static final String EXPENSE_TYPE_ENTITY = "rim_expense_type";

    private static final String FPZS_CONFIG_ENTRY = "rim_fpzs_config_entry";

    private static final String FPZS_CONFIG_ORG = "rim_fpzs_config_org";

    private static final String FPZS_CONFIG_ENTITY = "rim_fpzs_config";


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String key = afterDoOperationEventArgs.getOperateKey();
        if ("save_config".equals(key)) {
            //save
        }else if("add_bill_type".equals(key)){
            // Opens the picker once the operation has finished. The chosen rows come back later
            // through closedCallBack, not here.
            showBillTypeBase();
        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String key = operate.getOperateKey();
        // Validation runs before the operation so that args.setCancel(true) can stop the save. The
        // JSON tag fields are also filled here so they are persisted with the record.
        if ("save".equals(key)) {
            saveBillConfig(args);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if(EXPENSE_TYPE_ENTITY.equals(actionId)){
            addNewBillType(closedCallBackEvent.getReturnData());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        List<String> tagConfigKeys = getTagConfigKeys();
        // Only the eight tab-selector fields trigger a visibility refresh. permMap supplies the
        // permission item that is checked when the new value is "2".
        if (tagConfigKeys.contains(propName)) {
            Map<String, String> permMap = FpzsConstant.createPermMap();
            String permItem = permMap.get(propName);
            showOrHideTab(propName, permItem);
        }

    }


    /**
     * 数据加载接口
     * @param e 事件参数
     */
    public void loadData(LoadDataEventArgs e) {
          e.getPkId();
    }



    /**
     * 设置权限项
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //判断是新增还是引入
        Object pkValue = this.getModel().getDataEntity(true).getPkValue();
        Map<String, String> permMap = FpzsConstant.createPermMap();
        //查询配置信息表数据
        if (pkValue != null && 0 != ((Long) pkValue)) {
            String schemaNumber = (String)this.getModel().getValue("schema_number");
            // The default scheme (matched case-insensitively) has both toolbar items hidden.
            if("FPYZS_DEFAULT".equalsIgnoreCase(schemaNumber)){
              this.getView().setVisible(false, new String[]{"baritemap1"});
              this.getView().setVisible(false, new String[]{"advcontoolbarap"});
            }
            // 不是新增
            DynamicObject configObj = BusinessDataServiceHelper.loadSingle(pkValue, FPZS_CONFIG_ENTITY);
            String pcConfigStr = configObj.getString("pc_config_tag");
            String mobConfigStr = configObj.getString("mobile_config_tag");
            JSONObject pcConfig, mobConfig;
            // An empty stored string skips that side entirely, leaving its fields as the model
            // loaded them.
            if (StringUtils.isNotEmpty(pcConfigStr)) {
                pcConfig = JSONObject.parseObject(pcConfigStr);
                setUserConfig(pcConfig, createDefaultPcConfig());
            }
            if (StringUtils.isNotEmpty(mobConfigStr)) {
                mobConfig = JSONObject.parseObject(mobConfigStr);
                setUserConfig(mobConfig, createDefaultMobConfig());
            }
        } else {
            //如果是新增，则根据权限项来判断显示那些
            List<String> tabConfigKeys = getTagConfigKeys();
            for (String tabConfigKey : tabConfigKeys) {
                String permItem = permMap.get(tabConfigKey);
                showOrHideTab(tabConfigKey, permItem);

            }
            
            String number = UUID.getBatchNumber();
            // The schema number is "FPYZS" followed by a generated batch number, which keeps it
            // distinct from "FPYZS_DEFAULT".
            getModel().setValue("schema_number","FPYZS".concat(number));
        }

    }


    /**
     * 创建时触发（用户新增时触发，load时不触发）
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        e.getSource();

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Turns off the unsaved-changes prompt, so closing the form never asks to save.
        e.setCheckDataChange(false);
    }

    private void saveBillConfig(BeforeDoOperationEventArgs args) {
        // Both JSON objects are built from the current field values before any check, but they are
        // written to the model only if every check passes.
        JSONObject userPcConfig = getUserConfig(createDefaultPcConfig());
        JSONObject userMobConfig = getUserConfig(createDefaultMobConfig());
        String suitableBillType = (String) getModel().getValue("suitable_bill_types");
        DynamicObjectCollection currentBillTypes = getModel().getEntryEntity(FPZS_CONFIG_ENTRY);
        // suitable_bill_types "0" means specific bill types, so the entry must hold at least one
        // row.
        if ("0".equals(suitableBillType) && (currentBillTypes == null || currentBillTypes.size() == 0)) {
            getView().showTipNotification(ResManager.loadKDString("指定单据类型时，适用的单据类型不能为空", "FpzsConfigPlugin_0", "imc-rim-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
        Boolean scope = (Boolean) getModel().getValue("scope");
        DynamicObjectCollection orgs = getModel().getEntryEntity(FPZS_CONFIG_ORG);
        // scope false means specific organisations, so the organisation entry must not be empty.
        if (!scope && CollectionUtils.isEmpty(orgs) ) {
            getView().showTipNotification(ResManager.loadKDString("指定组织时，适用的组织不能为空", "FpzsConfigPlugin_4", "imc-rim-formplugin",
                    new Object[0]));
            args.setCancel(true);
            return;
        }
        getModel().getValue("schema_number");
        // A non-empty tip cancels the save and is shown to the user.
        String repeatTip = getRepeatedBillType();
        if (StringUtils.isNotEmpty(repeatTip)) {
            this.getView().showTipNotification(repeatTip);
            args.setCancel(true);
            return;
        }
        //所有单据
        if ("1".equals(suitableBillType)) {
            // "1" means all bill types, so any listed rows are deleted and not saved with the
            // scheme.
            this.getModel().deleteEntryData(FPZS_CONFIG_ENTRY);
        }
        // The "cv" marker is added to the PC JSON only, never to the mobile JSON.
        userPcConfig.put("cv",1);
        getModel().setValue("pc_config_tag",userPcConfig.toJSONString());
        getModel().setValue("mobile_config_tag",userMobConfig.toJSONString()) ;
    }

    private String getRepeatedBillType() {
        String tip = null;

        return null;
    }

    /**
     * 显示或隐藏界面
     *
     * @param key      要显示/隐藏的字段
     * @param permItem 对应的权限项
     */
    private void showOrHideTab(String key, String permItem) {
        // Values other than "0", "1" and "2" leave visibility unchanged. The target control is the
        // key plus "_tab", so pc_invoice controls pc_invoice_tab.
        String configValue = (String) this.getModel().getValue(key);

        if ("0".equals(configValue)) {
            this.getView().setVisible(Boolean.FALSE, new String[]{key.concat("_tab")});
        } else if ("1".equals(configValue)) {
            this.getView().setVisible(Boolean.TRUE, new String[]{key.concat("_tab")});
        } else if ("2".equals(configValue)) {
            RequestContext request = RequestContext.get();
            String entityId = "";
            // Keys starting with "pc" are checked against rim_fpzs_main and all others against
            // rim_mobile_index, for the current user and org in app "rim".
            if (key.startsWith("pc")) {
                entityId = "rim_fpzs_main";
            } else {
                entityId = "rim_mobile_index";
            }
            int checkPerm = PermissionServiceHelper.checkPermission(
                    Long.parseLong(request.getUserId()), request.getOrgId(), "rim",
                    entityId, permItem);
            // A result of zero or below is treated as no permission and hides the tab.
            if (checkPerm <= 0) {
                this.getView().setVisible(Boolean.FALSE, new String[]{key.concat("_tab")});
            } else {
                this.getView().setVisible(Boolean.TRUE, new String[]{key.concat("_tab")});
            }
        }
    }

    //给列表的值赋值
    private void setUserConfig(JSONObject userConfig, Map<String, String> defaultConfig) {
        List<String> tagConfigs = getTagConfigKeys();
        String key = null;
        Map<String, String> permMap = FpzsConstant.createPermMap();

        // Iteration runs over the default keys, not over the saved JSON, so saved keys missing
        // from the defaults are ignored. Blank saved values fall back to "2". Saved
        // {"pc_invoice":"0"} sets pc_invoice to "0" and hides its tab, while every other PC key
        // gets "2".
        for (Map.Entry<String, String> entry : defaultConfig.entrySet()) {
            key = entry.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            String userConfigValue = userConfig.getString(key);
            if (StringUtils.isEmpty(userConfigValue)) {
                userConfigValue = entry.getValue();
            }
            getModel().setValue(key, userConfigValue);
            // Tab visibility is refreshed right after each value is set, because it depends on
            // that value.
            if (tagConfigs.contains(key)) {
                String permItem = permMap.get(key);
                showOrHideTab(key, permItem);
            }
        }
    }

    private JSONObject getUserConfig(Map<String, String> defaultConfig) {
        String key;
        // This is the reverse of setUserConfig: a null or empty default map yields an empty JSON
        // object, and blank field values fall back to the default.
        if (defaultConfig == null || defaultConfig.size() == 0) {
            return new JSONObject();
        }
        JSONObject userConfig = new JSONObject();
        for (Map.Entry<String, String> pcEntry : defaultConfig.entrySet()) {
            key = pcEntry.getKey();
            if (StringUtils.isEmpty(key)) {
                continue;
            }
            String value = pcEntry.getValue();
            String userValue = (String) getModel().getValue(key);
            if (!StringUtils.isEmpty(userValue)) {
                value = userValue;
            }
            userConfig.put(key, value);
        }
        return userConfig;
    }

    private void addNewBillType(Object returnData) {
        // The return data is cast to the selected rows. A cancelled or empty pick returns without
        // changing the entry.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) returnData;
        if(selectedRows == null || selectedRows.size() == 0){
            return;
        }
        DynamicObjectCollection billEntities = getModel().getEntryEntity(FPZS_CONFIG_ENTRY);
        // The set is seeded with bill numbers already in the entry. Duplicates are therefore
        // caught both against existing rows and within the same selection.
        Set<String> selectedBillNumber=new HashSet<>(8);
        if(billEntities != null && billEntities.size() > 0){
            String billNumber = null;
            for (DynamicObject billTypeObj:billEntities) {
                if(billTypeObj == null){
                    continue;
                }
                billNumber = billTypeObj.getString("bill_number");
                if(StringUtils.isNotEmpty(billNumber)){
                    selectedBillNumber.add(billNumber);
                }
            }
        }
        String billNumber = null;
        for (ListSelectedRow selectedRow:selectedRows) {
            if(selectedRow == null){
                continue;
            }
            billNumber = selectedRow.getNumber();
            // Set.add returns false for a number already present. The tip is shown once per
            // duplicate and that row is skipped.
            if(!selectedBillNumber.add(billNumber)){
                //集合中add相同元素（billNumber）时将返回false，代表有重复，继续循环
                getView().showTipNotification(ResManager.loadKDString("单据编码重复，已自动剔除重复的单据编码", "FpzsConfigPlugin_3", "imc-rim-formplugin", new Object[0]));
                continue;
            }
            // The returned row index directs bill_number and bill_name into the newly created row.
            int index = getModel().createNewEntryRow(FPZS_CONFIG_ENTRY);
            getModel().setValue("bill_number",selectedRow.getNumber(),index);
            getModel().setValue("bill_name",selectedRow.getName(),index);
        }
    }


    /**
     * 展示单据类型基础资料
     */
    private void showBillTypeBase() {


        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(EXPENSE_TYPE_ENTITY, true);
        listShowParameter.setShowUsed(true);
        listShowParameter.setShowApproved(true);
        listShowParameter.setHasRight(true);
        new ListFilterParameter();
        //弹出框来选值
        CloseCallBack closeCallBack = new CloseCallBack(this, EXPENSE_TYPE_ENTITY);
        // The callback's action id must equal EXPENSE_TYPE_ENTITY so that closedCallBack routes
        // the returned rows to addNewBillType.
        listShowParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(listShowParameter);


    }

    /**
     * 获取配置字段
     */
    private List<String> getTagConfigKeys() {
        // Each of these keys has a matching "_tab" control and a permission item in
        // FpzsConstant.createPermMap(). Keys starting with "pc" are checked against the PC entity.
        return Arrays.asList("pc_invoice", "pc_oversea", "pc_contract", "pc_attach", "mobile_invoice", "mobile_oversea", "mobile_contract", "mobile_attach");
    }

    /**
     * PC端显示默认值初始化
     */
    private Map<String, String> createDefaultPcConfig() {
        // Every PC default is "2", meaning permission-based visibility. The keys must equal form
        // field names, because getUserConfig and setUserConfig read and write fields by these
        // exact keys.
        Map<String, String> defaultPcConfig = new HashMap<String, String>(27);
        defaultPcConfig.put("pc_invoice", "2");
        defaultPcConfig.put("pc_oversea", "2");
        defaultPcConfig.put("pc_contract", "2");
        defaultPcConfig.put("pc_attach", "2");
        defaultPcConfig.put("operate_upload", "2");// 手动上传
        defaultPcConfig.put("operate_qrcode", "2");
        defaultPcConfig.put("operate_enter", "2");
        defaultPcConfig.put("operate_scanner", "2");
        defaultPcConfig.put("operate_san_gun", "2");

        defaultPcConfig.put("operate_company_invoice", "2");
        defaultPcConfig.put("operate_person_invoice", "2");
        defaultPcConfig.put("operate_excel_import", "2");

        defaultPcConfig.put("pc_oversea_file_upload", "2");
        defaultPcConfig.put("pc_oversea_phone_upload", "2");
        defaultPcConfig.put("pc_oversea_scanner", "2");
        defaultPcConfig.put("pc_oversea_company", "2");
        defaultPcConfig.put("pc_oversea_person", "2");
        defaultPcConfig.put("pc_oversea_enter", "2");


        defaultPcConfig.put("pc_contract_file_upload", "2");
        defaultPcConfig.put("pc_contract_phone_upload", "2");
        defaultPcConfig.put("pc_contract_scanner", "2");
        defaultPcConfig.put("pc_contract_company", "2");
        defaultPcConfig.put("pc_contract_person", "2");

        defaultPcConfig.put("operate_attach_qrcode", "2");
        defaultPcConfig.put("operate_attach_upload", "2");
        defaultPcConfig.put("operate_attach_scanner", "2");
        defaultPcConfig.put("pc_attach_company", "2");
        defaultPcConfig.put("pc_attach_person", "2");
        defaultPcConfig.put("operate_attach_person", "2");
        return defaultPcConfig;
    }

    /**
     * 移动端显示默认值初始化
     */
    private Map<String, String> createDefaultMobConfig() {
        // These are the mobile counterparts, including the four mobile_ tab selectors. They also
        // default to "2" and are stored in mobile_config_tag.
        Map<String, String> defaultMobConfig = new HashMap<String, String>(13);
        defaultMobConfig.put("mobile_invoice", "2");
        defaultMobConfig.put("mobile_oversea", "2");
        defaultMobConfig.put("mobile_attach", "2");
        defaultMobConfig.put("mobile_contract", "2");
        defaultMobConfig.put("mob_invoice_camera", "2");
        defaultMobConfig.put("mob_invoice_scan_qrcode", "2");
        defaultMobConfig.put("mob_invoice_hand_add", "2");
        defaultMobConfig.put("mob_invoice_message", "2");
        defaultMobConfig.put("mob_invoice_email", "2");
        defaultMobConfig.put("mob_invoice_wxcard", "2");
        defaultMobConfig.put("mob_invoice_pocket", "2");

        defaultMobConfig.put("mob_oversea_camera", "2");
        defaultMobConfig.put("mob_oversea_pocket", "2");

        defaultMobConfig.put("mob_attach_camera", "2");
        defaultMobConfig.put("mob_attach_pocket", "2");
        defaultMobConfig.put("mobile_filebag_scan", "2");

        return defaultMobConfig;
    }

}
