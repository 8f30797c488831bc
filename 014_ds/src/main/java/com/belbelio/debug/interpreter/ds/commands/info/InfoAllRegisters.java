package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.IRegisterGroup;
import com.belbelio.debug.core.interfaces.registers.IRegisterSet;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackRegister;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of the 'info all-registers' command.
 */
public class InfoAllRegisters extends InfoRegister {
    
    /**
     * Group names from the parameters, lower-cased. An empty list means every group.
     */
    private ArrayList<String> groupNames;
    /**
     * Set when -core-registers is given.
     */
    private boolean coreRegisters;

    /**
     * Command constructor.
     * 
     * @param pe Parsed command.
     * @param handle Command handle.
     */
    public InfoAllRegisters(ParsedCommand pe, ICommandHandle handle) {
        super(pe, handle);
    }

    /**
     * Fetch the registers we're displaying.
     * 
     * @param context The current connection.
     * @param stackFrame The currently execution stack frame.
     * @return All the registers mapped by their enclosing register group.
     * @throws DebugException If there is a problem reading the register set.
     */
    @Override
    protected Map<String,List<IRegister>> getRegisters(IConnection context, IStackFrame stackFrame) throws DebugException {
        // Keyed by group name. Registers from unnamed groups go under the null key, which HashMap
        // allows.
        Map<String, List<IRegister>> result = new HashMap<String, List<IRegister>>();

        List<IRegisterSet> registerSets = context.getRegisterContext(stackFrame.getExecutionContext()).listRegisterSets();
        for (IRegisterSet set : registerSets) {
            findRegisters(set.getRootRegisterGroup(), stackFrame, result);
        }
            
        // Warns only when groups were named and none matched. The empty map is still returned.
        if (result.isEmpty() && !groupNames.isEmpty()) {
        	getCommandResult().addWarning(Messages.NO_SUCH_GROUP.format(Strings.stringify(groupNames.toArray(), ", ")));
        }

        // Each group's list is sorted so output order does not depend on the walk order.
        for (List<IRegister> group : result.values()) {
            Collections.sort(group);
        }
        return result;
    }

    /**
     * Locates the registers in the given group that we're interested in.
     * 
     * @param group The group to search for the registers.
     * @param stackFrame The current execution stack frame.
     * @param result The result map we're collecting matches into/
     * @throws DebugException if there is an issue walking the register hierarchy.
     */
    private void findRegisters(IRegisterGroup group, IStackFrame stackFrame, Map<String, List<IRegister>> result) throws DebugException {
    	
        String groupName = group.getName();
        for (IRegister r : group.listRegisters()) {
            // if no user specified groups are listed or the group is listed or we're
            // a null group and the magic name "other registers" is listed then by all
            // means choose the register and also respect the -core-register checking
            // for core regs and modified regs
            if (groupNames.isEmpty() || 
                (groupName == null && groupNames.contains(Messages.OTHER_REGISTERS.format().getLocalisedValue().toLowerCase())) ||
                (groupName != null && groupNames.contains(groupName.toLowerCase()))) {

                IStackRegister stackReg = stackFrame.findRegister(r.getName());
                // With -core-registers, a register that has a save address in this frame is kept
                // only if it was actually saved. Registers without a save address are always kept.
                if (coreRegisters && stackReg.registerAddress() != null) {
                    if (!stackReg.registerIsSaved()) {
                        continue;
                    }
                }
                
                List<IRegister> resultList = result.get(groupName);
                if (resultList == null) {
                    resultList = new ArrayList<IRegister>();
                    result.put(groupName, resultList);
                }

                // The frame's register is stored, not the group's. The same register reached twice
                // under one group name is listed once.
                if (!resultList.contains(stackReg)) {
                    resultList.add(stackReg);
                }
            }
        }

        // Child groups are searched after this group's own registers, and their registers are
        // keyed by the child's name.
        for (IRegisterGroup childGroup : group.listRegisterGroups()) {
            findRegisters(childGroup, stackFrame, result);
        }
    }

    @Override
    public void validate(IConnection context) throws DSException {
        // Reset on each call so names from an earlier validation are not kept.
        groupNames = new ArrayList<String>();

        List<Parameter> params = getParameters();
        
        coreRegisters = false;
        for (int i = 0; i < params.size(); i++) {
            // Lower-cased here because findRegisters compares against lower-cased group names.
            String parameter = params.get(i).getValue().toLowerCase();
            if (parameter.equalsIgnoreCase("-core-registers")) { //$NON-NLS-1$
                coreRegisters = true;
            } else {
                groupNames.add(parameter);
            }
        }
    }
}
