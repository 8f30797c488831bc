/*
 * Disassembles target memory and lists instruction sets for one execution context, serving the
 * script-facing IDisassembleService calls. create wraps each new instance in a dynamic proxy whose
 * EngineTaskSubmitter runs every interface call on the debug engine thread, so callers get only
 * the proxy. Public methods turn script-supplied addresses into IAddress values with the inherited
 * parseAddress. They then match instruction set and byte order names against what the connection
 * reports before asking the disassembler.
 */
package com.belbelio.debug.interpreter.jython.v2.debugger;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.expressions.ByteOrder;
import com.belbelio.debug.core.interfaces.instructions.IDisassemblyDetails;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.interpreter.jython.JythonInterpreterExceptionFactory;

import java.lang.reflect.Proxy;
import java.util.LinkedList;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Implementation which must run in the engine thread.
 */
public class DisassembleService extends PerExecutionContext implements IDisassembleService
{
    /**
     * Private so that instances are built only through create and are never handed out without the
     * engine-thread proxy.
     */
    private DisassembleService(ExecutionContext executionContextObject)
    {
        super(executionContextObject);
    }

    static IDisassembleService create(ExecutionContext executionContextObject)
    {
        // The proxy is built with Debugger's class loader, the same one used for the Debugger
        // proxy.
        DisassembleService ds = new DisassembleService(executionContextObject);

        // The returned proxied implementation of the IDisassembleService
        // interface will execute all the method calls on the Debug Engine
        // thread.
        return (IDisassembleService) Proxy.newProxyInstance(Debugger.class.getClassLoader(),
            new Class<?>[] { IDisassembleService.class }, new EngineTaskSubmitter(ds));
    }

    @Override
    public String[] disassemble(Object address, int numInstructionsFwd, int numInstructionsBwd,
        String instrSet, String byteOrder, int accessWidth) throws FeatureNotSupportedException,
        DebugException
    {
        // The address arrives as a script value of any type; parseAddress converts it before the
        // typed overload does the work.
        IAddress addr = parseAddress(address);
        return disassemble(addr, numInstructionsFwd, numInstructionsBwd, instrSet, byteOrder, accessWidth);
    }

    private String[] disassemble(IAddress addr, int numInstructionsFwd, int numInstructionsBwd,
        String instrSet, String byteOrder, int accessWidth) throws FeatureNotSupportedException,
        DebugException
    {
        // A null name gives a null instruction set, which is passed straight to the disassembler.
        final IInstructionSet instructionSet = instructionSetFromString(instrSet);

        ByteOrder bo = null;
        if (byteOrder != null)
        {
            bo = ByteOrder.fromName(byteOrder);

            // An unknown byte order name is an error here and does not fall back to the memory's
            // own byte order.
            if (bo == null)
            {
                throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
                    com.belbelio.debug.interpreter.jython.Messages.BYTE_ORDER_NA.format(byteOrder));
            }
        }

        if (bo == null)
        {
            // Only when no byte order name was given is it taken from the memory context for this
            // execution context and address.
            bo = getConnection().getMemoryContext().getMemoryByteOrder(executionContext, addr);
        }

        // The disassembler takes the backward count before the forward count, the reverse of this
        // method's parameter order.
        final IDisassemblyDetails[] details =
            getConnection()
                .getDisassembler()
                .disassemble(executionContext, null, instructionSet, bo, accessWidth, addr, numInstructionsBwd,
                    numInstructionsFwd, false, false);

        List<String> res = new LinkedList<String>();
        for (IDisassemblyDetails dd : details)
        {
            // Null entries are kept as null so each result keeps its position in the
            // disassembler's output.
            if (dd == null)
            {
                res.add(null);
            }
            else
            {
                res.add(dd.getDisassembly());
            }
        }

        // Use of typed arrays is needed
        return res.toArray(new String[0]);
    }

    private IInstructionSet instructionSetFromString(String instructionSet)
        throws FeatureNotSupportedException, DebugException
    {
        if (instructionSet == null)
        {
            return null;
        }

        // Names are compared exactly, with case, against the sets listed for this execution
        // context, and the first match wins; with no match INSTR_SET_NA is thrown.
        for (IInstructionSet is : getConnection().getDisassembler().listInstructionSets(executionContext))
        {
            if (is.getName().equals(instructionSet))
            {
                return is;
            }
        }

        throw JythonInterpreterExceptionFactory.createJythonInterpreterException(
            com.belbelio.debug.interpreter.jython.Messages.INSTR_SET_NA.format(instructionSet));
    }

    private String getInstructionSet(IAddress addr) throws FeatureNotSupportedException, DebugException
    {
        // Asks code memory access which instruction set applies at this address and returns that
        // set's name.
        final IInstructionSet instructionSet =
            getConnection().getCodeMemoryAccess().getInstructionSet(executionContext, addr);
        return instructionSet.getName();
    }

    @Override
    public String[] getInstructionSets() throws FeatureNotSupportedException, DebugException
    {
        // Sorted names without duplicates.
        SortedSet<String> res = new TreeSet<String>();
        for (IInstructionSet is : getConnection().getDisassembler().listInstructionSets(executionContext))
        {
            res.add(is.getName());
        }

        // If the disassembler lists no instruction sets, the result is an empty array.
        return res.toArray(new String[0]);
    }

    @Override
    public String[] disassemble(Object address, int numInstructionsFwd, int numInstructionsBwd) throws FeatureNotSupportedException,
        DebugException
    {
        // A null instruction set and byte order select the defaults described above, and an access
        // width of 0 is passed through unchanged.
        return disassemble(address, numInstructionsFwd, numInstructionsBwd, null, null, 0);
    }
    
    @Override
    public String getInstructionSet(Object address) throws FeatureNotSupportedException, DebugException
    {
        return getInstructionSet(parseAddress(address));
    }
}
