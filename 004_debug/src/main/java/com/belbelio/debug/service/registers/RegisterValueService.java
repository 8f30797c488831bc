/*
 * Exposes target registers to the debug service. Register sets come from the connection's register
 * table and register context, and register groups are built from register-set symbols found under
 * the symbol table's root. Every method reaches the connection and interpreter state through the
 * shared DebugServiceProxy. getRegisterToVariableMap walks the locals of the selected stack frame,
 * resolves where each one is stored, and collects those held in registers under a RegisterValue
 * key. listRegisterGroups(execContext) gathers the child groups of each register set in the
 * context, then adds an "Others" group for registers listed directly by each set.
 */
package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.IExpressionValue;
import com.belbelio.debug.core.interfaces.expressions.ILocation;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.registers.DisplayFormat;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.commands.info.InfoLocalsCommand;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.service.variables.Variable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RegisterValueService implements IRegisterValueService {

    /**
     * The connection and interpreter state are read from the proxy on each call rather than cached
     * here.
     */
    private final DebugServiceProxy proxy;

    public RegisterValueService(DebugServiceProxy proxy) {
        this.proxy = proxy;
    }

    @Override
    public List<RegisterValue> listRegisterValues(IExecutionContext execContext, RegisterGroup group) throws DebugException {
        // The proxy is passed so the group can read register values for the given context.
        return group.listRegisters(proxy, execContext);
    }

    @Override
    public IDebugService getDebugService() {
        return proxy.getDebugService();
    }

    @Override
    public List<RegisterSetKey> listRegisterSetKeys() throws DebugException {
        List<RegisterSetKey> keys = new ArrayList<>();
        // Covers every set in the connection's register table, whatever the execution context; the
        // overload below asks the context's own register context instead.
        for (IRegisterSet set : proxy.getConnection().getRegisterTable().listRegisterSets()) {
            keys.add(set.getKey());
        }
        return keys;
    }

    @Override
    public List<RegisterSetKey> listRegisterSetKeys(IExecutionContext execContext) throws DebugException {
        return proxy.getConnection().getRegisterContext(execContext).getRegisterSetKeys();
    }

    @Override
    public List<RegisterGroup> listRegisterGroups(RegisterSetKey key) throws DebugException {
        List<RegisterGroup> groups = new ArrayList<>();
        // -12 selects register set symbols
        List<ISymbol> symbols = proxy.getConnection().getSymbolController()
            .getSymbolTable().getRootSymbol().findChildSymbols(SymbolFilterFactory.getFilter(key.getEncodedName(), SymbolKinds.REGISTER_SET));
        // An unknown key raises NO_SUCH_REGISTER_SET rather than returning an empty list; if
        // several symbols match, only the first is used.
        if (symbols.isEmpty()) {
            throw new DebugException(Messages.NO_SUCH_REGISTER_SET.format(key));
        }
        groups.addAll(getChildRegisterGroups(symbols.get(0)));
        return groups;
    }

    @Override
    public List<RegisterGroup> listRegisterGroups(RegisterGroup group) throws DebugException {
        return group.listRegisterGroups();
    }

    @Override
    public Map<RegisterValue, List<Variable>> getRegisterToVariableMap(IExecutionContext execContext) throws DebugException {
        final Map<RegisterValue, List<Variable>> registerMap = new HashMap<>();
        // A null argument means the interpreter's current execution context, and that resolved
        // context is stored in every RegisterValue and Variable created below.
        final IExecutionContext context = execContext == null ? proxy.getInterpreterState().getCurrentExecutionContext() : execContext;
        // The frame and its locals come from the same helpers the info locals command uses, so the
        // map covers the variables that command would show.
        IStackFrame stackFrame = InfoLocalsCommand.getStackFrame(proxy.getConnection(), context, proxy.getInterpreterState());
        List<ISymbol> variables = InfoLocalsCommand.getVariables(stackFrame, proxy.getInterpreterState());
        ISymbolContext symbolContext = stackFrame.getSymbolContext();
        // Collate variables by enclosing register
        for (ISymbol variable : variables) {
            ITypeSymbol type = variable.getProperties().getType();
            // The location is evaluated against the frame's symbol context, so it reflects where
            // the variable lives in this frame.
            IExpressionValue exprVal = variable.getProperties().getLocation(symbolContext, type);
            ILocation location = exprVal.getLocation();
            addVariableToMap(registerMap, context, symbolContext, variable, location);
        }
        return registerMap;
    }

    /**
     * Yields false when the register has no write-access property, otherwise that property's
     * value.
     */
    public static boolean getWriteAccess(IRegister register) throws DebugException {
        boolean writeAccess = false;
        if (register.getProperties().hasWriteAccess()) {
            writeAccess = register.getProperties().getWriteAccess();
        }
        return writeAccess;
    }

    /**
     * Yields false when the register has no read-access property, otherwise that property's value.
     */
    public static boolean getReadAccess(IRegister register) throws DebugException {
        boolean readAccess = false;
        if (register.getProperties().hasReadAccess()) {
            readAccess = register.getProperties().getReadAccess();
        }
        return readAccess;
    }

    /**
     * Yields null when the register has no preferred display format; that null is passed on
     * unchanged to RegisterValue and Variable.
     */
    public static DisplayFormat getPreferedDisplayFormat(IRegister register) throws DebugException {
        DisplayFormat displayFormat = null;
        if (register.getProperties().hasPreferredDisplayFormat()) {
            displayFormat = register.getProperties().getPreferredDisplayFormat();
        }
        return displayFormat;
    }

    private void addVariableToMap(
            final Map<RegisterValue, List<Variable>> registerMap,
            final IExecutionContext context,
            ISymbolContext symbolContext, ISymbol variable, ILocation location)
            throws PropertyException, DebugException {
        // A register location adds the variable under its register; piece and list locations
        // recurse into each sub-location, so a variable split across two registers is listed under
        // both; any other kind is ignored.
        switch (location.getKind()) {
            case LOCATION_REGISTER: {
                IRegister register = location.getRegister();
                // Registers without a symbol are skipped, since RegisterValue is built from that
                // symbol.
                if (register.getProperties().hasSymbol()) {
                    boolean readAccess = getReadAccess(register);
                    boolean writeAccess = getWriteAccess(register);
                    DisplayFormat displayFormat = getPreferedDisplayFormat(register);

                    RegisterValue registerValue = new RegisterValue(proxy, context, register.getProperties().getSymbol(), readAccess, writeAccess, displayFormat);
                    // A fresh RegisterValue is built on every call, so variables share one list
                    // only if RegisterValue's equals and hashCode treat two instances for the same
                    // register as equal.
                    if (registerMap.get(registerValue) == null) {
                        registerMap.put(registerValue, new ArrayList<>());
                    }
                    // The variable takes the register's access flags and display format, not
                    // values of its own.
                    registerMap.get(registerValue).add(new Variable(proxy, context, variable, readAccess, writeAccess, displayFormat));
                }
                break;
            }
            case LOCATION_PIECE:
            case LOCATION_LIST: {
                for (ILocation piece : location.listLocations()) {
                    addVariableToMap(registerMap, context, symbolContext, variable, piece);
                }
                break;
            }
            default: break;
        }
    }

    /**
     * Wraps each direct child of the scope that passes REGISTER_GROUP_FILTER; yields an empty list
     * when there are none.
     */
    private List<RegisterGroup> getChildRegisterGroups(ISymbol scope) throws DebugException {
        List<RegisterGroup> result = new ArrayList<>();
        for (ISymbol registerGroup : scope.findChildSymbols(SymbolFilterFactory.REGISTER_GROUP_FILTER)) {
            result.add(new RegisterGroup(registerGroup));
        }
        return result;
    }

    @Override
    public List<RegisterGroup> listRegisterGroups(IExecutionContext execContext) throws DebugException {
        IConnection connection = proxy.getConnection();
        List<RegisterGroup> rootGroups = new ArrayList<>();
        List<RegisterValue> otherRegisters = new ArrayList<>();
        for (RegisterSetKey key : connection.getRegisterContext(execContext).getRegisterSetKeys()) {
            ISymbol registerSetSymbol = connection.getSymbolController()
                .getSymbolTable().getRootSymbol().findChildSymbols(SymbolFilterFactory.getFilter(key.getEncodedName(), SymbolKinds.REGISTER_SET)).get(0);
            rootGroups.addAll(getChildRegisterGroups(registerSetSymbol));
            // This nameless group over the set symbol is used only to list its registers and is
            // not itself added to the result.
            RegisterGroup rootGroup = new RegisterGroup("", "", registerSetSymbol);
            otherRegisters.addAll(rootGroup.listRegisters(proxy, execContext));
        }
        // The "Others" group goes after all real groups, and only when at least one register was
        // collected.
        if (otherRegisters.size() > 0) {
            rootGroups.add(new OtherRegisterGroup("Others", "", otherRegisters));
        }
        return rootGroups;
    }

    @Override
    public List<RegisterGroup> listRegisterGroups(IExecutionContext execContext, RegisterGroup group) throws DebugException {
        // Gives the same result as the single-argument overload; the group alone decides its
        // subgroups.
        return group.listRegisterGroups();
    }

}
