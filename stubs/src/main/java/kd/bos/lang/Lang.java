// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.lang;

/** User interface language of a request. */
public enum Lang {
    zh_CN
}
