// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.cache;

/** Settings of a local memory cache region: max entries, timeout (seconds), and whether reads keep the expiry (time to live). */
public class CacheConfigInfo {
    private int maxItemSize = 10000;
    private int timeout = 0;
    private boolean timeToLive = true;

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
