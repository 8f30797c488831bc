/*
 * Builds the tree of sub-commands under one parent handle for info-style queries. The constructor
 * passes its name, parent and group to ParentCommandHandle, then fills the inherited factory. Most
 * sub-command words go through a ClassBasedHandle, which pairs the word with a command class, this
 * handle as parent and a CommandGroup. Two words, breakpoints and watchpoints, get dedicated
 * parent handle classes instead. Short aliases are added last, and getCommand builds an
 * InfoCommand for the handle itself from the parsed input.
 */
package com.belbelio.debug.interpreter.ds.commands.factory.handles;

import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ClassBasedHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.ParentCommandHandle;
import com.belbelio.debug.interpreter.ds.commands.info.InfoAddress;
import com.belbelio.debug.interpreter.ds.commands.info.InfoAllRegisters;
import com.belbelio.debug.interpreter.ds.commands.info.InfoCapabilitiesCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoClassesCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoConfigDBCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoCores;
import com.belbelio.debug.interpreter.ds.commands.info.InfoFiles;
import com.belbelio.debug.interpreter.ds.commands.info.InfoFlashCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoFrameCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoFuncCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoInstSetsCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoLocalsCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoMembers;
import com.belbelio.debug.interpreter.ds.commands.info.InfoMemory;
import com.belbelio.debug.interpreter.ds.commands.info.InfoOSLogCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoOSModulesCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoOSVersionCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoProcesses;
import com.belbelio.debug.interpreter.ds.commands.info.InfoRegister;
import com.belbelio.debug.interpreter.ds.commands.info.InfoSemihosting;
import com.belbelio.debug.interpreter.ds.commands.info.InfoSharedLibraryCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoSourcesCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoStack;
import com.belbelio.debug.interpreter.ds.commands.info.InfoSymbolCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoThreads;
import com.belbelio.debug.interpreter.ds.commands.info.InfoVariablesCommand;
import com.belbelio.debug.interpreter.ds.commands.signals.InfoSignalsCommand;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

public class InfoHandle extends ParentCommandHandle {

    /**
     * Full sub-command words. Each constant names exactly one registration in the constructor, but
     * not every word has a command class of its own, as the registrations below show.
     */
    private static final String INFO_ADDRESS        = "address";
    private static final String INFO_ALL_REGISTERS  = "all-registers";
    private static final String INFO_BREAK          = "breakpoints";
    private static final String INFO_CAPABILITIES   = "capabilities";
    private static final String INFO_CLASSES        = "classes";
    private static final String INFO_CORES          = "cores";
    private static final String INFO_FILES          = "files";
    private static final String INFO_FRAME          = "frame";
    private static final String INFO_FUNC           = "functions";
    private static final String INFO_LOCALS         = "locals";
    private static final String INFO_MEMORY         = "memory";
    private static final String INFO_MEMBERS        = "members";
    private static final String INFO_REGISTER       = "registers";
    private static final String INFO_SEMIHOSTING    = "semihosting";
    private static final String INFO_STACK          = "stack";
    private static final String INFO_SYMBOL         = "symbol";
    private static final String INFO_TARGET         = "target";
    private static final String INFO_VARIABLES      = "variables";
    private static final String INFO_WATCHPOINTS    = "watchpoints";
    private static final String INFO_SIGNALS        = "signals";
    private static final String INFO_SHAREDLIBRARY  = "sharedlibrary";
    private static final String INFO_SOURCES        = "sources";
    private static final String INFO_THREADS        = "threads";
    private static final String INFO_OS_MODULES     = "os-modules";
    private static final String INFO_OS_VERSION     = "os-version";
    private static final String INFO_OS_LOG         = "os-log";
    private static final String INFO_PROCESSES      = "processes";
    private static final String INFO_CONFIG_DB      = "target-db";
    private static final String INFO_INST_SETS      = "inst-sets";
    private static final String INFO_HANDLE         = "handle";
    private static final String INFO_SEMI_HOSTING   = "semi-hosting";
    private static final String INFO_FLASH          = "flash";

    /**
     * Short forms added as aliases at the end of the constructor. Each is paired with a full word
     * registered earlier, for example b with breakpoints.
     */
    private static final String INFO_BREAK_ABBREV   = "b";
    private static final String INFO_FRAME_ABBREV   = "f";
    private static final String INFO_MEM_ABBREV     = "mem";
    private static final String INFO_REGISTER_ABBREV= "r";
    private static final String INFO_STACK_ABBREV    = "s";
    private static final String INFO_SHARE_ABBREV    = "share";

    /**
     * Takes the handle's own name, its parent in the command tree and its group. Every child
     * registered here receives this as its parent, so each child handle is tied to this node
     * rather than to the caller's parent.
     */
    public InfoHandle (String name, ICommandHandle parent, CommandGroup group) {
        super (name, parent, group);

        // Every info entry uses the STATUS group except two: sources uses FILES and target-db uses
        // INTERNALS.
        factory.addCommand (new ClassBasedHandle(INFO_ADDRESS, InfoAddress.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_ALL_REGISTERS, InfoAllRegisters.class, this, CommandGroup.STATUS));

        // breakpoints is built by a dedicated handle class rather than a ClassBasedHandle. Like
        // the other entries, it takes this as parent and the STATUS group.
        factory.addCommand (new InfoBreakpointsHandle(INFO_BREAK, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_CAPABILITIES, InfoCapabilitiesCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_CLASSES, InfoClassesCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_CORES, InfoCores.class,  this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_FILES, InfoFiles.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_FRAME, InfoFrameCommand.class,  this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_FUNC, InfoFuncCommand.class,  this, CommandGroup.STATUS));

        factory.addCommand (new ClassBasedHandle(INFO_REGISTER, InfoRegister.class,  this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_MEMORY, InfoMemory.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_MEMBERS, InfoMembers.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_SEMIHOSTING, InfoSemihosting.class,  this, CommandGroup.STATUS));
        // A second spelling for the same command: semi-hosting builds InfoSemihosting just as
        // semihosting does. It is registered as a full entry, not through addAliasCommand.
        factory.addCommand (new ClassBasedHandle(INFO_SEMI_HOSTING, InfoSemihosting.class,  this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_STACK, InfoStack.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_SYMBOL, InfoSymbolCommand.class, this, CommandGroup.STATUS));
        // target is registered with InfoFiles, the same class as files, so both words build the
        // same kind of command.
        factory.addCommand (new ClassBasedHandle(INFO_TARGET, InfoFiles.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_VARIABLES, InfoVariablesCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_LOCALS, InfoLocalsCommand.class, this, CommandGroup.STATUS));

        // InfoWatchpointsHandle adds its own capabilities child. That child is separate from the
        // capabilities entry registered directly under this handle.
        factory.addCommand (new InfoWatchpointsHandle(INFO_WATCHPOINTS, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_SIGNALS, InfoSignalsCommand.class, this, CommandGroup.STATUS));
        // handle reuses InfoSignalsCommand, so it and signals build the same kind of command under
        // two names.
        factory.addCommand (new ClassBasedHandle(INFO_HANDLE, InfoSignalsCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_SHAREDLIBRARY, InfoSharedLibraryCommand.class, this, CommandGroup.STATUS));
        // sources is the one entry placed in the FILES group.
        factory.addCommand (new ClassBasedHandle(INFO_SOURCES, InfoSourcesCommand.class, this, CommandGroup.FILES));

        factory.addCommand (new ClassBasedHandle(INFO_THREADS, InfoThreads.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_PROCESSES, InfoProcesses.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_OS_MODULES, InfoOSModulesCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_OS_VERSION, InfoOSVersionCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_OS_LOG, InfoOSLogCommand.class, this, CommandGroup.STATUS));

        factory.addCommand (new ClassBasedHandle(INFO_INST_SETS, InfoInstSetsCommand.class, this, CommandGroup.STATUS));
        factory.addCommand (new ClassBasedHandle(INFO_FLASH, InfoFlashCommand.class, this, CommandGroup.STATUS));

        // target-db is the one entry placed in the INTERNALS group.
        factory.addCommand (new ClassBasedHandle(INFO_CONFIG_DB, InfoConfigDBCommand.class, this, CommandGroup.INTERNALS));

        // add command aliases
        factory.addAliasCommand(INFO_BREAK,     INFO_BREAK_ABBREV);
        // All aliases come after every command registration, so each refers to a name that already
        // exists: frame gets f, sharedlibrary share, memory mem, registers r and stack s.
        factory.addAliasCommand(INFO_FRAME,     INFO_FRAME_ABBREV);
        factory.addAliasCommand(INFO_SHAREDLIBRARY, INFO_SHARE_ABBREV);
        factory.addAliasCommand(INFO_MEMORY,    INFO_MEM_ABBREV);
        factory.addAliasCommand(INFO_REGISTER,  INFO_REGISTER_ABBREV);
        factory.addAliasCommand(INFO_STACK,     INFO_STACK_ABBREV);
    }

    /**
     * Builds a fresh InfoCommand on each call from the parsed input, passing this handle as the
     * second argument.
     */
    @Override
    public IDSCommand getCommand(ParsedCommand pe) throws DSException {
        return new InfoCommand(pe, this);
    }

}
