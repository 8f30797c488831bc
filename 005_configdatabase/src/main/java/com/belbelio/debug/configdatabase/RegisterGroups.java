/*
 * Shared name string for the peripherals register group.
 */
package com.belbelio.debug.configdatabase;

public class RegisterGroups
{
    public static final String PERIPHERALS_GROUP = "Peripherals";
}
