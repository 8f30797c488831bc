package com.belbelio.text;

/**
 * A layer of the program that reports messages, named by a short code.
 */
public interface ILayer
{
    /**
     * @return the short code of the layer, for example "CLI"
     */
    String getCode();

    /**
     * @return the package of the layer's classes
     */
    Package getPackage();
}
