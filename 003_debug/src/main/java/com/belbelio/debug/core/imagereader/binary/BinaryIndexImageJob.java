/*
 * Indexes a raw binary image. initialise opens the file read-only and gives the handle to the
 * BinaryImageReader; run then registers one data block that spans the whole file from the given
 * start address. initialise must run before run, getLength and getProgress, because they all use
 * the file it opens. I/O failures are recorded as errors rather than thrown.
 */
package com.belbelio.debug.core.imagereader.binary;

import com.belbelio.debug.core.imagereader.AbstractIndexImageJob;
import com.belbelio.debug.core.imagereader.DataBlock;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.blocks.IDataBlock;
import com.belbelio.debug.core.interfaces.image.ImageException;
import com.belbelio.text.IMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashSet;
import java.util.Set;

public class BinaryIndexImageJob extends AbstractIndexImageJob {
    private File file = null;    
    private BinaryImageReader imageReader;    
    private long startAddress;
    private RandomAccessFile inFile;    
    
    public BinaryIndexImageJob(File file, BinaryImageReader imageReader, long startAddress) {
        this.startAddress = startAddress;
        this.file = file;
        this.imageReader = imageReader;        
    }
    
    public IMessage getJobName() {
        return Messages.INDEXING;
    }

    /**
     * If the file length cannot be read, this records an error and returns -1.
     */
    public long getLength() {
        try {
            return inFile.length();
        } catch (IOException ex) {
            recordError(new ImageException(Messages.INDEXING_ERROR, ex));
            return -1;
        }
    }

    /**
     * Progress equals the full length, because indexing is a single step with no partial state.
     */
    public long getProgress() {
        return getLength();
    }

    @Override
    public void run() {
        try {
            // Skips indexing once an error is recorded, for example when initialise could not open
            // the file.
            if (hasErrors()) {
                return;
            }
            indexFile();

        } catch (IOException ioex) {
            recordError(new ImageException(Messages.INDEXING_ERROR, ioex));
        }
    }
    
    private void indexFile() throws IOException {
        Set<IDataBlock> dataBlockSet = new HashSet<IDataBlock>();        
        // A start address of 0x8000 and a 4096-byte file give one block at 0x8000 with length
        // 4096.
        IDataBlock block = new DataBlock(startAddress, inFile.length(), imageReader);        
        dataBlockSet.add(block);        
        imageReader.setDataBlocks(dataBlockSet);
    }


    @Override
    public void initialise() {
        try {
            inFile = new RandomAccessFile(file, "r"); //$NON-NLS-1$        
            
            // The reader shares this handle, and its close method is what closes it.
            imageReader.setImageFile(inFile);
            
        } catch (IOException ex) {
            recordError(new ImageException(Messages.INDEXING_ERROR, ex));
        } 
    }
}
