/*
 * Creates extension services. Each getter reads a class name under its own key in the
 * rim_ek_service config and instantiates it through its public no-argument constructor. When no
 * name is configured, the class has the wrong type or creation fails, it falls back to a new
 * default instance. Nothing is cached, so each call builds a fresh instance.
 */
package kd.imc.rim.common.ek;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.rim.common.ek.service.InvoiceQueryEkService;
import kd.imc.rim.common.ek.service.InvoiceSaveEkService;
import kd.imc.rim.common.utils.RimConfigUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 扩展服务工厂：按配置 rim_ek_service 中登记的类名创建扩展实现，未登记或创建失败时返回默认实现
 */
public class EkServiceFactory {

    private static Log logger = LogFactory.getLog(EkServiceFactory.class);

    private static final String EK_CONFIG = "rim_ek_service";

    public static InvoiceSaveEkService getInvoiceSaveEkService() {
        InvoiceSaveEkService service = getCustomService("invoice_save", InvoiceSaveEkService.class);
        return service != null ? service : new InvoiceSaveEkService();
    }

    public static InvoiceQueryEkService getInvoiceQueryEkService() {
        InvoiceQueryEkService service = getCustomService("invoice_query", InvoiceQueryEkService.class);
        return service != null ? service : new InvoiceQueryEkService();
    }

    /**
     * Every failure path returns null, which tells the public getters to use the default. The name
     * is trimmed before loading, and isAssignableFrom accepts the default class or any subclass of
     * it.
     */
    private static <T> T getCustomService(String key, Class<T> clazz) {
        String className = RimConfigUtils.getConfig(EK_CONFIG, key);
        if (StringUtils.isEmpty(className)) {
            return null;
        }
        try {
            Class<?> serviceClass = Class.forName(className.trim());
            if (clazz.isAssignableFrom(serviceClass)) {
                return clazz.cast(serviceClass.getConstructor().newInstance());
            }
            logger.info("扩展服务{}类型不符:{}", key, className);
        } catch (Exception e) {
            logger.error("扩展服务创建失败:" + className, e);
        }
        return null;
    }
}
