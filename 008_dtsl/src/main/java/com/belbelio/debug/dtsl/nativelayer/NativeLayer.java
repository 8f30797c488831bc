package com.belbelio.debug.dtsl.nativelayer;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.rddi.RDDIException;
import com.belbelio.text.AbstractLayer;
import com.belbelio.text.ILayer;

/**
 * Defines the layer for dealing with RDDI access and provides
 * a {@link com.belbelio.text.ILayer} implementation to the services.
 */
public final class NativeLayer extends AbstractLayer
{
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static ILayer instance = new NativeLayer();
    
    public static ILayer getInstance()
    {
        return instance;
    }

    /**
     * Private constructor, used to force use to call NativeLayer.getInstance().
     */
    private NativeLayer()
    {
        super("NAL", NativeLayer.class.getPackage());
    }
    
    /**
     * Wraps an RDDI exception, translating it into an DTSLException
     * @param ex The exception to wrap.
     * @return The exception wrapping the given one.
     */
    public static DTSLException wrapRDDIException(final RDDIException ex)
    {
        // Returns a new exception rather than throwing it; callers throw it or pass it on as a
        // cause.
        return new NativeException(ex);
    }
}
