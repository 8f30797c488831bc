/*
 * Presents a slice of one decoded STM data object as a table row: elements index through
 * index+length-1 of its payload. It reads the payload through the STMObjectWrapper held by the
 * STMRow base class. Master and channel come from the object's source. Size is the slice length
 * converted to bytes, and data is the slice printed as space-separated hex, zero-padded to the
 * element width.
 */
package com.belbelio.debug.trace.events.stm;

import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData16;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData32;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData4;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData64;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMData8;
import com.belbelio.debug.dtsl.decoders.stm.stmobjects.STMSource;

import java.util.Formatter;

public class STMDataRow extends STMRow {
    /**
     * The -1 defaults are always replaced by the constructor.
     */
    private int mIndex = -1;
    private int mLength = -1;

    public STMDataRow(STMObjectWrapper rootObject, int index, int length) {
        super(rootObject);
        mIndex = index;
        mLength = length;
    }

    @Override
    public String getMaster() {
        // A payload without a source yields null for both master and channel.
        STMSource source = getSTMData().getSource();
        if (source != null) {
            return Integer.toString(source.masterID);
        }

        return null;
    }

    @Override
    public String getChannel() {
        STMSource source = getSTMData().getSource();
        if (source != null) {
            return Integer.toString(source.channelID);
        }

        return null;
    }

    @Override
    public String getSize() {
        STMData stm = getSTMData();
        int size = 0;

        if (stm instanceof STMData4) {
            // Two 4-bit elements per byte, rounded up: a length of 3 gives (3+1)/2 = 2 bytes.
            size = (mLength + 1) / 2;
        } else if (stm instanceof STMData8) {
            size = 1 * mLength;
        } else if (stm instanceof STMData16) {
            size = 2 * mLength;
        } else if (stm instanceof STMData32) {
            size = 4 * mLength;
        } else if (stm instanceof STMData64) {
            size = 8 * mLength;
        }

        // A payload type not listed here yields "0".
        return Integer.toString(size);
    }

    @Override
    public String getData() {
        StringBuilder sb = new StringBuilder();
        STMData stm = getSTMData();

        if (stm instanceof STMData4) {
            // Widths of 1, 2, 4, 8 and 16 hex digits match 4-, 8-, 16-, 32- and 64-bit elements.
            // Formatter prints a negative byte as unsigned, so -1 with %02X becomes "FF".
            formatData(sb, "0x%1X", ((STMData4)stm).getData());
        } else if (stm instanceof STMData8) {
            formatData(sb, "0x%02X", ((STMData8)stm).getData());
        } else if (stm instanceof STMData16) {
            formatData(sb, "0x%04X", ((STMData16)stm).getData());
        } else if (stm instanceof STMData32) {
            formatData(sb, "0x%08X", ((STMData32)stm).getData());
        } else if (stm instanceof STMData64) {
            formatData(sb, "0x%016X", ((STMData64)stm).getData());
        }

        return sb.toString();
    }

    private void formatData(StringBuilder sb, String format, byte[] data) {
        // Closing the Formatter does not close a StringBuilder, so the text stays in sb.
        try (Formatter formatter = new Formatter(sb)) {
            // index+length must not exceed the array length, or an ArrayIndexOutOfBoundsException
            // is thrown. Example: index 2 and length 3 over bytes 10, 11, 12 gives "0x0A 0x0B
            // 0x0C".
            for (int idx = mIndex; idx < mIndex + mLength; idx++) {
                if (idx != mIndex) {
                    sb.append(" ");
                }

                formatter.format(format, data[idx]);
            }
        }
    }

    private void formatData(StringBuilder sb, String format, int[] data) {
        try (Formatter formatter = new Formatter(sb)) {
            for (int idx = mIndex; idx < mIndex + mLength; idx++) {
                if (idx != mIndex) {
                    sb.append(" ");
                }

                formatter.format(format, data[idx]);
            }
        }
    }

    private void formatData(StringBuilder sb, String format, long[] data) {
        try (Formatter formatter = new Formatter(sb)) {
            for (int idx = mIndex; idx < mIndex + mLength; idx++) {
                if (idx != mIndex) {
                    sb.append(" ");
                }

                formatter.format(format, data[idx]);
            }
        }
    }

    private STMData getSTMData() {
        // Throws ClassCastException if the wrapper holds anything other than STMData.
        return (STMData)((STMObjectWrapper)super.getObject()).mObject;
    }
}
