/*
 * Hands out invoice download log ids in pages, keeping the ids still to be processed as a JSON
 * list in the cache. putCacheHeadDownload fills two cache entries from recent rim_down_log rows,
 * sorting each id into either the "invoice_full_down_cache" list or the
 * "invoice_full_down_rpa_cache" list. getDownIds reads a list back. getDownDynamicObject loads one
 * page of those rows and writes the rest back under the same key, or deletes the key once the last
 * page is taken. Callers therefore run these in that order: fill, read ids, load a page.
 */
package kd.imc.rim.schedule.invoicedownload.service;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.rim.common.constant.DeductionConstant;
import kd.imc.rim.common.constant.InvoiceDownloadConstant;
import kd.imc.rim.common.utils.CacheHelper;
import kd.imc.rim.common.utils.DateUtils;
import kd.imc.rim.schedule.invoicedownload.task.TableHeadApplyTask;

public class InvoiceDownTaskHelper  {
    private static final Log LOGGER = LogFactory.getLog(TableHeadApplyTask.class);
    /**
     * Default look-back, in days, for rows that putCacheHeadDownload collects; it is passed to
     * getPageSizeFromConfig along with CONFIG_INPUT_DOWN_KEY.
     */
    private static final Integer MAX_INPUT_DOWN_DEAL_DATE = 60;
    private static final String CONFIG_INPUT_DOWN_KEY = "inoutput_down_dates";


    /**
     * Example with pageSize 900 and 2000 cached ids: the first call loads 900 and caches 1100, the
     * second loads 900 and caches 200, and the third loads the last 200 and removes the key. An
     * empty or null list loads nothing, returns an empty array and leaves the cache as it is.
     */
    public static  DynamicObject[] getDownDynamicObject(String entity, List<Long> idList,int pageSize,String cacheKey){
        DynamicObject[] downInitDynamicObjects = new DynamicObject[0];
        if (!CollectionUtils.isEmpty(idList)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(entity);
            if (idList.size() <= pageSize) {
                downInitDynamicObjects = BusinessDataServiceHelper.load(idList.toArray(), mainEntityType);
                CacheHelper.remove(cacheKey);
            } else {
                // The first pageSize ids, which are removed from idList below so that only
                // unprocessed ids go back into the cache.
                List<Long> downIdList = idList.subList(0, pageSize);
                downInitDynamicObjects = BusinessDataServiceHelper.load(downIdList.toArray(), mainEntityType);
                idList.removeAll(downIdList);
                int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(24, cacheKey + "_hours");
                // The cache lifetime is 60*60*maxHours, which is 86400 with the default of 24
                // hours.
                CacheHelper.put(cacheKey, SerializationUtils.toJsonString(idList), 60 * 60 * maxHours);
            }
        }
        return downInitDynamicObjects;
    }


    /**
     * Returns an empty list when the key is absent or holds an empty string, so callers never get
     * null.
     */
    public  static  List<Long> getDownIds(String cacheKey){
        String cache = CacheHelper.get(cacheKey);
        List<Long> idList = Collections.emptyList();
        if (!StringUtils.isEmpty(cache)) {
            idList = SerializationUtils.fromJsonStringToList(cache, Long.class);
        }
        LOGGER.info("{}剩余下载数量:{}",cacheKey,idList.size());
        return idList;
    }



    /**
     * Does nothing if another run holds the lock, because tryLock does not wait. The query runs
     * only when at least one of the two entries is empty, and it fills only the empty ones, so a
     * list that is still being paged through is never overwritten. The RPA list is written only
     * when isAll is true. For example, with the cert list present, the RPA list empty and isAll
     * false, the query runs but nothing is stored.
     */
    public static void putCacheHeadDownload(boolean isAll) {
        String dkType;
        DLock lock = DLock.create("InputDownCacheBatchNoTask", "InputDownCacheBatchNoTask.lock");
        Throwable error = null;
        try {
            if (lock.tryLock()) {
                String cacheCert = CacheHelper.get("invoice_full_down_cache");
                String cacheRpa = CacheHelper.get("invoice_full_down_rpa_cache");
                if (StringUtils.isEmpty(cacheCert) || StringUtils.isEmpty(cacheRpa)) {
                    // Counts back maxDownDates days (default 60) and takes the start of that day
                    // as the lower bound on createtime.
                    int maxDownDates = InvoiceDownloadConstant.getPageSizeFromConfig(MAX_INPUT_DOWN_DEAL_DATE, CONFIG_INPUT_DOWN_KEY);
                    Date maxDate = DateUtils.getDayStart(DateUtils.addDay(new Date(), 0 - maxDownDates));
                    QFilter dateFilter = new QFilter("createtime", ">=", maxDate);
                    QFilter govStatusFilter = new QFilter("gov_status", "in", InvoiceDownloadConstant.ALLOW_DOWN_STATUS);
                    DynamicObjectCollection collection = QueryServiceHelper.query("rim_down_log", "id,tax_no,inout", new QFilter[]{govStatusFilter, dateFilter});
                    if (!CollectionUtils.isEmpty(collection)) {
                        // Sets, so each id is stored only once in a cache list.
                        Set<Long> certIdList = Sets.newHashSet();
                        Set<Long> rpaIdList = Sets.newHashSet();
                        for (DynamicObject dynamicObject : collection) {
                            String taxNo = dynamicObject.getString("tax_no");
                            String inout = dynamicObject.getString("inout");
                            dkType = DeductionConstant.getDkType(taxNo);
                            dkType = InvoiceDownloadConstant.convertLqCollect(taxNo, dkType);
                            // A row goes to the RPA list only when its dkType is "4", its inout is
                            // "1" or "2", and isAsyncDown is false for its tax number. Every other
                            // row goes to the cert list.
                            if (!"4".equals(dkType)) {
                                certIdList.add(dynamicObject.getLong("id"));
                            } else if (!"1".equals(inout) && !"2".equals(inout)) {
                                certIdList.add(dynamicObject.getLong("id"));
                            } else if (InvoiceDownloadConstant.isAsyncDown(taxNo)) {
                                certIdList.add(dynamicObject.getLong("id"));
                            } else {
                                rpaIdList.add(dynamicObject.getLong("id"));
                            }
                        }
                        if (StringUtils.isEmpty(cacheCert) && !CollectionUtils.isEmpty(certIdList)) {
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_cache_hours");
                            CacheHelper.put("invoice_full_down_cache", SerializationUtils.toJsonString(certIdList), 60 * 60 * maxHours);
                        }
                        if (StringUtils.isEmpty(cacheRpa) && !CollectionUtils.isEmpty(rpaIdList) && isAll) {
                            int maxHours = InvoiceDownloadConstant.getPageSizeFromConfig(36, "invoice_full_down_rpa_cache_hours");
                            CacheHelper.put("invoice_full_down_rpa_cache", SerializationUtils.toJsonString(rpaIdList), 60 * 60 * maxHours);
                        }
                    }
                }
            } else {
                LOGGER.info("InputDownCacheBatchNoTask-Lock");
            }
        } catch (Throwable thrown) {
            error = thrown;
            throw thrown;
        } finally {
            // If the body threw, an exception from close is attached as suppressed, so the
            // original error is the one rethrown.
            if (lock != null) {
                if (error != null) {
                    try {
                        lock.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                } else {
                    lock.close();
                }
            }

        }
    }
}
