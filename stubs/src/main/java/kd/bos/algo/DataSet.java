// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.algo;

/** Result of an ORM query; turned into rows by ORMUtil.toDynamicObjectCollection. */
public interface DataSet extends AutoCloseable {
    @Override
    void close();
}
