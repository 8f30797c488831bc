/*
 * Implements 'info capabilities': it prints the connection's capability tree as indented text in a
 * single info message. The root node itself is not printed; its children start at indent 0.
 * Interior nodes print their name and then recurse one level deeper. Leaf nodes print "name=value
 * [description]" only when they are marked user-visible.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilitiesTree;
import com.belbelio.debug.core.interfaces.target.capabilities.ICapabilityNode;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;
import com.belbelio.util.Platform;

/**
 * Implementation of the 'info capabilities' command.
 */
public class InfoCapabilitiesCommand extends AbstractDSCommand {

    /**
     * Constructor.
     * 
     * @param pc The parsed version of the command we're keeping.
     * @param handle The command handle 
     */
    public InfoCapabilitiesCommand(ParsedCommand pc, ICommandHandle handle) {
        super(pc, handle);
    }

    /**
     * The whole tree is built into one string, so the result holds a single info message, not one
     * per node.
     */
    @Override
    public ICommandResult execute(IConnection context, IExecutionContext execContext, DSInternalState state) throws DebugException {
        ICommandResult result = getCommandResult();
        ICapabilitiesTree capabilities = context.getCapabilities();
        final StringBuilder builder = new StringBuilder();
        for (ICapabilityNode<?> capability: capabilities.getRoot().getChildren()) {
            printCapability(builder, 0, capability);
        }
        result.addInfo(new UnlocalisedMessage(builder.toString()));
        
        return result;
    }
    
    /**
     * An interior node's name is printed even if none of its leaves is user-visible.
     */
    private void printCapability(StringBuilder builder, int indent, ICapabilityNode<?> capabilityNode) {

        if (!capabilityNode.isLeaf()) {
            indent(builder, indent);
            builder.append(capabilityNode.getName() + Platform.LS);

            for (ICapabilityNode<?> childNode: capabilityNode.getChildren()) {
                printCapability(builder, indent+1, childNode);
            }
        } else if (capabilityNode.isUserVisible()) {
            indent(builder, indent);
            builder.append(capabilityNode.getName() + "=" + capabilityNode.getValue() + "  [" + capabilityNode.getDescription() + "]" + Platform.LS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
    }

    /**
     * Two spaces per level; a leaf at depth 2 is therefore indented by four spaces.
     */
    private void indent(final StringBuilder builder, int indent) {
        for (int it = 0; it < indent; it++) {
            builder.append("  "); //$NON-NLS-1$
        }
    }
}
