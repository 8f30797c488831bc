/*
 * Decodes instructions at target addresses by picking a per-instruction-set decoder, and counts
 * the instructions in an address range. The decoders live in a map filled by registerInstSet; the
 * constructor always registers a DATA decoder, which is the fallback for any set that has no
 * decoder of its own. The two-argument decode asks the target abstraction for the instruction set
 * and then uses the three-argument decode. getNumberOfInstructions splits the requested range
 * across the connection's memory region table. It hands each clamped piece to countRange, which
 * divides fixed-size sets and decodes variable-size sets one instruction at a time.
 */
package com.belbelio.debug.core.targetabstraction;

import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDecoder;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.memory.IMemoryAreaTable;
import com.belbelio.debug.core.interfaces.memory.MemoryTableProperties;
import com.belbelio.debug.core.interfaces.memory.RegionTableProperties;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.ITargetAbstraction;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSets;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericInstructionDecoder implements IInstructionDecoder {

    protected final IConnection connection;
    private final ITargetAbstraction targetAbstraction;

    /**
     * Instruction sets in the order they were registered. Registering the same set twice adds it
     * twice here, while the map keeps only the latest decoder.
     */
    private final List<IInstructionSet> instructionSets;

    /**
     * Decoder for each instruction set. Both decode paths read it, and so does countRange for
     * variable-size sets.
     */
    private final Map<IInstructionSet, IInstructionSetDecoder> instSetToInstDecoder;

    /**
     * Create a new GenericInstructionDecoder.
     * <p>
     * The connection that this decoder will use. Used to access the last stop state (cached
     * registers), and for reading memory from the connection.
     * 
     * @param connection the connection to be used to decode instructions.
     */
    public GenericInstructionDecoder(IConnection connection, ITargetAbstraction targetAbstraction) {
        this.connection = connection;
        this.targetAbstraction = targetAbstraction;

        instSetToInstDecoder = new HashMap<IInstructionSet, IInstructionSetDecoder>();

        List<IInstructionSet> interim = new ArrayList<IInstructionSet>();
        interim.addAll(instSetToInstDecoder.keySet());
        instructionSets = new ArrayList<IInstructionSet>();

        // The DATA decoder has to exist from the start because the three-argument decode falls
        // back to it.
        registerInstSet(InstructionSets.DATA, new DataDecoder());
    }

    public void registerInstSet(IInstructionSet instSet, IInstructionSetDecoder decoder) {
        instSetToInstDecoder.put(instSet, decoder);
        instructionSets.add(instSet);
    }

    @Override
    public IInstructionDetails decode(IExecutionContext execContext, IAddress address, IInstructionSet instSet) throws DebugException {

        // use found decoder if we have one and decode the data - otherwise return data info
        IInstructionSetDecoder decoder = instSetToInstDecoder.get(instSet);
        // A set with no registered decoder is decoded as data, so callers still get a result
        // rather than a null decoder.
        if (decoder == null) {
            decoder = instSetToInstDecoder.get(InstructionSets.DATA);
        }

        return decoder.decode(execContext, address);
    }

    @Override
    public IInstructionDetails decode(IExecutionContext execContext, IAddress address) throws DebugException {
        // The target abstraction picks the set for this address, and the result then goes through
        // the same DATA fallback as explicit sets.
        IInstructionSet instructionSet = targetAbstraction.determineInstructionSet(execContext, address, true);
        return decode(execContext, address, instructionSet);
    }

    @Override
    public long getNumberOfInstructions(IExecutionContext execContext, IAddressRange range) throws DebugException {
        IMemoryAreaTable<RegionTableProperties> regionTable = connection.getMemoryContext().getRegionTable();
        // Only regions that the region table reports for the requested range are counted. No
        // regions means zero instructions.
        List<RegionTableProperties> ranges = regionTable.find(range);
        if (ranges.isEmpty()) {
            return 0;
        }

        long count = 0;

        for (RegionTableProperties tableEntry : ranges) {
            // Entries without a range or without an instruction set can't be counted and are
            // skipped, as are open-ended ranges with no end.
            if (tableEntry.contains(MemoryTableProperties.RANGE) && tableEntry.contains(RegionTableProperties.INSTRUCTION_SET)) {
                IAddressRange entryRange = tableEntry.getProperty(MemoryTableProperties.RANGE);
                IInstructionSet instSet = tableEntry.getProperty(RegionTableProperties.INSTRUCTION_SET);

                if (entryRange.getEnd() == null) {
                    continue;
                }

                IAddress start = entryRange.getStart();
                IAddress end = entryRange.getEnd();

                // Clamps each region to the requested range. For example, a region 0x1000–0x2000
                // with a request of 0x1800–0x3000 is counted over 0x1800–0x2000 only.
                if (range.getStart().compareTo(start) > 0) {
                    start = range.getStart();
                }

                if (range.getEnd().compareTo(end) < 0) {
                    end = range.getEnd();
                }

                // Counts from all overlapping regions are summed, each with its own region's
                // instruction set.
                count += countRange(execContext, AddressRangeFactory.getAddressRange(start, end), instSet);
            }
        }

        return count;
    }

    private long countRange(IExecutionContext execContext, IAddressRange range, IInstructionSet instSet) throws DebugException {

        int maxSize = instSet.getMaximumInstructionSize();
        int minSize = instSet.getMinimumInstructionSize();

        // no size - short circuit
        if ((minSize == 0) || instSet.equals(InstructionSets.DATA)) {
            return 0;
        }

        // fixed size - just divide
        if (maxSize == minSize) {
            // Integer division drops partial instructions. A 16-unit range with 4-unit
            // instructions gives 4, and a 10-unit range gives 2.
            long size = range.getEnd().offsetFrom(range.getStart());
            return size / maxSize;
        }

        // variable size - decode

        IInstructionSetDecoder decoder = instSetToInstDecoder.get(instSet);
        // Unlike decode, there is no DATA fallback here, so a variable-size set without a decoder
        // counts as zero.
        if (decoder == null) {
            return 0;
        }

        long count = 0;

        // Steps by each decoded size and counts every start address below the end, including a
        // last instruction that runs past it. Progress depends on each decoded size being
        // positive.
        for (IAddress instAddress = range.getStart(); instAddress.compareTo(range.getEnd()) < 0;) {
            IInstructionDetails decoded = decoder.decode(execContext, instAddress);

            instAddress = instAddress.addOffset(decoded.getSize());

            count++;
        }

        return count;
    }
}
