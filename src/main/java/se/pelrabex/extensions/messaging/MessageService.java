package se.pelrabex.extensions.messaging;

import java.util.Map;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * Service sending messages between the users of a repository server over
 * named channels.
 */
public interface MessageService {

    void subscribe(String channel, MessageListener listener);

    void unsubscribe(String channel, MessageListener listener);

    /**
     * Sends a message to the subscribers of a channel.
     *
     * @param channel the channel
     * @param message the values of the message, by key
     */
    void publish(String channel, Map<String, String> message);

    /**
     * @return the user that messages are sent as
     */
    MTUserHeader me();

    /**
     * Disconnects the service; no messages are sent or received after this.
     */
    void dispose();
}
