package com.belbelio.debug.flashprogrammer.data;

import com.belbelio.debug.flashprogrammer.FlashProgrammerException;
import com.belbelio.debug.flashprogrammer.Messages;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * A concrete data source that gets its data from a file.
 */
public class FileDataSource implements IDataSource {

    private final File mFile;
    
    private final long mOffset;
    private final long mSize;
    
    /**
     * Opened on the first read by getAccess. It is null again after close, and the next read
     * reopens it at the current position.
     */
    private RandomAccessFile mFileAccess;
    
    private long mPos;

    /**
     * Creates a file data source for the specified file.
     * @param file The file.
     * @throws FlashProgrammerException if the file does not exist or cannot be read.
     */
    public FileDataSource(File file) throws FlashProgrammerException {
        checkExistsAndReadable(file);
        mFile = file;
        mOffset = 0;
        // Length is read once here, so later growth of the file is not seen.
        mSize = mFile.length();
        mPos = 0;
    }
    
    /**
     * Creates a slice of a file as a data source.
     * @param file The file.
     * @param offset The offset from the start of the file at which the slice starts.
     * @param size The size of the slice.
     * @throws FlashProgrammerException if the file does not exist or cannot be read, the offset is
     * less than 0 or outside the file, or the size is negative or would result in the slice
     * exceeding the size of the file.
     */
    public FileDataSource(File file, long offset, long size) throws FlashProgrammerException {
        checkExistsAndReadable(file);
        // The slice must start inside the file and end at or before its end. For a 100-byte file,
        // offset 90 with size 10 is accepted, size 11 is rejected, and offset 100 is rejected even
        // with size 0.
        if (offset < 0 || offset >= file.length() || size < 0 || offset + size > file.length()) {
            throw new FlashProgrammerException(
                    Messages.FILE_SLICE_INVALID.format(offset, size, 
                                                       file.getAbsolutePath(),
                                                       file.length()));
        }
        mFile = file;
        mOffset = offset;
        mSize = size;
        mPos = 0;
    }

    private static void checkExistsAndReadable(File file) throws FlashProgrammerException {
        if (!file.exists()) {
            throw new FlashProgrammerException(
                    Messages.FILE_NOT_FOUND.format(file.getAbsolutePath()));
        }
        if (!file.canRead()) {
            throw new FlashProgrammerException(
                    Messages.FILE_NOT_READABLE.format(file.getAbsolutePath()));
        }
    }

    @Override
    public void close() {
        if (mFileAccess != null) {
            try {
                // A failure while closing is ignored and the handle is still dropped.
                mFileAccess.close();
            }
            catch (IOException e) {
                /* do nothing */
            }
            mFileAccess = null;
        }
    }

    @Override
    public long getSize() {
        return mSize;
    }

    @Override
    public void seek(long offset) throws FlashProgrammerException {
        if (offset < 0 || offset >= mSize) {
            throw new FlashProgrammerException(
                    Messages.INVALID_OFFSET.format(offset, 0L, mSize - 1));
        }
        mPos = offset;
        // If the file is not open yet, only mPos changes; getAccess applies it when it opens the
        // file.
        if (mFileAccess != null) {
            try {
                // mPos counts from the slice start, so the file position adds mOffset. With offset
                // 64, seek(4) puts the file at byte 68.
                mFileAccess.seek(mOffset + mPos);
            }
            catch (IOException e) {
                throw new FlashProgrammerException(Messages.SEEK_FAILED.format(offset), e);
            }
        }
    }

    @Override
    public byte[] getData(int size) throws FlashProgrammerException {
        try {
            // Clamping to the slice's remaining bytes keeps reads from running past the slice end
            // into the rest of the file.
            size = Math.min(size, (int)(mSize - mPos));
            if (size > 0) {
                byte[] buf = new byte[size];
                // A single read may return fewer bytes than asked. The array is trimmed to the
                // count read, and the position advances only by that count.
                int bytesRead = getAccess().read(buf);
                if (bytesRead < buf.length) {
                    buf = Arrays.copyOf(buf, bytesRead);
                }
                mPos += bytesRead;
                return buf;
            }
            else {
                return new byte[0];
            }
        }
        catch (IOException e) {
            throw new FlashProgrammerException(
                            Messages.FILE_READ_FAILED.format(size, mFile.getAbsolutePath(), 
                                                             mOffset + mPos),
                            e);
        }
    }

    @Override
    public File getUnderlyingFile() {
        return mFile;
    }

    private RandomAccessFile getAccess() throws FlashProgrammerException {
        try {
            if (mFileAccess == null) {
                mFileAccess = new RandomAccessFile(mFile, "r");
                // A new handle starts at byte 0 of the file, so move it to the slice start plus
                // the current position.
                mFileAccess.seek(mOffset + mPos);
            }
            return mFileAccess;
        }
        catch (FileNotFoundException e) {
            throw new FlashProgrammerException(Messages.FILE_NOT_FOUND.format(mFile.getAbsolutePath()), e);
        }
        catch (IOException e) {
            throw new FlashProgrammerException(Messages.FILE_IO_FAILED.format(mFile.getAbsolutePath()), e);
        }
    }

}
