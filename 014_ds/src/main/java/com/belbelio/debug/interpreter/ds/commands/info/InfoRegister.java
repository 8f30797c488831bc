package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.engine.expreval.Integer128;
import com.belbelio.debug.core.engine.progress.ProgressJob;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.registers.AbstractRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterFormatter;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;
import com.belbelio.debug.core.interfaces.registers.RegisterNotFoundException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.core.interfaces.target.abstraction.RegisterGroups;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.HexNumberHelper;
import com.belbelio.util.Platform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Prints registers group by group. The core group comes first, the other groups follow sorted by
 * name, and the null-keyed "other registers" group comes last. Each row holds the name, a hex
 * value and a second formatted value.
 */
public class InfoRegister extends AbstractDSCommand
{
    public InfoRegister(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    /**
     * Null means no register was named, so all core registers are shown. It is filled only by
     * validate.
     */
    private List<IRegisterName> regNames = null;

    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state)
            throws DSException
    {
        ICommandResult result = getCommandResult();
        String coreRegistersGroup = RegisterGroups.CORE.getName();
        try
        {
            IStackFrame currentStackFrame =
                    InfoLocalsCommand.getStackFrame(context, execContext, state);
            Map<String, List<IRegister>> registers = getRegisters(context, currentStackFrame);
            if (registers == null)
            {
                return result;
            }

            /*
             * in one iteration, drop alias entries whose canonical name is also listed,
             * count the registers and find the column width.
             */
            int count = 0;
            int longestName = 0;
            for (final List<IRegister> l : registers.values())
            {
                // create a set of register names
                Set<String> registerNames = new HashSet<String>();
                // Names whose lookup throws are left out of the set. Such a register may not exist
                // in this context.
                for (IRegister r : l)
                {
                    try
                    {
                        registerNames.add(r.getName().getName());
                    }
                    catch (IllegalArgumentException ex)
                    {
                        // it may not have a name if it doesnt exist in this context.
                    }
                }
                // remove alias entries whose canonical name is also in the group
                final Iterator<IRegister> i = l.iterator();
                while (i.hasNext())
                {
                    IRegister r = i.next();
                    IRegisterName rn = r.getName();
                    // Drops an entry listed under an alias when its canonical name is also
                    // listed. This changes the caller's lists in place.
                    if (!rn.getName().equals(rn.getCanonicalName())
                            && registerNames.contains(rn.getCanonicalName()))
                    {
                        i.remove();
                    }
                }
                // the name column is the longest register name plus one space, at least 12 wide
                for (IRegister r : l)
                {
                    longestName = Math.max(longestName, r.getName().getName().length() + 1);
                }
                // The width is kept across all groups, so every group lines up. For example, "R0"
                // gives 3 and is raised to 12, and a 15-character name gives 16.
                longestName = longestName > 12 ? longestName : 12;
                count += l.size();
            }

            // now sort all the groups so we can print them out later.
            List<String> groups = new ArrayList<String>(registers.keySet());

            // Take the 'other registers' group out before sorting
            if (registers.containsKey(null))
            {
                // Collections.sort throws on a null element, so the null group must be removed
                // before sorting and added back after.
                groups.remove(null);
            }
            // Take the core registers group out before sorting
            if (registers.containsKey(coreRegistersGroup))
            {
                groups.remove(coreRegistersGroup);
            }

            Collections.sort(groups);

            // move the core registers group to the start
            if (registers.containsKey(coreRegistersGroup))
            {
                groups.add(0, coreRegistersGroup);
            }
            // move the 'other registers' group to the end
            if (registers.containsKey(null))
            {
                groups.add(null);
            }

            // Count is the progress job's total, and it stays at least 1 even when there are no
            // registers.
            if (count == 0)
            {
                // don't want to give the percentage a 0 denominator.
                count = 1;
            }

            IUpdatableProgressMonitor job =
                    new ProgressJob(context, Messages.FETCHING_REGISTERS.format());
            StringBuilder builder = new StringBuilder();
            job.start(count);
            try
            {
                String groupSeparator = "";
                for (final String group : groups)
                {
                    // The header is left out only when the null group is the only group, as with
                    // the default getRegisters result.
                    if (groups.size() > 1 || group != null)
                    {
                        builder.append(groupSeparator);
                        groupSeparator = Platform.LS;
                        String groupName;
                        if (group == null || group.isEmpty())
                        {
                            groupName = Messages.OTHER_REGISTERS.format().getLocalisedValue();
                        }
                        else
                            groupName = group;
                        builder.append(Messages.REGISTER_GROUP.format(groupName)
                                .getLocalisedValue()
                                + Platform.LS);
                    }

                    // All registers of the group are read in one batch before the loop formats
                    // them one at a time.
                    Set<IRegister> preReadRegisters = new HashSet<IRegister>();
                    for (IRegister r : registers.get(group))
                    {
                        preReadRegisters.add(r);
                    }
                    context.getRegisterCacheControl().preReadRegisters(preReadRegisters);

                    for (IRegister r : registers.get(group))
                    {
                        // Increments stop once the job reports 100 percent.
                        if (job.getPercentDone() < 100)
                        {
                            job.increment(1);
                        }
                        // Cancelling is checked per register. The exception reaches the outer
                        // catch and becomes FAILED_TO_READ_REGISTERS, and the finally block still
                        // ends the job.
                        if (job.isCancelled())
                            throw new DebugException(Messages.FETCHING_REGISTERS_CANCELLED);
                        // The row's start offset lets padBuilderTo place columns relative to this
                        // row. With a width of 12, hex starts at 12 and the second value at 25.
                        int written = builder.length();
                        builder.append(r.getName().getName());
                        padBuilderTo(builder, longestName, written);
                        try
                        {
                            // The hex value always comes first. The second column uses the
                            // register's own formatter if it has one, otherwise decimal.
                            IRegisterFormatter formatter = new HexFormatter();
                            builder.append(formatter.formatRegister(r, context, execContext));
                            if (r.getProperties().hasRegisterFormatter())
                            {
                                formatter = r.getProperties().getRegisterFormatter();
                            }
                            else
                            {
                                formatter = new DecimalFormatter();
                            }
                            padBuilderTo(builder, longestName + 13, written);
                            builder.append(formatter.formatRegister(r, context, execContext));
                        }
                        catch (DebugException e)
                        {
                            // huge register values etc. shouldn't stop us from printing up registers besides.
                            builder.append("<" + e.getLocalizedMessage() + ">");
                        }
                        builder.append(Platform.LS);
                    }
                }
            }
            finally
            {
                job.done();
            }
            result.addInfo(new UnlocalisedMessage(builder.toString()));
        }
        catch (DebugException de)
        {
            throw new DSException(Messages.FAILED_TO_READ_REGISTERS, de);
        }
        return result;
    }

    /**
     * Fetches the registers which will be shown in the command output.
     * 
     * @param connection the connection
     * @param stackFrame the stack frame the registers are read from
     * @return the registers which will be displayed
     * @throws DebugException if the registers cannot be fetched.
     */
    protected Map<String, List<IRegister>> getRegisters(IConnection connection,
                                                        IStackFrame stackFrame)
            throws DebugException
    {
        List<IRegister> registers = new ArrayList<IRegister>();
        // With no named registers, the core group's registers are resolved in this frame, without
        // duplicates, and sorted.
        if (regNames == null)
        {
            // Get all the registers of the core group
            IRegisterGroup core =
                    connection.getRegisterContext(stackFrame.getExecutionContext())
                            .findRegisterGroup(RegisterGroups.CORE.getName());
            for (IRegister register : core.listRegisters())
            {
                IStackRegister stackRegister = stackFrame.findRegister(register.getName());
                if (!registers.contains(stackRegister))
                {
                    registers.add(stackRegister);
                }
            }
            Collections.sort(registers);
        }
        else
        {
            for (final IRegisterName regName : regNames)
            {
                IStackRegister register = null;
                try
                {
                    register = stackFrame.findRegister(regName);
                }
                catch (RegisterNotFoundException e)
                {
                    // do nothing
                }
                // A name not found by exception or by null is reported and skipped, so the other
                // named registers are still shown.
                if (register == null)
                {
                    result.addError(new DSException(Messages.NO_KNOWN_REG.format(regName.getName())));
                    continue;
                }
                registers.add(register);
            }
        }

        // Everything goes under the single null key, so this output has no group header.
        return Collections.singletonMap(null, registers);
    }

    @Override
    public void validate(IConnection context) throws DSException
    {
        // Each parameter is resolved to a register name here. With no parameters regNames stays
        // null, which selects the core registers.
        List<Parameter> params = getParameters();

        if (params.size() >= 1)
        {
            regNames = new ArrayList<IRegisterName>();

            for (int i = 0; i < params.size(); i++)
            {
                regNames.add(context.getRegisterName(params.get(i).getValue()));
            }
        }
    }

    /**
     * The <code>DecimalFormatter</code> class implements the formatting for
     * decimal integer register values.
     */
    static class DecimalFormatter extends AbstractRegisterFormatter implements IRegisterFormatter
    {

        @Override
        public String formatRegister(IRegister register, IConnection context,
                IExecutionContext execContext) throws DebugException
        {
            // only format registers up to 64 bits
            if (register.getSize() <= 64)
            {
                return Long.toString(register.getValueAsLong(execContext));
            }
            else
            {
                return "";
            }
        }
    }

    /**
     * The <code>HexFormatter</code> class implements the formatting for
     * hexadecimal register values.
     */
    static class HexFormatter extends AbstractRegisterFormatter implements IRegisterFormatter
    {

        @Override
        public String formatRegister(IRegister register, IConnection context,
                IExecutionContext execContext) throws DebugException
        {
            // Always 0-pad to the size of the register
            final int numDigits = (register.getSize() + 0x3) / 0x4;

            // only format registers up to 128 bits
            if (register.getSize() <= 64)
            {
                // TODO consider a signed/unsigned as well as a mask flag for getValue().
                return HexNumberHelper.longToHexString(register.getValueAsLong(execContext),
                        numDigits);
            }
            else if (register.getSize() <= 128)
            {
                // Registers of 65 to 128 bits are printed through Integer128. Anything wider
                // throws, and execute prints that error inside the row.
                final byte[] data = register.getValue(execContext);
                final Integer128 integer128 = new Integer128(data);
                return integer128.toHexString();
            }
            else
                throw new DebugException(Messages.REGISTER_TOO_LARGE_TO_PRINT_VALUE.format(register.getSize(),
                        register.getName()));
        }
    }
}
