package se.pelrabex.extensions.messaging;

/**
 * Receives the messages of a channel it subscribes to.
 */
public interface MessageListener {

    /**
     * Called for each message on a subscribed channel. It is not called on
     * the event dispatch thread.
     *
     * @param message the received message
     */
    void onMessage(Message message);
}
