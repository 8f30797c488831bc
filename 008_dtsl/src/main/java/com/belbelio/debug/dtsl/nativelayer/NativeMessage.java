package com.belbelio.debug.dtsl.nativelayer;

import com.belbelio.rddi.RDDIException;
import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

/**
 * Provides the message to the native exception.
 */
public class NativeMessage implements IMessage
{
    private String      englishMessage;
    private String      localMessage;
    private final int   code;

    static
    {
        // make sure the layer is set up
        NativeLayer.getInstance();
    }
    
    /**
     * Both texts and the code are taken from the exception once, at construction.
     */
    public NativeMessage(final RDDIException ex)
    {
        // set up the exception message from the exception's own messages
        englishMessage = ex.getMessage();
        localMessage = ex.getLocalizedMessage();
        
        // save the error code
        code = ex.getError();
    }

    /**
     * Gets the error code associated with this message.
     * @return The error code.
     */
    public int getCode()
    {
        return code;   
    }

    /**
     * Format arguments are ignored; the wrapped exception fixes the text.
     */
    @Override
    public String getEnglishValue(Object... args) 
    {
        return englishMessage;
    }

    @Override
    public String getLocalisedValue(Object... args) 
    {
        return localMessage;
    }

    public IFormattedMessage format(Object... args) 
    {
        // Arguments are passed through but cannot change the text, since both getters ignore them.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer() 
    {
        return NativeLayer.getInstance();
    }

}
