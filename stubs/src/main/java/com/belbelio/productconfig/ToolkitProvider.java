package com.belbelio.productconfig;

/*
 * Stand-in for the product's licence service, which this machine lacks: the installed toolkit.
 * No toolkit is installed here.
 */
public class ToolkitProvider {

    /**
     * @return the installed toolkit's key, or null when there is none
     */
    public static String getToolkitKey() {
        return null;
    }
}
