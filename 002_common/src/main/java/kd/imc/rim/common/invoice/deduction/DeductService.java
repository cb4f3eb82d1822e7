/*
 * Abstract base for an invoice deduction channel. Subclasses must supply the channel calls for tax
 * period query, invoice collection, statistics tables, check results, history statistics and
 * drawback tables. The other operations return a default instead: null, a fixed "not supported"
 * result, or a login result whose loginType is "1". The only shared logic is tax period caching.
 * syncGetTaxperiod refreshes it inline when DeductionConstant.updateSkssq asks for a refresh, and
 * getTaxPeriodByTaxNo does the same refresh on a pooled thread under a per-tax-number distributed
 * lock. orgId must be set before the no-argument getTaxPeriod runs.
 */
package kd.imc.rim.common.invoice.deduction;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.ErrorType;
import kd.imc.rim.common.constant.ResultContant;
import kd.imc.rim.common.utils.TenantUtils;

public abstract class DeductService {
	private static Log LOGGER = LogFactory.getLog(DeductService.class);
	
	protected AbstractFormPlugin plugin;
	
	protected Long orgId;
	
	public int maxSizeRecorded = 500;
	/**
	 * 获取登录链接
	 * @param param
	 */
	public JSONObject login(JSONObject param) {
        // Ignores param and returns the default result, so a channel needing a real login must
        // override this and the two overloads below.
        return getDefultLoginResult();
	}
	
	public JSONObject login(String taxNo, String operationKey, AbstractFormPlugin plugin) {
        return getDefultLoginResult();
	}
	
    public JSONObject login(String taxNo) {
        return getDefultLoginResult();
    }
	
	/**
	 * Builds a success result whose data holds only loginType "1", the value needOpenLoginPage
	 * treats as already logged in.
	 */
	protected JSONObject getDefultLoginResult() {
	    JSONObject data = new JSONObject();
        data.put("loginType", "1");
        return ResultContant.createSuccessJSONObject(data);
	}

	/**
	 * True only when all three hold. For example {"loginType":"2","etaxAccountType":"-1"} gives
	 * true. The default login data gives false because its loginType is "1", and null data also
	 * gives false.
	 */
	public boolean needOpenLoginPage(JSONObject data) {
	    return data != null 
	            && !"1".equals(data.getString("loginType"))
	            && "-1".equals(data.getString("etaxAccountType"));
	}

	/**
	 * 校验登录态时，弹出登录页面
	 * @param param  从执行参数result中获取
	 * @param plugin
	 * @param actionId
	 */
    public void showLoginPage(JSONObject param, AbstractFormPlugin plugin, String actionId) {}
	
	/**
	 * 将服务商登录结果从缓存中清除
	 * @param taxNo
	 */
	public void clearLoginState(String taxNo) {}
		
	/**
	 * 获取税期
	 * @param taxNo
	 * @return 
	 */
	public String syncGetTaxperiod(String taxNo) {
		LOGGER.info("同步获取税期" + taxNo);
		String taxPeriod = "";
		// A blank tax number returns "" without querying or touching the cache.
		if (StringUtils.isBlank(taxNo)) {
			return taxPeriod;
		}
		// When updateSkssq says a refresh is due, the period is fetched from the channel now.
		// Otherwise the cached value is returned.
		if (DeductionConstant.updateSkssq(taxNo)) {
			JSONObject resultJson = queryTaxperiod(taxNo);
			// A failed query, missing data or empty skssq leaves taxPeriod as "", and nothing is
			// cached.
			if (ResultContant.isSuccess(resultJson)) {
				JSONObject data = resultJson.getJSONObject("data");
				if (data != null) {
					String ssq = data.getString("skssq");
					if (StringUtils.isNotEmpty(ssq)) {
						// The whole string is cached but only its first part is returned. For
						// "P1;P2" the cache holds "P1;P2" and the method returns "P1".
						DeductionConstant.cacheSkssq(taxNo, ssq);
						// 多个税期间分号隔开，取第一个税期
						String[] ssqs = ssq.split(";");
						taxPeriod = ssqs[0];
					}
				}
			}
		}else {
			// The cached value is returned as getSkssq gives it, without the semicolon split
			// applied on the refresh path.
			taxPeriod = DeductionConstant.getSkssq(taxNo);
		}
		return taxPeriod;
	}
	
	/**
	 * 请求查询税期接口
	 * @param taxNo
	 * @return
	 */
	public abstract JSONObject queryTaxperiod(String taxNo);
	
	/**
	 * 获取税期, 并缓存
	 */
	public void getTaxPeriod() {
	    // Resolves the tax number from orgId. If it comes back empty, getTaxPeriodByTaxNo returns
	    // without doing anything.
	    String taxNo = TenantUtils.getTaxNoByOrgId(orgId);
	    getTaxPeriodByTaxNo(taxNo);
	}
	
	/**
	 * 获取税期, 并缓存
	 * @param taxNo
	 */
	public void getTaxPeriodByTaxNo(String taxNo) {
	    // Unlike syncGetTaxperiod, this returns nothing. The caller only triggers a cache fill and
	    // must read the period later from DeductionConstant.
	    if (StringUtils.isEmpty(taxNo)) return;
	    if (DeductionConstant.updateSkssq(taxNo)) {
	        // Runs the refresh on a pooled thread that carries the request context, so this method
	        // returns before the query finishes.
	        ThreadPools.executeOnceIncludeRequestContext("HolytaxCommonsService.getTaxPeriod", () -> {
	            // The lock name includes the tax number, so refreshes for different tax numbers
	            // don't block each other. Try-with-resources releases the lock when the task ends.
	            try (DLock lock = DLock.create("rim.getTaxPeriod" + taxNo, 
	                    ResManager.loadKDString("获取所属税期", "DeductService_0", "imc-rim-common", new Object[0]))) {
	                // tryLock does not wait. If another node or thread holds the lock, this task
	                // skips the refresh entirely.
	                if (lock.tryLock()) {
	                    JSONObject resultJson = queryTaxperiod(taxNo);
	                    LOGGER.info("获取税期结果返回:" + resultJson);
	                    if (ResultContant.isSuccess(resultJson)) {
	                        JSONObject data = resultJson.getJSONObject("data");
	                        if (data != null) {
	                            String ssq = data.getString("skssq");
	                            if (StringUtils.isNotEmpty(ssq)) {
	                                // Only a non-empty skssq is cached. Failures are visible only
	                                // through the logged result.
	                                DeductionConstant.cacheSkssq(taxNo, ssq);
	                            }
	                        }
	                    }
	                }
	            }
	        });
	    }
	}
	
	/**
	 * 获取税期, 并缓存
	 * @param taxNo
	 */
    public void getTaxPeriod(String taxNo) {
        // Same behaviour as getTaxPeriodByTaxNo, kept as a second entry point.
        getTaxPeriodByTaxNo(taxNo);
    }
	

	/**
	 * 变更税期
	 * 暂只支持新电子平台和乐企通道
	 * 
	 * @param bodyJson
	 * @return
	 */
	public JSONObject changeTaxperiod(JSONObject bodyJson) {
		// The default rejects the change with the TAX_NO_NULL error code and a
		// channel-not-supported message. Channels that support changing the period override this.
		return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), 
				ResManager.loadKDString("非新电子平台或者乐企通道，不支持变更属期。", "DeductService_1", "imc-rim-common", new Object[0]));
	}
	
	/**
	 * 查询采集发票，并保存发票信息，获取发票PDF下载路径
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public abstract JSONObject queryInvoices(JSONObject goldtaxJson);
	
	/**
	* @Description: 获取统计表
	* @Param: [goldtaxJson]
	*/
	public abstract JSONObject getStatisticTable(JSONObject goldtaxJson);

    /**
     * 查询已生成统计表
     * 
     * @param paramJson
     * @return
     */
    public JSONObject queryStatisticTable(JSONObject paramJson) {
        // Returns null by default. Callers on channels that don't override this must handle a null
        // result.
        return null;
    }

	/**
	 * 增值税专用发票抵扣勾选(统计表生成)
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public abstract JSONObject createStatisticTable(JSONObject goldtaxJson);
	
	/**
	 * 增值税专用发票抵扣撤销(统计表撤销)
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public abstract JSONObject cancelStatisticTable(JSONObject goldtaxJson);
	
	/**
	 * 抵扣统计表确认
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public abstract JSONObject confirmStatisticTable(JSONObject goldtaxJson);
	
	/**
     * 抵扣统计表确认状态查询
     * 
     * @param paramJson
     * @return
     */
    public JSONObject queryConfirmStatisticTable(JSONObject paramJson) {
        // Null by default, like the other optional query operations.
        return null;
    }

	/**
	 * 勾选结果录入，更新进项发票抵扣状态
	 * 
	 * @param reqeustParam
	 */
	public abstract JSONObject gxInvoices(JSONObject reqeustParam);
	
	/**
     * 勾选结果查询，更新进项发票抵扣状态
     * 
     * @param bodyJson
     */
    public JSONObject gxInvoicesQuery(JSONObject bodyJson) {
        // Null by default. Channels without a result query return nothing here.
        return null;
    }

    /**
     * 查询历史抵扣统计情况
     * 
     * @param taxNo
     * @param taxPeriod
     * @param invoiceType 发票类型，不传或者传空时查询所有发票
     * @return
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType) {
        // Null unless overridden. An empty invoiceType means all invoice types.
        return null;
    }
    
    /**
     * 查询历史抵扣统计情况
     * 
     * @param taxNo
     * @param taxPeriod
     * @param invoiceType 发票类型，不传或者传空时查询所有发票
     * @param synctype
     * @return
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, String invoiceType, String synctype) {
        // Null unless overridden. This overload is not called by the other overloads in this
        // class.
        return null;
    }
    
    /**
     * 查询历史抵扣统计情况，查询所有发票
     * 
     * @param taxNo
     * @param taxPeriod
     * @return
     */
    public JSONObject queryHistoryStatistics(String taxNo, String taxPeriod) {
        // Passes "" as the invoice type to the three-argument overload, so the result is null
        // unless that overload is overridden. It does not reach the abstract boolean overload.
        return queryHistoryStatistics(taxNo, taxPeriod, "");
    }

    /**
     * 查询历史抵扣统计情况
     * 
     * @param taxNo
     * @param taxPeriod
     * @param fy 是否需要反算
     * @return
     */
	public abstract JSONObject queryHistoryStatistics(String taxNo, String taxPeriod, boolean fy);
	
    /**
     * 查询月度已生成统计，统计表信息以及明细发票返回
     * 
     * @param taxNo
     * @param taxPeriod
     * @return
     */
    public JSONObject queryHistoryStatisticsTable(String taxNo, String taxPeriod) {
        // Null by default. Callers must handle a missing table.
        return null;
    }
	
	
    /**
     * 申请全量发票下载
     * 
     * @param paramJson
     * @return 返回下载表Id（requestid）
     */
    public JSONObject applyFullInvoice(JSONObject paramJson) {
        // Null by default, so no request id is produced.
        return null;
    }
    
	/**
	 * 根据申请ID下载全量发票
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public JSONObject downFullInvoice(JSONObject goldtaxJson) {
	    // Null by default. It pairs with applyFullInvoice, whose request id the caller would pass
	    // here.
	    return null;
	}
    
	/**
	 * 增量下载全量发票
	 * 
	 * @param goldtaxJson
	 * @return
	 */
	public JSONObject incrementalDownFullInvoice(JSONObject goldtaxJson) {
	    // Null unless a channel supports incremental full download.
	    return null;
	}

    /**
     * 查询受票系统申请全量发票状态
     * 
     * @param paramJson
     */
    public JSONObject queryInvoiceStatus(JSONObject paramJson) {
        // Null by default.
        return null;
    }
    
    /**
     * 获取退税/优惠统计表
     * 
     * @param goldtaxJson
     * @return
     */
    public abstract JSONObject getDrawbackStatisticTable(JSONObject goldtaxJson);
 
    /**
     * 退税/优惠统计表确认
     * 
     * @param goldtaxJson
     * @return
     */
    public abstract JSONObject drawbackStatisticConfirm(JSONObject goldtaxJson);
    
    /**
     * 申请发票文件下载
     * 
     * @param paramJson
     * @return 返回下载表Id（requestid）
     */
    public JSONObject applyInvoiceFile(JSONObject paramJson) {
        // Null by default, so no request id is produced.
        return null;
    }
    
    /**
     * 勾选结果录入(异步)，更新进项发票抵扣状态
     * 
     * @param requestParam
     * @return
     */
    public JSONObject gxInvoicesAsyn(JSONObject requestParam) {
        // Null by default. Only channels with an asynchronous check submit override this.
        return null;
    }

    /**
     * 根据申请表ID下载受票系统全量发票
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject downInvoiceFile(JSONObject goldtaxJson) {
        // Null unless overridden.
        return null;
    }

    /**
     * 农产品发票处理
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject agricInvoiceHandle(JSONObject goldtaxJson) {
        // Unlike the null defaults, this returns an explicit not-supported error result, so
        // callers can show a message.
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    /**
     * 查询农产品发票处理进度<p>
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject agricInvoiceHandleQuery(JSONObject goldtaxJson) {
        // Returns the same not-supported error as agricInvoiceHandle.
        return ResultContant.createJSONObject(ErrorType.AGRIC_HANDLE_NONSUPPORT);
    }

    /**
     * 检验入账参数
     * 
     * @param goldtaxJson
     * @param operateType
     * @return
     */
    public JSONObject checkRecordedInvoiceParam(JSONObject goldtaxJson, String operateType) {
        // Returns code "0202" with a message that the channel does not support recording with the
        // tax bureau.
        return ResultContant.createJSONObject("0202", ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "DeductService_4", "imc-rim-common", new Object[0]));
    }
    
    /**
     * 入账参数生成
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject createRecordedInvoiceParam(JSONObject goldtaxJson) {
        // Returns the same "0202" refusal as checkRecordedInvoiceParam.
        return ResultContant.createJSONObject("0202", ResManager.loadKDString("该组织的收票通道不支持税局入账操作", "DeductService_4", "imc-rim-common", new Object[0]));
    }
    
    /**
     * 入账提交
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject recordedCommit(JSONObject goldtaxJson) {
        // Reuses the TAX_NO_NULL code for an unsupported-operation message, so callers cannot tell
        // the two apart by code alone.
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("非rpa入账接口，不支持入账提交", "DeductService_2", "imc-rim-common", new Object[0]));
    }

    /**
     * 查询入账提交的结果
     * 
     * @param goldtaxJson
     * @return
     */
    public JSONObject queryRecordedCommitResult(JSONObject goldtaxJson) {
        // Same code as recordedCommit, with its own message.
        return ResultContant.createJSONObject(ErrorType.TAX_NO_NULL.getCode(), ResManager.loadKDString("该组织的收票通道不支持入账提交结果查询", "DeductService_3", "imc-rim-common", new Object[0]));
    }
    
    /**
     * 农产品发票申请下载
     * 
     * @param paramJson
     * @return
     */
    public JSONObject applyDownAgricInvoice(JSONObject paramJson) {
        // Returns the not-supported error for agricultural invoice download.
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }

    /**
     * 农产品发票下载
     * 
     * @param paramJson
     * @return
     */
    public JSONObject downAgricInvoice(JSONObject paramJson) {
        // Returns the same not-supported error as applyDownAgricInvoice.
        return ResultContant.createJSONObject(ErrorType.AGRIC_DOWN_NONSUPPORT);
    }
    
    /**
     * 查询报销发票生成结果
     * 
     * @param paramJson
     * @return
     */
    public JSONObject getDownInvoiceHeadResult(JSONObject paramJson) {
        // Returns the not-supported error for reimbursement invoice head download.
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }
    
    /**
     * 报销发票（明细）下载申请
     * 
     * @param paramJson
     * @return
     */
    public JSONObject downInvoiceHeadApply(JSONObject paramJson) {
        // Returns the same not-supported error as getDownInvoiceHeadResult.
        return ResultContant.createJSONObject(ErrorType.DOWN_HEAD_NOT_SUPPORT);
    }
}
