package com.belbelio.debug.flashprogrammer;

import com.belbelio.imagereaders.UnrecognisedFileFormatException;

import java.io.File;

/**
 * Factory for creating an image reader
 *
 */
public class ImageReaderFactory {

    /**
     * Obtain a reader for the image file
     * @param image the image file to read
     * @return the desired reader
     * @throws FlashProgrammerException if the file could not be opened or type 
     *     of image was not supported.
     */
    public static IImageReader getReader(File image) throws FlashProgrammerException {
        
        try {
            // ELF is the only format tried.
            return new ElfImageReader(image);
        } catch (FlashProgrammerException e) {
            // Only an unrecognised format becomes UNSUPPORTED_IMAGE, and that original cause is
            // dropped; any other failure is rethrown unchanged.
            if (e.getCause() instanceof UnrecognisedFileFormatException) {
                throw new FlashProgrammerException(Messages.UNSUPPORTED_IMAGE.format(image.getAbsolutePath()));
            } else {
                throw e;
            }
        }
    }
}
