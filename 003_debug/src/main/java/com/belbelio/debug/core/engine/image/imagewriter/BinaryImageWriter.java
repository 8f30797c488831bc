package com.belbelio.debug.core.engine.image.imagewriter;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.image.IImageWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * This implements a class that takes in data and a corresponding address and writes it to
 * a file as a binary image. This performs no error checking - it is the callers responsibility ensure
 * that the address and data passed is contiguous, otherwise the resultant binary will contain artifacts of this
 */
public class BinaryImageWriter implements IImageWriter {

    // the FileOutputStream used to do the writing to the file
    private FileOutputStream stream;

    @Override
    public void closeFile() throws IOException {
        stream.close();
    }

    @Override
    public void writeBlock(IAddress address, byte[] data) throws IOException {
        // The address is ignored and blocks go out back to back in call order, so gaps between
        // addresses are not filled.
        this.stream.write(data);
    }


    @Override
    public void openFile(File file, boolean append) throws IOException {
        // Append is allowed here, since the format has no header or offsets for appended data to
        // disturb.
        stream = new FileOutputStream(file, append);
    }

    @Override
    public void writeHeader(ByteOrder byteOrder) {
        // not implemented
    }

    @Override
    public void writeFooter() {
        // not implemented
    }
}
