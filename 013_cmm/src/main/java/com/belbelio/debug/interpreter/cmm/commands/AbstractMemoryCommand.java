package com.belbelio.debug.interpreter.cmm.commands;

/**
 * Base class for commands which do memory read and write operations. 
 * This abstract class doesn't include an execute method, so this class
 * is only useful for sub-classing commands which actually do something.
 *
 */
public abstract class AbstractMemoryCommand extends AbstractCMMCommand {

    /**
     * Data format option.
     */
    protected enum DataFormatOption { BYTE, WORD, LONG, QUAD, TBYTE, TWORD, FLOAT_IEEE, FLOAT_IEEEDBL };
    
    /**
     * Byte order option.
     */
    protected enum ByteOrderOption { LITTLE, BIG };
    
    /**
     * Get the address to work with from the list of parameters.
     * @return the first parameter's content, or null if there are no parameters.
     */
    protected String getAddressParameter() {
       // address to read is the first parameter
       return (1 <= getParameters().length) ? getParameters()[0].getContent() : null;
    }
}
