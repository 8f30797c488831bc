/*
 * Implements a command that prints the modules listed by the connection's OS module control as a
 * table of load address, name, a yes/no column taken from isLoaded, and local file path. validate
 * accepts at most one parameter, which must be "-s", and records it in the displaySections field.
 * execute reads that field, so section rows appear only on an instance whose validate has set it.
 * The whole table is then added as one unlocalised info message after a "modules loaded" line.
 */
package com.belbelio.debug.interpreter.ds.commands.info;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.interpreter.ICommandResult;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModule;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSModuleControl;
import com.belbelio.debug.interpreter.ds.DSException;
import com.belbelio.debug.interpreter.ds.DSInternalState;
import com.belbelio.debug.interpreter.ds.Messages;
import com.belbelio.debug.interpreter.ds.commands.AbstractDSCommand;
import com.belbelio.debug.interpreter.ds.commands.TableRenderer;
import com.belbelio.debug.interpreter.ds.commands.factory.ICommandHandle;
import com.belbelio.debug.interpreter.ds.parser.Parameter;
import com.belbelio.debug.interpreter.ds.parser.ParsedCommand;
import com.belbelio.debug.logging.log4j.UnlocalisedMessage;

import java.util.List;
import java.util.Map;

/**
 * Print out a list of recognised loaded execution context modules.
 */
public class InfoOSModulesCommand extends AbstractDSCommand
{
    /**
     * Set only by validate when the single parameter is "-s"; while false, execute prints no
     * section rows.
     */
    private boolean displaySections = false;

    public InfoOSModulesCommand(ParsedCommand pe, ICommandHandle handle)
    {
        super(pe, handle);
    }

    @Override
    public ICommandResult execute(IConnection connection, IExecutionContext execContext, DSInternalState state)
            throws DebugException
    {
        ICommandResult result = getCommandResult();
        IOSModuleControl osModuleControl = connection.getOSModuleControl();
        List<IOSModule> modules = osModuleControl.listObjects();
        TableRenderer render = new TableRenderer(new String[] {Messages.INFO_OS_MODULES_HEADER_LOAD_ADDRESS.getLocalisedValue(),
                Messages.INFO_OS_MODULES_HEADER_NAME.getLocalisedValue(),
                Messages.INFO_OS_MODULES_HEADER_SYMS_READ.getLocalisedValue(),
                Messages.INFO_OS_MODULES_HEADER_FILE.getLocalisedValue()});
        // The "modules loaded" heading is added only when the list is non-empty; otherwise the
        // table holds just the headers and a no-modules row.
        if (modules.size() > 0)
        {
            result.addInfo(Messages.MODULES_LOADED_MSG.format());
            for (final IOSModule module : modules)
            {
                String loaded;
                if (module.isLoaded())
                {
                    loaded = Messages.YES.getLocalisedValue();
                }
                else
                {
                    loaded = Messages.NO.getLocalisedValue();
                }
                // A module without a local path still gets a row, with an empty file column
                // instead of a null.
                String fileStr = "";
                IPathString file = module.getLocalPathName();
                if (file != null)
                {
                    fileStr = file.toString();
                }
                // Cell values must follow the header order given to the TableRenderer: address,
                // name, loaded flag, file.
                render.addRow(module.getBaseAddress().toString(), module.getName(), loaded, fileStr);
                if (displaySections)
                {
                    // Each section becomes a free-form row under its module, for example one row
                    // per entry of a module with two sections, giving three rows in total.
                    for (Map.Entry<String, IAddress> section : module.getSections().entrySet())
                    {
                        render.addUnformatedRow(Messages.INFO_OS_MODULES_SECTION_ROW
                                .format(section.getKey(), section.getValue()));
                    }
                }
            }
        }
        else
        {
            render.addUnformatedRow(Messages.INFO_OS_MODULES_NO_MODULES.format());
        }
        // The rendered table goes out as one unlocalised message, since the header texts were
        // already localised when the renderer was built.
        result.addInfo(new UnlocalisedMessage(render.toString()));
        return result;
    }

    @Override
    protected void validate(IConnection context) throws DSException
    {
        // Two or more parameters fail at once, even if one of them is "-s".
        if (getParameters().size() > 1)
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_PARAMETERS);
        }
        else if (getParameters().size() == 1)
        {
            // Matching is exact and case-sensitive, so "-S" or "--s" reaches the unknown-parameter
            // error, which quotes the rejected value.
            if (getParameters().get(0).getValue().equals("-s"))
            {
                displaySections = true;
            }
            else
            {
                throw new DSException(Messages.UNKNOWN_PARAMETER.format(getParameters().get(0).getValue()));
            }
        }
        // Options are checked after parameters, so a bad parameter is reported ahead of any
        // option.
        if (!getOptions().isEmpty())
        {
            throw new DSException(Messages.MULTIPLE_UNSUPPORTED_FLAGS);
        }
    }
}
