/*
 * Decodes a model trace packet stream into instruction, exception and trigger records. Each packet
 * starts with a header byte whose low three bits select sync, 32-bit or 64-bit instruction,
 * continuation, exception or trigger. A continuation packet gives a PC offset from the previous
 * instruction, which processPackets carries as an InstData. addInstructionRecord turns each
 * instruction into a record, choosing the Thumb lookup or the 64-bit lookup and deriving an
 * exception level from the mode. Corruption is raised as TraceCorruptedException, which process
 * turns into an error record before it reads on with a fresh call that starts with no previous
 * instruction.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;

import java.util.Optional;

public class TraceDecoderFMTv1_1 extends TraceDecoderAbstract {

    /**
     * Immutable snapshot of one decoded instruction (its PC, instruction set code, mode and
     * security flag); a continuation packet copies every field except the PC.
     */
    static class InstData {

      final long pc;

      final byte iset;
      final byte mode;
      final boolean nonSecure;

      public InstData(long pc, byte iset, byte mode, boolean nonSecure) {
        this.pc = pc;
        this.iset = iset;
        this.mode = mode;
        this.nonSecure = nonSecure;
      }
    }

    /**
     * Number of zero bytes findASync looks for when it searches for a sync packet.
     */
    private static final int ASYNC_ZERO_COUNT = 8;

    private static final byte ISET_T32_CODE = 1;
    private static final byte ISET_A64_CODE = 4;
    /**
     * Mode code treated as Hyp: it sets the Thumb lookup's flag and maps to exception level 2.
     */
    private static final byte MODE_HYP_CODE = 26;


	public TraceDecoderFMTv1_1(TraceCallbacks callbacks,
			ITraceCollector idleCollector,
			IARMCoreTraceSource traceSource,
			IArchitecture arch) {
		super(callbacks, idleCollector, traceSource, arch);
	}

	@Override
	protected void process(boolean findASync) throws TraceDecodeStopException {
	  // The loop has no exit of its own and ends only when an exception other than corruption
	  // propagates. After corruption, the stream is searched for a sync again only when findASync
	  // is true.
	  while(true) {
	    try {
	      if (findASync) {
	        // Find a sync packet in the stream, skipping any non-packet boundary
	        findASync(ASYNC_ZERO_COUNT);
	      }
	      processPackets();
	    } catch(TraceCorruptedException e) {
	      addTraceRecord(new TraceErrorRecord(e));
	      // loop back to keep processing
	    }
	  }
	}

	private void processPackets() throws TraceDecodeStopException, TraceCorruptedException {
	  // Held only for this call, so after a corruption error, a continuation packet that comes
	  // before any new instruction packet is itself reported as corrupt.
	  InstData lastInst = null;
      while (true) {
        byte headerByte = (byte)mIn.read();
        // Only the low three bits select the packet kind, and for continuation packets the upper
        // five bits carry the offset; the values 6 and 7 raise corruption.
        int packetHeader = headerByte & 0x7;
        switch (packetHeader) {
          case 0x0:
            // sync packet
            decodeSync();
            lastInst = null; // sync makes it impossible to continue with the next packet
            break;
          case 0x1:
            // instruction packet, 32-bit address
            lastInst = decodeInstPacket(false);
            break;
          case 0x2:
            // instruction packet, 64-bit address
            lastInst = decodeInstPacket(true);
            break;
          case 0x3:
            // instruction continuation packet
            lastInst = decodeContinuationPacket(headerByte, lastInst);
            break;
          case 0x4:
            // exception packet
            decodeExceptionPacket();
            break;
          case 0x5:
            // trigger packet
            decodeTriggerPacket();
            break;
          default:
            // We read an unknown packet header which indicates a corrupted trace
            throw new TraceCorruptedException(Messages.FMTV1_1_UNKNOWN_PACKET_HEADER.format(Long.toHexString(packetHeader)).getLocalisedValue(), mIn, TraceErrorCode.TR_FMTV1_1_2);
        }
      }
	}

	/**
	 * A sync packet is the header byte followed by seven zero bytes and then 0x80; any other byte
	 * raises corruption.
	 */
	private void decodeSync() throws TraceDecodeStopException, TraceCorruptedException {
		// read HEADER_LEN-1 bytes which must be 0
		for (int i=0; i<7; i++) {
			if (mIn.read() != 0) {
				// report error and skip forward to next sync packet
				throw new TraceCorruptedException(Messages.FMTV1_1_SYNC_PACKET_CORRRUPTED.getLocalisedValue(), mIn, TraceErrorCode.TR_FMTV1_1_1);
			}
		}
		// last byte must be 0x80
		if (mIn.read() != 0x80) {
			// report error and skip forward to next sync packet
			throw new TraceCorruptedException(Messages.FMTV1_1_SYNC_PACKET_CORRRUPTED.getLocalisedValue(), mIn, TraceErrorCode.TR_FMTV1_1_1);
		}
	}

    /**
     * Reads the PC least significant byte first, then one byte each for instruction set, mode and
     * security. Example: the 32-bit bytes 00 10 00 00 give PC 0x1000.
     */
    private InstData decodeInstPacket(boolean sixtyFourBit) throws TraceDecodeStopException, TraceCorruptedException {
      long pc = 0;
      int numBytes = sixtyFourBit ? 8 : 4;
      for (int i=0; i<numBytes; i++) {
        // get the correct byte from the PC value (LSB encoded first, up to MSB)
        pc |= (((long)mIn.read()) << (i*8));
      }

      byte iset = (byte)mIn.read();
      byte mode = (byte)mIn.read();
      // Any non-zero byte means non-secure.
      boolean nonSecure = mIn.read() != 0;

      InstData instData = new InstData(pc, iset, mode, nonSecure);
      addInstructionRecord(sixtyFourBit, instData);
      return instData;
    }

    /**
     * Thumb code uses the lookup with the Hyp flag. Every other set, including UNKNOWN, goes
     * through the exception level mapping, which raises corruption for an unlisted mode.
     */
    private void addInstructionRecord(boolean sixtyFourBit, InstData instData) throws TraceDecodeStopException, TraceCorruptedException {
        InstructionSet instructionSet = mapModelInstructionSet(instData.iset);
        InstructionRecord instRecord;
        if (instructionSet.equals(InstructionSet.THUMB)) {
          instRecord = mCallbacks.getInstructionRecord(instData.pc, instData.nonSecure, instData.mode == MODE_HYP_CODE, instructionSet);
        } else {
          int exceptionLevel = getExceptionLevelFromNonMClassModelMode(instData.mode, instData.nonSecure);
          instRecord = mCallbacks.getInstructionRecord64b(instData.pc, sixtyFourBit, instData.nonSecure, exceptionLevel, instructionSet);
        }
        mCurrentInstruction = instRecord;
        TraceInstructionRecord tr = new TraceInstructionRecord();
        tr.setInstruction(instRecord);
        addTraceRecord(tr);
  }

    private InstData decodeContinuationPacket(byte headerByte, InstData lastInst) throws TraceCorruptedException, TraceDecodeStopException {
      if (lastInst == null) {
        // Found an instruction continuation packet without an instruction before it!
        throw new TraceCorruptedException(Messages.FMTV1_1_NO_CONTEXT_FOR_CONTINUATION_PACKET.getLocalisedValue(), mIn, TraceErrorCode.TR_FMTV1_1_3);
      }

      // headerByte is signed, so the arithmetic shift keeps the sign of the upper five bits,
      // giving an offset in instructions from -16 to 15. Example: header 0x13 gives 2, so a T32 PC
      // of 0x1000 becomes 0x1004; header 0xFB gives -1, so an A64 PC of 0x1000 becomes 0xFFC.
      headerByte >>= 3;
      int instrDiff = headerByte;
      int instrMult = lastInst.iset == ISET_T32_CODE ? 2 : 4;

      // The returned InstData becomes lastInst, so each continuation is relative to the previous
      // continuation and not to the original instruction packet.
      InstData newInst = new InstData(lastInst.pc + (instrDiff*instrMult), lastInst.iset, lastInst.mode, lastInst.nonSecure);
      // The 64-bit flag follows the instruction set (A64) and not the address size of the earlier
      // instruction packet.
      addInstructionRecord(lastInst.iset == ISET_A64_CODE, newInst);
      return newInst;
    }

    /**
     * Reads the target instruction set code and a 16-bit vector, low byte first: bytes 0x34 then
     * 0x12 give 0x1234. Thumb uses the M-class table and other known sets use the non-M-class
     * table; an unknown set or an unmatched vector gives a generic exception named UNKNOWN.
     */
    private void decodeExceptionPacket() throws TraceDecodeStopException {
      int targetIset = mIn.read();
      InstructionSet targetInstructionSet = mapModelInstructionSet(targetIset);
      int vectorLow = mIn.read();
      int vectorHigh = mIn.read();
      int vector = ((vectorHigh << 8) | vectorLow);
      Optional<ITraceException> traceException;

      if (targetInstructionSet.equals(InstructionSet.UNKNOWN)) {
        // Generic name if we don't know the instruction set
        traceException = Optional.empty();
      } else if (targetInstructionSet.equals(InstructionSet.THUMB)) {
        // M-class exception
        traceException = TraceExceptionMClassFastModel.get(vector);
      } else {
        // Non-M-Class exception
        traceException = TraceExceptionNonMClassFastModel.get(vector);
      }

      if (traceException.isPresent()) {
        addTraceRecord(new TraceExceptionRecord(traceException.get()));
      } else {
        // Didn't recognise this trace exception
        addTraceRecord(new TraceExceptionRecord(new GenericTraceException("UNKNOWN", vector)));
      }
    }

    private void decodeTriggerPacket() throws TraceDecodeStopException {
      addTraceRecord(new TraceRecordTrigger());
    }

	@Override
	protected void flush() throws TraceDecodeStopException {
	  throw new UnsupportedOperationException();
	}

	/**
	 * Only the codes 0, 1 and 4 are recognised; any other code, such as 2, maps to UNKNOWN.
	 */
	private static InstructionSet mapModelInstructionSet(int modelInstructionSet) {
      switch (modelInstructionSet) {
        case 0x00: return InstructionSet.ARM;
        case ISET_T32_CODE: return InstructionSet.THUMB;
        case ISET_A64_CODE: return InstructionSet.A64;
        default: return InstructionSet.UNKNOWN;
      }
    }

    /**
     * Maps a mode to an exception level. For the first group of cases the result depends on
     * security: 0x13 gives 1 when non-secure and 3 when secure. An unlisted mode raises
     * corruption, which process reports as an error record.
     */
    private int getExceptionLevelFromNonMClassModelMode(int mode, boolean nonSecure) throws TraceCorruptedException {
        switch (mode) {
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
            return nonSecure ? 1 : 3;
          case 0x04:
          case 0x05:
            return 1;
          case 0x08:
          case 0x09:
            return 2;
          case MODE_HYP_CODE:
            return 2;
          case 0x0C:
          case 0x0D:
            return 3;
          case 0x16:
            return 3;
          default:
            // unknown mode: report the trace as corrupted
            throw new TraceCorruptedException(Messages.FMTV1_1_NO_EXCEPTION_LEVEL_KNOWN_FOR_MODE.format(Long.toHexString(mode)).getLocalisedValue(),
                                              mIn, TraceErrorCode.TR_FMTV1_1_4);
        }
    }
}
