/*
 * Decodes a stream of length-prefixed model trace records into instruction, exception, warning,
 * information and trigger records. process reads each record's start byte, length byte and
 * field-type byte, gathers the rest into a buffer, and passes valid instruction records to
 * decodeTraceAsInstruction. That method dispatches on the record's kind field. For instructions,
 * it builds the instruction record from the address, instruction set, mode and security fields
 * with the help of convertInstructionSetFromModel and getESLFromModelMode. A pass ends at an
 * invalid start byte, which is thrown as end of buffer, at a too-short length or at an unknown
 * field type.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.components.FMTraceRecord;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.events.trace.TraceReader;

/**
 * TraceDecoderFMT.
 */
@Deprecated
public class TraceDecoderFMT extends TraceDecoderAbstract
{

    /**
     * The instruction index belongs to each instance, while the parse failure count is static and
     * shared by all instances. This class never resets them.
     */
    private int mIndex = 0;
    private static int mParseFailCount = 0;

    /**
     * Constructor
     *
     * @param callbacks
     *            callbacks for build trace records
     * @param idleCollector
     *            callback to issue end of decode records
     * @param traceSource
     *            trace source for this decode process
     * @param arch
     *            architecture associated with this trace data.
     */
    public TraceDecoderFMT(TraceCallbacks callbacks, ITraceCollector idleCollector, IARMCoreTraceSource traceSource, IArchitecture arch) {
        super(callbacks, idleCollector, traceSource, arch);
    }

    @Override
    public boolean shouldTrimPadding() {
        return false;
    }

    /**
     * decode trace.
     *
     * @param traceReader
     *            reader supplying the trace data.
     * @param traceCollector
     *            collector for the decoded records.
     *
     * @return null or stop exception.
     */
    @Override
    public TraceDecodeStopException decodeTrace(TraceReader traceReader, ITraceCollector traceCollector) {
        return super.decodeTrace(traceReader, traceCollector);
    }

    @Override
    protected void process(boolean findASync)
            throws TraceDecodeStopException
    {
        // These hold the three header bytes of the record being read and are overwritten on each
        // turn of the loop.
        byte start = 0;
        int size = 0;
        byte fieldType = 0;
        while (true)
        {
            // An invalid start byte is treated as the end of the data and not as corruption.
            start = (byte)mIn.read();
            if (!FMTraceRecord.isValidStart(start))
            {
                throw new TraceDecodeEndOfBufferException();
            }
            
            // The mask makes a length byte of 0x90 read as 144 and not as a negative number.
            size = mIn.read() & 0xFF;
            
            // The size is read as an unsigned byte, and a size below 8 ends the pass. An unknown
            // field type below ends it the same way.
            if (size < FMTraceRecord.MIN_LENGTH)
            {
                return;
            }
            fieldType = (byte)mIn.read();
            if (!FMTraceRecord.validFieldType(fieldType))
            {
                // break leaves the loop and returns from process, the same as the short-length
                // return above.
                break;
            }
            
            // The buffer holds the whole record, header included: bytes 0 to 2 are the three
            // already read, and the loop fills bytes 3 to size-1, so a size of 10 reads 7 more
            // bytes.
            byte[] buffer = new byte[size];
            
            buffer[0] = start;
            buffer[1] = (byte)size;
            buffer[2] = fieldType;
            
            for (int i = 3; i < size; i++)
            {
                buffer[i] = (byte)mIn.read();
            }
            
            FMTraceRecord traceRecord = new FMTraceRecord(buffer);
            // Records that fail validation, or that are valid but are not instruction records, are
            // dropped without any output.
            if (traceRecord.checkValidRecord())
            {
                if (traceRecord.isValidInstruction())
                {
                    decodeTraceAsInstruction(traceRecord);
                }
            }
        }
    }
    
    private void decodeTraceAsInstruction(FMTraceRecord traceRecord)
            throws TraceDecodeStopException
    {
        try
        {
            // The kind is read again from field 1 for each comparison; field 2 holds the payload,
            // such as the exception number or the message text.
            if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_EXCEPTION)
            {
                int exceptionNumber = traceRecord.getTraceInt(2);
                addTraceRecord(new TraceExceptionRecord(TraceExceptionNonMClass.get(exceptionNumber)));
            }
            else if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_ERROR)
            {
                // Errors are reported as warning records, the same way warnings are.
                addTraceRecord(new TraceWarningRecord(traceRecord.getTraceString(2)));
            }
            else if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_WARNING)
            {
                addTraceRecord(new TraceWarningRecord(traceRecord.getTraceString(2)));
            }
            else if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_INFO)
            {
                addTraceRecord(new TraceInfoRecord(traceRecord.getTraceString(2)));
            }
            else if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_TRACE_TRIGGER)
            {
                addTraceRecord(new TraceRecordTrigger());
            }
            else if (traceRecord.getTraceInt(1) == FMTraceRecord.INST_INST)
            {
                if (!traceRecord.checkValidRecord())
                {
                    throw new TraceDecodeEndOfBufferException();
                }
                
                TraceInstructionRecord tr = new TraceInstructionRecord();

                try
                {
                    
                    // Field 0 is the 64-bit PC, field 2 the instruction set code, field 3 the mode
                    // and field 4 the secure flag.
                    long                sourceAddress = traceRecord.get64bitTraceInt(0);
                    InstructionSet isetType = convertInstructionSetFromModel(traceRecord.getTraceInt(2));
                    boolean             is64    = isetType == InstructionSet.A64;
                    boolean             isSec   = traceRecord.getTraceBool(4);
                    int                 esl     = getESLFromModelMode(traceRecord.getTraceInt(3), isSec);
                    
                    InstructionRecord   instRecord;
                    instRecord = mCallbacks.getInstructionRecord64b(sourceAddress, is64, isSec, esl, isetType);
                    
                    mCurrentInstruction = instRecord;
                    tr.setInstruction(instRecord);
                    // mIndex is incremented only after the instruction lookup has returned, so a
                    // lookup that fails with the NullPointerException below uses up no index.
                    tr.setIndex(mIndex++);
                    addTraceRecord(tr);
                }
                catch (NullPointerException npe)
                {
                    // Could not find the instruction memory -> don't report instruction
                }
            }
            else
            {
                // Unknown kinds add to the shared failure count and produce no record; read errors
                // from the record's fields are counted the same way below.
                mParseFailCount++;
            }
        }
        catch (DTSLException e)
        {
            mParseFailCount++;
        }
    }
    
    /**
     * Maps the model's instruction set code; for example, 4 gives A64, which makes is64 true
     * above, and any code outside 0 to 4 gives UNKNOWN.
     */
    private static InstructionSet convertInstructionSetFromModel(int isetState)
    {
        switch (isetState)
        {
        case 0:         return InstructionSet.ARM;
        case 1:         return InstructionSet.THUMB;
        case 2:         return InstructionSet.JAZELLE;
        case 3:         return InstructionSet.THUMBEE;
        case 4:         return InstructionSet.A64;
        default:        return InstructionSet.UNKNOWN;
        }
    }

    /**
     * Maps the model's mode value to the exception level passed to the instruction lookup. Some
     * modes depend on security: 0x11 gives 3 when isSec is true and 1 when it is false. 0x1A
     * always gives 2, and an unlisted value such as 0x20 gives 0.
     */
    private static int getESLFromModelMode(int curelMode, boolean isSec) {

        switch (curelMode) {
            case 0x00:
                return 0;
            case 0x10:
                return 0;
            case 0x11:
            case 0x12:
            case 0x13:
            case 0x17:
            case 0x1b:
            case 0x1f:
                return isSec ? 3 : 1;
            case 0x04:
            case 0x05:
                return 1;
            case 0x08:
            case 0x09:
                return 2;
            case 0x1A:
                return 2;
            case 0x0C:
            case 0x0D:
                return 3;
            case 0x16:
                return 3;
            default:
                // unknown modes are reported as having ESL of 0
                break;
        }
        return 0;
    }

    @Override
    protected void flush() {
        // not used.
    }

    @Override
    public boolean canDecodeEmptyBufer() {
        return true;
    }

}
