package se.pelrabex.extender.update;

/**
 * This exception should be thrown when an error related to the extension updating
 * has occurred.
 */
public class ExtensionManagerException extends Exception
{
    private String msg;
    private boolean isDisplayable; // true if the message may be shown to the user

    public ExtensionManagerException(String msg, Exception cause, boolean isDisplayable)
    {
        // Only the cause is passed up, so getMessage returns the cause's text or null, never msg;
        // use getDisplayableError to read msg.
        super(cause);
        this.msg = msg;
        this.isDisplayable = isDisplayable;
    }

    /**
     * Gets the dialog-able message that should be shown to the end user if
     * isDisplayable is set to true.
     * @return an end-user-friendly error message.
     */
    public String getDisplayableError()
    {
        // The text given at construction, which may come from the language bundle or be a plain
        // message.
        return msg;
    }

    /**
     * Specifies whether or not the message may be shown to the application user
     * @return if the error should be shown
     */
    public boolean isDisplayable()
    {
        return isDisplayable;
    }
}
