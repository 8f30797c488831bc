/*
 * Sorts export columns into three groups, TRACE, STM and ITM, and picks the group for a trace
 * source. A source given by name is first tried as an exact encoding name. Failing that, the first
 * encoding in declaration order whose lowercased name occurs inside the lowercased source name is
 * used. A source given as an ITraceSource uses its encoding directly. ITM and STM encodings map to
 * their own groups; every other encoding, and a null one, maps to TRACE.
 */
package com.belbelio.debug.trace.report;

import com.belbelio.debug.dtsl.interfaces.ITraceSource;

public enum ExportColumnType
{
    TRACE,
    STM,
    ITM;

    public static ExportColumnType forTraceSource(String traceSource)
    {
        if (traceSource == null) {
            return null;
        }

        try {
            // valueOf is case-sensitive and throws IllegalArgumentException for anything but an
            // exact constant name, which drops through to the substring search.
            ITraceSource.TraceSourceEncodingType encodingType = ITraceSource.TraceSourceEncodingType.valueOf(traceSource);
            if (encodingType != null) {
                return encodingTypeToColumnType(encodingType);
            }

        }
        catch (IllegalArgumentException e) {
        }

        // Not an exact encoding name, so look for an encoding name
        // contained in the trace source name
        for (ITraceSource.TraceSourceEncodingType encodingType : ITraceSource.TraceSourceEncodingType.values()) {
            String lcType = encodingType.name().toLowerCase();

            if (traceSource.toLowerCase().contains(lcType)) {
                return encodingTypeToColumnType(encodingType);
            }

        }

        // Reached for a name containing no encoding name; callers must handle the null result.
        return null;
    }

    public static ExportColumnType forTraceSource(ITraceSource traceSource)
    {
        return encodingTypeToColumnType(traceSource.getEncodingName());
    }

    private static ExportColumnType encodingTypeToColumnType(ITraceSource.TraceSourceEncodingType encodingType)
    {
        if (encodingType != null) {

            switch (encodingType)
            {
                case ITM:
                    return ITM;
                case STM:
                    return STM;
                default:
                    return TRACE;
            }
        }

        return TRACE;
    }

}
