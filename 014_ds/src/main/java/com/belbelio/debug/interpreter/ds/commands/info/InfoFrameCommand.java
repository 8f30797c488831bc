/*
 * Prints a description of the stack frame at a requested level together with its neighbouring
 * frames. execute checks that the target is stopped and walks outward from the top frame, keeping
 * a sliding window of three frames. It then hands the window to printStackFrame, which writes into
 * a CharArrayWriter, in that order, the location, the neighbouring call frame addresses, the
 * source language, the arguments, the locals and the saved registers. Argument values are rendered
 * through a shared StackPrinter whose output formatter execute sets to JSON or DS on each call. A
 * debug failure while walking or printing is returned as an error, an I/O failure returns the
 * result with no output, and on success the whole text becomes one info message.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterContext;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.stack.IStackWalker;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.Language;
import com.belbelio.debug.core.interfaces.symbols.SymbolException;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.commands.stack.AbstractStackCommand;
import com.belbelio.debug.interpreter.ds.commands.stack.StackPrinter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.debug.output.OutputFormatter;
import com.belbelio.util.Platform;

import java.io.CharArrayWriter;
import java.io.IOException;
import java.util.Collection;

public class InfoFrameCommand extends AbstractStackCommand
{
    /**
     * One printer serves every call on this command object; its formatter is replaced at the start
     * of each execute, so a previous call's format never carries over.
     */
    private StackPrinter printer = new StackPrinter();

    public InfoFrameCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    protected String getCommandName()
    {
        return "info frame"; //$NON-NLS-1$
    }

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
            throws DSException, DebugException
    {
        checkContextIsStopped(context, execContext); // Ensure that the system is stopped

        // Return an empty result if there is nothing to print
        ICommandResult result = getCommandResult();

        // Output is gathered here first so that only complete text reaches the result; a failure
        // drops everything written so far.
        CharArrayWriter caw = new CharArrayWriter();

        // Configure the printer for JSON, if needed.
        if(isOutputJSON())
        {
            printer.setOutputFormatter(OutputFormatter.create(OutputFormatter.Kind.JSON));
        }
        else
        {
            printer.setOutputFormatter(OutputFormatter.create(OutputFormatter.Kind.DS));
        }

        // Get the number of frames to print
        int count = getCount(state.getSymbolContext(execContext), state.getCurrentStackLevel());
        // A negative level is rejected before any frame is fetched.
        if (count < 0)
        {
            throw new DSException(Messages.INVALID_ARGUMENT.format(count, getCommandName(), getCommandName()));
        }
        IStackWalker stackWalker = context.getStackContext().getStackWalker();

        // The three variables form a window moving outward: after pass i, stackFrame is the frame
        // at depth i-1 (the top frame being depth 0), previousFrame is the one inside it and
        // nextFrame the one outside it.
        IStackFrame previousFrame = null, stackFrame = null, nextFrame = stackWalker.getTopStackFrame(execContext);
        try
        {
            // Find three frames including the current frame
            for (int i = 1; i <= count + 2; i++)
            {
                // Move the stack frames down with top being closest to where the program stopped
                previousFrame = stackFrame;
                // Running count+2 passes leaves previousFrame at the requested level, stackFrame
                // one level further out and nextFrame two levels out; for level 1 on a four-frame
                // stack they are frames 1, 2 and 3.
                stackFrame = nextFrame;
                // The walk stops once it steps past the outermost frame. For example, with level 0
                // and a single frame, previousFrame is the top frame and stackFrame and nextFrame
                // are null. A level beyond the stack depth is rejected.
                if (stackFrame == null)
                {
                    // Running out of frames before the last pass means the requested frame does
                    // not exist; for level 1 with a single frame, pass 2 finds null and 2 < 3, so
                    // the level is rejected.
                    if (i < count + 2)
                        throw new DSException(Messages.INVALID_ARGUMENT.format(count, getCommandName(), getCommandName()));
                    break;
                }
                // nextFrame equals stackFrame at this point, so this fetches the frame just
                // outside stackFrame.
                nextFrame = stackWalker.nextStackFrame(nextFrame);
            }

            // print out the information
            printStackFrame(caw, previousFrame, stackFrame, nextFrame);
        }
        catch (DebugException e)
        {
            // Debug failures while walking or printing become an error on the result instead of
            // propagating, and the partial text is discarded.
            result.addError(e);
            return result;
        }
        catch (IOException e)
        {
            // Print nothing if we are unable to print
            return result;
        }

        result.addInfo(new UnlocalisedMessage(caw.toString()));
        return result;
    }

    private void printStackFrame(CharArrayWriter caw, IStackFrame previousFrame, IStackFrame stackFrame, IStackFrame nextFrame)
            throws IOException, DebugException
    {
        // The first line shows the call frame address of stackFrame, the frame one level outside
        // the requested one, and is left out when that frame is absent or has no such address.
        if (stackFrame != null && stackFrame.getCallFrameAddress() != null)
            caw.write(Messages.INFO_FRAME_STACK_FRAME.getLocalisedValue(stackFrame.getCallFrameAddress()) + Platform.LS);

        // The requested frame is passed together with the frame just outside it, which decides
        // between the two location messages.
        printStackFrameAddress(caw, previousFrame, stackFrame);
        // printNextStackFrameAddress receives the requested frame and
        // printPreviousStackFrameAddress receives the frame two levels out, so each prints that
        // frame's call frame address.
        printNextStackFrameAddress(caw, previousFrame);
        printPreviousStackFrameAddress(caw, nextFrame);
        printSourceLanguage(caw, previousFrame);
        printArguments(caw, previousFrame, nextFrame);
        printLocals(caw, previousFrame, nextFrame);
        // Saved registers are taken from stackFrame, the frame outside the requested one.
        printSavedRegisters(caw, stackFrame);
    }

    private void printStackFrameAddress(CharArrayWriter caw, IStackFrame frame, IStackFrame nextFrame) throws IOException, DebugException
    {
        // The outermost frame has no caller, so only its own address is shown. Nothing is printed
        // when a caller has no program address.
        if (nextFrame == null)
        {
            caw.write(Messages.INFO_FRAME_LOCATION_TOP_FRAME.getLocalisedValue(frame.getProgramAddress()) + Platform.LS);
        }
        else if (nextFrame.getProgramAddress() != null)
        {
            // The requested frame's program address is shown together with the program address of
            // the frame outside it.
            caw.write(Messages.INFO_FRAME_LOCATION.getLocalisedValue(frame.getProgramAddress(), nextFrame.getProgramAddress()) + Platform.LS);
        }
    }

    private void printNextStackFrameAddress(CharArrayWriter caw, IStackFrame frame) throws IOException, DebugException
    {
        // Writes nothing for a missing frame or a frame without a call frame address.
        if (frame == null || frame.getCallFrameAddress() == null) return;
        caw.write(Messages.INFO_FRAME_NEXT_FRAME.getLocalisedValue(frame.getCallFrameAddress()) + Platform.LS);
    }

    private void printPreviousStackFrameAddress(CharArrayWriter caw, IStackFrame frame) throws IOException, DebugException
    {
        if (frame == null || frame.getCallFrameAddress() == null) return;
        caw.write(Messages.INFO_FRAME_PREVIOUS_FRAME.getLocalisedValue(frame.getCallFrameAddress()) + Platform.LS);
    }

    private void printSourceLanguage(CharArrayWriter caw, IStackFrame frame) throws TargetException, SymbolException,
            PropertyException, DebugException, IOException
    {
        if (frame == null) return;
        // The search starts at the innermost DWARF scope at the frame's location and climbs
        // through parent scopes.
        ISymbol scopeSymbol = frame.getSymbolContext().getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        for (; scopeSymbol != null; scopeSymbol = scopeSymbol.getParentSymbol())
        {
            // The nearest scope that records a language decides the output.
            if (scopeSymbol.getProperties().hasLanguage())
            {
                Language language = scopeSymbol.getProperties().getLanguage();
                switch (language)
                {
                case C :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("c") + Platform.LS);
                    break;
                case JAVA :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("java") + Platform.LS);
                    break;
                case FORTRAN :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("fortran") + Platform.LS);
                    break;
                case PASCAL :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("pascal") + Platform.LS);
                    break;
                case C_PLUS_PLUS :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("c++") + Platform.LS);
                    break;
                case OPENCL :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("opencl") + Platform.LS);
                    break;
                case ADA :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("ada") + Platform.LS);
                    break;
                case COBOL :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("cobol") + Platform.LS);
                    break;
                case MODULA :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("modula") + Platform.LS);
                    break;
                case PYTHON :
                    caw.write(Messages.INFO_FRAME_LANGUAGE.getLocalisedValue("python") + Platform.LS);
                    break;
                }
                // This break leaves the for loop, so outer scopes are never consulted once a
                // language is found; a language with no case in the switch prints nothing.
                break;
            }
        }
    }

    private void printArguments(CharArrayWriter caw, IStackFrame stackFrame, IStackFrame nextFrame) throws DebugException, IOException
    {
        if (stackFrame == null) return;
        // Iterate up the tree looking for the subroutine symbol (kinds 10 and 11)
        ISymbol scopeSymbol = stackFrame.getSymbolContext().getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        // Climbs to the nearest enclosing function or inlined function; if none is found, only a
        // line separator is written.
        while (scopeSymbol != null && scopeSymbol.getKind() != SymbolKinds.FUNCTION && scopeSymbol.getKind() != SymbolKinds.INLINED_FUNCTION)
            scopeSymbol = scopeSymbol.getParentSymbol();

        if (scopeSymbol != null)
        {
            // Check if frame base information is available
            if (scopeSymbol.getProperties().hasFrameBase())
            {
                // The frame base is evaluated in the frame's own symbol context, and its address
                // goes into a header that has no line separator, so the parameters follow on the
                // same line.
                IExpressionValue frameBase = scopeSymbol.getProperties().getFrameBase(stackFrame.getSymbolContext(), null);
                IAddress address = frameBase.getLocation().getAddress();
                caw.write(Messages.INFO_FRAME_ARGUMENTS.getLocalisedValue(address));
            }

            // Output the list of arguments (kind 12)
            String seperator = " "; //$NON-NLS-1$
            // Parameter children are printed in the order returned, the first preceded by a space
            // and each later one by a comma and a space.
            for (ISymbol symbol : scopeSymbol.findChildSymbols(SymbolFilterFactory.getFilter(SymbolKinds.PARAMETER)))
            {
                caw.write(seperator);
                printer.printVariable(stackFrame.getSymbolContext(), symbol.asParameterSymbol(), caw, false);
                seperator = ", "; //$NON-NLS-1$
            }
        }
        // Ends the argument line even when no function scope or parameter was found.
        caw.write(Platform.LS);
    }

    private void printLocals(CharArrayWriter caw, IStackFrame stackFrame, IStackFrame nextFrame) throws IOException, DebugException
    {
        if (stackFrame == null) return;
        // Iterate up the tree looking for the subroutine symbol (kinds 10 and 11)
        ISymbol scopeSymbol = stackFrame.getSymbolContext().getMostLocalScopeSymbol(SymbolFilterFactory.DWARF_SCOPE_FILTER);
        // The same search as in printArguments locates the enclosing function or inlined function.
        while (scopeSymbol != null && scopeSymbol.getKind() != SymbolKinds.FUNCTION && scopeSymbol.getKind() != SymbolKinds.INLINED_FUNCTION)
            scopeSymbol = scopeSymbol.getParentSymbol();

        if (scopeSymbol != null)
        {
            // Check if frame base information is available
            if (scopeSymbol.getProperties().hasFrameBase())
            {
                IExpressionValue frameBase = scopeSymbol.getProperties().getFrameBase(stackFrame.getSymbolContext(), null);
                IAddress address = frameBase.getLocation().getAddress();
                // The locals line pairs the frame base with the call frame address of the frame
                // two levels out, and a variant without that address is used when that frame does
                // not exist; nothing is printed when the function has no frame base.
                if (nextFrame != null)
                {
                    caw.write(Messages.INFO_FRAME_LOCALS.getLocalisedValue(address, nextFrame.getCallFrameAddress()) + Platform.LS);
                }
                else
                {
                    caw.write(Messages.INFO_FRAME_LOCALS_NO_FRAME.getLocalisedValue(address) + Platform.LS);
                }
            }
        }

    }

    private Collection<IRegister> getRegisters(IStackFrame stackFrame) throws DebugException, FeatureNotSupportedException
    {
        // Get the register context for the connection
        IRegisterContext registerContext = stackFrame.getSymbolContext().getConnection().getRegisterContext(stackFrame.getExecutionContext());
        // Only registers of the CORE group for the frame's execution context are considered.
        return registerContext.findRegisterGroup(RegisterGroups.CORE.getName()).listRegisters();
    }

    private void printSavedRegisters(CharArrayWriter caw, IStackFrame stackFrame) throws DebugException, IOException
    {
        if (stackFrame == null) return;

        // The header has no line separator of its own.
        caw.write(Messages.INFO_FRAME_SAVED_REGISTERS.getLocalisedValue());

        // The first saved register location starts a new line under the header, and later ones
        // follow after ", ".
        String seperator = Platform.LS;
        for (IRegister register : getRegisters(stackFrame))
        {
            IStackRegister stackRegister = stackFrame.findRegister(register.getName());
            // Registers that the frame does not describe are skipped.
            if (stackRegister == null) continue;

            if (stackRegister.registerIsSaved() == true)
            {
                caw.write(seperator);
                caw.write(stackRegister.registerLocation());
                seperator = ", "; //$NON-NLS-1$
            }
        }
        // The line is ended even when no register is saved, leaving the header alone on its line.
        caw.write(Platform.LS);
    }
}
