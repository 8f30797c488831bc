/*
 * Ties a semihosting file handle and a FileMode to a file on disk, opened through RandomAccessFile
 * using the mode's Java access string. open() must run before read, write, seek or length. read
 * and write first check that the file is open and that the mode allows the operation. close()
 * leaves the file open for handles 1, 2 and 3.
 */
package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.FileMode;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Class for managing a semihosting file stream for reading and writing.
 * This class implements the ISemihostFile et al, by wrapping a RandomAccessFile, which is then closed when the handle is closed.
 */
public class SemihostingRandomAccessFile implements ISemihostingFile {

    private final FileMode mode;
    private final long fileHandle;
    /**
     * Null until open(), and set back to null by close() for every handle except 1, 2 and 3.
     */
    private RandomAccessFile randomFile;
    private File file;

    public SemihostingRandomAccessFile(File file, FileMode openmode, long filehandle) {

        mode = openmode;
        this.fileHandle = filehandle;
        this.file = file;

    }

    @Override
    public String getFilename() {
        return file.getAbsolutePath();
    }

    public FileMode getMode() {
        return mode;
    }

    @Override
    public long getFileHandle() {
        return fileHandle;
    }

    @Override
    public void close() throws IOException {
        // For handles 1 to 3 randomFile stays set, so closing them again does not throw here.
        if (randomFile == null) {
            throw new IOException("Streams already closed");
        }

        // The file is left open for handles 1, 2 and 3

            if ((fileHandle != 2) &&
                (fileHandle != 1) &&
                (fileHandle != 3)) {         
                if (randomFile != null) {
                    randomFile.close();
                    randomFile = null;
                }
            }

    }

    @Override
    public void open() throws IOException {

        // Modes that need an existing file fail here, before RandomAccessFile could create the
        // file in a writable mode.
        if (mode.mustExist() && !file.exists()) {
            throw new FileNotFoundException("File not found '" + file.getAbsolutePath() + "'");
        }

        //set up the file streams.
        randomFile = new RandomAccessFile(file, mode.getJavaMode());

        // RandomAccessFile keeps the existing contents when it opens, so erase-on-open modes cut
        // the length to zero themselves.
        if (mode.isEraseOnOpen() && file.exists()) {
            randomFile.getChannel().truncate(0); // erase the existing contents
        }
    }

    @Override
    public int read(byte[] buffer, int offset) throws IOException {

        if (randomFile == null) {
            throw new IOException("Stream is not open");
        }

        if (! mode.isRead()) {
            throw new IOException("Unable to read from '" + getFilename() + "' it was not opened in read mode");
        }

        // Reads as many bytes as fit from offset to the end of the buffer; a 16-byte buffer with
        // offset 4 reads up to 12 bytes, and the call returns -1 at end of file.
        if (offset >= buffer.length) {
            throw new IllegalArgumentException("offset >= buffer.length");
        }

        return randomFile.read(buffer, offset, buffer.length - offset);
    }

    @Override
    public void seek(final long newPos) throws IOException {
    	
    	// Moves the position used by the next read and by non-append writes.
    	randomFile.seek(newPos);
    }
    
    @Override
    public void write(byte[] data) throws IOException {

        if (randomFile == null) {
            throw new IOException("Stream is not open");
        }

        if (! mode.isWrite()) {
            throw new IOException("Unable to write to '" + getFilename() + "' it was not opened in write mode");
        }

        // In append mode the data is written at the end and the position is then restored, so
        // appending leaves the position unchanged; at position 10 of a 100-byte file, 5 bytes go
        // to offsets 100 to 104 and the position returns to 10.
        long currentPos = randomFile.getChannel().position();
        if (mode.isAppend()) {

            randomFile.seek(randomFile.length());
        }

        randomFile.write(data);

        if (mode.isAppend()) {

            randomFile.seek(currentPos);
        }
    }

    @Override
    public long length() throws IOException {

        // Gives the current size, which includes data added by earlier writes.
        return randomFile.length();
    }
}
