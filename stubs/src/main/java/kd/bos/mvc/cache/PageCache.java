// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.mvc.cache;

import kd.bos.form.IPageCache;
import standin.FormView;

/** The cache of one page, reached by page id from anywhere. */
public class PageCache implements IPageCache {
    private final String pageId;

    public PageCache(String pageId) {
        this.pageId = pageId;
    }

    @Override
    public String get(String key) { return FormView.cacheOf(pageId).get(key); }

    @Override
    public void put(String key, String value) {
        if (value == null) {
            FormView.cacheOf(pageId).remove(key);
        } else {
            FormView.cacheOf(pageId).put(key, value);
        }
    }

    @Override
    public void remove(String key) { FormView.cacheOf(pageId).remove(key); }
}
