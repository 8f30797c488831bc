/*
 * Reads, writes and fills target memory through an RDDI device, splitting each transfer into
 * chunks sized from the target's reported memory capabilities. Each IAddress is split into a
 * 32-bit address and a page from the bits above it, and is mapped to a rule word holding either a
 * router core ID or security and physical flags; these values go to the device calls together with
 * the mapped access size. Writes of 128 KiB or more go through the inner Downloader, which streams
 * memDownload calls and finishes with memDownloadEnd, while smaller writes use memWrite. Every
 * device call holds the lock on the device object, and each device error goes to the error handler
 * before it is rethrown as a MemoryException. checkMemoryCapabilities replaces the 4096-byte
 * default chunk sizes when the target supplies valid ones.
 */
package com.belbelio.debug.targetaccess.device;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.execution.OperationCancelledException;
import com.belbelio.debug.core.interfaces.memory.MemoryException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.abstraction.arm.addresses.ARMAddressSpaces;
import com.belbelio.debug.core.interfaces.target.connection.ITargetMemoryAccess;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener;
import com.belbelio.debug.core.interfaces.target.connection.IWriteMemoryListener.WriteMemoryState;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.interfaces.IDevice;
import com.belbelio.debug.dtsl.components.MemoryRouter;
import com.belbelio.debug.dtsl.nativelayer.NativeException;
import com.belbelio.debug.dtsl.rddi.CapabilityUtils;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.rddi.IDebug;
import com.belbelio.rddi.RDDI_ACC_SIZE;
import com.belbelio.rddi.RDDI_CAP_ID;
import com.belbelio.text.IFormattedMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes memory via RDDI
 */
@SuppressWarnings("nls")
class MemoryAccess implements ITargetMemoryAccess {

    /**
     * Callback told of each write or fill before it reaches the device, with the start address and
     * the byte count; observers are called in the order they were added.
     */
    static interface WriteObserver {
        void notifyWrite(IAddress addr, int size);
    }

    private static Log m_log = LogFactory.getLog(MemoryAccess.class) ;

    /**
     * Zero selects RDDI_ACC_DEF in mapAccessSize, and the overloads that take no width use it.
     */
    private static final int DEFAULT_ACCESS_WIDTH = 0;					// Let target choose.
    private static final int DEFAULT_READ_CHUNK_SIZE = 4096;            // Defaults if target doesn't supply
    private static final int DEFAULT_WRITE_CHUNK_SIZE = 4096;           // capability block
    /**
     * Writes of at least 131072 bytes (128 * 1024) take the download path instead of memWrite.
     */
    private static final int DOWNLOAD_THRESHOLD = 128 * 1024;

    private final IDevice m_device;
    private final IRDDIErrorHandler m_errorHandler;
    /**
     * Chunk sizes start at the defaults and change only through checkMemoryCapabilities or
     * setDownloadChunkSize; the read size also sets the size of the scratch buffer for each read.
     */
    private int m_readChunkSize = DEFAULT_READ_CHUNK_SIZE;
    private int m_writeChunkSize = DEFAULT_WRITE_CHUNK_SIZE;
    /**
     * Holds the most recent Downloader; each call to download replaces it.
     */
    private Downloader mDler;
    private final List<WriteObserver> m_writeObservers = new ArrayList<WriteObserver>();

    /**
	 * Create a memory accessor for the given device using the given error handler to handle RDDI errors.
     * @param device the device 
     * @param errorHandler the error handler
     */
    public MemoryAccess(IDevice device, IRDDIErrorHandler errorHandler) {
        m_device = device;
        m_errorHandler = errorHandler;
    }

	/**
	 * Query and store the target memory capabilities.
	 */
	void checkMemoryCapabilities() {
		// Query the target memory capabilities

		synchronized (m_device) {
			// Each failure below resets both sizes to the defaults, so a capability block that
			// could not be fully read is never half applied.
			try {
				// MEM capabilities block is 8 words long
			    final int[] memCaps = CapabilityUtils.getCapabilitiesBlock(m_device, RDDI_CAP_ID.RDDI_CAP_MEM, 8);
			    
			    // memCaps:   3:read_size  4:write_size  5:best_read_size   6:best_write_size
			    
			    final int maxReadSize = memCaps[3] ;
			    final int maxWriteSize = memCaps[4] ;
			    m_readChunkSize = memCaps[5] ;
			    m_writeChunkSize = memCaps[6] ;

				// A reported best size is kept only when it is non-zero and not above the reported
				// maximum; for example, best 8192 with max 4096 is rejected and 4096 is used.
				if (m_readChunkSize == 0 || m_readChunkSize > maxReadSize) {
					m_log.debug("Invalid memory capabilities, using default read size instead of reported best: " 
							+ m_readChunkSize + ", max: " + maxReadSize);
					m_readChunkSize = DEFAULT_READ_CHUNK_SIZE;
				}
				
				if (m_writeChunkSize == 0 || m_writeChunkSize > maxWriteSize) {
					m_log.debug("Invalid memory capabilities, using default write size instead of reported best: " 
							+ m_writeChunkSize + ", max: " + maxWriteSize);
					m_writeChunkSize = DEFAULT_WRITE_CHUNK_SIZE;
				}
				
				m_log.debug("Using read size of " + m_readChunkSize + ", write size of " + m_writeChunkSize);
			} catch (DTSLException e) {
				// Failed to read chunk sizes, just use defaults
				m_errorHandler.handleRDDIError(e);
				
				m_log.debug("Target does not supply memory capabilities, using default read size of " + m_readChunkSize 
								+ ", default write size of " + m_writeChunkSize);
				
				m_readChunkSize = DEFAULT_READ_CHUNK_SIZE;
				m_writeChunkSize = DEFAULT_WRITE_CHUNK_SIZE;
			} catch (IndexOutOfBoundsException e) {
				// A block with fewer than seven entries makes the index reads above throw, and it
				// is handled like a failed query.
				m_log.debug("Invalid capabilities from target, Using default read size of " + m_readChunkSize 
								+ ", default write size of " + m_writeChunkSize);
				m_readChunkSize = DEFAULT_READ_CHUNK_SIZE;
				m_writeChunkSize = DEFAULT_WRITE_CHUNK_SIZE;
			}
		}
	}

    /**
     * Add a write observer.
     * 
     * @param o the observer
     */
    void addWriteObserver(WriteObserver o) {
        // Observers are held in a plain list, so adding one twice notifies it twice, and removing
        // it drops only the first entry.
        m_writeObservers.add(o);
    }
    
    /**
     * Remove a write observer.
     * 
     * @param o the observer
     */
    void removeWriteObserver(WriteObserver o) {
        m_writeObservers.remove(o);
    }
    
    /**
     * The execution context plays no part in the chunked read below.
     */
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size) throws DebugException, MemoryException {
    	return readMemory(execContext, address, size, DEFAULT_ACCESS_WIDTH, false);
    }
    
    public byte[] readMemory(IExecutionContext execContext, IAddress address, int size, int accessWidth,
            boolean useImageIfAvailable) throws DebugException, MemoryException {
    	if (m_log.isDebugEnabled())
        m_log.debug("Read " + size + " bytes from " + address.toString() + " with access width " + accessWidth) ;

		// An unsupported address size throws MemoryException here, before anything is allocated or
		// read.
		long addr = getAddress(address);
		long page = getPage(address);

        RDDI_ACC_SIZE accSize = mapAccessSize(accessWidth);

        int rule = mapRule(address);

        // The result is allocated once at full size, and each chunk is read into readBuf and
        // copied into place; a size of 0 returns an empty array without touching the device.
        byte[] data = new byte[size];
        byte[] readBuf = new byte[m_readChunkSize];
        int bytesLeft = data.length;
        int pos = 0;
        while (bytesLeft > 0) {
        	// With 4096-byte chunks and a size of 10000, the loop reads 4096, 4096 and 1808 bytes
        	// at offsets 0, 4096 and 8192.
        	int chunkSize = Math.min(m_readChunkSize, bytesLeft);
            synchronized (m_device) {
                try {
                    // Addition binds tighter than &, so this is (addr + pos) masked to 32 bits; it
                    // wraps to 0 past 0xFFFFFFFF while page carries the high part.
                    m_device.memRead(page, addr + pos & 0xFFFFFFFFL, accSize, rule, chunkSize, readBuf);
                } catch (DTSLException e) {
                    // The error handler sees the RDDI error first; the thrown message names the
                    // failing chunk's address when the read was split, or the whole range when one
                    // chunk covered it.
                    m_errorHandler.handleRDDIError(e);
                    final IFormattedMessage msg;
                    if (chunkSize < size)
                        msg = Messages.MEMORY_READ_CHUNK_FAILED.format(address, size, chunkSize, address.addOffset(pos));
                    else
                        msg = Messages.MEMORY_READ_FAILED.format(address, size);
                    
                    throw new MemoryException(msg, e);
                }
            }
            
            // Copy buffered data and prepare to read next chunk.
            System.arraycopy(readBuf, 0, data, pos, chunkSize);
            bytesLeft -= chunkSize;
            pos += chunkSize;
            
            // The page advances once, on the chunk whose end first passes 0xFFFFFFFF; for addr
            // 0xFFFFF000 and 4096-byte chunks, addr + pos becomes 0x100000000 while the previous
            // end was 0xFFFFF000, so page goes up by one and the next read masks to address 0.
            if (addr + pos > 0xFFFFFFFFL && addr + pos - chunkSize <= 0xFFFFFFFFL)           // If rolled over 32-bit boundary, update page.
                ++page;
        }
        
        return data;
    }

    /**
     * One entry of a batched read: start address, byte count and access width in bits, in the form
     * mapAccessSize accepts.
     */
    static class MemReadOp {
        protected IAddress address;
        protected int size;
        protected int accessWidth;

        public MemReadOp(IAddress address, int size, int accessWidth)
        {
            this.address = address;
            this.size = size;
            this.accessWidth = accessWidth;
        }
    }

    /**
     * Sends the whole batch as one memReadList call with no chunking; result i belongs to ops
     * entry i, and an empty list returns an empty array without touching the device.
     */
    public byte[][] readMemory(IExecutionContext execContext, List<MemReadOp> ops) throws MemoryException
    {
	        if (ops.isEmpty())
	        {
	        	return new byte[0][];
	        }

			IDebug.MemReadOp[] rddiOps = new IDebug.MemReadOp[ops.size()];
	        byte[][] data = new byte[ops.size()][];

            for (int i = 0; i < ops.size(); ++i)
            {
                final MemReadOp op = ops.get(i);

                // Only 32-bit addresses are accepted here, and one bad entry fails the whole batch
                // before any read.
                if (op.address.getSizeInBits() != 32)
                {
                    throw new MemoryException(Messages.MEMORY_ADDRESS_TYPE_UNKNOWN.format(op.address,
                            op.address.getClass().toString()));
                }
                
	            final long addr = op.address.getAddress();

	            final RDDI_ACC_SIZE accSize = mapAccessSize(op.accessWidth);

	            // data[i] is handed to the RDDI op and returned unchanged afterwards, so the bytes
	            // returned are what memReadList leaves in it.
	            data[i] = new byte[op.size];
	            rddiOps[i] = new IDebug.MemReadOp(0, addr, accSize, op.size, data[i]);
            }
            
            // The rule comes from the first op's address alone and is applied to every op in the
            // batch.
            final int rule = mapRule(ops.get(0).address);

        // Note: we could split this into multiple list reads to get chunking for large arrays

        synchronized (m_device) {
            try {
				m_device.memReadList(rule, rddiOps);
            } catch (DTSLException e) {
                m_errorHandler.handleRDDIError(e);
                throw new MemoryException(Messages.MEMORY_READ_LIST_FAILED.format(), e);
            }
        }

		return data ;
	}
    
    /**
     * Writes with the target's default access width and no progress listener; the execution
     * context is not passed on.
     */
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, boolean verify) throws MemoryException {
        writeMemory(address, data, verify, RDDI_ACC_SIZE.RDDI_ACC_DEF, null);
    }

    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify) throws MemoryException {
        writeMemory(address, data, verify, mapAccessSize(accessWidth), null);
    }
        
    public void writeMemory(IExecutionContext execContext, IAddress address, byte[] data, int accessWidth, boolean verify, @Nullable IWriteMemoryListener mwl) throws MemoryException {
        writeMemory(address, data, verify, mapAccessSize(accessWidth), mwl);
    }
    
    /**
     * Picks the path by size: 131072 bytes or more goes to download, which takes no verify flag,
     * and anything smaller goes to doWriteMemory; for example, a 200000-byte image is downloaded
     * and a 4-byte word is written directly.
     */
    private void writeMemory(IAddress address, byte[] data, boolean verify, RDDI_ACC_SIZE accSize, @Nullable IWriteMemoryListener mwl) throws MemoryException {
            if(data.length >= DOWNLOAD_THRESHOLD)
            	download(address, data, accSize, mwl);
            else
            	doWriteMemory(address, data, accSize, verify, mwl);    
    }
    
    /**
     * When a listener is given, it sees Running at the start and progress after each chunk, then
     * Succeeded, or Failed with the exception message before the MemoryException is rethrown.
     */
    private void doWriteMemory(IAddress address, byte[] data, 
    							RDDI_ACC_SIZE accSize, boolean verify, IWriteMemoryListener mwl) throws MemoryException {
        if (m_log.isDebugEnabled()) {
            m_log.debug("Write " + data.length + " bytes to " + address.toString() + " with access width " + accSize + " and verify is " + verify) ;
        }

        final long addr = getAddress(address);
    	final long page = getPage(address);
        
	        // Observers hear of the whole write before the first chunk is sent, so they are told
	        // even when the write later fails.
	        for (WriteObserver o : m_writeObservers) {
	        	o.notifyWrite(address, data.length);
	        }
        final int rule = mapRule(address);

        if (null != mwl) mwl.stateChanged(WriteMemoryState.Running, Messages.MEM_WRITE_STARTING.format(data.length, address).getLocalisedValue());
        try {
            byte[] writeBuf = new byte[m_writeChunkSize];
            
            int bytesLeft = data.length;
            int pos = 0;
            while (bytesLeft > 0) {
            	int chunkSize = Math.min(m_writeChunkSize, bytesLeft);
	            System.arraycopy(data, pos, writeBuf, 0, chunkSize);
	            synchronized (m_device) { 
	                try {
	                    // The page sent with each chunk is the starting page plus the carry out of
	                    // addr + pos; for addr 0xFFFFF000 and pos 0x1000 the carry is 1 and the
	                    // low address is 0, so chunks past the 32-bit boundary go to the next
	                    // page.
	                    m_device.memWrite(page + ((addr + pos) >>> 32), addr + pos & 0xFFFFFFFFL, accSize, rule, verify, chunkSize, writeBuf);
	                } catch (DTSLException e) {
	                    m_errorHandler.handleRDDIError(e);
	                    
	                    final IFormattedMessage msg;
	                    // RDDI error code 62 is reported as the device not supporting memory
	                    // writes, in place of the chunk or range failure message.
	                    if (e instanceof NativeException && ((NativeException)e).getRDDIErrorCode()==62) {
	                    	msg = Messages.MEMORY_WRITE_NOT_SUPPORTED.format(m_device.getName());
	                    } else {
		                    if (chunkSize < data.length)
		                        msg = Messages.MEMORY_WRITE_CHUNK_FAILED.format(address, data.length, chunkSize, address.addOffset(pos));
		                    else
		                        msg = Messages.MEMORY_WRITE_FAILED.format(address, data.length);
	                    }

	                    throw new MemoryException(msg, e);
	                }
	            }
		            bytesLeft -= chunkSize;
	                pos += chunkSize;
	                	// Progress counts bytes written so far against the total, e.g. 4096 of
	                	// 10000 after the first chunk.
	                	if (mwl != null) mwl.updateProgress(data.length - bytesLeft, data.length);
            }
            if (mwl != null) mwl.stateChanged(IWriteMemoryListener.WriteMemoryState.Succeeded, Messages.MEM_WRITE_SUCCESFUL.format(data.length, address).getLocalisedValue());
        } catch (MemoryException e) {
            if (mwl != null) mwl.stateChanged(IWriteMemoryListener.WriteMemoryState.Failed, e.getLocalizedMessage());
            throw e;
    	}
    }
    
    /**
     * Repeats pattern iterations times, at patternWidth bits each, through memFill calls chunked
     * by iteration count; observers get the total byte count first, and the listener gets progress
     * and a cancellation check after each chunk.
     */
    public void fillMemory(IExecutionContext execContext, IAddress address, long pattern, int iterations, int patternWidth, boolean verify, IWriteMemoryListener mwl) throws DebugException, MemoryException
    {
    	// Converts bits to bytes: 100 iterations of a 32-bit pattern give 400 bytes, and integer
    	// division drops any remainder.
    	int byteSize = (iterations * patternWidth)/8;
    	if (m_log.isDebugEnabled())
    		m_log.debug("Filling" + byteSize + " bytes to " + address.toString() + " with access width " + patternWidth + " and verify is " + verify);
    	
    	 // Rejected here because mapAccessSize would accept 0 as the default width, while every
    	 // byte count below would come out as zero.
    	 if( patternWidth==0 )
         {
             final IFormattedMessage msg = Messages.MEMORY_ACCESS_SIZE_INVALID.format(patternWidth);
             throw new MemoryException(msg);
         }
    	 
    	final long addr = getAddress(address);
        final long page = getPage(address);
        
        for (WriteObserver o : m_writeObservers) {
        	o.notifyWrite(address, byteSize);
        }

        final RDDI_ACC_SIZE accSize = mapAccessSize(patternWidth);

        final int rule = mapRule(address);

        // Each memFill covers at most m_writeChunkSize iterations, not bytes: with 4096 and 10000
        // iterations of a 32-bit pattern, the calls cover 4096, 4096 and 1808 iterations, which is
        // 16384, 16384 and 7232 bytes.
        int MAX_ITERATIONS = m_writeChunkSize;
        
        int iterationsLeft = iterations;
        int pos   = 0;			// byte offset from the start address
        while (iterationsLeft>0)
        {
        	int iterationsChunk = Math.min(MAX_ITERATIONS, iterationsLeft);
        	int bytesChunk = (iterationsChunk * patternWidth)/8;
        	synchronized (m_device)
        	{
        		try
        		{
        			// Uses the same page carry and 32-bit masking as doWriteMemory, with pos
        			// counted in bytes.
        			m_device.memFill(page + ((addr + pos) >>> 32), addr + pos & 0xFFFFFFFFL, accSize, rule, verify, iterationsChunk, pattern);
        		}
        		catch (DTSLException e)
        		{
        			m_errorHandler.handleRDDIError(e);
        			
        			// Error code 62 becomes FeatureNotSupportedException, so callers can tell an
        			// unsupported fill from a failed one.
        			if(e instanceof NativeException && ((NativeException)e).getRDDIErrorCode()==62)
        			{
		                throw new FeatureNotSupportedException(Messages.MEMORY_FILL_NOT_SUPPORTED.format(m_device.getName()), e);
        			}

                    final IFormattedMessage msg = Messages.MEMORY_FILL_FAILED.format(address.addOffset(pos),iterations, patternWidth);
                    throw new MemoryException(msg, e);
                }
            }

            iterationsLeft -= iterationsChunk;
            pos   += bytesChunk;
                       
            mwl.updateProgress(pos, byteSize);
            // Cancellation is checked only between chunks, so a chunk already sent completes
            // before OperationCancelledException is thrown.
            if (mwl.isCancelled()) throw new OperationCancelledException();
        }
    }

    /**
     * get target page
     * 
     * @param address the address
     */
    private long getPage(IAddress address) throws MemoryException {
		long page;
		// A 32-bit address is always page 0, a 40-bit address takes bits 32 to 39 and a 64-bit
		// address takes every bit above 31; for example, a 40-bit 0x1234567890 gives page 0x12.
		switch(address.getSizeInBits()) {
        case 32:
            page = 0;
            break;
        case 40:
            page = (address.getAddress() >>> 32) & 0xFF;
            break;
        case 64:
            page = address.getAddress() >>> 32;
            break;
        default:
            final IFormattedMessage msg = 
            	Messages.MEMORY_ADDRESS_TYPE_UNKNOWN.format(address, address.getClass().toString());
            throw new MemoryException(msg);
		}
		return page;
	}
	
	/**
	 * get target address
	 * 
	 * @param address the address
     */
	private long getAddress(IAddress address) throws MemoryException {
		long addr;
		// Pairs with getPage: 40- and 64-bit addresses keep only their low 32 bits (0x1234567890
		// gives 0x34567890), while 32-bit addresses are used as given.
		switch(address.getSizeInBits()) {
        case 32:
            addr = address.getAddress();
            break;
        case 40: case 64:
            addr = address.getAddress() & 0xFFFFFFFFL;
            break;
        default:
            final IFormattedMessage msg = 
            	Messages.MEMORY_ADDRESS_TYPE_UNKNOWN.format(address, address.getClass().toString());
            throw new MemoryException(msg);
		}
		return addr;
	}
	
    /**
     * Map an access width in bits to the RDDI access size.
     *
     * @param accessWidth accessWidth in bits
     * @return the RDDI_ACC_SIZE
     */
	private RDDI_ACC_SIZE mapAccessSize(final int accessWidth) throws MemoryException {
		// Each supported bit width maps to one RDDI size, and any other value, such as 24, throws
		// MemoryException before the device is called.
		RDDI_ACC_SIZE rddiWidth= RDDI_ACC_SIZE.RDDI_ACC_DEF; 
        switch( accessWidth )
        {
            case DEFAULT_ACCESS_WIDTH:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_DEF;
                break;
            case 8:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_BYTE;
                break;
            case 16:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_HALF;
                break;
            case 32:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_WORD;
                break;
            case 40:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_WORD40;
                break;
            case 64:
                rddiWidth = RDDI_ACC_SIZE.RDDI_ACC_WORD64;
                break;
            default:
                final IFormattedMessage msg = 
                	Messages.MEMORY_ACCESS_SIZE_INVALID.format(accessWidth);

                throw new MemoryException(msg);
        }
		return rddiWidth;
	}
    
    /**
     * Set up mem access rule flags
     * 
     * @param address the address
     */
    private int mapRule(IAddress address) {
		int rule = 0;
		
		// Check if runtime address space and get ID for AddressRouter core
    	IAddressSpace addressSpace = address.getAddressSpace();
    	// Router selection applies only when the address space is a runtime space and the device
    	// is a MemoryRouter; otherwise only the flags further down are used.
    	if (addressSpace instanceof RuntimeAddressSpace)  {
    		if (m_device instanceof MemoryRouter) {
    			RuntimeAddressSpace rtspace = (RuntimeAddressSpace) addressSpace;
    			MemoryRouter routingDev = (MemoryRouter) m_device;
    			// Get set of registered address spaces
    			final List<com.belbelio.debug.dtsl.interfaces.IAddressSpace> registeredSpaces = routingDev.getAddressSpaces();
    			// A registered space matches when its prefix followed by a colon equals the
    			// runtime space's prefix; the first match wins.
    			for (com.belbelio.debug.dtsl.interfaces.IAddressSpace space : registeredSpaces) {
    				// Match runtime space to registered spaces
    				if ((space.getPrefix() + ":").equals(rtspace.getAddressPrefix())) {
    					// Use the ID for router core selection
    					rule = (space.getID() << 16) & 0xFFFF0000;
    					
    					return rule;	// AddressRouter core specific, so bail out
    				}
    			}
    		}
    	}
	
		// For DTSL spaces or default cores (non router)
        if (addressSpace.equals(ARMAddressSpaces.SECURE) ||
            addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL) ||
            addressSpace.equals(ARMAddressSpaces.EL1_SECURE64) ||
            addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL64)) 
        {
            // The security bands exclude each other through else-if, so at most one of 0x1000,
            // 0x2000, 0x3000 or 0x4000 is set; a space in none of the lists leaves these bits at
            // 0.
            rule |= 0x1000;		// secure
        } 
        else if (addressSpace.equals(ARMAddressSpaces.NORMAL) ||
        		addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL) ||
        		addressSpace.equals(ARMAddressSpaces.EL1_NORMAL64) ||
        		addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL64)) {
            rule |= 0x2000;		// non-secure
        }  
        else if (addressSpace.equals(ARMAddressSpaces.HYPERVISOR) ||
                addressSpace.equals(ARMAddressSpaces.EL2_64)) {
            rule |= 0x3000;		// EL2
        }  
        else if (addressSpace.equals(ARMAddressSpaces.EL3_64)) {
            rule |= 0x4000;		// EL3
        }
        
        
        // The physical flag is set apart from the security band and ORed on top: SECURE_PHYSICAL
        // gives 0x1000 | 0x8000 = 0x9000, and plain PHYSICAL gives 0x8000 alone.
        if (addressSpace.equals(ARMAddressSpaces.PHYSICAL) ||
            	addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL)    ||
            	addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL)    ||
            	addressSpace.equals(ARMAddressSpaces.PHYSICAL64) ||
            	addressSpace.equals(ARMAddressSpaces.SECURE_PHYSICAL64)   ||
            	addressSpace.equals(ARMAddressSpaces.NORMAL_PHYSICAL64)) {
            rule |= 0x8000;		// physical
        }
        
        return rule;
    }

    /**
     * Runs one large write on a new Downloader and returns only once the download has ended,
     * failed or been cancelled.
     */
    void download(IAddress address, byte[] data, RDDI_ACC_SIZE accessWidth, IWriteMemoryListener wml) throws MemoryException {
    	mDler = new Downloader(address, data, accessWidth, wml);
    	mDler.executeAsDownload();
    }
    
    /**
     * Changes the one write chunk size used by doWriteMemory and fillMemory as well as by
     * downloads.
     */
    void setDownloadChunkSize(int chunkSize) { 
    	m_writeChunkSize = chunkSize;
    }
    
    /**
     * Carries one large write: it streams the data in chunks through memDownload, closes the
     * download with memDownloadEnd and reports to an optional listener; the device lock is taken
     * per chunk.
     */
    private class Downloader {
    	
    	private final IAddress mAddress;
    	private final byte[] mData;
        private final RDDI_ACC_SIZE mAccessWidth;
        private final IWriteMemoryListener mWml;
        
        public Downloader(IAddress address, byte[] data, RDDI_ACC_SIZE accessWidth, IWriteMemoryListener wml) {
			mAddress = address;
			mData = data;
			mAccessWidth = accessWidth;
			mWml = wml;
        }
		
		void executeAsDownload() throws MemoryException {
			// Address and page are tracked separately, so each chunk is sent with a 32-bit
			// address.
			long currentAddress = getAddress(mAddress);
	        long currentPage = getPage(mAddress);
	        final int rule = mapRule(mAddress);
	    	
	    	stateChange(WriteMemoryState.Running, Messages.STARTING_DOWNLOAD.format(mData.length, mAddress).getLocalisedValue());
	    	
	    	if(m_log.isDebugEnabled())
	    		m_log.debug("Starting download to " + mAddress.toString());
	    	
	    	byte[] writeBuf = new byte[m_writeChunkSize];
	        int bytesLeft = mData.length;
	        int pos = 0;
	        // The loop ends when all bytes are sent, or when the listener reports cancellation,
	        // which is checked before each chunk; without a listener the download cannot be
	        // cancelled.
	        while (mWml==null || !mWml.isCancelled()) {
	            if(bytesLeft <= 0)
	            	break;
	        	int chunkSize = Math.min(m_writeChunkSize, bytesLeft);
	            System.arraycopy(mData, pos, writeBuf, 0, chunkSize);
	            synchronized (m_device) {
	            	{  
	                try {
	                    m_device.memDownload(currentPage, currentAddress, mAccessWidth, rule, false, chunkSize, writeBuf);
	                    // The address advances only after a chunk succeeds and wraps explicitly:
	                    // 0xFFFFF000 plus 0x1000 passes 0xFFFFFFFF, so it is masked to 0 and the
	                    // page goes up by one.
	                    currentAddress += chunkSize;
	                    if(currentAddress > 0xFFFFFFFFL)           // If rolled over 32-bit boundary, update page.
	                    {
	                    	currentAddress &= 0xFFFFFFFFL;
	                        ++currentPage;
	                    }
	                } catch (DTSLException e) {
	                    m_errorHandler.handleRDDIError(e);
	                    
	                    final IFormattedMessage msg;
	                    if (e instanceof NativeException && ((NativeException)e).getRDDIErrorCode()==62) {
	                    	msg = Messages.MEMORY_WRITE_NOT_SUPPORTED.format(m_device.getName());
	                    } else {
	                    	// currentAddress has not advanced for the failed chunk, so the message
	                    	// carries that chunk's start as a 32-bit value.
	                    	msg = Messages.FAILED_DOWNLOAD_CHUNK.format(mAddress,mData.length,chunkSize,currentAddress);
	                    }

	                    // The listener is told of the failure before the exception leaves, and
	                    // memDownloadEnd is not reached on this path.
	                    stateChange(WriteMemoryState.Failed, msg.getLocalisedValue());
	                    throw new MemoryException(msg, e);
	                 }
	                 updateProgress(pos + chunkSize, mData.length);
	                 bytesLeft -= chunkSize;
	                 pos += chunkSize;
	              }
	        }
		}
	        
	        // One-element arrays act as out-parameters for memDownloadEnd, and only the error
	        // value is read afterwards.
	        int[] pErrorValue = new int[1];
	        long[] pErrorPage = new long[1];
	        long[] pErrorAddr = new long[1];
	        long[] pErrorOffset = new long[1];
	        
	        try{
	        	synchronized (m_device) {
		        	if(m_log.isDebugEnabled())
		        		m_log.debug("Download completed to " + mAddress.toString() + " for " + mData.length); 
		            // The download is closed on every path out of the loop, including
		            // cancellation, before its outcome is decided.
		            m_device.memDownloadEnd(pErrorValue, pErrorPage, pErrorAddr, pErrorOffset);
	        	}
	        } 
	        catch (DTSLException e) {
	            m_errorHandler.handleRDDIError(e);
	            
	            stateChange(WriteMemoryState.Failed, Messages.FAILED_DOWNLOAD_END.format(mData.length, mAddress).getLocalisedValue());
	            
	            final IFormattedMessage msg;
                if (e instanceof NativeException && ((NativeException)e).getRDDIErrorCode()==62) {
                	msg = Messages.MEMORY_WRITE_NOT_SUPPORTED.format(m_device.getName());
                } else {
                	msg = Messages.MEMORY_WRITE_FAILED.format(mAddress, mData.length);
                }
	            
	            throw new MemoryException(msg, e);
            }   
	        
	        // Cancellation is checked after the close, so a cancelled download reports Cancelled
	        // and returns without throwing.
	        if ((mWml != null) && (mWml.isCancelled())) 
	        	stateChange(WriteMemoryState.Cancelled, Messages.CANCELLED_DOWNLOAD.format(mData.length, mAddress).getLocalisedValue());
	        else {
	        	// A non-zero error value reports Failed to the listener and throws a MemoryException,
	        	// so callers without a listener also see this failure.
	        	if (pErrorValue[0] == 0) 
	        		stateChange(WriteMemoryState.Succeeded, Messages.SUCCESFUL_DOWNLOAD.format(mData.length, mAddress).getLocalisedValue());
	        	else {
	        		final IFormattedMessage msg = Messages.FAILED_DOWNLOAD.format(mData.length, mAddress);
	        		stateChange(WriteMemoryState.Failed, msg.getLocalisedValue());
	        		throw new MemoryException(msg);
	        	}
	        }
		}
		
		/**
		 * Forwards progress only when a listener was given, narrowing the byte count to int.
		 */
		private void updateProgress(long size, int total){
			if(mWml != null){
				mWml.updateProgress((int)size, total);
			}
		}
		
		/**
		 * State changes are dropped when there is no listener, so failures then reach the caller
		 * only through the exceptions thrown.
		 */
		private void stateChange(WriteMemoryState state, String message) {
			if(mWml != null){
				mWml.stateChanged(state, message);
			}	
		}
    }
}
