package com.belbelio.debug.trace.decode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.belbelio.debug.core.engine.connection.dummy.DummyConnection;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMTraceSource;
import com.belbelio.debug.dtsl.interfaces.IETMv4TraceSource;
import com.belbelio.debug.dtsl.interfaces.IPTMTraceSource;
import com.belbelio.debug.dtsl.interfaces.ITimestampMapper;
import com.belbelio.debug.dtsl.interfaces.ITraceSource.TraceSourceEncodingType;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.trace.commands.NewAbstractTraceCommand;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * Program-flow trace decoding: the decoder that the trace source's encoding selects follows atoms
 * through the image, and reports context IDs, timestamps and corrupt trace.
 */
public class TraceDecoderAbstractTest {

    /**
     * A trace source of the given encoding with 32-bit context IDs and 48-bit binary timestamps,
     * changed by the method name and answer pairs that follow.
     */
    private static IARMCoreTraceSource source(Class<?> type, TraceSourceEncodingType encoding, Object... changes) {
        Map<String, Object> answers = new HashMap<>();
        answers.put("getEncodingName", encoding);
        answers.put("contextIDsEnabled", true);
        answers.put("getContextIDSize", IARMCoreTraceSource.ContextIDSize.BITS_31_0);
        answers.put("getTimestampSize", IARMCoreTraceSource.TimestampSize.BITS_48);
        answers.put("getTimestampEncoding", IARMCoreTraceSource.TimestampEncoding.BINARY);
        answers.put("getTimestampMapper", (ITimestampMapper) (timestamp, bits) -> timestamp);
        answers.put("getMajorVersion", 1);
        answers.put("getMinorVersion", 0);
        for (int i = 0; i < changes.length; i += 2) {
            answers.put((String) changes[i], changes[i + 1]);
        }
        return (IARMCoreTraceSource) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                (proxy, method, args) -> answers.getOrDefault(method.getName(),
                        method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? (Object) 0 : null));
    }

    /**
     * An ARM image: 0x8004 B 0x8100, 0x8104 BEQ 0x8000, 0x810C B 0x8000, 0x9000 BL 0x9100,
     * 0x9004 B 0x8000, 0x9100 BX LR, all else no branch.
     */
    private static class Image implements TraceCallbacks {
        private final Map<Long, InstructionRecord> mRecords = new HashMap<>();

        @Override
        public InstructionRecord getInstructionRecord(IAddress address, InstructionSet instructionSet) {
            return mRecords.computeIfAbsent(address.getAddress(), a -> {
                InstructionRecord record = new InstructionRecord(address, new TraceOpCode(0, "op"), instructionSet);
                InstructionDecode decode = new InstructionDecode();
                decode.set32Bit(true);
                long target = (a == 0x8004) ? 0x8100 : (a == 0x9000) ? 0x9100 : (a == 0x8104 || a == 0x810C || a == 0x9004) ? 0x8000 : 0;
                if (a == 0x9100) {
                    decode.setBranchIndirect();
                } else if (target != 0) {
                    decode.setBranchDirect((int) (target - a - 8));
                }
                if (a == 0x8104) {
                    decode.setConditional();
                }
                decode.setLink(a == 0x9000);
                record.setInstructionDecode(decode);
                return record;
            });
        }

        @Override
        public InstructionRecord getInstructionRecord(long address, boolean nonSecure, boolean hypervisor, InstructionSet instructionSet) {
            return getInstructionRecord(ARMAddressSpaces.NORMAL.getZeroAddress().addOffset(address), instructionSet);
        }

        @Override
        public InstructionRecord getInstructionRecord64b(long address, boolean nonSecure, boolean aarch64, int aspaceType, InstructionSet instructionSet) {
            return getInstructionRecord(address, nonSecure, false, instructionSet);
        }
    }

    private static String describe(TraceRecord record) {
        if (record instanceof TraceInstructionRecord) {
            TraceInstructionRecord instruction = (TraceInstructionRecord) record;
            return Long.toHexString(instruction.getAddress().getAddress()) + (instruction.isFailed() ? " N" : "");
        }
        return record.getClass().getSimpleName() + (record instanceof TraceErrorRecord ? "" : " " + record.getText());
    }

    @Test
    public void ptmAtomsTimestampsAndContextFollowTheImage() throws Exception {
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null, source(IPTMTraceSource.class, TraceSourceEncodingType.PFT), null);
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0x55,                                // noise before the A-Sync
                0, 0, 0, 0, 0, 0x80,                 // A-Sync
                0x08, 0x00, 0x80, 0x00, 0x00, 0x08,  // I-Sync at 0x8000, ARM, non-secure
                0x2A, 0, 0, 0,                       // context ID 42
                0x84,                                // E: 0x8000, the branch at 0x8004 taken
                0x86,                                // N: 0x8100, the BEQ at 0x8104 not taken
                0x42, 0xE4, 0x80, 0x80, 0x80, 0x80, 0x80, 0x00, // timestamp 100, all 48 bits
                0x42, 0x32,                          // timestamp: low 7 bits now 50
                0x86),                               // N: 0x8108, then the unconditional B at 0x810C
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList(
                "TraceRecordContextID " + Messages.CONTEXT_ID.getLocalisedValue() + " 0x0000002A",
                "8000", "8004", "8100", "8104 N",
                "TraceRecordTimestamp " + Messages.TIMESTAMP_1.getLocalisedValue() + " 100",
                "TraceRecordRegressiveTimestamp " + Messages.TIMESTAMP.getLocalisedValue() + " 50",
                "8108", "810c N",
                "TraceErrorRecord"), records);
    }

    @Test
    public void etmV4IndirectBranchReturnsThroughTheReturnStack() throws Exception {
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null, source(IETMv4TraceSource.class, TraceSourceEncodingType.ETM), null);
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, // A-Sync
                0x01, 0x00,                          // Trace Info
                0x82, 0x00, 0x48, 0x00, 0x00, 0x21,  // context at 0x9000, ARM, EL1, non-secure
                0xF7, 0xF7, 0xF7),                   // E: BL 0x9100, E: BX LR, E: B 0x8000 at 0x9004
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList("9000", "9100", "9004"), records);
    }

    /**
     * The instruction records come from a trace command over the dummy target's memory, which its
     * disassembler and the instruction decoder read: the B is taken and the BEQ is not.
     */
    @Test
    public void ptmAtomsFollowTheInstructionsThatTheTraceCommandDecodesFromTheImage() throws Exception {
        DummyConnection connection = new DummyConnection(ByteOrder.LE);
        IExecutionContext context = connection.listActiveExecutionContexts().get(0);
        long[][] image = { { 0x8040, 0xE1A00000 },   // MOV r0, r0
                           { 0x8044, 0xEA000005 },   // B 0x8060
                           { 0x8060, 0xE1A00000 },   // MOV r0, r0
                           { 0x8064, 0x0AFFFFF5 } }; // BEQ 0x8040
        for (long[] word : image) {
            connection.getDataMemoryAccess().writeMemory32(context, ARMAddressSpaces.VIRTUAL.getZeroAddress().addOffset(word[0]), word[1]);
        }
        IPTMTraceSource ptm = (IPTMTraceSource) source(IPTMTraceSource.class, TraceSourceEncodingType.PFT);
        NewAbstractTraceCommand command = new NewAbstractTraceCommand(false, false, false, connection, ptm, null, context) {
            {
                initialize();
            }
        };
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(command, null, ptm, connection.getTargetDetails().getArchitecture());
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0x80,                 // A-Sync
                0x08, 0x40, 0x80, 0x00, 0x00, 0x08,  // I-Sync at 0x8040, ARM, non-secure
                0x2A, 0, 0, 0,                       // context ID 42
                0x84,                                // E: 0x8040, the B at 0x8044 taken
                0x86),                               // N: 0x8060, the BEQ at 0x8064 not taken
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList(
                "TraceRecordContextID " + Messages.CONTEXT_ID.getLocalisedValue() + " 0x0000002A",
                "8040", "8044", "8060", "8064 N"), records);
    }

    /** With 8-bit context IDs, a PTM Context ID packet before the I-Sync is passed over by its size. */
    @Test
    public void ptmContextIDPacketBeforeTheISyncIsSkippedByItsSize() throws Exception {
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null, source(IPTMTraceSource.class, TraceSourceEncodingType.PFT,
                "getContextIDSize", IARMCoreTraceSource.ContextIDSize.BITS_7_0), null);
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0x80,                 // A-Sync
                0x6E, 0x2A,                          // context ID 42, skipped before the I-Sync
                0x08, 0x00, 0x80, 0x00, 0x00, 0x08, 0x2A, // I-Sync at 0x8000, ARM, non-secure, context 42
                0x84),                               // E: 0x8000, the branch at 0x8004 taken
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList("TraceRecordContextID " + Messages.CONTEXT_ID.getLocalisedValue() + " 0x0000002A", "8000", "8004"), records);
    }

    /**
     * Cycle-accurate ETMv3 with 8-bit context IDs: a cycle count and a Context ID packet before
     * the I-Sync are skipped whole, the I-Sync's load/store branch address is consumed, and a
     * cycle count after it is decoded.
     */
    @Test
    public void etmV3PacketsAroundTheISyncKeepTheStreamAligned() throws Exception {
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null, source(IETMTraceSource.class, TraceSourceEncodingType.ETM,
                "getMajorVersion", 3, "isCycleAccurate", true, "getContextIDSize", IARMCoreTraceSource.ContextIDSize.BITS_7_0), null);
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0x80,                 // A-Sync
                0x04, 0x08,                          // cycle count 8, skipped before the I-Sync
                0x6E, 0x2A,                          // context ID 42, skipped before the I-Sync
                0x08, 0x2A, 0x81, 0x00, 0x80, 0x00, 0x00, // I-Sync: context 42, load/store in progress, 0x8000 ARM
                0x03,                                // branch address of the load/store in progress
                0x04, 0x05,                          // cycle count 5
                0x84),                               // E: 0x8000
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList("TraceRecordContextID " + Messages.CONTEXT_ID.getLocalisedValue() + " 0x0000002A", "8000"), records);
    }

    @Test
    public void etmV4TraceInfoKeyBeyondTheP0KeysWraps() throws Exception {
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null,
                source(IETMv4TraceSource.class, TraceSourceEncodingType.ETM, "getNumP0Keys", 4), null);
        TraceReaderDTSLSource reader = new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, // A-Sync
                0x01, 0x02, 0x05,                    // Trace Info: next P0 key 5 of 4
                0x82, 0x00, 0x48, 0x00, 0x00, 0x21,  // context at 0x9000, ARM, EL1, non-secure
                0xF7, 0xF7, 0xF7),                   // E: BL 0x9100, E: BX LR, E: B 0x8000 at 0x9004
                null, 0x1000);

        TraceDecodeStopException stop = decoder.decodeTrace(reader, record -> records.add(describe(record)));

        assertTrue(stop instanceof TraceDecodeEndOfBufferException);
        assertEquals(Arrays.asList("9000", "9100", "9004"), records);
    }

    /**
     * ETMv4 data trace with 32 P0 and 32 P1 keys: keys that step back from 0 wrap to the top of
     * their range, a two-byte index keeps its upper bits from bit 5, and a corrupt packet is
     * followed by nothing until the next A-Sync.
     */
    @Test
    public void etmV4DataKeysWrapIndicesSpanBytesAndCorruptPacketsResync() throws Exception {
        IETMv4TraceSource source = (IETMv4TraceSource) source(IETMv4TraceSource.class, TraceSourceEncodingType.ETM,
                "getNumP0Keys", 32, "getNumP1Keys", 32, "getDataAddressSize", 4, "dataAddressTraceEnabled", true, "getDataValueSize", 4);
        List<String> records = new ArrayList<>();
        TraceDecoderETM4XData decoder = new TraceDecoderETM4XData(new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, // A-Sync
                0x70, 0x44,                          // P1 format 1: address 0x44, left key back 2
                0x7E, 0x40, 0x81, 0x01,              // P1 format 1: address 0x40, index 1 | 1 << 5
                0x48, 0x78, 0x56, 0x34, 0x12,        // P2 format 3: value 0x12345678, key back 8
                0x27,                                // P2 format 1 with the reserved size code 7
                0x48, 0x01, 0x00, 0x00, 0x00,        // skipped up to the next A-Sync
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0x80, // A-Sync
                0x48, 0x02, 0x00, 0x00, 0x00),       // P2 format 3: value 2, key back 8
                null, 0x1000), source);

        try {
            decoder.process(record -> records.add(record instanceof TraceRecordDataTrace.DataAddress
                    ? String.format("address 0x%x p0key %d p1key %d index %d", ((TraceRecordDataTrace.DataAddress) record).getDataAddress(),
                            ((TraceRecordDataTrace.DataAddress) record).getP0Key(), ((TraceRecordDataTrace.DataAddress) record).getP1Key(),
                            ((TraceRecordDataTrace.DataAddress) record).getAccessIndex())
                    : record instanceof TraceRecordDataTrace.DataValue
                    ? String.format("value 0x%x key %d", ((TraceRecordDataTrace.DataValue) record).getData(), ((TraceRecordDataTrace.DataValue) record).getP1Key())
                    : describe(record)));
        } catch (TraceDecodeEndOfBufferException end) {
            // the data decoder ends only at the end of the capture
        }

        assertEquals(Arrays.asList("address 0x44 p0key 30 p1key 1 index 0", "address 0x40 p0key 31 p1key 2 index 33",
                "value 0x12345678 key 24", "value 0x2 key 16"), records);
    }

    /** A Fast Models record longer than 127 bytes is passed over whole, and the record after it decodes. */
    @Test
    public void fastModelsRecordsLongerThan127BytesAreFollowedByTheNext() throws Exception {
        int[] bytes = new int[200 + 20];
        int[] event = { 0x10, 200, 0x02, 4 };  // an event record of 200 bytes: an int field, then padding
        // an instruction record: address 0x8000, kind 1 (instruction), ARM, mode 0
        int[] instruction = { 0x20, 20, 0x02, 4, 0x00, 0x80, 0x00, 0x00, 0x02, 4, 1, 0, 0, 0, 0x02, 1, 0, 0x02, 1, 0 };
        System.arraycopy(event, 0, bytes, 0, event.length);
        System.arraycopy(instruction, 0, bytes, 200, instruction.length);
        List<String> records = new ArrayList<>();
        TraceDecoderAbstract decoder = TraceDecoderAbstract.create(new Image(), null, source(IARMCoreTraceSource.class, TraceSourceEncodingType.FMT), null);

        decoder.decodeTrace(new TraceReaderDTSLSource(0, -1, 0, new ByteCapture(bytes), null, 0x1000), record -> records.add(describe(record)));

        assertEquals(Arrays.asList("8000"), records);
    }

    @Test(expected = DebugException.class)
    public void unsupportedEncodingIsRefused() throws Exception {
        TraceDecoderAbstract.create(new Image(), null, source(IARMCoreTraceSource.class, TraceSourceEncodingType.ITM), null);
    }
}
