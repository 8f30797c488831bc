/*
 * Parses and runs the parent memory command, which either passes control to a subcommand or
 * creates a memory region from a start expression, an end expression and optional attribute
 * keywords. validate runs first. It asks the parent class to resolve a subcommand and, if that
 * throws CommandNotFoundException, parses the parameters into this object's fields instead.
 * executeThisCommand reads those fields: a null field means that property is left at the default
 * of a fresh MutableMemoryTableProperties. It then evaluates the addresses, creates the region
 * through the memory manager and stores the new entry number as an internal variable, so
 * validation must come before execution.
 */
package com.belbelio.debug.interpreter.ds.commands.memory;

import com.belbelio.debug.core.engine.expreval.ExpressionEvaluator;
import com.belbelio.debug.core.interfaces.addresses.AddressRangeFactory;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.memory.IMemoryManager;
import com.belbelio.debug.core.interfaces.memory.MutableMemoryTableProperties;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractParentCommand;
import com.belbelio.debug.interpreter.ds.commands.CommandNotFoundException;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;

import java.util.List;

/**
 * Handles the <code>memory</code> command. Without a subcommand it creates
 * a new memory region; otherwise it decides which subcommand to execute.
 */
public class MemoryCommand extends AbstractParentCommand
{
    private String fromExpr;
    private String toExpr;
    /**
     * read and write start as null, but validateThisCommand sets both to true when no access
     * keyword appears, so after a successful validation of a new region they are never null.
     */
    private Boolean read = null;
    private Boolean write = null;
    private Boolean swBP = null;
    private Boolean hwBP = null;
    /**
     * Set only by a bare decimal attribute, such as "4" giving 4L; otherwise the properties object
     * keeps its own width.
     */
    private Long accessWidth = null;
    private Boolean cache = null;
    private Boolean verifyWrite = null;

    public MemoryCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    private static final boolean defaultPermission = true;

    @Override
    protected ICommandResult executeThisCommand(IConnection connection, IExecutionContext execContext,
            DSInternalState state) throws PropertyException, DebugException
    {
        // Create the MemoryTableProperties and apply to range.
        // This must be done before the MemoryTable entry is
        // created.
        MutableMemoryTableProperties prop = new MutableMemoryTableProperties();

        // Each setter is called only for a field that validation filled in, so an attribute the
        // user omitted never overrides the property default.
        if (read != null) {
            prop.setReadAccess(read);
        }
        if (write != null) {
            prop.setWriteAccess(write);
        }
        if (accessWidth != null) {
            prop.setAccessWidth(accessWidth);
        }
        if (cache != null) {
            prop.setCacheable(cache);
        }
        if (verifyWrite != null) {
            prop.setVerifyWrite(verifyWrite);
        }
        if (swBP != null) {
            prop.setSoftwarebreakpointAccess(swBP);
        }
        if (hwBP != null) {
            prop.setHardwarebreakpointAccess(hwBP);
        }

        // fromExpr and toExpr are still raw text here; they are resolved against the symbol
        // context of the current execution context, and the end address is derived with the start
        // address as its base.
        IAddress from = parseAddress(state.getSymbolContext(execContext), fromExpr);
        IAddress to = parseEndAddress(state.getSymbolContext(execContext), toExpr, from, true);

        IMemoryManager memoryManager = connection.getMemoryContext().getMemoryManager();
        // createRegion returns an integer entry number, which is both reported to the user and
        // kept as a variable below.
        int currentMemoryEntry =
            memoryManager.createRegion(AddressRangeFactory.getAddressRange(from, to), prop);

        addMessage(Messages.MEMORY_ENTRY_CREATED.format(currentMemoryEntry));

        ExpressionEvaluator eval = new ExpressionEvaluator();

        // The entry number is turned into decimal text and evaluated as an expression so it
        // becomes an IExpressionValue that can be stored; for example, entry 3 is evaluated from
        // "3".
        IExpressionValue val = eval.evaluate(Integer.toString(currentMemoryEntry),
                connection.getSymbolContext(execContext));
        state.addInternalVariable(val);
        return getCommandResult();
    }

    @Override
    public void validate(IConnection context, DSInternalState state) throws DSException
    {
        List<Parameter> params = getParameters();
        // An empty parameter list is rejected before any subcommand lookup, since neither a
        // subcommand nor a new region can be formed from it.
        if(params.isEmpty())
        {
            throw new DSException(Messages.TOO_FEW_PARAMETERS);
        }

        // Default behaviour of this command if no subcommand specified is to
        // create a new memory region. Check if subcommand valid or create parameters.
        try
        {
            super.validate(context, state);
        }

        // Two possibilities for CommandNotFoundException:
        // Not a valid subcommand and trying to create memory region.
        // OR
        // subcommand valid but not valid thisCommand for parent.
        catch (CommandNotFoundException e)
        {
            // The early return keeps getSubCommandToExecute from being reached when no subcommand
            // was resolved.
            validateThisCommand(context, params);
            return;
        }
        // Reached only when the parent resolved a subcommand; that subcommand validates itself
        // with the same context and state, and this object's region fields stay unset.
        getSubCommandToExecute().validate(context, state);
    }

    private void validateThisCommand(IConnection context, List<Parameter> params) throws DSException
    {
        // Check the first parameter isn't a non-number.
        // Handle reverse-hex i.e. 10H instead of 0x10.
        if(params.get(0).getValue().matches("[^\\d]+"))
        {
            // The pattern matches only when every character is a non-digit, so "foo" is reported
            // as an unknown command while "10H" or "0x10" passes because it contains a digit.
            throw new DSException(Messages.COMMAND_NOT_FOUND.format(params.get(0).getValue()));
        }

        // A region needs both a start and an end expression.
        if(params.size() < 2)
        {
            throw new DSException(Messages.TOO_FEW_PARAMETERS);
        }

        try
        {
            String fromStr = params.get(0).getValue();
            String toStr = params.get(1).getValue();
            fromExpr = fromStr;
            toExpr = toStr;

            // Records whether any access keyword (ro, wo, rw, na) appeared, so the read-write
            // default below is applied only when none did.
            boolean setMode = false;
            if (params.size() > 2)
            {
                for (int i = 2; i < params.size(); i++)
                {
                    // Keywords are matched case-insensitively, so "RO" works. When keywords
                    // repeat, the later one wins: "ro rw" ends with read and write both true.
                    String attr = params.get(i).getValue().toLowerCase();

                    if (attr.equals("ro"))
                    {
                        read = true;
                        write = false;
                        setMode = true;
                    }
                    else if (attr.equals("wo"))
                    {
                        read = false;
                        write = true;
                        setMode = true;
                    }
                    else if (attr.equals("rw"))
                    {
                        read = write = true;
                        setMode = true;
                    }
                    else if (attr.equals("na"))
                    {
                        read = write = false;
                        setMode = true;
                    }
                    else if (attr.equals("verify"))
                    {
                        verifyWrite = true;
                    }
                    else if (attr.equals("noverify"))
                    {
                        verifyWrite = false;
                    }
                    else if (attr.equals("cache"))
                    {
                        cache = true;
                    }
                    else if (attr.equals("nocache"))
                    {
                        cache = false;
                    }
                    else if (attr.equals("bp"))
                    {
                        swBP = true;
                    }
                    else if (attr.equals("nobp"))
                    {
                        swBP = false;
                    }
                    else if (attr.equals("hbp"))
                    {
                        hwBP = true;
                    }
                    else if (attr.equals("nohbp"))
                    {
                        hwBP = false;
                    }
                    else
                    {
                        try
                        {
                            // Long.valueOf accepts decimal text only, so an attribute like "0x4"
                            // or an unknown word throws NumberFormatException and is reported as
                            // an invalid argument.
                            accessWidth = Long.valueOf(attr);
                        }
                        catch (NumberFormatException e)
                        {
                            // attribute is neither a known keyword nor an access width
                            throw new DSException(Messages.INVALID_ARGUMENT.format(attr, getCommandText()));
                        }
                    }
                }
            }
            // For example, "memory 0x0 0xFF nocache" sets no access mode, so the region becomes
            // read-write with cache set to false.
            if (!setMode)
            {
                read = write = true;
            }
        }
        catch (DebugException e1)
        {
            // Any DebugException raised while reading the parameters is passed on as a DSException
            // carrying its formatted message.
            throw new DSException(e1.getFormattedMessage());
        }
    }
}
