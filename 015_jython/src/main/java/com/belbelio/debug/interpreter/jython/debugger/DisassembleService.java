package com.belbelio.debug.interpreter.jython.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;
import com.belbelio.debug.interpreter.jython.Messages;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation of {@link IDisassembleService}.
 *
 */
public class DisassembleService extends PerExecutionContext implements IDisassembleService {

    private DisassembleService(ExecutionContext executionContextObject) {
        super(executionContextObject);
    }

    /**
     * Create a per-execution-context disassemble service bound to the given execution context.
     *
     * @param executionContextObject the execution context to which the disassemble service is bound.
     * @return the per-execution-context disassembly service.
     */
    static IDisassembleService create(ExecutionContext executionContextObject) {
        DisassembleService ds = new DisassembleService(executionContextObject);
        // Callers get a proxy, not the instance itself. Every interface call goes through
        // EngineTaskSubmitter, so it runs on the debug engine thread unless the interface method
        // is annotated with RunOutsideTheEngineThread.
        return (IDisassembleService)Proxy.newProxyInstance(Debugger.class.getClassLoader(),
            new Class[]{IDisassembleService.class}, new EngineTaskSubmitter(ds));
    }

    /**
     * @see IDisassembleService#disassemble(Object, int, int)
     */
    @Override
    public String[] disassemble(Object address, int numInstructionsFwd, int numInstructionsBwd) throws FeatureNotSupportedException, DebugException {
        // A null instruction set, a null byte order and an access width of 0 all mean "use the
        // defaults".
        return disassemble(address, numInstructionsFwd, numInstructionsBwd, null, null, 0);
    }


    /**
     * @see IDisassembleService#disassemble(Object, int, int, String, String, int)
     */
    @Override
    public String[] disassemble(Object address, int numInstructionsFwd, int numInstructionsBwd, String instrSet, String byteOrder, int accessWidth) throws FeatureNotSupportedException,
        DebugException {
        IAddress addr = parseAddress(address);
        return disassemble(addr, numInstructionsFwd, numInstructionsBwd, instrSet, byteOrder, accessWidth);
    }

    /**
     * Run the disassembly of the given function/symbol/address
     * @param addr of the function, symbol or address
     * @param numInstructionsFwd number of instructions forwards
     * @param numInstructionsBwd number of instructions backwards
     * @param instrSet may be null
     * @param byteOrder may be null
     * @param accessWidth 0 for default
     * @return array of strings of disassembly
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private String[] disassemble(IAddress addr, int numInstructionsFwd, int numInstructionsBwd, String instrSet, String byteOrder, int accessWidth) throws FeatureNotSupportedException,
        DebugException {
        // A null name gives a null instruction set. That null is passed on to the disassembler as
        // is.
        IInstructionSet instructionSet = instructionSetFromString(instrSet);

        ByteOrder bo = null;
        if (byteOrder != null) {
            // An unrecognised byte order name is reported as an error rather than falling back to
            // the memory byte order.
            bo = ByteOrder.fromName(byteOrder);
            if (bo == null) {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.BYTE_ORDER_NA.format(byteOrder));
            }
        }
        // The memory byte order at the address is used only when the caller named no byte order.
        if (bo == null) {
            bo = getConnection().getMemoryContext().getMemoryByteOrder(executionContext, addr);
        }

        // The disassembler takes the backwards count before the forwards count, the reverse of
        // this method's parameter order. Swapping them would shift the window around the address.
        IDisassemblyDetails[] details =
            getConnection().getDisassembler().disassemble(executionContext, null, instructionSet, bo, accessWidth, addr, numInstructionsBwd, numInstructionsFwd, false, false);

        List<String> res = new LinkedList<String>();
        for (IDisassemblyDetails detail : details) {
            // Null entries stay null, so the returned array matches the details array index for
            // index.
            if (detail == null) {
                res.add(null);
            } else {
                res.add(detail.getDisassembly());
            }
        }
        return res.toArray(new String[0]);
    }

    /**
     * Converts string to {@link IInstructionSet}
     *
     * @param instructionSet aliases of the instruction set could be passed in.
     * @return the instruction set if found otherwise the method throws exception.
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private IInstructionSet instructionSetFromString(String instructionSet) throws FeatureNotSupportedException, DebugException {
        if (instructionSet == null) {
            return null;
        }
        // Aliases are compared case-insensitively. The first match, in listing order, wins.
        for (IInstructionSet is : getConnection().getDisassembler().listInstructionSets(executionContext)) {
            for (String alias : is.getAliases()) {
                if (alias.equalsIgnoreCase(instructionSet)) {
                    return is;
                }
            }
        }
        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(Messages.INSTR_SET_NA.format(instructionSet));
    }


    /**
     * Get the name of the instruction set used at the address
     * @param addr address
     * @return the instruction set name
     * @throws FeatureNotSupportedException
     * @throws DebugException
     */
    private String getInstructionSet(IAddress addr) throws FeatureNotSupportedException, DebugException {
        IInstructionSet instructionSet = getConnection().getCodeMemoryAccess().getInstructionSet(executionContext, addr);
        return instructionSet.getName();
    }

    /**
     * @see IDisassembleService#getInstructionSets()
     */
    @Override
    public String[] getInstructionSets() throws FeatureNotSupportedException, DebugException {
        // The TreeSet returns the names sorted and with duplicates removed.
        SortedSet<String> res = new TreeSet<String>();
        for (IInstructionSet is : getConnection().getDisassembler().listInstructionSets(executionContext)) {
            res.add(is.getName());
        }
        return res.toArray(new String[0]);
    }

    /**
     * @see IDisassembleService#getInstructionSet(Object)
     */
    @Override
    public String getInstructionSet(Object address) throws FeatureNotSupportedException, DebugException {
        return getInstructionSet(parseAddress(address));
    }
}
