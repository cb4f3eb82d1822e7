// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.form.events;

import java.util.EventObject;

public class ClosedCallBackEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public String getActionId() { return actionId; }

    /** What the child returned, or null when it closed without returning data. */
    public Object getReturnData() { return returnData; }
}
