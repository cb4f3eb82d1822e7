/*
 * Maps an operation or hyperlink type string from the invoice query form to the service that
 * handles it, building a new instance on each call. The first overload covers every type, and its
 * nested negated checks route pairs and groups of types, such as both export types or the four
 * import-related types, to one shared service. The second overload covers only three login types
 * and also passes a result-display consumer. Either overload returns null for types it does not
 * know, so callers must check the result.
 */
package kd.imc.rim.formplugin.query.operate;

import java.util.function.Consumer;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.imc.rim.formplugin.query.hyperlink.AuditResultHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ClassInvoiceHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.ExpenseDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.InvoiceDetailHyperLinkService;
import kd.imc.rim.formplugin.query.hyperlink.VoucherDetailHyperLinkService;
import kd.imc.rim.formplugin.query.operate.impl.BatchDeductLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DeductSelectLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.DownInvoiceLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.GetAsyncResultLoginOperateService;
import kd.imc.rim.formplugin.query.operate.impl.ReadySelectConfirmLoginOperateService;
import kd.imc.rim.formplugin.recorded.TaxRecordedOperateService;

public class InvoiceOperateFactory {
    public InvoiceOperateFactory() {
    }

    /**
     * currentOrgId reaches only the deduction-select and deduct-login services; all others receive
     * just the type and plugin. Example: "import_result" fails the export, deduction-select,
     * deduction-tax, sign, change-org and delete checks and lands in the import group, returning
     * ImportOperateService.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin) {
        if ("add_expense".equals(type)) {
            return new ExpenseOperateService(type, plugin);
        } else if ("mul_class_name".equals(type)) {
            return new ClassInvoiceHyperLinkService(type, plugin);
        } else if ("download_invoice".equals(type)) {
            return new DownloadOperateService(type, plugin);
        } else if ("download_xml".equals(type)) {
            return new DownloadElectricOperateService(type, plugin);
        } else if ("add_vouch".equals(type)) {
            return new VouchOperateService(type, plugin);
        } else if (!"export".equals(type) && !"export_head".equals(type)) {
            // Select and unselect share DeductOperateService, which also gets the organization id.
            if ( !"deduction_select".equals(type) && !"deduction_unselect".equals(type)) {
                // Deduct and undeduct share DeductTaxOperateService from the else branch further
                // down.
                if (!"deduction_tax".equals(type) && !"undeduction_tax".equals(type)) {
                    // Sign and unsign share one class, and the type passed in tells them apart.
                    if ("invoice_sign".equals(type)) {
                        return new SignOperateService(type, plugin);
                    } else if ("invoice_unsign".equals(type)) {
                        return new SignOperateService(type, plugin);
                    } else if (!"change_org".equals(type) && !"change_taxorg".equals(type)) {
                        if ("delete_invoice".equals(type)) {
                            return new DeleteOperateService(type, plugin);
                        } else if (!"download_template".equals(type) && !"import_invoice".equals(type) && !"import_result".equals(type) && !"item_import".equals(type)) {
                            if ("add_vouch".equals(type)) {
                                return new VouchOperateService(type, plugin);
                            } else if ("invoice_detail".equals(type)) {
                                return new InvoiceDetailOperateService(type, plugin);
                            } else if ("invoice_no".equals(type) || "total_amount".equals(type)) {
                                return new InvoiceDetailHyperLinkService(type, plugin);
                            } else if ("sequence_no".equals(type)) {
                                return new InvoiceDetailHyperLinkService(type, plugin);
                            } else if ("eticket_no".equals(type)) {
                                return new InvoiceDetailHyperLinkService(type, plugin);
                            } else if ("audit_result".equals(type)) {
                                return new AuditResultHyperLinkService(type, plugin);
                            } else if ("vouch_no".equals(type)) {
                                return new VoucherDetailHyperLinkService(type, plugin);
                            } else if ("expense_num".equals(type)) {
                                return new ExpenseDetailHyperLinkService(type, plugin);
                            } else if ("invoice_tag".equals(type)) {
                                return new EditTagOperateService(type, plugin);
                            } else if ("invoice_check".equals(type)) {
                                return new CheckOperateService(type, plugin);
                            } else if ("delete_person_invoice".equals(type)) {
                                return new DelPersonInvoiceService(type, plugin);
                            } else if ("class_invoice".equals(type)) {
                                return new ClassInvoiceService(type, plugin);
                            }  else if ("close".equals(type)) {
                                // Closes the parent view, and because this branch returns nothing
                                // it falls through to return null.
                                plugin.getView().getParentView().close();
                            } else if ("export_config".equals(type)) {
                                return new ExportConfigOperateService(type, plugin);
                            } else if ("deduct_login".equals(type)) {
                                return new DeductionLoginOperateService(type, currentOrgId, plugin);
                            } else if ("deduct_login_select".equals(type)) {
                                return new DeductSelectLoginOperateService(type, currentOrgId, plugin);
                            } else if ("deduct_login_batch_deduct".equals(type)) {
                                return new BatchDeductLoginOperateService(type, currentOrgId, plugin);
                            } else if ("deduct_login_down_invoice".equals(type)) {
                                return new DownInvoiceLoginOperateService(type, currentOrgId, plugin);
                            }  else if ("deduct_login_get_async_result".equals(type)) {
                                return new GetAsyncResultLoginOperateService(type, currentOrgId, plugin);
                            } else if ("deduct_login_ready_select".equals(type)) {
                                return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin);
                            }else if("excel_select".equals(type)||"excel_select_upload".equals(type)||"excel_select_result".equals(type)){
                                return new SelectInvoiceExcelService(type, plugin);
                            }else if ("collect_invoice".equals(type)){
                                return new CollectInvoiceService(type, plugin);
                            }else if("relay_invoice".equals(type)){
                                return new RelayInvoiceService(type, plugin);
                            }else if("down_tax_file".equals(type)){
                                return new DownTaxFileOperateService(type, plugin);
                            }
                            else if("agric_handle".equals(type)){
                                return new AgricHandleConfirmOperateService(type, plugin);
                            }
                            else if("recorded_commit".equals(type) ||"recorded_update".equals(type) ||"recorded_revoke".equals(type) || "maintain_recorded_purpose".equals(type) || "maintain_recorded_time".equals(type)){
                                return new TaxRecordedOperateService(type, plugin);
                            }

                            // Reached for unknown types and for "close".
                            return null;
                        } else {
                            return new ImportOperateService(type, plugin);
                        }
                    } else {
                        return new ChangeOrgOperateService(type, plugin);
                    }
                } else {
                    return new DeductTaxOperateService(type, plugin);
                }
            } else {
                return new DeductOperateService(type, currentOrgId, plugin);
            }
        } else {
            return new ExportOperateService(type, plugin);
        }
    }

    /**
     * Variant for callers that supply their own result display: the consumer goes to the
     * constructor of the batch deduct, ready-select and select login services. Any other type,
     * including the other deduct_login types, returns null.
     */
    public static InvoiceOperateService newInstance(String type, Long currentOrgId, AbstractFormPlugin plugin, Consumer<String> consumer) {
        if ("deduct_login_batch_deduct".equals(type)) {
            return new BatchDeductLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        else if ("deduct_login_ready_select".equals(type)) {
            return new ReadySelectConfirmLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        else if ("deduct_login_select".equals(type)) {
            return new DeductSelectLoginOperateService(type, currentOrgId, plugin, consumer);
        }
        return null;
    }
}
