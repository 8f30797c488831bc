package com.belbelio.productconfig;

/*
 * Stand-in for the product's licence service, which this machine lacks: a refused licence.
 */
public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public LicenseException(String message) {
        super(message);
    }
}
