package com.belbelio.debug.core.interfaces.expressions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A configuration relative to the default or User-friendly
 * configuration for {@link IOutputValueStyler}
 */
public class OutputStylerConfiguration {

    /* example usage: /d /h %hex etc; stored newest first */
    private List<String> options;

    public OutputStylerConfiguration() {
        options = new ArrayList<String>();
    }

    public OutputStylerConfiguration(String... options) {
        this.options = new ArrayList<String>(Arrays.asList(options));
        // Reversal matches the newest-first order that addOption keeps: ("/h", "%hex") is stored
        // as ["%hex", "/h"].
        Collections.reverse(this.options);
    }

    /**
     * The internal list itself is returned, not a copy.
     */
    public List<String> getOptions() {
        return options;
    }


    /**
     * Returns whether this configuration corresponds to the default one or not. 
     *
     * @return true if this configuration is the default one.
     */
    public boolean isDefault() {
        // An empty option list is what makes a configuration the default; DEFAULT relies on this.
        return options.isEmpty();
    }

    public void addOption(String option) {
        // Inserting at index 0 keeps the newest option first.
        options.add(0, option);
    }

    /* built-in format options */
    public static final OutputStylerConfiguration BINARY = new OutputStylerConfiguration("/b", "%bin");
    public static final OutputStylerConfiguration DECIMAL = new OutputStylerConfiguration("/d", "%decimal");
    public static final OutputStylerConfiguration HEX = new OutputStylerConfiguration("/h", "%hex");
    public static final OutputStylerConfiguration ASCII = new OutputStylerConfiguration("%ascii");

    public static final OutputStylerConfiguration DEFAULT = new OutputStylerConfiguration();
}
