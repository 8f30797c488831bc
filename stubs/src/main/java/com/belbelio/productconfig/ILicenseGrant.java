package com.belbelio.productconfig;

/*
 * Stand-in for the product's licence service, which this machine lacks: a granted licence.
 * Nothing grants one here (see DebuggerConfig).
 */

import java.util.List;

public interface ILicenseGrant {

    /**
     * @return the warnings that came with the licence, e.g. of its coming expiry
     */
    List<String> getWarnings();

    /**
     * Gives the licence back.
     */
    void dispose();
}
