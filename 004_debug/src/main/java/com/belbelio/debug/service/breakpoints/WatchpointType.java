package com.belbelio.debug.service.breakpoints;

/**
 * <p>This enum details the type of a watchpoint.</p>
 */
public enum WatchpointType {

    /**
     * Each constant holds the command word that addWatchpoint puts first in its command string.
     */
    READ("rwatch"),
    WRITE("watch"),
    ACCESS("awatch");
    
    private final String command;
  
    String getCommand() {
        return this.command;
    }
    
    private WatchpointType(String command) {
        this.command = command;
    }
}
