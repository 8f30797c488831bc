/*
 * Builds the top-level command table for the debugger's command interpreter. The constructor
 * registers each command token in one of two ways: it pairs the token with a command class, which
 * the class-based addCommand wraps in a ClassBasedHandle, or it passes a ready-made handle object
 * from the handles package. Every registration is tagged with a CommandGroup. After that, the
 * constructor maps short alias tokens onto full names it has already registered, then registers
 * the commands filed under CommandGroup.INTERNALS and two more aliases. Both public addCommand
 * overloads end in the inherited DSCommandFactory registration method, so every entry, whichever
 * form it takes, lands in the same inherited table.
 */
package com.belbelio.debug.interpreter.ds.commands.factory;

import com.belbelio.debug.interpreter.ds.commands.CommandGroup;
import com.belbelio.debug.interpreter.ds.commands.DisassembleCommand;
import com.belbelio.debug.interpreter.ds.commands.EchoCommand;
import com.belbelio.debug.interpreter.ds.commands.IDSCommand;
import com.belbelio.debug.interpreter.ds.commands.InspectCommand;
import com.belbelio.debug.interpreter.ds.commands.OutputCommand;
import com.belbelio.debug.interpreter.ds.commands.PauseCommand;
import com.belbelio.debug.interpreter.ds.commands.PreProcessCommand;
import com.belbelio.debug.interpreter.ds.commands.PrintCommand;
import com.belbelio.debug.interpreter.ds.commands.ResetCommand;
import com.belbelio.debug.interpreter.ds.commands.ShellCommand;
import com.belbelio.debug.interpreter.ds.commands.StdinCommand;
import com.belbelio.debug.interpreter.ds.commands.WhatisCommand;
import com.belbelio.debug.interpreter.ds.commands.XCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.AWatchCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakScriptCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakStopOnCoreCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakStopOnThreadCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.BreakStopOnVMIDCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.ClearCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.ClearWatchCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.ConditionCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.HBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.IgnoreCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.RWatchCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.ResolvePendedBreakpoints;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.SilenceBreakpointsCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.TBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.THBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.UnSilenceBreakpointsCommand;
import com.belbelio.debug.interpreter.ds.commands.breakpoints.WatchCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.DefineCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.DocumentCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.ElseCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.EndCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.IfCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.LoopBreakCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.LoopContinueCommand;
import com.belbelio.debug.interpreter.ds.commands.conditional.WhileCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.AdvanceCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.ContinueCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.FinishCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.InterruptCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.NextCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.NextiCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.NextsCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.QuitCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.ReverseContinueCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.ReverseStepICommand;
import com.belbelio.debug.interpreter.ds.commands.exec.RunCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.StartCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.StepCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.StepiCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.StepsCommand;
import com.belbelio.debug.interpreter.ds.commands.exec.WaitCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.AppendHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.CoreHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DeleteHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DiagnosticHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DisableHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.DumpHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.EnableHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.FlashHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.InfoHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.LogHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.MMUHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.MemoryHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.SetHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.ThreadHandle;
import com.belbelio.debug.interpreter.ds.commands.factory.handles.UnsetHandle;
import com.belbelio.debug.interpreter.ds.commands.file.AddSymbolFileCommand;
import com.belbelio.debug.interpreter.ds.commands.file.CDCommand;
import com.belbelio.debug.interpreter.ds.commands.file.DirCommand;
import com.belbelio.debug.interpreter.ds.commands.file.DiscardSymbolFileCommand;
import com.belbelio.debug.interpreter.ds.commands.file.FileCommand;
import com.belbelio.debug.interpreter.ds.commands.file.LSCommand;
import com.belbelio.debug.interpreter.ds.commands.file.LoadCommand;
import com.belbelio.debug.interpreter.ds.commands.file.LoadFileCommand;
import com.belbelio.debug.interpreter.ds.commands.file.PWDCommand;
import com.belbelio.debug.interpreter.ds.commands.file.ReloadSymbolFileCommand;
import com.belbelio.debug.interpreter.ds.commands.file.RestoreCommand;
import com.belbelio.debug.interpreter.ds.commands.file.SourceCommand;
import com.belbelio.debug.interpreter.ds.commands.help.HelpCommand;
import com.belbelio.debug.interpreter.ds.commands.hidden.TestTraceCommand;
import com.belbelio.debug.interpreter.ds.commands.info.InfoStack;
import com.belbelio.debug.interpreter.ds.commands.list.ListCommand;
import com.belbelio.debug.interpreter.ds.commands.set.NewVarCommand;
import com.belbelio.debug.interpreter.ds.commands.sharedlib.NoSharedLibraryCommand;
import com.belbelio.debug.interpreter.ds.commands.sharedlib.SharedLibraryCommand;
import com.belbelio.debug.interpreter.ds.commands.show.ShowCommand;
import com.belbelio.debug.interpreter.ds.commands.signals.HandleCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.DownCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.DownSilentlyCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.FrameCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.SelectFrameCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.UpCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.UpSilentlyCommand;

/**
 * The top-level command factory.
 */
public class TopDsCommandFactory extends DSCommandFactory
{
	// ===========================================================================
	// Command name constants.
	// ===========================================================================

	public static final String ADD_SYMBOL_FILE_COMMAND = "add-symbol-file";
	/**
	 * Each constant in this block is the exact token the constructor registers, so changing a
	 * value changes the name under which that command is registered. Several tokens share one
	 * command class, each through its own handle: backtrace and where both register InfoStack,
	 * exit and quit both register QuitCommand, and file and symbol-file both register FileCommand.
	 */
	public static final String ADVANCE_COMMAND = "advance";
	public static final String APPEND_COMMAND = "append";
	public static final String AWATCH_COMMAND = "awatch";
	/**
	 * Three tokens reach InfoStack. The backtrace token and the where token each get their own
	 * ClassBasedHandle in the STACK group, and the bt alias is attached to backtrace.
	 */
	public static final String BACKTRACE_COMMAND = "backtrace";
	public static final String BREAK_COMMAND = "break";
	public static final String BREAK_SCRIPT_COMMAND = "break-script";
	public static final String BREAK_STOP_ON_CORE_COMMAND = "break-stop-on-cores";
	public static final String BREAK_STOP_ON_THREAD_COMMAND = "break-stop-on-threads";
	public static final String BREAK_STOP_ON_VMID_COMMAND = "break-stop-on-vmid";
	public static final String CLEAR_COMMAND = "clear";
	public static final String CLEAR_WATCH_COMMAND = "clearwatch";
	public static final String IGNORE_COMMAND = "ignore";
	public static final String CD_COMMAND = "cd";
	public static final String COND_COMMAND = "condition";
	public static final String CONTINUE_COMMAND = "continue";
	public static final String CORE_COMMAND = "core";
	public static final String DEFINE_COMMAND = "define";
	public static final String DOCUMENT_COMMAND = "document";
	public static final String DELETE_COMMAND = "delete";
	public static final String DIRECTORY_COMMAND = "directory";
	public static final String DISABLE_COMMAND = "disable";
	public static final String DISASSEMBLE_COMMAND = "disassemble";
	public static final String DOWN_COMMAND = "down";
	public static final String DOWN_SILENTLY_COMMAND = "down-silently";
	public static final String DISCARD_SYMBOL_FILE_COMMAND = "discard-symbol-file";
	public static final String DUMP_COMMAND = "dump";
	public static final String ECHO_COMMAND = "echo";
	public static final String ELSE_COMMAND = "else";
	public static final String ENABLE_COMMAND = "enable";
	public static final String END_COMMAND = "end";
	/**
	 * The exit token is registered as a separate SUPPORT entry with QuitCommand, next to quit.
	 * Only quit receives the q alias; exit has no alias of its own.
	 */
	public static final String EXIT_COMMAND = "exit";
	public static final String FILE_COMMAND = "file";
	public static final String FINISH_COMMAND = "finish";
	public static final String FLASH_COMMAND = "flash";
	public static final String FRAME_COMMAND = "frame";
	public static final String HANDLE_COMMAND = "handle";
	public static final String HBREAK_COMMAND = "hbreak";
	public static final String HELP_COMMAND = "help";
	public static final String IF_COMMAND = "if";
	public static final String INFO_COMMAND = "info";
	/**
	 * This two-word value contains a space, unlike every other token in the block. The constructor
	 * registers backtrace and where with InfoStack but does not register this constant.
	 */
	public static final String INFO_STACK_COMMAND = "info stack";
	public static final String INSPECT_COMMAND = "inspect";
	public static final String INTERRUPT_COMMAND = "interrupt";
	public static final String LIST_COMMAND = "list";
	public static final String LOAD_COMMAND = "load";
	public static final String LOADFILE_COMMAND = "loadfile";
	public static final String LOG_COMMAND = "log";
	/**
	 * These two tokens use underscores rather than hyphens. They are registered in the SUPPORT
	 * group with the other script-flow tokens: if, else, while, end, define and document.
	 */
	public static final String LOOP_BREAK = "loop_break";
	public static final String LOOP_CONTINUE = "loop_continue";
	public static final String NEXTI_COMMAND = "nexti";
	public static final String NEXT_COMMAND = "next";
	public static final String NEXTS_COMMAND = "nexts";
	public static final String NO_SHARED_LIBRARY_COMMAND = "nosharedlibrary";
	public static final String MEMORY_COMMAND = "memory";
	/**
	 * The newvar token is declared among the ordinary command names, but the constructor registers
	 * it in the hidden section under CommandGroup.INTERNALS rather than with the main command
	 * list.
	 */
	public static final String NEW_COMMAND = "newvar";
	public static final String OUTPUT_COMMAND = "output";
	public static final String PAUSE_COMMAND = "pause";
	public static final String PREPROCESS_COMMAND = "preprocess";
	public static final String PRINT_COMMAND = "print";
	public static final String PWD_COMMAND = "pwd";
	public static final String QUIT_COMMAND = "quit";
	public static final String RELOAD_SYMBOL_FILE_COMMAND = "reload-symbol-file";
	public static final String RESET_COMMAND = "reset";
	public static final String RESOLVE_PENDED_BPS_COMMAND = "resolve";
	public static final String RESTORE_COMMAND = "restore";
	/**
	 * The two reverse-execution tokens are declared here, but they are registered in the hidden
	 * section under CommandGroup.INTERNALS, each with its own alias, rsi or rc.
	 */
	public static final String REVERSE_CONTINUE_COMMAND = "reverse-continue";
	public static final String REVERSE_STEP_INSTRUCTION_COMMAND = "reverse-stepi";
	public static final String RUN_COMMAND = "run";
	public static final String START_COMMAND = "start";
	public static final String RWATCH_COMMAND = "rwatch";
	public static final String SET_COMMAND = "set";
	public static final String SELECT_FRAME_COMMAND = "select-frame";
	public static final String SHOW_COMMAND = "show";
	public static final String SOURCE_COMMAND = "source";
	public static final String STDIN_COMMAND = "stdin";
	public static final String STEP_COMMAND = "step";
	/**
	 * The value s is declared among the full command names, but the constructor passes it only to
	 * addAliasCommand as the alias of step, never as a command of its own.
	 */
	public static final String STEP_ABBREV = "s";
	public static final String STEPS_COMMAND = "steps";
	public static final String STEPI_COMMAND = "stepi";
	public static final String SHARED_LIBRARY_COMMAND = "sharedlibrary";
	public static final String SHELL_COMMAND = "shell";
	public static final String SILENCE_COMMAND = "silence";
	/**
	 * The symbol-file token gets its own ClassBasedHandle but uses the same FileCommand class as
	 * file, so both tokens reach identical command behaviour through two separate registrations.
	 */
	public static final String SYMBOL_FILE_COMMAND = "symbol-file";
	public static final String TBREAK_COMMAND = "tbreak";
	public static final String THBREAK_COMMAND = "thbreak";
	public static final String THREAD_COMMAND = "thread";
	public static final String UNSET_COMMAND = "unset";
	public static final String UP_COMMAND = "up";
	public static final String UP_SILENTLY_COMMAND = "up-silently";
	public static final String UNSILENCE_COMMAND = "unsilence";
	public static final String WATCH_COMMAND = "watch";
	public static final String WHATIS_COMMAND = "whatis";
	public static final String WHERE_COMMAND = "where";
	public static final String WHILE_COMMAND = "while";
	public static final String X_COMMAND = "x";
	public static final String WAIT_COMMAND = "wait";
	
	// ===========================================================================
	// Command aliases
	// ===========================================================================
	
	public static final String BREAK_ABBREV = "b";
	/**
	 * Each abbreviation here is handed to addAliasCommand together with the full name it stands
	 * for. The alias calls come after all the full-name registrations, so every alias names a
	 * token that is already in the table when the alias is added.
	 */
	public static final String BACKTRACE_ABBREV = "bt";
	public static final String CONTINUE_ABBREV = "c";
	/**
	 * The fg alias is the second alias for continue, alongside c, so continue, c and fg all reach
	 * ContinueCommand.
	 */
	public static final String FOREGROUND_ABBREV = "fg";
	public static final String DELETE_ABBREV = "d";
	public static final String DISABLE_ABBREV = "dis";
	public static final String DOWN_ABBREV = "do";
	public static final String ENABLE_ABBREV = "en";
	public static final String FRAME_ABBREV = "f";
	public static final String HELP_ABBREV = "h";
	public static final String INFO_ABBREV = "i";
	public static final String INSPECT_ABBREV = "ins";
	public static final String LIST_ABBREV = "l";
	public static final String LOADFILE_ABBREV = "lf";
	public static final String NEXTI_ABBREV = "ni";
	public static final String NEXT_ABBREV = "n";
	public static final String NEXTS_ABBREV = "ns";
	public static final String QUIT_ABBREV = "q";
	public static final String PRINT_ABBREV = "p";
	public static final String REVERSE_STEP_INSTRUCTION_ABBREV = "rsi";
	public static final String REVERSE_CONTINUE_ABBREV = "rc";
	public static final String RUN_ABBREV = "r";
	public static final String STEPS_ABBREV = "ss";
	public static final String STEPI_ABBREV = "si";
	/**
	 * The share alias points at sharedlibrary. The related nosharedlibrary token has no alias in
	 * this constructor.
	 */
	public static final String SHARE_ABBREV = "share";
	/**
	 * The stop alias is attached to the interrupt token, not to a command named stop, so typing
	 * stop reaches InterruptCommand.
	 */
	public static final String STOP_ABBREV = "stop";

	// ===========================================================================
	// Hidden commands and aliases
	// ===========================================================================

	public static final String DIAGNOSTIC_COMMAND = "diagnostic";
	/**
	 * These tokens are registered only in the constructor's last section, each under
	 * CommandGroup.INTERNALS. None of them receives an alias.
	 */
	public static final String HIDDEN_TESTTRACE_COMMAND = "testtrace";
	public static final String LS_COMMAND = "ls";
	/**
	 * The mmu token is registered through a prebuilt MMUHandle, not through a command class.
	 */
	public static final String MMU_COMMAND = "mmu"; 
	
	// ===========================================================================
	// Methods.
	// ===========================================================================
	
	public TopDsCommandFactory() 
	{
		// import all commands
		addCommand(ADD_SYMBOL_FILE_COMMAND, AddSymbolFileCommand.class, CommandGroup.FILES);
		// This call and the other three-argument calls pass the command class object rather than
		// an instance. The overload defined below wraps that class in a fresh ClassBasedHandle for
		// each call, so two tokens naming the same class get two distinct handles.
		addCommand(ADVANCE_COMMAND, AdvanceCommand.class, CommandGroup.RUNNING);
		// Commands whose behaviour lives in a dedicated class from the handles package are
		// registered with a handle object built here. Each such object is given the token, a null
		// second argument and the group. Java overload resolution sends these calls to the
		// single-argument addCommand override below, not to the class-based overload.
		addCommand(new AppendHandle(APPEND_COMMAND, null, CommandGroup.FILES));
		addCommand(AWATCH_COMMAND, AWatchCommand.class, CommandGroup.BREAKPOINTS);
		// The backtrace token is registered with InfoStack in the STACK group. The where token
		// further down repeats this with a separate handle.
		addCommand(BACKTRACE_COMMAND, InfoStack.class, CommandGroup.STACK);
		addCommand(BREAK_COMMAND, BreakCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(BREAK_SCRIPT_COMMAND, BreakScriptCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(BREAK_STOP_ON_THREAD_COMMAND, BreakStopOnThreadCommand.class, CommandGroup.BREAKPOINTS); 
		addCommand(BREAK_STOP_ON_CORE_COMMAND, BreakStopOnCoreCommand.class, CommandGroup.BREAKPOINTS); 
		addCommand(BREAK_STOP_ON_VMID_COMMAND, BreakStopOnVMIDCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(CLEAR_COMMAND, ClearCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(CLEAR_WATCH_COMMAND,ClearWatchCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(CD_COMMAND,CDCommand.class, CommandGroup.FILES);
		addCommand(IGNORE_COMMAND, IgnoreCommand.class, CommandGroup.BREAKPOINTS); 
		addCommand(COND_COMMAND, ConditionCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(CONTINUE_COMMAND, ContinueCommand.class, CommandGroup.RUNNING);
		// The core token uses a CoreHandle in the RUNNING group, the same group as run, start,
		// continue and thread.
		addCommand(new CoreHandle(CORE_COMMAND, null, CommandGroup.RUNNING));
		addCommand(DEFINE_COMMAND, DefineCommand.class, CommandGroup.SUPPORT);
		addCommand(new DeleteHandle(DELETE_COMMAND, null, CommandGroup.BREAKPOINTS));
		addCommand(DIRECTORY_COMMAND, DirCommand.class, CommandGroup.FILES);
		addCommand(new DisableHandle(DISABLE_COMMAND, null, CommandGroup.BREAKPOINTS));
		addCommand(DISASSEMBLE_COMMAND, DisassembleCommand.class, CommandGroup.DATA);
		addCommand(DOCUMENT_COMMAND, DocumentCommand.class, CommandGroup.SUPPORT);
		addCommand(DOWN_COMMAND, DownCommand.class, CommandGroup.STACK);
		addCommand(DOWN_SILENTLY_COMMAND, DownSilentlyCommand.class, CommandGroup.STACK);
		addCommand(DISCARD_SYMBOL_FILE_COMMAND, DiscardSymbolFileCommand.class, CommandGroup.FILES);
		addCommand(new DumpHandle(DUMP_COMMAND, null, CommandGroup.FILES));
		addCommand(ECHO_COMMAND,EchoCommand.class, CommandGroup.SUPPORT);
		addCommand(new EnableHandle(ENABLE_COMMAND, null, CommandGroup.BREAKPOINTS));
		addCommand(ELSE_COMMAND, ElseCommand.class, CommandGroup.SUPPORT);
		addCommand(END_COMMAND, EndCommand.class, CommandGroup.SUPPORT);
		// The exit token maps to QuitCommand, the same class that quit registers further down.
		// This gives two independent SUPPORT entries that run the same command class.
		addCommand(EXIT_COMMAND,QuitCommand.class, CommandGroup.SUPPORT);
		addCommand(FILE_COMMAND, FileCommand.class, CommandGroup.FILES);
		addCommand(FINISH_COMMAND, FinishCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(new FlashHandle(FLASH_COMMAND, null, CommandGroup.FLASH));
		addCommand(FRAME_COMMAND, FrameCommand.class, CommandGroup.STACK);
		addCommand(HBREAK_COMMAND, HBreakCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(HELP_COMMAND, HelpCommand.class, CommandGroup.SUPPORT);
		addCommand(HANDLE_COMMAND, HandleCommand.class, CommandGroup.SUPPORT);
		// The info token is registered as an InfoHandle in the STATUS group and receives the i
		// alias in the alias section.
		addCommand(new InfoHandle(INFO_COMMAND, null, CommandGroup.STATUS));
		addCommand(IF_COMMAND, IfCommand.class, CommandGroup.SUPPORT);
		addCommand(INSPECT_COMMAND,InspectCommand.class, CommandGroup.DATA);
		addCommand(LIST_COMMAND, ListCommand.class, CommandGroup.FILES);
		addCommand(LOAD_COMMAND, LoadCommand.class, CommandGroup.FILES);
		addCommand(LOADFILE_COMMAND,LoadFileCommand.class, CommandGroup.FILES);
		addCommand(new LogHandle(LOG_COMMAND, null, CommandGroup.SUPPORT));
		addCommand(LOOP_BREAK, LoopBreakCommand.class, CommandGroup.SUPPORT);
		addCommand(LOOP_CONTINUE, LoopContinueCommand.class, CommandGroup.SUPPORT);
		addCommand(new MemoryHandle(MEMORY_COMMAND, null, CommandGroup.DATA));
		addCommand(NEXT_COMMAND, NextCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(NEXTI_COMMAND, NextiCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(NEXTS_COMMAND, NextsCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(OUTPUT_COMMAND, OutputCommand.class, CommandGroup.DATA);
		addCommand(INTERRUPT_COMMAND, InterruptCommand.class, CommandGroup.RUNNING);
		addCommand(PAUSE_COMMAND, PauseCommand.class, CommandGroup.SUPPORT);
		addCommand(PREPROCESS_COMMAND, PreProcessCommand.class, CommandGroup.DATA);
		addCommand(PRINT_COMMAND, PrintCommand.class, CommandGroup.DATA);
		addCommand(PWD_COMMAND, PWDCommand.class, CommandGroup.FILES);
		addCommand(QUIT_COMMAND, QuitCommand.class, CommandGroup.SUPPORT);
		addCommand(RELOAD_SYMBOL_FILE_COMMAND, ReloadSymbolFileCommand.class, CommandGroup.FILES);
		addCommand(RESET_COMMAND, ResetCommand.class, CommandGroup.RUNNING);
		addCommand(RESOLVE_PENDED_BPS_COMMAND, ResolvePendedBreakpoints.class, CommandGroup.BREAKPOINTS); 
		addCommand(RESTORE_COMMAND, RestoreCommand.class, CommandGroup.DATA);
		addCommand(RUN_COMMAND, RunCommand.class, CommandGroup.RUNNING);
		addCommand(RWATCH_COMMAND, RWatchCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(SELECT_FRAME_COMMAND, SelectFrameCommand.class, CommandGroup.STACK);
		// The set and unset tokens are both registered as handle objects in the STATUS group,
		// while show uses a plain command class in the same group.
		addCommand(new SetHandle(SET_COMMAND, null, CommandGroup.STATUS));
		addCommand(SHOW_COMMAND, ShowCommand.class, CommandGroup.STATUS);
		addCommand(SILENCE_COMMAND, SilenceBreakpointsCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(SOURCE_COMMAND, SourceCommand.class, CommandGroup.FILES);
		addCommand(STDIN_COMMAND, StdinCommand.class, CommandGroup.SUPPORT);
		addCommand(START_COMMAND, StartCommand.class, CommandGroup.RUNNING);
		addCommand(STEP_COMMAND, StepCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(STEPI_COMMAND, StepiCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(STEPS_COMMAND, StepsCommand.class, CommandGroup.BREAKPOINTS);
		// The symbol-file token reuses FileCommand, the class already registered for file, in the
		// same FILES group.
		addCommand(SYMBOL_FILE_COMMAND, FileCommand.class, CommandGroup.FILES);
		addCommand(TBREAK_COMMAND, TBreakCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(THBREAK_COMMAND, THBreakCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(new ThreadHandle(THREAD_COMMAND, null, CommandGroup.RUNNING));
		addCommand(new UnsetHandle(UNSET_COMMAND, null, CommandGroup.STATUS));
		addCommand(UP_COMMAND, UpCommand.class, CommandGroup.STACK);
		addCommand(UP_SILENTLY_COMMAND, UpSilentlyCommand.class, CommandGroup.STACK);
		addCommand(UNSILENCE_COMMAND, UnSilenceBreakpointsCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(WATCH_COMMAND, WatchCommand.class, CommandGroup.BREAKPOINTS);
		addCommand(WHATIS_COMMAND, WhatisCommand.class, CommandGroup.STATUS);
		// The where token builds a second InfoStack handle in the STACK group, separate from the
		// one registered for backtrace.
		addCommand(WHERE_COMMAND, InfoStack.class, CommandGroup.STACK);
		addCommand(WHILE_COMMAND, WhileCommand.class, CommandGroup.SUPPORT);
		addCommand(X_COMMAND, XCommand.class, CommandGroup.DATA);
		addCommand(SHELL_COMMAND, ShellCommand.class, CommandGroup.FILES);
		addCommand(NO_SHARED_LIBRARY_COMMAND,NoSharedLibraryCommand.class, CommandGroup.FILES);
		addCommand(SHARED_LIBRARY_COMMAND,SharedLibraryCommand.class, CommandGroup.FILES);
		addCommand(WAIT_COMMAND, WaitCommand.class, CommandGroup.RUNNING);
				
		// import all aliases
		addAliasCommand(BACKTRACE_COMMAND, BACKTRACE_ABBREV);
		// Every alias call in this run names a full token that was registered earlier in this
		// constructor. A token may receive more than one alias, as continue does with c and fg.
		addAliasCommand(BREAK_COMMAND, BREAK_ABBREV);
		addAliasCommand(CONTINUE_COMMAND, CONTINUE_ABBREV);
		addAliasCommand(DELETE_COMMAND, DELETE_ABBREV);
		addAliasCommand(DISABLE_COMMAND, DISABLE_ABBREV);
		addAliasCommand(DOWN_COMMAND, DOWN_ABBREV);
		addAliasCommand(ENABLE_COMMAND, ENABLE_ABBREV);
		// This second alias for continue means that continue, c and fg all resolve through the
		// same registered name.
		addAliasCommand(CONTINUE_COMMAND, FOREGROUND_ABBREV);
		addAliasCommand(FRAME_COMMAND, FRAME_ABBREV);
		addAliasCommand(HELP_COMMAND, HELP_ABBREV);
		addAliasCommand(INFO_COMMAND, INFO_ABBREV);
		addAliasCommand(INSPECT_COMMAND, INSPECT_ABBREV);
		addAliasCommand(LIST_COMMAND, LIST_ABBREV);
		addAliasCommand(LOADFILE_COMMAND,LOADFILE_ABBREV);
		addAliasCommand(NEXT_COMMAND, NEXT_ABBREV);
		addAliasCommand(NEXTI_COMMAND, NEXTI_ABBREV);
		addAliasCommand(NEXTS_COMMAND, NEXTS_ABBREV);
		addAliasCommand(PRINT_COMMAND, PRINT_ABBREV);
		addAliasCommand(QUIT_COMMAND, QUIT_ABBREV);
		addAliasCommand(RUN_COMMAND, RUN_ABBREV);
		addAliasCommand(SHARED_LIBRARY_COMMAND, SHARE_ABBREV);
		addAliasCommand(STEP_COMMAND, STEP_ABBREV);
		addAliasCommand(STEPI_COMMAND, STEPI_ABBREV);
		addAliasCommand(STEPS_COMMAND, STEPS_ABBREV);
		// The stop alias is attached to interrupt.
		addAliasCommand(INTERRUPT_COMMAND, STOP_ABBREV);
				
		// import hidden commands and aliases
		addCommand(new DiagnosticHandle(DIAGNOSTIC_COMMAND, null, CommandGroup.INTERNALS));
		// The remaining registrations all use CommandGroup.INTERNALS. They mix a prebuilt handle
		// (diagnostic, mmu) with class-based commands (testtrace, ls, newvar and the two reverse
		// commands).
		addCommand(HIDDEN_TESTTRACE_COMMAND, TestTraceCommand.class, CommandGroup.INTERNALS);
		addCommand(LS_COMMAND, LSCommand.class, CommandGroup.INTERNALS);
		// The mmu token uses an MMUHandle object and is routed through the single-argument
		// addCommand override.
		addCommand(new MMUHandle(MMU_COMMAND,null,CommandGroup.INTERNALS));
		
		// The newvar and reverse-execution tokens are declared with the regular command names but
		// are grouped here under INTERNALS.
		addCommand(NEW_COMMAND, NewVarCommand.class, CommandGroup.INTERNALS);
		addCommand(REVERSE_STEP_INSTRUCTION_COMMAND, ReverseStepICommand.class, CommandGroup.INTERNALS);
		addCommand(REVERSE_CONTINUE_COMMAND, ReverseContinueCommand.class, CommandGroup.INTERNALS);
		
		// These alias calls come after the reverse commands are registered just above, so rsi and
		// rc refer to tokens already in the table.
		addAliasCommand(REVERSE_STEP_INSTRUCTION_COMMAND, REVERSE_STEP_INSTRUCTION_ABBREV);
		addAliasCommand(REVERSE_CONTINUE_COMMAND, REVERSE_CONTINUE_ABBREV);		
	}

	/**
	 * Add a simple command to this factory.
	 */
	public LeafCommandHandle addCommand(String commandName, Class<? extends IDSCommand> commandClass, CommandGroup group)
	{
		// The handle receives the token, the command class, null as its third argument and the
		// group. The command class is stored, not instantiated, at this point.
		LeafCommandHandle handle = new ClassBasedHandle(commandName, commandClass, null, group);
		// This call goes straight to the superclass method instead of through
		// this.addCommand(ICommandHandle). As a result, a subclass that overrides the
		// single-argument addCommand intercepts prebuilt handles but never sees the class-based
		// registrations made here.
		super.addCommand(handle);
		// The newly created handle is returned so a caller can keep it after registration. The
		// constructor ignores this return value on every call.
		return handle;
	}

	/**
	 * This override receives every prebuilt handle passed in the constructor, such as
	 * AppendHandle, InfoHandle and MMUHandle. Because these are virtual calls made during
	 * construction, a subclass override would run before that subclass's own field initialisers
	 * have executed.
	 */
	@Override
	public void addCommand(ICommandHandle handle )
	{
		// Make super-class method publicly visible
		super.addCommand(handle);
	}
	
}
