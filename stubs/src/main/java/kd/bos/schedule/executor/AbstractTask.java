// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

/** A scheduled job; the scheduler (host start or test) calls execute with the job's context and parameters. */
public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
