/*
 * Defines every exportable trace report column: its localised title and tooltip, whether it is
 * shown by default, and which column groups it belongs to. Each constant overrides one of three
 * extraction hooks: extractField for a TraceRecord, extractInstructionField for the instruction
 * record behind a TraceRecord, or extractField for an IEventRow. Hooks left alone yield an empty
 * string, so a column never fails on a record of the wrong kind. defaultColumns selects a group's
 * default-on columns in declaration order. parseList turns a comma-separated user list into
 * columns, and createList writes a list back in that form.
 */
package com.belbelio.debug.trace.report;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.dtsl.interfaces.ITraceSource;
import com.belbelio.debug.trace.commands.TraceCommandException;
import com.belbelio.debug.trace.decode.TraceFunction;
import com.belbelio.debug.trace.decode.TraceInstructionRecord;
import com.belbelio.debug.trace.decode.TraceRecord;
import com.belbelio.debug.trace.decode.TraceRecordCycleCount;
import com.belbelio.debug.trace.events.IEventRow;

import java.util.ArrayList;
import java.util.List;

public enum ExportColumns
{
    /**
     * Arguments are the localised title, whether the column is on by default, and the groups it
     * belongs to; the first ten constants serve only the TRACE group.
     */
    RECORD_TYPE(Messages.RECORD_TYPE_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractField(TraceRecord traceRecord)
        {
            return traceRecord.getRecordTypeString();
        }
    },

    INDEX(Messages.INDEX_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractField(TraceRecord traceRecord)
        {
            // Records without an index leave the cell empty rather than showing a placeholder
            // number.
            if (traceRecord.hasIndex()) {
                return Long.toString(traceRecord.getIndex());
            }
            else {
                return "";
            }
        }
    },

    ADDRESS(Messages.ADDRESS_TITLE.getLocalisedValue(), true, ExportColumnType.TRACE)
    {
        @Override
        public String extractField(TraceRecord traceRecord)
        {
            IAddress address = traceRecord.getAddress();

            if (address != null) {
                return address.toString();
            }
            else {
                return "";
            }
        }
    },

    OPCODE(Messages.OPCODE_TITLE.getLocalisedValue(), true, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            return traceInstructionRecord.getInstruction().getOpcode().toString();
        }
    },

    /**
     * Off by default; it gives the same opcode text as OPCODE with 0x in front, so opcode text
     * 1234 becomes 0x1234.
     */
    OPCODE_WITH_PREFIX(Messages.OPCODE_WITH_PREFIX_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            return "0x" + traceInstructionRecord.getInstruction().getOpcode().toString();
        }
    },

    CYCLES(Messages.CYCLES_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            return Integer.toString(traceInstructionRecord.getCycles());
        }

        // A TraceRecordCycleCount reports its own long count. Any other record goes through the
        // base extractField, which reaches the instruction override above for instruction records
        // and gives an empty cell otherwise.
        @Override
        public String extractField(TraceRecord record)
        {
            if (record instanceof TraceRecordCycleCount) {
                TraceRecordCycleCount rcc = (TraceRecordCycleCount)record;
                return Long.toString(rcc.getCycles());
            }
            else {
                return super.extractField(record);
            }
        }
    },

    DETAIL(Messages.DETAIL_TITLE.getLocalisedValue(), true, ExportColumnType.TRACE)
    {
        @Override
        public String extractField(TraceRecord traceRecord)
        {
            return traceRecord.getText();
        }
    },

    FUNCTION(Messages.FUNCTION_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            TraceFunction function = traceInstructionRecord.getFunction();
            // Instructions with no resolved function get an empty cell.
            if (function == null) {
                return "";
            }
            else {
                return function.getName();
            }
        }
    },

    BRANCH(Messages.BRANCH_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            // Written as the literal words true and false, not localised, unlike the
            // CONDITION_FAILURE text.
            return traceInstructionRecord.isBranch() ? "true" : "false";
        }
    },

    CONDITION_FAILURE(Messages.CONDITION_FAILURE_TITLE.getLocalisedValue(), false, ExportColumnType.TRACE)
    {
        @Override
        public String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
        {
            return traceInstructionRecord.isFailed() ? Messages.CONDITION_FAIL.getLocalisedValue() : "";
        }
    },
    /**
     * The columns from here on read IEventRow values only; asked about a TraceRecord, they fall to
     * the base hooks and give empty cells.
     */
    MASTER(Messages.MASTER_TITLE.getLocalisedValue(), true, ExportColumnType.STM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getMaster();
        }
    },

    /**
     * The ITM PORT column and the STM CHANNEL column both read the event's channel, so one value
     * appears under a title specific to each group.
     */
    PORT(Messages.PORT_TITLE.getLocalisedValue(), true, ExportColumnType.ITM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getChannel();
        }
    },

    COMP(Messages.COMP_TITLE.getLocalisedValue(), false, ExportColumnType.ITM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getComparator();
        }
    },

    LTS(Messages.LTS_TITLE.getLocalisedValue(), false, ExportColumnType.ITM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return tsForReport(eventRecord.getLocalTimestamp());
        }
    },

    /**
     * GTS and TIMESTAMP read the same global timestamp; GTS belongs only to ITM, while TIMESTAMP
     * serves both ITM and STM.
     */
    GTS(Messages.GTS_TITLE.getLocalisedValue(), false, ExportColumnType.ITM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return tsForReport(eventRecord.getTimestamp());
        }
    },

    CHANNEL(Messages.CHANNEL_TITLE.getLocalisedValue(), true, ExportColumnType.STM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getChannel();
        }
    },

    TIMESTAMP(Messages.TIMESTAMP_TITLE.getLocalisedValue(), false, ExportColumnType.ITM, ExportColumnType.STM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return tsForReport(eventRecord.getTimestamp());
        }
    },

    SIZE(Messages.SIZE_TITLE.getLocalisedValue(), false, ExportColumnType.STM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getSize();
        }
    },

    DATA(Messages.DATA_TITLE.getLocalisedValue(), true, ExportColumnType.ITM, ExportColumnType.STM)
    {
        @Override
        public String extractField(IEventRow eventRecord)
        {
            return eventRecord.getData();
        }
    };

    private String   mName;
    private String   mToolTipText;
    private boolean  mOnByDefault;
    /**
     * Groups this column appears in; appliesTo compares against them by identity.
     */
    private ExportColumnType[] mExportColumnTypes;

    public String getName()
    {
        return mName;
    }

    public String getToolTipText()
    {
        return mToolTipText;
    }

    public boolean isOnByDefault()
    {
        return mOnByDefault;
    }

    /**
     * Title and tooltip are resolved once, when the enum initialises, so a later
     * Messages.refreshLocalized does not change them; replaceAll swaps every match of NAME in the
     * tooltip template for the title.
     */
    ExportColumns(String name, boolean onByDefault, ExportColumnType... exportColumnTypes)
    {
        mName = name;
        mExportColumnTypes = exportColumnTypes;
        mToolTipText = Messages.TOOLTIP.getLocalisedValue().replaceAll("NAME", mName);
        mOnByDefault = onByDefault;
    }

    /**
     * A null or unmatched source name makes forTraceSource return null, which falls back to the
     * TRACE group.
     */
    public static List<ExportColumns> defaultColumns(String traceSource)
    {
        ExportColumnType exportColumnType = ExportColumnType.forTraceSource(traceSource);

        return defaultColumns(exportColumnType == null ? ExportColumnType.TRACE : exportColumnType);
    }
    public static List<ExportColumns> defaultColumns(ITraceSource traceSource)
    {
        ExportColumnType exportColumnType = ExportColumnType.forTraceSource(traceSource);

        return defaultColumns(exportColumnType == null ? ExportColumnType.TRACE : exportColumnType);
    }

    /**
     * Keeps declaration order; e.g. TRACE gives ADDRESS, OPCODE, DETAIL; STM gives MASTER,
     * CHANNEL, DATA; ITM gives PORT, DATA.
     */
    public static List<ExportColumns> defaultColumns(ExportColumnType exportColumnType)
    {
        ArrayList<ExportColumns> out = new ArrayList<>();

        for (ExportColumns exportColumns : ExportColumns.values()) {
            if (exportColumns.appliesTo(exportColumnType) && exportColumns.isOnByDefault()) {
                out.add(exportColumns);
            }
        }

        return out;
    }

    /**
     * Names match case-insensitively after trimming, so "address, Opcode" gives ADDRESS then
     * OPCODE. Duplicates are kept in order and columns of any group are accepted. Trailing empty
     * entries are dropped by split, but an empty entry elsewhere, as in "a,,b", or an empty list,
     * fails like any unknown name. The first unknown name stops parsing with
     * TraceCommandException.
     */
    public static List<ExportColumns> parseList(ExportColumnType exportColumnType, String list) throws TraceCommandException
    {
        ArrayList<ExportColumns> out = new ArrayList<ExportColumns>();

        for ( String column : list.split(",")) {
            ExportColumns find = find(column.toUpperCase());

            if (find == null) {
                throw new TraceCommandException(Messages.UNRECOGNISED_COLUMN.getLocalisedValue(column));
            }
            else {
                out.add(find);
            }
        }

        return out;
    }

    private static ExportColumns find(String value)
    {
        try {
            // Any exception from valueOf, such as one for an unknown or empty name, turns into a
            // null result.
            return ExportColumns.valueOf(value.trim().toUpperCase());
        }
        catch (Exception e) {
        }

        return null;
    }

    /**
     * Writes constant names, not localised titles, so a non-empty result parses back through
     * parseList to the same columns; an empty list gives an empty string.
     */
    public static String createList(List<ExportColumns> in)
    {
        String delimiter = "";
        StringBuilder sb = new StringBuilder();

        for (ExportColumns columns : in) {
            sb.append(delimiter);
            sb.append(columns.name());
            delimiter = ",";
        }

        return sb.toString();
    }

    /**
     * Package-private default for instruction columns; constants that read instruction data
     * override it.
     */
    String extractInstructionField(TraceInstructionRecord traceInstructionRecord)
    {
        return "";
    }

    /**
     * Routes records that carry an instruction record to extractInstructionField; other records
     * get an empty cell unless a constant overrides this method.
     */
    public String extractField(TraceRecord traceRecord)
    {
        TraceInstructionRecord traceInstructionRecord = traceRecord.getTraceInstructionRecord();

        if (traceInstructionRecord != null) {
            return extractInstructionField(traceInstructionRecord);
        }
        else {
            return "";
        }
    }

    /**
     * Default for event rows, so trace-only columns give empty cells for events.
     */
    public String extractField(IEventRow eventRecord)
    {
        return "";
    }

    /**
     * A null group matches nothing and returns false.
     */
    public boolean appliesTo(ExportColumnType exportColumnType)
    {
        for (ExportColumnType validExportColumnType: mExportColumnTypes) {
            if (exportColumnType == validExportColumnType) {
                return true;
            }
        }

        return false;
    }

    /**
     * Treats a zero timestamp as absent: 0 gives an empty cell, 1234 gives "1234".
     */
    private static String tsForReport(long timestamp)
    {
        String out = "";

        if (timestamp != 0) {
            out = Long.toString(timestamp);
        }

        return out;
    }
}
