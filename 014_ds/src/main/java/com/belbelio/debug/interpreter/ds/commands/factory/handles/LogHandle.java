/*
 * Parent handle for log commands. The constructor registers the children config and file, mapped
 * to LogConfigCommand and LogFileCommand, and getCommand builds a LogCommand from the parsed input
 * for the handle itself.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.LogCommand;
import com.belbelio.debug.interpreter.ds.commands.LogConfigCommand;
import com.belbelio.debug.interpreter.ds.commands.LogFileCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class LogHandle extends ParentCommandHandle {
    private static final String LOG_CONFIG = "config";
    private static final String LOG_FILE   = "file";

    public LogHandle(String name, ICommandHandle parent, CommandGroup group) {
        super(name, parent, group);

        // Both children take this handle as parent and the SUPPORT group, whatever group the
        // handle itself was given.
        factory.addCommand(new ClassBasedHandle(LOG_CONFIG, LogConfigCommand.class,  this, CommandGroup.SUPPORT));
        factory.addCommand(new ClassBasedHandle(LOG_FILE,   LogFileCommand.class,  this, CommandGroup.SUPPORT));
    }

    /**
     * A new LogCommand is made on every call, with the parsed input and this handle.
     */
    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        return new LogCommand(pe, this);
    }

}
