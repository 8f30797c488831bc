package com.belbelio.debug.dtsl.components;

import com.belbelio.debug.dtsl.DTSLException;
import com.belbelio.debug.dtsl.impl.DataPipeline;
import com.belbelio.debug.dtsl.impl.Messages;
import com.belbelio.debug.dtsl.impl.PipelineFactory;
import com.belbelio.debug.dtsl.interfaces.IConfiguration;
import com.belbelio.debug.dtsl.interfaces.TraceDataFormat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A trace capture component which reads back trace
 * data from file(s). 
 * 
 *  @see ITraceCapture
 */
public class FileTraceCapture extends ConnectableTraceCaptureBase {

	/**
	 * Presents several files as one read-only byte stream in the given order. Offsets run across
	 * file boundaries, and a null file list gives an empty chain.
	 */
	static class RandomAccessFileChainer {

        private final File[] m_files;
        final RandomAccessFile[] m_random_access_files;

        public RandomAccessFileChainer(File ... files) throws DTSLException {
            // A null list becomes an empty chain, so length() returns 0 and read() returns -1.
            m_files = files==null ? new File[0] : files;
            List<RandomAccessFile> buf = new ArrayList<RandomAccessFile>();
            for (File f : m_files) {
                try {
                    // Every file is opened here, so a missing file fails construction rather than
                    // a later read.
                    buf.add(new RandomAccessFile(f, "r"));
                } catch (FileNotFoundException nf) {
                    for (RandomAccessFile opened : buf) {
                        try {
                            opened.close();
                        } catch (IOException e) {
                            //ignore
                        }
                    }
                    throw new DTSLException(Messages.FILE_NOT_FOUND.format(f.getAbsolutePath()), nf);
                }
            }
            
            m_random_access_files = buf.toArray(new RandomAccessFile[0]);
        }

        /**
         * Fills b from the files in order. Relies on seek() having left every file after the one
         * holding the start position at offset 0, so data continues straight into the next file.
         */
        public int read(byte b[]) throws DTSLException {
            
            int bytes_left = b.length;
            int offset = 0;
            boolean read_something = false;
            for (int i = 0; i < m_random_access_files.length; i++) {
                try {
                    int result = m_random_access_files[i].read(b, offset, bytes_left);
                    
                    if (result != -1) {
                        read_something = true;
                        bytes_left -= result;
                        offset += result;
                    }
                    
                } catch (IOException io) {
                    throw new DTSLException(Messages.FILE_CANNOT_BE_READ.format(m_files[i].getAbsolutePath()), io);
                }
            }
            
            // Returns -1 only when no file gave data. Example: files of 100 and 50 bytes,
            // seek(80), 64-byte buffer: 20 bytes come from the first file, 44 from the second, and
            // 64 is returned.
            return read_something ? offset : -1;
        }

        /**
         * Maps a chain offset onto the files. Files before the target are parked at their end, the
         * target file at the remainder, and later files at 0. Example: lengths 100 and 50,
         * seek(120) leaves the first at 100 and the second at 20. pos equal to a file's length
         * stops at that file's end, and reading then moves on to the next file.
         */
        public void seek(long pos) throws DTSLException {
            for (int i = 0; i < m_random_access_files.length; i++) {
                RandomAccessFile raf = m_random_access_files[i];
                try {
                    long thisLen = raf.length();
                    if (pos <= thisLen) {
                        raf.seek(pos);
                        pos = 0;
                    } else {
                        raf.seek(thisLen); // Get to the end of this one.
                        pos -= thisLen;
                    }
                } catch (IOException io) {
                    // Once pos has reached 0, an I/O error only affects files that would be set to
                    // 0, so it is ignored.
                    if (pos != 0) {
                        throw new DTSLException(Messages.FILE_CANNOT_BE_READ.format(m_files[i].getAbsolutePath()), io);
                    }
                }
            }
        }

        /**
         * Sum of all file lengths. If a length cannot be read, the sum so far is returned.
         */
        public long length() {
            long result = 0;
            
            for (RandomAccessFile raf : m_random_access_files) {
                try {
                    result += raf.length();
                } catch (IOException e) {
                    return result;
                }
            }
            
            return result;
        }

        /**
         * Close errors are ignored so every file still gets a close attempt.
         */
        public void close() {
            for (RandomAccessFile raf : m_random_access_files) {
                try {
                    raf.close();
                } catch (IOException e) {
                    //ignore
                }
            }
        }
        
        public File[] getFiles() {
            return m_files;
        }
    }
    
    private RandomAccessFileChainer m_data_files;
    
    /**
     * Holds the last block pushed into a pipeline.
     */
    private byte[] m_BufData = null;
    
    /* The format of the file data */
    private TraceDataFormat traceFormat;
    
    /* Format specific properties, keyed by upper case name */
    private HashMap<String,String> properties = new HashMap<String,String>();
    
    /* The maximum capture size */
    private long maxCaptureSize;
    
    /* format specific property names */
    public static final String BITS_PER_RECORD = "bitsPerRecord";
    public static final String FOOTER_SIZE = "bypassFooterSize";
    public static final int DSTREAM_BLOCK_SIZE = 512;
    
    /**
     * The constructor.
     * @param configuration The configuration used to access the device group.
     * @param name A name to identify the object in the API and user interfaces.
     * @param filename The file to read back.
     * @param traceFormatName The trace format as String.
     * @throws DTSLException 
     */
    public FileTraceCapture(IConfiguration configuration, String name, String filename, String traceFormatName) throws DTSLException {
        super(configuration, name);
        // Data is read back from files and startTraceCapture does nothing, so there is nothing to
        // start on connect.
        setAutoStartTraceOnConnect(false);
        // Also resets the maximum capture size to the total file length.
        createRandomAccessFiles(filename);
        traceFormat = findTraceFormat(traceFormatName);
    }

    /**
     * The constructor.
     * @param configuration The configuration used to access the device group.
     * @param name A name to identify the object in the API and user interfaces.
     */
    public FileTraceCapture(IConfiguration configuration, String name) throws DTSLException {
        super(configuration, name);
        setAutoStartTraceOnConnect(false);
        // traceFormat stays null here, so a format must be set before makeDataPipeline switches on
        // it.
        createRandomAccessFiles();

    }

    /**
     * Matches the enum's toString ignoring case. A null or unknown name falls back to SOURCE_DATA.
     */
    private TraceDataFormat findTraceFormat(String traceFormatName){
        for (TraceDataFormat format : TraceDataFormat.values()) {
            if(format.toString().equalsIgnoreCase(traceFormatName)){
                return format;
            }
        }
        return TraceDataFormat.SOURCE_DATA;
    }
    
    /**
     * A null array gives an empty file array.
     */
    private static File[] mkFiles(String ... filenames) {
        List<File> buf = new ArrayList<File>();
        
        if (filenames == null)
            filenames = new String[0];
        
        for (String name: filenames) {
            buf.add(new File(name));
        }
        
        return buf.toArray(new File[0]);
    }

    /**
     * Any earlier maximum capture size is discarded and replaced by the new total length.
     */
    private void createRandomAccessFiles(String ... filenames) throws DTSLException {
        RandomAccessFileChainer chainer = new RandomAccessFileChainer(mkFiles(filenames));
        if (m_data_files != null) {
            m_data_files.close();
        }
        m_data_files = chainer;
        setMaxCaptureSize(getFileSize());
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.ConnectableResource#disconnect()
     */
    @Override
    public void disconnect() {
        // The files are closed before the base class disconnects.
        m_data_files.close();
        super.disconnect();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.ConnectableTraceCaptureBase#getDataFromBuffer(com.belbelio.debug.dtsl.impl.DataPipeline)
     */
    @Override
    protected void getDataFromBuffer(DataPipeline pipeline) throws DTSLException {
        // The newest data is kept: when the capture size is below the file size, the leading bytes
        // are skipped. Example: 1000 bytes of files and max capture 600 gives an offset of 400
        // plus the pipeline's read start.
        long startPos = Math.max(0, getFileSize() - getTraceDataAvailable()) + pipeline.getReadStart();
        m_BufData = readTraceData(startPos, pipeline.getReadSize());
        pipeline.push(m_BufData);
        pipeline.flush();
    }

    /**
     * The read size is cast to int. The result is trimmed to the bytes actually read.
     */
    private byte[] readTraceData(long position, long len) throws DTSLException {
        byte[] buffer = new byte[(int)len];
        m_data_files.seek(position);
        int dataRead = m_data_files.read(buffer);
        if (dataRead<len) {
            buffer = Arrays.copyOf(buffer, dataRead);
        }
        return buffer;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.ConnectableTraceCaptureBase#makeDataPipeline(java.util.Map, long, long)
     */
    @Override
    protected DataPipeline makeDataPipeline(Map<Integer, ByteBuffer> sources, long position, long size) throws DTSLException {
        long bytesAvailable = getCaptureSize();
        // Keeps the request inside the capture. Example: capture 600, position 500, size 200 gives
        // size 100.
        size = Math.min(bytesAvailable - position, size);
        int maxFooterSize;
        int bitsPerRecord;
        DataPipeline pipeline = null;
        switch (traceFormat)
        {
            case RAW:
            case SOURCE_DATA:
                pipeline = PipelineFactory.makeRawPipeline(bytesAvailable, 1, sources, position, size);
                break;

            case CORESIGHT:
                pipeline = PipelineFactory.makeCoreSightPipeline(bytesAvailable, sources, position, size);
                break;

            case CORESIGHT_FRAME_SYNC:
                pipeline = PipelineFactory.makeCoreSightFrameSyncPipeline(bytesAvailable, sources, position, size);
                break;

            case ETB_BYPASS:
                // The default is 32. Values go through Integer.decode, so "0x20" and "32" are
                // equal.
                maxFooterSize = getAndParseIntegerProperty(FOOTER_SIZE, 32);
                pipeline = PipelineFactory.makeETBBypassPipeline(bytesAvailable, maxFooterSize, sources, position, size);
                break;

            case DSTREAM_NON_CORESIGHT:
                // The default is 16 bits per record when the property is unset.
                bitsPerRecord = getAndParseIntegerProperty(BITS_PER_RECORD, 16);
                pipeline = PipelineFactory.makeDSTREAMNonCoreSightPipeline(bytesAvailable, bitsPerRecord, sources, position, size);
                break;

            case DSTREAM_CORESIGHT:
                pipeline = PipelineFactory.makeDSTREAMCoreSightPipeline(bytesAvailable, sources, position, size);
                break;

            case DSTREAMST_CORESIGHT:
                pipeline = PipelineFactory.makeDSTREAMSTCoreSightPipeline(bytesAvailable, sources, position, size);
                break;

            case DSTREAMST_AUX_PROBE_CORESIGHT:
                pipeline = PipelineFactory.makeDSTREAMSTAuxProbeStorePipeline(bytesAvailable, sources, position, size, 0x800);
                break;
        }

        // Stays null for a format not listed in the switch.
        return pipeline;
    }
    
	/**
	 * Sets the appropriate property for some trace formats 
	 * @param name The name of the property to set.
	 * @param value The value to set.
	 */
	public void setProperty(String name, String value){
		// Keys are stored upper-cased, and getAndParseIntegerProperty upper-cases its lookup, so
		// names match regardless of case.
		name = name.toUpperCase();
		properties.put(name, value);
	}
	
	/**
	 * Returns defaultValue when unset. Integer.decode accepts decimal, "0x" or "#" hex and
	 * leading-zero octal. Anything else throws a DTSLException naming the value and property.
	 */
	private int getAndParseIntegerProperty(String propertyName, int defaultValue) throws DTSLException{
		
		String value = properties.get(propertyName.toUpperCase());
		
		if(value == null){
			return defaultValue;	
		}
		
		try{
			return Integer.decode(value);
		}catch(NumberFormatException ne){
			throw new DTSLException(Messages.INCORRECT_VALUE.format(value, propertyName), ne);
		}
	}
    
    /**
     * Set the file to be read back. 
     * A null value will remove the file.
     * @param f The file to read back.
     */
    public void setTraceFile(File f) throws DTSLException {
        RandomAccessFileChainer old = m_data_files;
        if (f == null) {
            // An empty chain gives a capture size of 0.
            m_data_files = new RandomAccessFileChainer();
        } else {
            m_data_files = new RandomAccessFileChainer(f);
        }
        old.close();
        setMaxCaptureSize(getFileSize());
    }

    /**
     * Set the files to be read back. 
     * A null value will remove the files.
     * @param f The files to read back.
     */
    public void setTraceFiles(File[] f) throws DTSLException {
        // A null array also gives an empty chain, through the chainer constructor.
        RandomAccessFileChainer chainer = new RandomAccessFileChainer(f);
        m_data_files.close();
        m_data_files = chainer;
        setMaxCaptureSize(getFileSize());
    }

    /**
     * Set the file to be read back. 
     * A null value will remove the file.
     * @param filename The file to read back.
     */
    public void setTraceFile(String filename) throws DTSLException {
        if (filename == null) {
            // With no names the chain is empty.
            createRandomAccessFiles();
        } else {
            createRandomAccessFiles(filename);
        }
    }

    /**
     * Set the files to be read back. 
     * A null value will remove the files.
     * @param filenames The files to read back.
     */
    public void setTraceFiles(String[] filenames) throws DTSLException {
        createRandomAccessFiles(filenames);
    }

    /**
     * Get the (first) currently selected trace file.
     * @return The receiving file.
     */
    public File getTraceFile() {
		File[] f = m_data_files.getFiles();
		// Returns null when no file is set.
		return f.length==0 ? null : f[0];
	}

    /**
     * Get the currently selected trace files.
     * @return The receiving files.
     */
    public File[] getTraceFiles() {
		return m_data_files.getFiles();
	}
    
    /**
     * Set the file trace data format
     * @param format The file trace data format
     */
    public void setTraceFormat(TraceDataFormat format){
    	traceFormat = format;
    }
    
    /**
     * Set the file trace data format
     * @param formatName The file trace data format name
     */
    public void setTraceFormat(String formatName){
    	traceFormat = findTraceFormat(formatName);
    }
    
    /**
     * The currently selected trace format.
     * @return The trace data format
     */
    public TraceDataFormat getTraceFormat(){
    	return traceFormat;
    }
    
    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getSourceDataFormat(int)
     */
    @Override
    public TraceDataFormat getSourceDataFormat(int streamID) {
        // Only stream IDs -1, 0 and -2 report the file's format. Every other ID reports
        // SOURCE_DATA.
        if (streamID == -1 ||
            streamID == 0 ||
            streamID == -2)
        {
            return traceFormat;
            
        } else {
            return TraceDataFormat.SOURCE_DATA;
        }
    }
    
    private long getFileSize() {
        return m_data_files.length();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.components.ConnectableTraceCaptureBase#getTraceDataAvailable()
     */
    @Override
    protected long getTraceDataAvailable() {
        return getCaptureSize();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getCaptureSize()
     */
    @Override
    public long getCaptureSize() {
        // Never exceeds the current file length, even when the maximum was set larger.
        return Math.min(maxCaptureSize, getFileSize());
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#setMaxCaptureSize(long)
     */
    @Override
    public long setMaxCaptureSize(long size) {
        // Stored unclamped. getCaptureSize applies the file-length limit.
        return (maxCaptureSize = size);
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getMaxCaptureSize()
     */
    @Override
    public long getMaxCaptureSize() {
        return maxCaptureSize;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getNewCaptureSize()
     */
    @Override
    public long getNewCaptureSize() {
        return getCaptureSize();
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#hasWrapped()
     */
    @Override
    public boolean hasWrapped() {
        // Read-back file data is never reported as wrapped.
        return false;
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#getTriggerPosition()
     */
    @Override
    public long getTriggerPosition() {
        return -1;
    }

	/* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#startTraceCapture()
     */
    @Override
    public void startTraceCapture() {
    }

    /* (non-Javadoc)
     * @see com.belbelio.debug.dtsl.interfaces.ITraceCapture#stopTraceCapture()
     */
    @Override
    public void stopTraceCapture() {
    }

}
