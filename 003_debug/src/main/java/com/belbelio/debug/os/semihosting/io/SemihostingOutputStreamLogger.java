package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.log4j.OutputStreamLogger;

import java.io.IOException;

/**
 * An extension class whose purpose is to write SYS_WRITE0 buffered
 * output messages to an OutputLogger, one message per line.
 */
public class SemihostingOutputStreamLogger extends OutputStreamLogger {

    /**
     * a line ending seperator string 
     */
    private static final String SEMIHOSTING_LINE_ENDING = "\n";

    /**
     * Constructor for SemihostingOutputStreamLogger
     * @param log The log to be used when writing output data.
     * @param level The level to log the message at
     */
    public SemihostingOutputStreamLogger(Log log, int level) {
        super(log, level);
    }


    /* (non-Javadoc)
     * @see com.belbelio.debug.logging.log4j.OutputStreamLogger#close()
     */
    @Override
    public void close() {
        super.close();
    }


    /* (non-Javadoc)
     * @see com.belbelio.debug.logging.log4j.OutputStreamLogger#write(int)
     */
    @Override
    public synchronized void write(int b) throws IOException {
        // Synchronized like writeBuffer and flush, so bytes are not appended while lines are taken
        // off the buffer.
        super.write(b);
    }
    
    /**
     * make logger messages
     * This method should be called whenever an end of line is seen. 
     * The buffer should be synchronised on to guard against races
     * for the data being message.
     */
    public synchronized void writeBuffer() {
    	// Example: buffer "a\nb\nc" logs "a" and "b" and leaves "c" for later.
    	int indexOfLineEnding = -1;
    	// log every complete line in the buffer
    	while( (indexOfLineEnding = buffer.indexOf(SEMIHOSTING_LINE_ENDING)) != -1) {
    		logLine(indexOfLineEnding);
    	}
        
    }

    /* (non-Javadoc)
     * @see java.io.OutputStream#flush()
     */
    @Override
    public synchronized void flush() throws IOException {
    	// Unlike writeBuffer, a trailing partial line is also logged: "a\nc" logs "a", then "c",
    	// and leaves the buffer empty.
    	int nextLineIndex = -1;
    	// log every complete line in the buffer
    	while((nextLineIndex = buffer.indexOf(SEMIHOSTING_LINE_ENDING)) != -1) {
    		logLine(nextLineIndex);
    	}

        // if we still have characters left then print them
    	if(buffer.length() != 0) {
    		String msg = buffer.substring(0, buffer.length());
    		logMessage(msg);
    		buffer.delete(0, buffer.length());
    	}
    	
  	 
    }
    

    /**
     * Log the current line up to but not including
     * SEMIHOSTING_LINE_ENDING character into the logger
     * @param indexOfLineEnding the index of the end of line separator string
     */
    private void logLine(int indexOfLineEnding) {
    	StringBuilder msg = new StringBuilder();
    	// trim the line ending
    	if(indexOfLineEnding == 0) {
    		msg.append("");
    	}
    	else {
    		msg.append(buffer.substring(0, indexOfLineEnding));
    	}
		logMessage(msg.toString());
		// remove the line and the end of line line
		buffer.delete(0, indexOfLineEnding + SEMIHOSTING_LINE_ENDING.length());
	}
    
}
