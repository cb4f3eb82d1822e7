// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form;

public interface IClientViewProxy {
}
