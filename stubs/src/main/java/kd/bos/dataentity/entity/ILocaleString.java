// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();
}
