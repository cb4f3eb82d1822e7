/*
 * Follows the Holytax batch-query flow, but getDeductService returns a NewEtaxDeductService for
 * the org, so result queries go through that channel.
 */
package kd.imc.rim.common.invoice.deduction.impl;

import kd.imc.rim.common.invoice.deduction.DeductService;

/**
 * 电子税局通道中按税号生成批次号的勾选任务：勾选结果经电子税局通道查询
 */
public class NewHolytaxAsyncDeductSelectService extends HolytaxAsyncDeductSelectService {

    @Override
    protected DeductService getDeductService(Long orgId) {
        return new NewEtaxDeductService(orgId);
    }
}
