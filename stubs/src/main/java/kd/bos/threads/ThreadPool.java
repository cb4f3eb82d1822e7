// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/** A named pool of worker threads; tasks do not inherit the submitter's RequestContext. */
public interface ThreadPool {

    <T> Future<T> submit(Callable<T> task);
}
