/*
 * Holds a named set of channels of one encoding type, which can be switched on or off, as a
 * TreeSet of ChannelBlocks ordered by first channel. Each add or remove of blocks ends with
 * combine, which merges overlapping or adjacent blocks, so the blocks stay disjoint, separated by
 * gaps and sorted; find and getSize depend on that. parse builds a set from comma-separated text
 * of single channels and dash ranges, and getText writes the same form back. Methods that read or
 * change the blocks are synchronized on the instance, while the name, encoding and enabled setters
 * are not.
 */
package com.belbelio.debug.trace.events;

import com.belbelio.debug.dtsl.interfaces.ITraceSource.TraceSourceEncodingType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TreeSet;

public class ChannelSet {
    private boolean mEnabled = true;
    private TreeSet<ChannelBlock> mChannelBlocks = new TreeSet<ChannelBlock>();
    private String mName;
    private TraceSourceEncodingType mTraceSourceEncodingType;

    /**
     * Free text kept with the set and copied by the copy constructor; the block logic never reads
     * it.
     */
    private String mEncoding = "Binary";
    public ChannelSet(TraceSourceEncodingType pe) {
        mTraceSourceEncodingType = pe;
    }
    public ChannelSet(TraceSourceEncodingType pe, String name) {
        this(pe);
        mName = name;
    }
    /**
     * Gets its own TreeSet but shares the ChannelBlock objects, which expose no setters.
     */
    public ChannelSet(ChannelSet channelSet) {
        mName = channelSet.mName;
        mChannelBlocks.addAll(channelSet.mChannelBlocks);
        mEnabled = channelSet.mEnabled;
        mTraceSourceEncodingType = channelSet.mTraceSourceEncodingType;
        mEncoding = channelSet.mEncoding;
    }

    public void setEncoding(String text) {
        mEncoding = text;
    }
    public String getEncoding() {
        return mEncoding;
    }
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = name;
    }
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
    public boolean isEnabled() {
        return mEnabled;
    }

    /**
     * Copies the sorted blocks into a list on each call, then binary searches with
     * ChannelBlock.compareTo(int); e.g. blocks 0-3, 8, 10-20 and channel 12: mid is 8, which lies
     * below, so min moves to 2 and 10-20 is returned. Returns null for an empty set or a channel
     * in no block.
     */
    public synchronized ChannelBlock find(int channel) {
        ArrayList<ChannelBlock> array = new ArrayList<ChannelBlock>(mChannelBlocks);
        int min = 0;
        int max = array.size() - 1;
        while (min <= max) {
            int mid = min + (max - min) / 2;
            ChannelBlock block = array.get(mid);
            int comp = block.compareTo(channel);
            if (comp == 0)
                return block;
            if (comp < 0) {
                min = mid + 1;
            } else {
                max = mid - 1;
            }
        }
        return null;
    }

    /**
     * Compares every pair of blocks, so the cost is the product of the two block counts.
     */
    public synchronized boolean overlaps(ChannelSet channelSet) {
        for (ChannelBlock block : mChannelBlocks) {
            for (ChannelBlock channel : channelSet.mChannelBlocks) {
                if (block.overlaps(channel))
                    return true;
            }
        }
        return false;
    }

    public synchronized void addChannelSet(ChannelSet channelSet) {
        for (ChannelBlock block : channelSet.mChannelBlocks) {
            addBlock(block);
        }
    }

    public synchronized void removeChannelSet(ChannelSet channelSet) {
        for (ChannelBlock block : channelSet.mChannelBlocks) {
            removeBlock(block);
        }
    }

    public synchronized void addBlock(ChannelBlock blockChannel) {
        mChannelBlocks.add(blockChannel);
        combine();
    }

    /**
     * Splits the blocks holding the removed range's first and last channels so that those channels
     * stand alone, then drops every block overlapping the range. E.g. removing 3-5 from 0-10: the
     * split at 3 gives 0-2, 3, 4-10; the split at 5 gives 4, 5, 6-10; removing 3, 4 and 5 leaves
     * 0-2 and 6-10.
     */
    public synchronized void removeBlock(ChannelBlock blockChannel) {
        ChannelBlock block = find(blockChannel.getFirst());
        breakBlock(block, blockChannel.getFirst());
        block = find(blockChannel.getLast());
        breakBlock(block, blockChannel.getLast());
        // Collected first and removed afterwards because removing from the TreeSet inside the
        // for-each loop would break its iterator.
        HashSet<ChannelBlock> removal = new HashSet<ChannelBlock>();
        for (ChannelBlock tocheck : mChannelBlocks) {
            if (blockChannel.overlaps(tocheck)) {
                removal.add(tocheck);
            }
        }
        for (ChannelBlock pc : removal) {
            mChannelBlocks.remove(pc);
        }
        combine();
    }

    /**
     * Null or blank text gives an empty set; otherwise each comma-separated token is trimmed and
     * added, so duplicates and overlaps just merge.
     */
    public static ChannelSet parse(TraceSourceEncodingType penc, String channelExpression)
        throws ChannelParseException {
        if (channelExpression == null
            || channelExpression.trim().isEmpty()) {
            return new ChannelSet(penc);
        }

        ChannelSet theSet = new ChannelSet(penc);
        StringTokenizer stok = new StringTokenizer(channelExpression, ",");
        String token = null;
        int position = 0;
        try {
            while (stok.hasMoreTokens()) {
                token = stok.nextToken();
                token = token.trim();
                int dashpos = token.indexOf("-");
                if (dashpos < 0) {
                    int single = Integer.parseInt(token);
                    theSet.addBlock(new ChannelBlock(penc, single));
                } else {
                    int start = 0;
                    // A missing end defaults to the encoding's maximum, so for ITM "10-" means 10
                    // up to Configuration.MAX_ITM_PORTS, and "-5" means 0-5.
                    int end = (penc == TraceSourceEncodingType.STM? Configuration.MAX_STM_CHANNELS: Configuration.MAX_ITM_PORTS);
                    if (dashpos > 0) {
                        start = Integer.parseInt(token.substring(0, dashpos));
                    }
                    if (dashpos < (token.length() - 1)) {
                        end = Integer.parseInt(token.substring(dashpos + 1));
                    }
                    theSet.addBlock(new ChannelBlock(penc, start, end));
                }

                // Counts only the trimmed token lengths, not commas or spaces, so for "1,22,x" the
                // reported position is 3.
                position += token.length();
            }
        } catch (NumberFormatException e) {
            String emsg = e.getLocalizedMessage();
            if (emsg == null)
                emsg = "";
            throw new ChannelParseException(Messages.ERROR_INVALID_CHANNEL.getLocalisedValue(Integer.toString(position), token,emsg), e);
        }

        return theSet;
    }

    public synchronized int getBlockCount() {
        return mChannelBlocks.size();
    }
    /**
     * Because blocks are kept disjoint this is the number of distinct channels, e.g. 0-3 and 7
     * give 5.
     */
    public synchronized int getSize() {
        int result = 0;
        for (ChannelBlock f: mChannelBlocks)
            result += f.getSize();
        return result;
    }

    /**
     * Expands every block into single ports; a full STM set yields 65536 entries. Like the other
     * readers, this method is synchronized.
     */
    public synchronized List<Integer> listPorts() {
        List<Integer> ports = new ArrayList<Integer>();
        for (ChannelBlock block : mChannelBlocks) {
            for (int i = block.getFirst(); i <= block.getLast(); i++) {
                ports.add(i);
            }
        }
        return ports;
    }

    /**
     * Joins blocks with ", " and cuts the final separator, e.g. "0-3, 7"; an empty set gives "".
     * The result can be read back by parse.
     */
    public synchronized String getText() {
        StringBuilder ret = new StringBuilder();
        for (ChannelBlock b : mChannelBlocks) {
            ret.append(b).append(", ");
        }
        if (ret.length() > 0)
            ret.setLength(ret.length()-2);
        return ret.toString();
    }

    @Override
    public synchronized String toString() {
        return getText();
    }
    /**
     * Replaces a range containing channel with up to three blocks so that channel stands alone,
     * e.g. 4-10 at 7 gives 4-6, 7, 8-10; null, single or non-containing blocks are left unchanged.
     */
    private void breakBlock(ChannelBlock block, int channel) {
        if (block == null)
            return;

        if (block.isSingleChannel())
            return;
        if (!block.contains(channel))
            return;
        mChannelBlocks.remove(block);
        TraceSourceEncodingType penc = block.getTraceSourceEncodingType();
        if (block.getFirst() == channel) {
            mChannelBlocks.add(new ChannelBlock(penc, channel));
            mChannelBlocks.add(new ChannelBlock(penc, channel + 1, block.getLast()));
            return;
        }
        if (block.getLast() == channel) {
            mChannelBlocks.add(new ChannelBlock(penc, block.getFirst(), channel - 1));
            mChannelBlocks.add(new ChannelBlock(penc, channel));
            return;
        }
        mChannelBlocks.add(new ChannelBlock(penc, block.getFirst(), channel - 1));
        mChannelBlocks.add(new ChannelBlock(penc, channel));
        mChannelBlocks.add(new ChannelBlock(penc, channel + 1, block.getLast()));
    }

    /**
     * Compares each block with the one before it in sorted order; on the first overlap or
     * adjacency it merges the pair, then restarts by recursion and returns so the now-stale
     * iterator is not advanced. Each merge adds one level of recursion.
     */
    private void combine() {
        ChannelBlock last = null;
        for (ChannelBlock block : mChannelBlocks) {
            if (last != null) {
                if (last.overlaps(block)) {
                    combine(last, block);
                    combine();
                    return;
                } else if (last.isAdjascent(block)) {
                    combine(last, block);
                    combine();
                    return;
                }
            }
            last = block;
        }
    }

    /**
     * Replaces the pair with one block spanning both, e.g. 2-5 and 4-9 become 2-9, tagged with the
     * set's encoding type.
     */
    private void combine(ChannelBlock b1, ChannelBlock b2) {
        mChannelBlocks.remove(b1);
        mChannelBlocks.remove(b2);
        mChannelBlocks.add(new ChannelBlock(mTraceSourceEncodingType, Math.min(b1.getFirst(), b2.getFirst()), Math
            .max(b1.getLast(), b2.getLast())));
    }

    public synchronized void clear() {
        mChannelBlocks.clear();
    }
    /**
     * Replaces the contents with one block from 0 to the encoding's maximum; for an encoding other
     * than ITM or STM the set is left empty.
     */
    public synchronized void addAll() {
        mChannelBlocks.clear();
        switch (mTraceSourceEncodingType) {
            case ITM:
                addBlock(new ChannelBlock(mTraceSourceEncodingType, 0, Configuration.MAX_ITM_PORTS));
                break;
            case STM:
                addBlock(new ChannelBlock(mTraceSourceEncodingType, 0, Configuration.MAX_STM_CHANNELS));
                break;
        }
    }
}
