package com.belbelio.debug.core.interfaces.engine;

import com.belbelio.debug.core.interfaces.Messages;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.IMessage;

/**
 * Indicates that a feature from the supplied interface is not supported by the
 * implementation.
 *
 */
public class FeatureNotSupportedException extends DebugException
{
    /**
     * These constructors pass straight through to DebugException. Use the class-pair constructor
     * for the standard not-implemented message.
     */
    public FeatureNotSupportedException(IMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public FeatureNotSupportedException(IFormattedMessage formattedMessage)
    {
        super(formattedMessage);
    }

    public FeatureNotSupportedException(IFormattedMessage formattedMessage, Throwable cause)
    {
        super(formattedMessage, cause);
    }

    /**
     * Create a Debug Exception indicating that a feature of the interface is
     * not supported by the implementation.
     * 
     * @param supportedInterface the interface that does not support this
     *            feature.
     * @param implementingClass the class that does not support this feature
     */
    public FeatureNotSupportedException(Class<?> supportedInterface, Class<?> implementingClass)
    {
        // Both names are fully qualified. A null class argument throws NullPointerException before
        // the message is built.
        super(Messages.INTERFACE_NOT_IMPLEMENTED.format(supportedInterface.getName(),
                                                        implementingClass.getName()));
    }
}
