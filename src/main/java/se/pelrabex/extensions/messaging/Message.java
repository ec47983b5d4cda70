package se.pelrabex.extensions.messaging;

import se.pelrabex.extensions.store.MTUserHeader;

/**
 * A message received on a channel of the {@link MessageService}: a set of
 * string values by key, and its sender.
 */
public interface Message {

    /**
     * @param key the key of the value
     * @return the value, or null if the message has none for the key
     */
    String getValue(String key);

    /**
     * @return the user who sent the message
     */
    MTUserHeader getSender();
}
