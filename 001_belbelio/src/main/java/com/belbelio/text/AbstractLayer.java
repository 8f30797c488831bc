package com.belbelio.text;

/**
 * Base of the layers: a short code and the package that the layer's classes live in.
 */
public abstract class AbstractLayer implements ILayer
{
    private final String id;

    private final Package pkg;

    /**
     * @param id the short code of the layer
     * @param pkg the package of the layer's classes
     */
    protected AbstractLayer(final String id, final Package pkg)
    {
        this.id = id;
        this.pkg = pkg;
    }

    @Override
    public String getCode()
    {
        return id;
    }

    @Override
    public Package getPackage()
    {
        return pkg;
    }

    @Override
    public String toString()
    {
        return id;
    }
}
