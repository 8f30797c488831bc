package com.belbelio.debug.os.semihosting.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Dummy InputStream class. Does not use any Eclipse data members
 * (e.g. no DebugException, etc).
 */
public class DummyInputStream extends InputStream {
    private StringBuilder inputBuffer = new StringBuilder();
    private boolean eofReached;
    private boolean throwIOExceptionOnRead;
    private boolean throwIOExceptionOnAnyAccess;
    private boolean throwIOExceptionOnClose;
    private boolean returnEOFIndicator;
    private final BlockingQueue<Integer> inputQueue = new LinkedBlockingQueue<>();

    public DummyInputStream() {
        this.eofReached = false;
        this.throwIOExceptionOnRead = false;
        this.returnEOFIndicator = (false);
    }

    /**
     * Add string to input buffer.
     * @param inputString
     */
    public void appendStringToInputBuffer(String inputString) {
        char tempArray[] = inputString.toCharArray();
        synchronized (this) {
            for (int i = 0; i < tempArray.length; i++) {
                inputQueue.add((int) tempArray[i]);
            }
            this.inputBuffer.append(inputString);
        }
    }

    /**
     * Add a single character to input buffer.
     * @param input
     */
    public void appendCharToInputBuffer(char input) {
        synchronized (this) {
            inputQueue.add((int) input);
            this.inputBuffer.append(input);
        }
    }

    /**
     * Add EOF to input buffer.
     */
    public void appendEOFToInputBuffer() {
        synchronized (this) {
            // 0xffff
            this.inputBuffer.append((char) 65535);
            inputQueue.add(-1);
        }
    }

    /**
     * Get current input buffer.
     * @return String
     */
    public String getInputBuffer() {
        synchronized (this) {
            return this.inputBuffer.toString();
        }
    }

    /**
     * Clear the input buffer.
     */
    public void clearInputBuffer() {
        synchronized (this) {
            this.inputBuffer = inputBuffer.delete(0, inputBuffer.length()); //set the length to 0
            this.inputBuffer.trimToSize();
            inputQueue.clear();
        }
    }

    /**
     * Set input stream to EOF.
     */
    public void setStreamToEOF() {
        this.eofReached = true;
    }

    /**
     * Will throw IOException On Read.
     */
    public void setThrowIOExceptionOnRead() {
        this.throwIOExceptionOnRead = true;
    }

    /**
     * Will not throw IOException On Read.
     */
    public void clearThrowIOExceptionOnRead() {
        this.throwIOExceptionOnRead = false;
    }

    /**
     * Will throw IOException On AnyAccess.
     */
    public void setThrowIOExceptionOnAnyAccess() {
        this.throwIOExceptionOnAnyAccess = true;
    }

    /**
     * Do not Throw IOException On Any Access.
     */
    public void clearThrowIOExceptionOnAnyAccess() {
        this.throwIOExceptionOnAnyAccess = false;
    }

    /**
     * Tells the close method to throw an exception.
     */
    public void setThrowIOExceptionOnClose() {
        this.throwIOExceptionOnClose = true;
    }

    /**
     * Resets the exception on close. 
     */
    public void clearThrowIOExceptionOnClose() {
        this.throwIOExceptionOnClose = false;
    }

    /**
     * Set EOF Identifier.
     */
    public void setReturnEOFIdentifier() {
        this.returnEOFIndicator = (true);
    }
    
    /**
     * Clear EOF Identifier.
     */
    public void clearReturnEOFIdentifier() {
        this.returnEOFIndicator = (false);
    }

    
    /**
     * Overridden available method.
     */
    @Override
    public int available() throws IOException {
        if (this.throwIOExceptionOnAnyAccess) {
            throw new IOException();
        }

        if (this.eofReached) {
            return 0;
        } else {
            synchronized (this) {
                return this.inputQueue.size();
            }
        }
    }

    /**
     * Overridden Read.
     */
    @Override
    public int read() throws IOException {
        if (this.throwIOExceptionOnAnyAccess || this.throwIOExceptionOnRead) {
            throw new IOException();
        } else if (this.eofReached || this.returnEOFIndicator) {
            return -1;
        } else {
            Integer returnVal = -1;
            try {
                returnVal = this.inputQueue.take();
                synchronized (this) {
                    this.inputBuffer.delete(0, 1);
                    this.inputBuffer.trimToSize();
                }
            } catch (InterruptedException e) {
                throw new IOException();
            }
            return returnVal;
        }
    }

     /**
     * Overridden close method.
     */
    @Override
    public void close() throws IOException {
        //If the flag is set then the exception is thrown to emulate the stream not existing for some reason
        if (this.throwIOExceptionOnClose) {
            throw new IOException();
        }
        
        //Add extra EOF to signal the thread that the stream is closed
        synchronized (this) {
            this.inputQueue.add(-1);
            this.inputBuffer.append((char) 65535);
        }
        
        super.close();
    }
}
