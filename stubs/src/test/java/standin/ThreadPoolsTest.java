// Stand-in for the host platform (kd.bos); not the real platform.
package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.threads.ThreadPools;

class ThreadPoolsTest {

    @AfterEach
    void clear() {
        RequestContext.set(null);
    }

    @Test
    void executeOnceRunsAsyncWithCallersContext() throws Exception {
        RequestContext rc = RequestContext.create("t1", "acc1", 42L, "alice", 7L);
        RequestContext.set(rc);
        CompletableFuture<RequestContext> seen = new CompletableFuture<>();
        CompletableFuture<Thread> ran = new CompletableFuture<>();
        ThreadPools.executeOnceIncludeRequestContext("ctx-test", () -> {
            ran.complete(Thread.currentThread());
            seen.complete(RequestContext.get());
        });
        RequestContext inTask = seen.get(5, TimeUnit.SECONDS);
        assertTrue(ran.get() != Thread.currentThread());
        assertNotSame(rc, inTask);
        assertEquals("t1", inTask.getTenantId());
        assertEquals("acc1", inTask.getAccountId());
        assertEquals("42", inTask.getUserId());
        assertEquals(42L, inTask.getCurrUserId());
        assertEquals(7L, inTask.getOrgId());
        assertEquals(rc.getTraceId(), inTask.getTraceId());
        assertEquals(rc.getGlobalSessionId(), inTask.getGlobalSessionId());
    }

    @Test
    void copyAndSetInstallsOnWorkerThread() throws Exception {
        RequestContext rc = RequestContext.create("t2", "acc2", 5L, "bob", 9L);
        String user = ThreadPools.newFixedThreadPool("pool-test", 2).submit(() -> {
            RequestContext.copyAndSet(rc);
            return RequestContext.get().getUserName() + "@" + RequestContext.get().getOrgId();
        }).get(5, TimeUnit.SECONDS);
        assertEquals("bob@9", user);
    }
}
