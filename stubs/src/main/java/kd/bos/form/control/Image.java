// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.control;

import kd.bos.entity.BadgeInfo;

public class Image extends Control {
    public void setUrl(String url) {
        put("url", url);
    }

    public void setBadgeInfo(BadgeInfo badgeInfo) {
        put("badge", badgeInfo == null ? null : badgeInfo.toMap());
    }
}
