// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.msgjet;

import standin.Messages;

/** The sender records every message in standin.Messages, where the receiving page or a test reads it. */
public class MsgSendFactory {
    private static final MsgSender SENDER = Messages::record;

    public static MsgSender getSender() {
        return SENDER;
    }
}
