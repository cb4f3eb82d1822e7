// Stand-in for the host platform (kd.bos); not the real platform.
package kd.bos.msgjet;

/** Pushes a message to the client listening on a channel (e.g. a page's websocket id). */
public interface MsgSender {

    void send(String channel, String message);
}
