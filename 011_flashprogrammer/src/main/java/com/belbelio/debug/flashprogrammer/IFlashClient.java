package com.belbelio.debug.flashprogrammer;

/**
 * This interface is implemented by clients in order to access debug target information, userinterface
 * and the forwarding of output from scripts.
 */
public interface IFlashClient {
    
    /** The severity of the message */
    public enum MessageLevel {
        /**
         * Only three levels exist, with no error level; failures in this package travel as
         * FlashProgrammerException instead. Declared from least to most severe, so ordinal order
         * follows severity.
         */
        DEBUG,
        INFO,
        WARNING
    }

    /** 
     * Returns true if the client has requested that the operation stops
     * @return true : if the operation has been cancelled
     */
    public boolean isCancelled();

    /** 
     * Tell the client that an operation is about to start
     * @param description the description for the operation
     * @param totalWork the arbitrary work factor for the operation
     * @return the monitor used to track the operation
     */
    public IProgress operationStarted(String description, long totalWork);
    
    /** 
     * Display a message to the user
     * @param level the message severity level
     * @param message the message details
     */
    public void message(MessageLevel level, String message);
    
    
    /** 
     * Prompt the user confirm an operation
     * @param question the question
     * @return true if the user confirms the operation
     */
    public boolean confirmOperation(String question);
}
