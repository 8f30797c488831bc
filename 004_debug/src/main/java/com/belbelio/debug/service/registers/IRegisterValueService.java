package com.belbelio.debug.service.registers;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.RegisterSetKey;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.service.IDebugServiceProvider;
import com.belbelio.debug.service.variables.Variable;

import java.util.List;
import java.util.Map;

/**
 * The register value service.
 */
public interface IRegisterValueService extends IDebugServiceProvider {

    /**
     * Get the list of register groups for the default register set in the context.
     * @param context The execution context
     * @return The list of register groups
     * @throws DebugException
     */
    List<RegisterGroup> listRegisterGroups(IExecutionContext context) throws DebugException;

    /**
     * Get the list of sub-register groups for the given register group.
     * @param context The execution context
     * @param parent The register group
     * @return The list of sub-register groups
     * @throws DebugException
     */
    List<RegisterGroup> listRegisterGroups(IExecutionContext context, RegisterGroup parent) throws DebugException;

    /**
     * Get a map of register to variable mappings.
     * @param context The execution context
     * @return The variable map
     * @throws DebugException
     */
    Map<RegisterValue, List<Variable>> getRegisterToVariableMap(IExecutionContext context) throws DebugException;

    /**
     * Get the list of register set keys.
     * @return The register set keys
     * @throws DebugException
     */
    List<RegisterSetKey> listRegisterSetKeys() throws DebugException;

    /**
     * Get the list of register set keys in the given context.
     * @param context The execution context
     * @return The register set keys
     * @throws DebugException
     */
    List<RegisterSetKey> listRegisterSetKeys(IExecutionContext context) throws DebugException;

    /**
     * Get the list of register groups for the given register set key.
     * @param registerSetKey The register set key
     * @return The list of register groups
     * @throws DebugException
     */
    List<RegisterGroup> listRegisterGroups(RegisterSetKey registerSetKey) throws DebugException;

    /**
     * Get the list of register groups for the given register group.
     * @param registerGroup The register group
     * @return The list of register groups
     * @throws DebugException
     */
    List<RegisterGroup> listRegisterGroups(RegisterGroup registerGroup) throws DebugException;

    /**
     * Get the list of register values for the given register group.
     * @param context The execution context
     * @param registerGroup The register group
     * @return The list of register values
     * @throws DebugException
     */
    List<RegisterValue> listRegisterValues(IExecutionContext context, RegisterGroup registerGroup) throws DebugException;


}
