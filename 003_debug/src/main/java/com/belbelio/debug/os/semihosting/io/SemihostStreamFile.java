package com.belbelio.debug.os.semihosting.io;

import com.belbelio.debug.core.interfaces.semihosting.FileMode;
import com.belbelio.debug.core.interfaces.semihosting.ISemihostingFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A semihosting file backed by a console input or output stream.
 */
public class SemihostStreamFile implements ISemihostingFile {

    /** The filename that the stream was opened against. It may not actually contain the "real"
     * filename. It is just what was passed from the target.
     */
    private String filename;

    /** The mode that the stream was opened with */
    private FileMode mode;

    /** The fake file handle that we return this stream to the target on open */
    private long fileHandle;

    /** The input stream associated with this file */
    private InputStream in = null;

    /** The output stream associated with this file */
    private OutputStream out = null;

    /** Keep track of whether this file is open or not */
    private boolean open = true;

    /**
     * Creates a new console stream.
     *
     * @param filename The filename to use for the stream.
     * @param openmode The mode that the stream was opened in.
     * @param filehandle The fake file handle for the stream.
     */
    public SemihostStreamFile(String filename, FileMode openmode, long filehandle) {
        this.filename = filename;
        this.mode = openmode;
        this.fileHandle = filehandle;
    }

    @Override
    public String getFilename() {
        return filename;
    }

    /**
     * Get the mode that the file was opened in.
     *
     * @return The file mode.
     */
    public FileMode getMode() {
        return mode;
    }

    @Override
    public long getFileHandle() {
        return fileHandle;
    }

    /**
     * Sets the {@link InputStream} for this file.
     *
     * @param is The input stream to associate with this file.
     */
    public void setInputStream(InputStream is) {
        this.in = is;
    }

    /**
     * Sets the {@link OutputStream} for this file.
     *
     * @param os The output stream to associate with this file.
     */
    public void setOutputStream(OutputStream os) {
        this.out = os;
    }

    /**
     * Closes the stream. The underlying streams of the standard input, output and error handles
     * are left open.
     *
     * @exception IOException If an error occurs, or the stream is already closed
     */
    @Override
    public void close() throws IOException {
        if (!open) {
            throw new IOException("Stream is already closed");
        }
        if (fileHandle != ISemihostingFileManager.STDIN_FILEHANDLE
                && fileHandle != ISemihostingFileManager.STDOUT_FILEHANDLE
                && fileHandle != ISemihostingFileManager.STDERR_FILEHANDLE) {
            if (this.in != null) {
                this.in.close();
                this.in = null;
            }
            if (this.out != null) {
                this.out.close();
                this.out = null;
            }
        }
        open = false;
    }

    /**
     * Reopens a closed stream.
     */
    @Override
    public void open() {
        open = true;
    }

    /**
     * Reads bytes into the buffer from the given offset to its end.
     *
     * @param buffer The buffer to populate with data
     * @param offset The offset at which to fill the buffer
     * @exception IOException If an error occurs
     * @return The number of bytes read.
     */
    @Override
    public int read(byte[] buffer, int offset) throws IOException {
        if (in == null) {
            throw new IOException("Read attempted, but stream does not support reading");
        }
        if (offset >= buffer.length) {
            throw new IllegalArgumentException("offset >= buffer.length");
        }
        return in.read(buffer, offset, buffer.length - offset);
    }

    /**
     * Seek to the file position.
     *
     * @param newPos The new position for the seek
     * @exception IOException If an error occurs
     */
    @Override
    public void seek(long newPos) throws IOException {
        throw new IOException("Seek attempted, but the stream does not support seeking");
    }

    /**
     * Add the specified data to the file.
     *
     * @param data The data to write.
     * @exception IOException if an error occurs.
     */
    @Override
    public void write(byte[] data) throws IOException {
        if (out == null) {
            throw new IOException("Write attempted, but stream does not support writing");
        }
        out.write(data);
    }

    /**
     * Retrieves the input stream.
     *
     * @return The input stream used by the file.
     */
    public InputStream getInputStream() {
        return this.in;
    }

    /**
     * Retrieves the output stream.
     *
     * @return The output stream used by the file.
     */
    public OutputStream getOutputStream() {
        return out;
    }

    /**
     * Get the length of the file.
     *
     * @return the length of the file
     */
    @Override
    public long length() throws IOException {
        throw new IOException("File length not supported for console streams");
    }
}
