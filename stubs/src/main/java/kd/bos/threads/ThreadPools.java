// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import standin.Background;

/** Real executors on daemon threads. */
public class ThreadPools {
    private static final Log LOG = LogFactory.getLog(ThreadPools.class);
    private static final AtomicInteger ONCE_SEQ = new AtomicInteger();

    /**
     * Runs task once on a new daemon thread with a copy of the caller's RequestContext (if any), after
     * the once-task the same thread submitted before it in the same request has ended.
     */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.peek();
        RequestContext captured = rc == null ? null : rc.copy();
        CompletableFuture<Void> done = new CompletableFuture<>();
        CompletableFuture<Void> before = Background.after(done);
        Thread t = new Thread(() -> {
            if (before != null) {
                before.join();
            }
            RequestContext.set(captured);
            try {
                task.run();
            } catch (Throwable e) {
                LOG.error("task " + name + " failed", e);
            } finally {
                RequestContext.set(null);
                done.complete(null);
                Background.ended();
            }
        }, (name == null ? "once" : name) + "-" + ONCE_SEQ.incrementAndGet());
        t.setDaemon(true);
        Background.started();
        t.start();
    }

    public static ThreadPool newFixedThreadPool(String name, int size) {
        AtomicInteger seq = new AtomicInteger();
        ThreadFactory factory = r -> {
            Thread t = new Thread(r, (name == null ? "pool" : name) + "-" + seq.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
        ExecutorService executor = Executors.newFixedThreadPool(Math.max(1, size), factory);
        return new ThreadPool() {
            @Override
            public <T> Future<T> submit(Callable<T> task) {
                Background.started();
                return executor.submit(() -> {
                    try {
                        return task.call();
                    } finally {
                        RequestContext.set(null);
                        Background.requestEnded();
                        Background.ended();
                    }
                });
            }
        };
    }
}
