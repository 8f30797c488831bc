/*
 * Decodes a PTM-format processor trace byte stream into instruction, cycle-count, exception,
 * warning and info records by stepping a simulated current instruction through the program image.
 * The constructor builds a 256-entry table that classifies each possible header byte.
 * processRecords reads header bytes in a loop: it discards them through skip() until an I-sync
 * header arrives, then dispatches them through read() to the per-packet decoders. Atom, branch and
 * waypoint packets move mCurrentInstruction through atomEN, atomE and atomN and emit records
 * through addRecord, while branch and I-sync packets update the shared branch address, instruction
 * set, security and hypervisor state. A 16-entry circular return stack predicts the targets of
 * indirect branches. Corrupt input emits an error record, resets decode state and makes the
 * decoder wait for the next I-sync.
 */
package com.belbelio.debug.trace.decode;

import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.dtsl.interfaces.IARMCoreTraceSource;
import com.belbelio.debug.dtsl.interfaces.IPTMTraceSource;
import com.belbelio.debug.events.trace.TraceDecodeEndOfBufferException;
import com.belbelio.debug.events.trace.TraceDecodeStopException;
import com.belbelio.debug.trace.decode.exceptions.TraceCorruptedException;
import com.belbelio.debug.trace.decode.exceptions.TraceErrorCode;

public class TraceDecoderPTM extends TraceDecoderAbstract {
	
	/**
	 * Number passed to findASync when process() is asked to resynchronise before decoding.
	 */
	private static final int ASYNC_ZERO_COUNT = 5;
	
	// logging

	private static final boolean LOG_HEADER = false;
	private static final boolean LOG = false;
	private static final boolean LOG_WAYPOINTS = false;  
	private static final boolean LOG_ES_AND_NS = false;  
	private static final boolean DEBUG = false;  
    private static final boolean PRODUCE_PACKET_RECORDS = false; 

	/**
	 * Current branch state; mEs and mNs are only ever reset to zero by flushEs and flushNs below.
	 */
	private long mDebugInstructionCount;
    
    // current branch state

    private int mEs;                
    private int mNs;
    
    /**
     * Last instruction record handed to addTraceRecord (or rolled over by isyncPacket); cycle
     * counts read after it are added to it, so it stays null until a record exists and is cleared
     * on reset.
     */
    private TraceInstructionRecord mTraceRecordPrev = null;               // previous trace record


	// return stack

	private static final int RETURN_STACK_SIZE = 16;
	/**
	 * Works only because RETURN_STACK_SIZE is a power of two: (index + 1) & 15 wraps 15 to 0 and
	 * (index - 1) & 15 wraps 0 to 15, so a 17th push overwrites the oldest entry instead of
	 * overflowing.
	 */
	private static final int RETURN_STACK_SIZE_MASK = RETURN_STACK_SIZE - 1;

	/**
	 * Entries are allocated once in the constructor and then reused; clear() marks a slot empty by
	 * setting its instruction set to UNKNOWN rather than replacing the object.
	 */
	private final ReturnStackEntry[] mReturnStack = new ReturnStackEntry[RETURN_STACK_SIZE];
	private int mReturnStackIndex;

    /**
     * Maps each header byte value to one of the packet type constants below; it is indexed
     * directly by the int that mIn.read() returns, so those values must lie in 0..255.
     */
    private final byte[] mPTMHeaderType;

	/**
	 * Set by a branch packet carrying exception 1 and cleared by process() and by an I-sync with
	 * reason 3; while set, header 0x01 branches are ignored and branch targets become
	 * mNonprofiled.
	 */
	private boolean mDebugState;          // are we in debug state?

    /**
     * Read once from the trace source; when false, atomE neither pushes nor pops the return stack.
     */
    private final boolean mReturnStackEnabled;

	private int mInstructionCount;
	/**
	 * Passed to isWaypoint, so whether a data barrier stops atomEN's walk depends on the trace
	 * source setting.
	 */
	private boolean mDataBarriersAreWaypoints;
	
	// control
	
	static final byte ARM_P_TICK                               =  -10;
	static final byte ARM_P_SAMPLE                             =   -6;
	
    // Packet types

    private static final byte jPHeaderFmtCAPacket                      = (byte) 1;  
    private static final byte jPHeaderFmt1Packet                       = (byte) 2;  
    private static final byte jPHeaderFmt2Packet                       = (byte) 3;  
    private static final byte jPHeaderFmt3Packet                       = (byte) 4;  
    private static final byte jPHeaderFmt4Packet                       = (byte) 5;  
    private static final byte jPHeaderFmt5Packet                       = (byte) 6;  
    private static final byte jASyncPacket                             = (byte) 7;  
    private static final byte jISyncPacket                             = (byte) 8;  
    private static final byte jBranchPacket                            = (byte) 9;  
    private static final byte jWaypointPacket                          = (byte) 10; 
    private static final byte jTriggerPacket                           = (byte) 11; 
    private static final byte jContextIDPacket                         = (byte) 12; 
    private static final byte jTimestampPacket                         = (byte) 13; 
    private static final byte jExceptionReturnPacket                   = (byte) 14; 
    private static final byte jIgnorePacket                            = (byte) 15; 
    private static final byte jVMIDPacket                              = (byte) 16;
    private static final byte jReservedPacket                          = (byte) 17; 

    /**
     * NONE is compared with the I-sync reason field in skip(); DEBUGSTATE and THUMBEE are
     * exception numbers that branchPacket handles specially.
     */
    private static final int  NONE                				           = 0; 
    private static final int  DEBUGSTATE                               = 1; 
    private static final int  THUMBEE                                  = 5; 

	/**
	 * Indexed by the two-bit I-sync reason field, matching the cases 1 to 3 handled in
	 * isyncPacket.
	 */
	static final String[] REASONS = {
		"Periodic", "Trace enabled", "FIFO overflow", "Exit from debug"
	};

	/**
	 * Ordered so that index 1 is DEBUGSTATE and index 5 is THUMBEE, matching the exception-number
	 * constants above.
	 */
	private static final String[] EXCEPTIONS = {
		"NONE", "DEBUGSTATE",  "SECUREMON",    "NA",     "ADABORT", "THUMBEE", "NA", 
		   "NA",    "RESET",      "UNDEF",       "SVC",    "PABORT",   "SDABORT", "GENERIC", 
		"IRQ",      "FIQ"
	};
	
    public TraceDecoderPTM(TraceCallbacks callbacks,  ITraceCollector idleCollector,
    		               IARMCoreTraceSource armCoreTraceSource, IArchitecture architecture) { 

    	// The superclass must run first because the code below reads mTraceSource and
    	// mCycleAccurate from it.
    	super(callbacks, idleCollector, armCoreTraceSource, architecture);

        // simulated return stack

		for (int i=0; i<RETURN_STACK_SIZE; i++) {
			mReturnStack[i] = new ReturnStackEntry();
		}
		mReturnStackIndex = 0;
       
        // build packet type table

        mPTMHeaderType = new byte[256];

        mDebugState = false;
        
        assert (mTraceSource instanceof IPTMTraceSource);

    	// The cast throws ClassCastException if the source is not a PTM source, even when
    	// assertions are disabled.
    	IPTMTraceSource traceSource = (IPTMTraceSource)mTraceSource;
   	 
    	mReturnStackEnabled       = traceSource.returnStackEnabled();
		
        mDataBarriersAreWaypoints = traceSource.dataBarriersAreWaypoints(); 

		mThumb2 = true;

        // The table is built once here, so it reflects mCycleAccurate as it stands when the
        // constructor runs. Tests run in order and the first match wins: 0x00 and 0x08 are claimed
        // before the odd-byte test, and every odd byte becomes a branch, so the exact-match codes
        // that follow are all even.
        for (int code = 0; code < 256; code++) {

            if (code == 0) {
                mPTMHeaderType[code] = jASyncPacket;                
            }
            else if (code == 8) {
                mPTMHeaderType[code] = jISyncPacket;                
            }
            else if ((code & 0x01) == 0x01) {
                mPTMHeaderType[code] = jBranchPacket;
            }
            else if (code == 0x72) {                                // 01110010
                mPTMHeaderType[code] = jWaypointPacket;
            }
            else if (code == 0x0C) {                                // 00001100
                mPTMHeaderType[code] = jTriggerPacket;
            }
            else if (code == 0x6E) {                                // 01101110
                mPTMHeaderType[code] = jContextIDPacket;
            }
            else if (code ==  0x3C) {                               // 00111100
                mPTMHeaderType[code] = jVMIDPacket; 
            }
            else if ((code & 0xFB) == 0x42) {                       // 01000x10
                mPTMHeaderType[code] = jTimestampPacket;
            }
            else if (code == 0x76) {                                // 01110110
                mPTMHeaderType[code] = jExceptionReturnPacket;
            } 
            else if (code == 0x66) {                                // 01100110
                mPTMHeaderType[code] = jIgnorePacket;
            }
            else if (BitPattern.matches(code, "b1xxxxxx0")) {
                if (mCycleAccurate) {
                    mPTMHeaderType[code] = jPHeaderFmtCAPacket;
                }
                else if (BitPattern.matches(code, "100001F0")) {         
                    mPTMHeaderType[code] = jPHeaderFmt1Packet;
                }
                else if (BitPattern.matches(code, "10001FF0")) {         
                    mPTMHeaderType[code] = jPHeaderFmt2Packet;
                }
                else if (BitPattern.matches(code, "1001FFF0")) {         
                    mPTMHeaderType[code] = jPHeaderFmt3Packet;
                }
                else if (BitPattern.matches(code, "101FFFF0")) {         
                    mPTMHeaderType[code] = jPHeaderFmt4Packet;
                }
                else if (BitPattern.matches(code, "11FFFFF0")) {         
                    mPTMHeaderType[code] = jPHeaderFmt5Packet;
                }  
                else {
                    mPTMHeaderType[code] = jReservedPacket;
                }
            }
            else {
                mPTMHeaderType[code] = jReservedPacket;
            }
       
        }     
    }

	
    //-----------------------------------------
    // Instance methods
    //-----------------------------------------
    
    @Override
    protected void clearDecodeState() {
    	super.clearDecodeState();
        // Dropping the previous record stops cycle counts read after a reset from being added to a
        // record emitted before it.
        mTraceRecordPrev = null;
    }
	
	
    //-----------------------------------------
    // AbstractProcessor methods
    //-----------------------------------------
    
    @Override
    protected void process(boolean findASync) throws TraceDecodeStopException {

        if (findASync) {
            findASync(ASYNC_ZERO_COUNT);
        }

        // Each decode pass starts outside debug state, whatever the previous pass left behind.
        mDebugState = false;
        
        processRecords();
    }

    @Override
    protected void flush() {
    }

    /**
     * Runs until a TraceDecodeStopException (or another unchecked exception) leaves the loop;
     * there is no normal exit.
     */
    private void processRecords() throws TraceDecodeStopException {

        boolean asyncFound = false;

        while (true) {

            try {
            
                int ch = mIn.read();

                byte packetType = mPTMHeaderType[ch];      
                
                // Only an I-sync packet carries a full address and instruction set, so decoding
                // cannot start before one; the flag is set before dispatch so the I-sync itself
                // goes through read().
                if (packetType == jISyncPacket) {                                    // 00001000
                    asyncFound = true;		   
                }

                if (asyncFound) {
                    read(ch);
                }
                else {
                    skip(ch);
                }

            }
            catch (TraceCorruptedException e) {
                flush();
                addTraceRecord(new TraceErrorRecord(e));
                clearDecodeState();
                asyncFound = false;
            }
        }
    }

    //-----------------------------------------
    // TraceDecoder methods
    //-----------------------------------------
    
    /**
     * The generic trace comes with a generic process packet
     * The PTM has it's own rules for processing sub-packets of the trace stream.
     * Here, sub-packet description is called header type.
     */

    public void read(int headerByte) throws TraceDecodeStopException, TraceCorruptedException {

        // The header byte has already been consumed by the caller; each case reads only the
        // packet's remaining bytes. The default branch covers any table value that has no case of
        // its own.
        switch(mPTMHeaderType[headerByte]) { 
                
                case jASyncPacket:
                	
                	asyncPacket();
                    
                    break;
                    
                case jISyncPacket:
                	
                    isyncPacket();          
                    break;
                    
                case jBranchPacket:
               
                    branchPacket(headerByte);           
                    break;
               
                case jWaypointPacket:
                    waypointUpdatePacket();
                    break;
                    
                case jTriggerPacket:
                    setTrigger();
                    break;
                    
                case jContextIDPacket:
                    readContextID();          
                    break;

                case jTimestampPacket:
                    timeStampPacketPTM(headerByte);
                    break;
               
                case jVMIDPacket:
                    readVMID();
                    break;
                    
                // Format Cycle Accurate            
                    
                case jPHeaderFmtCAPacket:

                    // Steps back one byte so that readCycleCount re-reads the header byte, which
                    // carries both the atom bit and the low cycle-count bits.
                    mIn.advance(-1);
                    
                    int cycles = readCycleCount(true);
                    if (mTraceRecordPrev != null) {
                    	mTraceRecordPrev.addCycles(cycles);
                    }
                     
                    break;
                    
                // Format 1 to 5 headers carry one to five atoms; each atom's bit is passed as
                // notTaken, with the highest-numbered bit applied first and bit 1 last.
                case jPHeaderFmt1Packet:

                    atomEN(bit(1, headerByte), true);
                    
                    break;
                    
                case jPHeaderFmt2Packet:

                    atomEN(bit(2, headerByte), true);
                    
                    atomEN(bit(1, headerByte), true);
                    
                    break;
                    
                case jPHeaderFmt3Packet:
                   
                	atomEN(bit(3, headerByte), true);

                    atomEN(bit(2, headerByte), true);

                    atomEN(bit(1, headerByte), true);
                    
                    break;
                    
                case jPHeaderFmt4Packet:

                    atomEN(bit(4, headerByte), true);
                    
                    atomEN(bit(3, headerByte), true);
                    
                    atomEN(bit(2, headerByte), true);
                    
                    atomEN(bit(1, headerByte), true);
                    
                    break;
                    
                case jPHeaderFmt5Packet:

                    atomEN(bit(5, headerByte), true);
                    
                    atomEN(bit(4, headerByte), true);
                    
                    atomEN(bit(3, headerByte), true);
                    
                    atomEN(bit(2, headerByte), true);
                    
                    atomEN(bit(1, headerByte), true);
                    
                    break;
                    
                case jExceptionReturnPacket:

                	// flush() is empty in this class, so only the info record is emitted.
                	flush();
                	
         			addTraceRecord(new TraceInfoRecord(Messages.RETURN_FROM_EXCEPTION_2.getLocalisedValue()));       	
                    
                    break;
                    
                case jIgnorePacket:
                    break;
                
                case jReservedPacket:
                	
                    throw new TraceCorruptedException(Messages.RESERVED_PACKET_1.getLocalisedValue(), 
                    		                          mIn, TraceErrorCode.TR_P_1);       

                default:
                	
                    throw new TraceCorruptedException(Messages.RESERVED_PACKET_1.getLocalisedValue(), 
                    		                          mIn, TraceErrorCode.TR_P_2);       
        }
    }
        
    private void readVMID() throws TraceDecodeStopException {
    	int vmId = mIn.read();
    	setVMID(vmId);
    }

    // ----------------------------------------------------------------------------------
    // atoms
    // ----------------------------------------------------------------------------------

    private void addRecord() throws TraceDecodeStopException {
        // Order matters: the pending record is completed and emitted, remembered as the previous
        // record for later cycle counts, and only then replaced by a fresh record for the next
        // instruction.
        mTraceRecord.setInstruction(mCurrentInstruction);    	
    	addTraceRecord(mTraceRecord);
        mTraceRecordPrev =  mTraceRecord;
        mTraceRecord = new TraceInstructionRecord();
    }

    /**
     * Called to implement one or more atoms - process each in turn until a waypoint
     * or branch is reached
     */

    private void atomEN(boolean notTaken, boolean checkReturnStack) 

       throws TraceCorruptedException, TraceDecodeStopException {

        // Walks sequential instructions, emitting a record for each one not marked discard, until
        // it reaches a waypoint, which takes the atom as taken (atomE) or not taken (atomN). An
        // unknown instruction ends the walk without consuming the atom.
        while (true) {

            if (mCurrentInstruction.isWaypoint(mDataBarriersAreWaypoints)) {

                if (notTaken) {
                    atomN();
                }
                else {
                    atomE(checkReturnStack);                        
                }

                return;
            }

            else if (mCurrentInstruction.isUnknown()) {
            	return;
            }
            else if (!mCurrentInstruction.isDiscardAtom()) {
                addRecord();
            }

            pass();
        }

    }


    /**
     * Resets both counters to zero.
     */
    private void flushENs() {
    	flushEs();
    	flushNs();
    }
    
    private void flushEs() {
    	if (mEs != 0) {
    		mEs = 0;
    	}
    }
    
    private void flushNs() {
    	if (mNs != 0) {
    		mNs = 0;
    	}
    }
    
    /**
     * Emits the taken waypoint's record and then updates the return stack for branches. A link
     * branch pushes its next address, instruction set and security state; with checkReturnStack,
     * an indirect branch pops the most recent entry and jumps to it. For direct branches, and
     * whenever the return stack is disabled, the code ends with pass().
     */
    private void atomE(boolean checkReturnStack) throws TraceDecodeStopException  {

    	if (!mCurrentInstruction.isDiscardAtom()) {
    		addRecord();
    	}
        
		if (mCurrentInstruction.isBranch() && mReturnStackEnabled) {

			if (mCurrentInstruction.isLink()) {
			
				int returnAddress = (int)mCurrentInstruction.getNextAddress();	
				
				// Push: the entry at the current index is written and the index advances, wrapping
				// 15 to 0.
				ReturnStackEntry rse =  mReturnStack[mReturnStackIndex];
				mReturnStackIndex = (mReturnStackIndex + 1) & RETURN_STACK_SIZE_MASK;

				rse.setReturnAddress(returnAddress);
				rse.setInstructionSet(mInstructionSet);	
				
				rse.setNonSecure(mNonSecure);
			}
        
        	if (checkReturnStack) {

        		// are we a direct or indirect branch?
		
        		if (!mCurrentInstruction.isBranchDirect()) {

        			// Pop: step back first, because the index points one past the last pushed
        			// entry.
        			mReturnStackIndex = (mReturnStackIndex - 1) & RETURN_STACK_SIZE_MASK;

        			ReturnStackEntry rse =  mReturnStack[mReturnStackIndex];

        			mInstructionSet = rse.getInstructionSet();	

        			// A cleared slot holds UNKNOWN, so reaching one means nothing is stacked at
        			// that position; mInstructionSet has already been overwritten with UNKNOWN at
        			// this point.
        			if (mInstructionSet == InstructionSet.UNKNOWN) {

        				// a branch but return stack is empty

         				addTraceRecord(new TraceErrorRecord(
        						new TraceCorruptedException(Messages.RETURN_STACK_IS_EMPTY.getLocalisedValue(), mIn, TraceErrorCode.TR_P_3)));

        				pass();
        				return;	

        			}

        			mNonSecure = rse.isNonSecure();

        			mCurrentInstruction = getInstructionRecord(rse.getReturnAddress());

        			// Clearing the slot after use makes a second pop at the same position report
        			// an empty stack.
        			rse.clear();
        			return;

        		}
        	}
        
        }

        pass();
    }
    
    private void atomN() throws TraceCorruptedException, TraceDecodeStopException {
       
    	// The pending record is marked failed before it is emitted, so the not-taken waypoint
    	// still appears in the stream.
    	mTraceRecord.setFailed();
    	
    	addRecord();

        fail();
    }

    // ----------------------------------------------------------------------------------
    // other packets
    // ----------------------------------------------------------------------------------  
    
    private void timeStampPacketPTM(int headerByte) throws TraceDecodeStopException, TraceCorruptedException {
        
    	// The timestamp itself is decoded by the superclass; the trailing cycle count, read only
    	// in cycle-accurate mode and 0 otherwise, is added to the last emitted record.
    	timeStampPacket();
    	
		int cycles = readCycleCount(false);
		
		if (mTraceRecordPrev != null) {
			mTraceRecordPrev.addCycles(cycles);
		}
		
    }
		
	/**
	 * Consumes a timestamp packet and its optional cycle count without producing records.
	 */
	private void discardTimeStamp() throws TraceDecodeStopException {
        skipTimeStampPacket();
        discardCycleCount();
	}
	
	/**
	 * Consumes a branch packet's address bytes and, if discardAddress reports one, the info byte
	 * plus a second info byte when its bit 7 is set, matching the layout branchPacket decodes.
	 */
	private final void discardBranchPacket(int ch) throws TraceDecodeStopException {
		if (discardAddress(ch)) {
			ch = mIn.read();

			if (bit(7, ch)) {
				ch = mIn.read();
			}
		}

		discardCycleCount();
	}

	/**
	 * Follows continuation bit 7 through at most four further bytes and returns bit 6 of the last
	 * byte read, which flags a trailing info byte; a first byte without continuation returns
	 * false.
	 */
	private boolean discardAddress(int ch) throws TraceDecodeStopException {
		if (bit(7, ch)) {
			ch = mIn.read();
			
			if (bit(7, ch)) {
				ch = mIn.read();
				
				if (bit(7, ch)) {
					ch = mIn.read();
					
					if (bit(7, ch)) {
						ch = mIn.read();
					}
				}
			}
			return bit(6, ch);
		}
		return false;
	}

	/**
	 * The waypoint header is already consumed, so the first address byte is read here; at most one
	 * info byte follows, as in waypointUpdatePacket.
	 */
	private final void discardWaypointPacket() throws TraceDecodeStopException {
		int ch = mIn.read();
		
		if (discardAddress(ch)) {
			mIn.read();
		}
	}

	/**
	 * Consumes nothing unless cycle-accurate; otherwise reads one byte and follows bit 6, then bit
	 * 7, as continuation flags across up to four more bytes.
	 */
	private final void discardCycleCount() throws TraceDecodeStopException {
		
		if (mCycleAccurate) {
		    int ch = mIn.read();

    		if (bit(6, ch)) {
    			ch = mIn.read();
    			if (bit(7, ch)) {
    				ch = mIn.read();
    				if (bit(7, ch)) {
    					ch = mIn.read();
    					if (bit(7, ch)) {
    						ch = mIn.read();
    					}
    				}
    			}
    		}
		}
	}
	
	/**
	 * Decodes a variable-length count: bits 5..2 of the first byte give the low 4 bits, then each
	 * continuation byte adds 7 bits at shifts 4, 11, 18 and 25. Example: field(5,2) = 3 with bit 6
	 * set, then 0x05 with bit 7 clear, gives 3 | (5 << 4) = 83. Returns 0 without reading when not
	 * cycle-accurate.
	 */
	private int readCycleCount(boolean processEN) throws TraceDecodeStopException, TraceCorruptedException {
    	
    	int cycles = 0;
    	
		if (mCycleAccurate) {

		    int ch = mIn.read();
	
		    // For a cycle-accurate atom header, bit 1 of the same byte is the not-taken flag, so
		    // the atom is applied before its cycles are counted.
		    if (processEN) {
	            boolean en = bit(1, ch);
    	        atomEN(en, true); 
		    }
	    	      
	    	cycles = field(5,2,ch); 
	    	
    		if (bit(6, ch)) {
    			ch = mIn.read();
    			cycles |= field(6, 0, ch) << 4;
    			if (bit(7, ch)) {
    				ch = mIn.read();
    				cycles |= field(6, 0, ch) << 11;
    				if (bit(7, ch)) {
    					ch = mIn.read();
    					cycles |= field(6, 0, ch) << 18;
    					if (bit(7, ch)) {
    						ch = mIn.read();
    						cycles |= field(6, 0, ch) << 25;
    					}
    				}
    			}
    		} 
		} 
    	
		return cycles;

	}

    //-----------------------------------------
    // Implement target fast forward scanning
    //-----------------------------------------

    public void skip(int headerByte) throws TraceDecodeStopException, TraceDecodeEndOfBufferException {

		// Consumes a packet's bytes without decoding them while no I-sync has been seen. Types
		// without a case here, such as trigger, exception return and reserved, consume nothing
		// beyond the header.
		int ch;

		switch(mPTMHeaderType[headerByte]) { 

		case  jPHeaderFmtCAPacket:

			mIn.advance(-1);

			discardCycleCount();

			break;

		case jASyncPacket:		
			// Advances 5 bytes only when peek offsets 1 to 3 read zero and offset 4 reads 0x80;
			// otherwise nothing further is consumed.
			if ((mIn.peek(4) == 0x80) &&
					(mIn.peek(3) == 0) &&
					(mIn.peek(2) == 0) &&                  
					(mIn.peek(1) == 0)) {		
				mIn.advance(5);
			}		
			break;

		case jISyncPacket:
			// Skips the 4-byte address word, then reads the info byte, whose reason field decides
			// whether a cycle count follows.
			mIn.advance(4);

			ch = mIn.read();

			int reason = field(6, 5, ch);

			if (reason != NONE) {
				discardCycleCount();
			}  
			
			skipContextID();

			break;

		case jWaypointPacket:
			discardWaypointPacket();
			break;

		case jBranchPacket:
			discardBranchPacket(headerByte);
			break;

		case jTimestampPacket:
			discardTimeStamp();
			break;
			
		case jVMIDPacket:
			mIn.advance();
			break;				

		case jContextIDPacket:
			skipContextID();
			break;				

		case  jIgnorePacket:
			break;
			
		}
	}
	

    //-----------------------------------------
	// Specific packet decode methods
	//-----------------------------------------
    
	private void asyncPacket() throws TraceDecodeStopException {

		// Stricter than the check in skip(): offsets 0 and -1 must also read zero before the 5
		// bytes are skipped.
		if ((mIn.peek(4) == 0x80) &&
				(mIn.peek(3) == 0) &&
				(mIn.peek(2) == 0) &&                  
				(mIn.peek(1) == 0) &&
				(mIn.peek(0) == 0) &&
				(mIn.peek(-1) == 0)) {
			mIn.advance(5);
		}


	}

	/**
	 * An I-sync carries a full 32-bit address with the Thumb bit in bit 0, then an info byte: bit
	 * 1 hypervisor, bit 2 alternative instruction set, bit 3 non-secure, bits 6..5 reason.
	 * Example: 0x80001235 with info 0x24 gives address 0x80001234, Thumb bit set with alt set, so
	 * THUMBEE, and reason 1, trace enabled.
	 */
	private void isyncPacket() throws TraceDecodeStopException, TraceCorruptedException {
       
        // new context, so clear return stack

        clearReturnStack();
       
        int  val          = mIn.readInt();
		int  address      = val & 0xfffffffe;
		boolean tbit      = bit(0, val);
		int  info         = mIn.read();
		mHypervisorMode   = bit(1, info);
		boolean altIS     = bit(2, info);
		mNonSecure        = bit(3, info);
		int reason        = field(6, 5, info);
    	
		mInstructionSet = tbit ? (altIS ? InstructionSet.THUMBEE : InstructionSet.THUMB) : InstructionSet.ARM;

		// Both instruction sets are reset, and the full address becomes the base that later branch
		// packets patch with their compressed low bits.
		mLastInstructionSet = mInstructionSet;

		mBranchAddress = address;

		mCurrentInstruction = getInstructionRecord(address);
		
		// The pending record becomes the previous record for cycle counts, and decoding continues
		// with a fresh record at the new address.
		mTraceRecordPrev =  mTraceRecord;
        mTraceRecord = new TraceInstructionRecord();
		
		// Only nonzero reasons carry a cycle count, matching skip(); reason 0 (periodic) reads
		// none.
		switch (reason) {
		
				case 1: // trace enabled
				
					int cycles = readCycleCount(false);
	
					// A nonzero count is reported as the span while tracing was off, before the
					// trace-enabled info record.
					if (cycles > 0) {
						addTraceRecord(new TraceRecordCycleCount(cycles, Messages.TRACING_DISABLED.getLocalisedValue()));
					}
					
					TraceInfoRecord record = new TraceInfoRecord(Messages.TRACING_ENABLED_2.getLocalisedValue());

					addTraceRecord(record);

					break;
	
				case 2: // fifo overflow
				
					readCycleCount(false);  
					
					addTraceRecord(new TraceWarningRecord(Messages.FIFO_OVERRUN_1.getLocalisedValue()));
					
					break;
	
				case 3: // exit from debug      
				
					readCycleCount(false);   
					
					mDebugState = false;

					addTraceRecord(new TraceInfoRecord(Messages.EXIT_FROM_DEBUG_1.getLocalisedValue()));

					break;

				default:
					break;
		} 
				
        // The context ID always follows, whatever the reason.
        readContextID();  
	}

	/**
	 * Clears every slot to UNKNOWN and resets the index, so any pop before the next push reports
	 * an empty stack.
	 */
	private void clearReturnStack() {
		
		for (int i=0 ; i<RETURN_STACK_SIZE; i++) {
			mReturnStack[i].clear();
		}
		mReturnStackIndex = 0;
	}

	/**
	 * Decodes a branch address compressed against mBranchAddress, an optional info byte with
	 * security state, alternative instruction set and exception number, and an optional cycle
	 * count; it then applies the branch as a taken atom and moves the current instruction to the
	 * target.
	 */
	private void branchPacket(int ch) 

		throws TraceDecodeStopException, TraceCorruptedException {

		boolean iSetInfoPresent = false;
		InstructionSet instructionSet = mLastInstructionSet;

        // Header 0x01 in debug state is treated as the branch into debug state and carries no
        // further bytes.
        if (ch == 0x01 && mDebugState) {  // branch to debug state
            return;
        }

		// The header gives 6 address bits (bits 6..1) and bit 7 as continuation. Middle bytes give
		// 7 bits when continued, or 6 bits plus the info flag in bit 6 when last. A fifth byte
		// must end the packet and selects the instruction set through bits 5, 4 or 3.
		int bytes = 1;
		int pack = field(6, 1, ch);
		int bits = 6;
		boolean c = bit(7, ch);
		
		while (c && bytes < 5) {
			
			ch = mIn.read();

			c = bit(7, ch);

			bytes++;

			if (bytes != 5) {
				
				if (c) {
					pack |= field(6, 0, ch) << bits;
					bits += 7;
				}
				
				else {
					pack |= field(5, 0, ch) << bits;
					bits += 6;
					iSetInfoPresent = bit(6, ch);
				}
			}

			else {
				
				if (c) {
					throw new TraceCorruptedException(Messages.UNEXPECTED_CONTINUATION_BIT.getLocalisedValue(),
							                          mIn, TraceErrorCode.TR_P_4);
				}
				
				iSetInfoPresent = bit(6, ch);
				
				if (bit(5, ch)) {
					instructionSet = InstructionSet.JAZELLE;
					pack |= field(4, 0, ch) << bits;
					bits +=  5;
				}
				
				else if (bit(4, ch)) {
					instructionSet = InstructionSet.THUMB;
					pack |= field(3, 0, ch) << bits;
					bits += 4;
				}
				
				else if (bit(3, ch)) {
					instructionSet = InstructionSet.ARM;
					pack |= field(2, 0, ch) << bits;
					bits += 3;
				}
				
				else {
					throw new TraceCorruptedException(Messages.RESERVED_EXCEPTION_INFO_FIELD.getLocalisedValue(),
							                          mIn, TraceErrorCode.TR_P_5);
				}
			}
		}
		
		// Addresses are stored without alignment bits, so Thumb and ThumbEE shift by 1 and ARM by
		// 2. A full five-byte packet always reaches 32 bits: 6+7+7+7 plus 5+0, 4+1 or 3+2. A short
		// packet keeps the previous packet's instruction set.
		switch (instructionSet) {

			case THUMBEE: 
				
			case THUMB:
			 
				bits += 1;
				pack <<= 1;
	
				break;
				
			case ARM:
				bits += 2;
				pack <<= 2;
				break;
				
			case JAZELLE:
				
				break;
	
			default:

				throw new TraceCorruptedException(Messages.UNEXPECTED_PROCESSOR_STATE_1.getLocalisedValue(),
						                          mIn, TraceErrorCode.TR_P_5);	
		} 
		
		// Only the low bits sent replace the old address. Example in ARM state: header 0x09 gives
		// pack 4 and 6 bits; after the shift, pack is 0x10 with 8 bits, so mask is 0xFF and
		// 0x00008000 becomes 0x00008010. With bits = 32 the shift is 0 and mask is -1.
		int mask = (-1) >>> (32 - bits);
	
		int address = (mBranchAddress & ~mask) | (pack & mask);
		mBranchAddress = address;
		mLastInstructionSet = instructionSet;
		
		int exceptionNumber = 0;
		boolean nonSecure = mNonSecure;
		boolean hypervisor = mHypervisorMode;
		
		// Exception bits 4..1 come from the first info byte; if its bit 7 is set, a second byte
		// adds 5 more bits and the hypervisor flag.
		if (iSetInfoPresent) {

		    ch               = mIn.read();
	    	nonSecure        = bit(0, ch);

    		boolean altIS       = bit(6, ch);
    		
    		if (altIS) {
				instructionSet = InstructionSet.THUMBEE;
    		}
    		
    		exceptionNumber  = field(4, 1, ch);
    		
    		if (bit(7,ch)) {
    			ch = mIn.read();
    			exceptionNumber |= field(4, 0, ch) << 4;
    			hypervisor = bit(5, ch);	    			
    		}
    	
		}

		int cycles = readCycleCount(false);
		
		// A plain branch counts as a taken atom on the waypoint reached; the return stack is not
		// consulted because the packet gives the target explicitly.
		if (exceptionNumber == 0 && !mDebugState) {
			atomEN(false, false); 
		}

		// The new state is committed only after atomEN, so the instructions walked before the
		// branch use the old instruction set and security state.
		mInstructionSet = instructionSet;
		mNonSecure = nonSecure;
		mHypervisorMode = hypervisor;
		
		switch (exceptionNumber) {
		    
			case DEBUGSTATE:
				
				mDebugState = true;
			
				break;
			
		    case THUMBEE:
			
				// A failed ThumbEE check cancels the pending instruction record, which is still
				// emitted.
				mTraceRecord.setCanceled();
			
				addRecord();
		    
				addTraceRecord(new TraceInfoRecord(Messages.THUMBEE_CHECK_FAILED.getLocalisedValue()));

				break;
			
			default:
				break;
		}

		ITraceException exception = this.getTraceException(exceptionNumber);
		
		// A nonzero exception number that getTraceException does not resolve is treated as
		// corruption.
		if (exceptionNumber != 0) {
			flush();
			if (exception == null) {
				throw new TraceCorruptedException(Messages.UNKNOWN_EXCEPTION_TYPE.getLocalisedValue(), mIn, TraceErrorCode.TR_P_7);
			}
			
			addTraceRecord(new TraceExceptionRecord(exception));
		}

		// In debug state no program image applies, so a placeholder instruction stands in for the
		// target.
		if (mDebugState) {  // put unprofiled nop in the record stream
			mCurrentInstruction = mNonprofiled;
		}
		else {
			mCurrentInstruction = getInstructionRecord(address);
		}

		// The cycle count arrived with this branch but belongs to the last instruction record
		// emitted.
		if (mTraceRecordPrev != null) {
			mTraceRecordPrev.addCycles(cycles);
		}

	}

	/**
	 * Decodes a waypoint packet with the same compressed address format as branchPacket, but reads
	 * its first address byte here and takes only the alternative instruction set from an optional
	 * single info byte. It then emits records up to the given address.
	 */
	private void waypointUpdatePacket() throws TraceDecodeStopException, TraceCorruptedException {
			
		boolean iSetInfoPresent = false;
	
		InstructionSet instructionSet = mLastInstructionSet;
		
		int ch = mIn.read();
		
		// decode branch address
		
		int bytes = 1;
		int pack = field(6, 1, ch);
		int bits = 6;
		
		boolean c = bit(7, ch);
		
		while (c && bytes < 5) {
			
			ch = mIn.read();

			c = bit(7, ch);

			bytes++;

			if (bytes != 5) {
				if (c) {
					pack |= field(6, 0, ch) << bits;
					bits += 7;
				}
				else {
					pack |= field(5, 0, ch) << bits;
					bits += 6;
					iSetInfoPresent = bit(6, ch);
				}
			}
			else {

				if (c) {
					throw new TraceCorruptedException(Messages.UNEXPECTED_CONTINUATION_BIT.getLocalisedValue(),
							                          mIn, TraceErrorCode.TR_P_8);
				}
				
				iSetInfoPresent = bit(6, ch);

				if (bit(5,ch)) {
					instructionSet = InstructionSet.JAZELLE;
					pack |= field(4, 0, ch) << bits;
					bits +=  5;
				}
				else if (bit(4,ch)) {
					instructionSet = InstructionSet.THUMB;
					pack |= field(3, 0, ch) << bits;
					bits += 4;
				}
				else if (bit(3, ch)) {
					instructionSet = InstructionSet.ARM;
					pack |= field(2, 0, ch) << bits;
					bits += 3;
				}
				else {
					throw new TraceCorruptedException(Messages.RESERVED_EXCEPTION_INFO_FIELD.getLocalisedValue(),
							                          mIn, TraceErrorCode.TR_P_9);
				}
			}

		}

		 
		switch (instructionSet) {
			
			case ARM:
			 	bits += 2;
				pack <<= 2;
				break;

			case THUMB:
			case THUMBEE: 
				
				bits += 1;
				pack <<= 1;
				break;

			case JAZELLE:
					
				break;
					
			default:
				
				throw new TraceCorruptedException(Messages.UNEXPECTED_PROCESSOR_STATE_1.getLocalisedValue(), 
						                          mIn,  TraceErrorCode.TR_P_10);		
		} 

		
		int mask = (-1) >>> (32 - bits);

		// The int merge is widened to long, so the mask to 32 bits is needed; without it,
		// addresses with bit 31 set would become negative and break the bytesToGo range test.
		long address = (mBranchAddress & ~mask) | (pack & mask);
		
		address &=  0xFFFFFFFFL;
   
		if (iSetInfoPresent) {
		    
		    ch = mIn.read();

			boolean altIS   = bit(6, ch);
			
			if (altIS) {
				instructionSet = InstructionSet.THUMBEE;		    
		    }
		}
	
		// Now process address
		
		mLastInstructionSet = instructionSet;
		
		// With no known position to walk from, the decoder jumps straight to the address and takes
		// it as an E atom.
		if (mCurrentInstruction.isUnknown()) {

			mInstructionSet = instructionSet;
        	
			mCurrentInstruction = getInstructionRecord(address);

			atomE(false);

			return;
		}

		// Addresses up to 0x1000 bytes ahead are reached by walking; a backward or larger gap is
		// reported as out of sync and jumped to directly.
		long bytesToGo = address - mCurrentInstruction.getRawAddress();

		if (bytesToGo >= 0 && bytesToGo <= 0x1000) {

			boolean stop = false;
			
			// The walk also emits the instruction at the target, since it stops only once
			// nextAddress passes the target. With 4-byte instructions taken in order, from 0x1000
			// to target 0x1008 it emits 0x1000, 0x1004 and 0x1008, then stops.
			while (true) {
				
				if (mCurrentInstruction.isUnknown()) {

					mInstructionSet = instructionSet;
	            	
					mCurrentInstruction = getInstructionRecord(address);
					
					atomE(false);

					return;
				}
				
				if (!mCurrentInstruction.isDiscardAtom()) {
					addRecord();
				}
				
				long nextAddress = mCurrentInstruction.getNextAddress();
				stop = nextAddress > address;

				pass();
				
				// If pass() moved somewhere below the sequential next address, the walk has left
				// straight-line code, so the decoder jumps to the packet address and stops.
				if (mCurrentInstruction.getRawAddress() < nextAddress) {

					mInstructionSet = instructionSet;
	            	
					mCurrentInstruction = getInstructionRecord(address);
					stop = true;
				}

				if (stop) {    						
					break;
				}		
			}
		}
		else {

			addTraceRecord(new TraceWarningRecord(Messages.TRACE_OUT_OF_SYNC.getLocalisedValue()));
			
			mInstructionSet = instructionSet;
        	
			mCurrentInstruction = getInstructionRecord(address);
			atomE(false);
	   	}		
	}

	
    //--------------------------------------
    // Inner classes
    //--------------------------------------

	static class ReturnStackEntry {

		private int mReturnAddress = 0;
	    private InstructionSet mInstructionSet = InstructionSet.UNKNOWN;  
	    private boolean mNonSecure = false;

	    public void clear() {
	        setReturnAddress(0);  
	        setInstructionSet(InstructionSet.UNKNOWN);  
	        setNonSecure(false);
	    }

		InstructionSet getInstructionSet() {
			return mInstructionSet;
		}

		void setInstructionSet(InstructionSet instructionSet) {
			this.mInstructionSet = instructionSet;
		}

		int getReturnAddress() {
			return mReturnAddress;
		}

		void setReturnAddress(int returnAddress) {
			this.mReturnAddress = returnAddress;
		}

		boolean isNonSecure() {
			return mNonSecure;
		}

		void setNonSecure(boolean nonSecure) {
			this.mNonSecure = nonSecure;
		}
	}

    //--------------------------------------
    // Diagnostics
    //--------------------------------------

    @Override
    public String toString() {
        String s = "";
        s += String.format("last branch address = 0x%08x\n", mBranchAddress);
        s += mInstructionSet;  
        return s;
    }

}
