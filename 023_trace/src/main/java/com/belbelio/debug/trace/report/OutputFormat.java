/*
 * Lists the report output formats, tab- and comma-separated, each naming itself with localised
 * text from Messages.
 */
package com.belbelio.debug.trace.report;

public enum OutputFormat
{
    TSV
    {
        @Override
        public String getFullName()
        {
            return Messages.TSV_TITLE.getLocalisedValue();
        }
    },
    CSV
    {
        @Override
        public String getFullName()
        {
            return Messages.CSV_TITLE.getLocalisedValue();
        }
    };

    public abstract String getFullName();
}
