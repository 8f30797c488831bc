/*
 * Serves OS data tables to the debugger. The constructor wraps the OS data model once in
 * structural adapters and builds a map from address-space prefix to the debugger's address spaces.
 * getRecords then reads the matching OS table's records on demand, through a session built over
 * the connection, and wraps each record. enableControl and disableControl flip a flag that
 * getRecords checks first, so records are read only while the control is enabled. A failure while
 * reading is reported as error content, thrown as a DebugException, or met by switching OS support
 * off and back on, depending on whether an OS abstraction exists and reports the OS as
 * initialised.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.debug.core.interfaces.datamodel.IDataTableContent;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.IDebugSession;
import com.belbelio.debug.os.extension.DebugSession;
import com.belbelio.debug.os.extension.JythonOsProvider;
import com.belbelio.debug.os.stopmode.OsEnabledSetting;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;
import com.belbelio.text.IFormattedMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.python.core.PyException;

/**
 * 
 * Implementation of the IDataModelControl interface.
 * 
 *
 */
public class DataModelControl implements IDataModelControl, IOSSubControl 
{
    /**
     * Holds zero or one adapted model; it is empty when the constructor is given no OS model.
     */
    private final List<IDataModel> models;
    /**
     * The unwrapped OS model, kept so getRecords can find OS tables by ID; it is null when models
     * is empty.
     */
    private final com.belbelio.debug.extension.datamodel.IDataModel osModel;
    private final Map<String,IAddressSpace> spaceMap;
    private final IConnection connection;
    private final IOSExtension extension;
    private final StopModeOSAbstraction osabs;
    private final DataModelLocaliser localiser;
    
    /**
     * Starts false, so getRecords returns empty content until enableControl is called.
     */
    private boolean enabled;

    public DataModelControl(final IConnection connection,
                            final IOSExtension extension,
                            final StopModeOSAbstraction osabs,
                            final com.belbelio.debug.extension.datamodel.IDataModel model,
                            final DataModelLocaliser localiser)
        throws DebugException
    {
        this.connection = connection;
        this.extension = extension;
        this.localiser = localiser;
        this.osabs = osabs;
        
     // Get address spaces
        Set<IAddressSpace> spaces = connection.getAddressFactory().getAddressSpaces();
        // If two spaces share a prefix, whichever one the set yields last replaces the earlier
        // one.
        Map<String,IAddressSpace> spaceMap = new HashMap<String,IAddressSpace>();
        for ( IAddressSpace space : spaces )
        {
            spaceMap.put(space.getAddressPrefix(), space);
        }
        // This single map is passed to every record adapter made in getRecords, where it
        // translates cell addresses.
        this.spaceMap = Collections.unmodifiableMap(spaceMap);
        
        if (model == null)
        {
            this.models = Collections.emptyList();
            this.osModel = null;
        }
        else
        {
            final IDataModel m = new DataModelAdapter(model, localiser);
            this.models = Collections.singletonList(m);
            this.osModel = model;
        }
    }

    @Override
    public void enableControl(final IExecutionContext targetExecContext) 
        throws DebugException 
    {
        this.enabled = true;
    }

    @Override
    public void disableControl(final IExecutionContext targetExecContext) 
        throws DebugException
    {
        this.enabled = false;
    }

    @Override
    public void cleanupControl(IExecutionContext targetExecContext) 
        throws DebugException 
    {
        // do nothing
    }

    @Override
    public List<IDataModel> getDataModels() 
    {
        return this.models;
    }


    @Override
    public IDataTableContent getRecords(final IExecutionContext execCtx, 
                                          final IDataModelTable table)
        throws DebugException
    {
    	if (!enabled) 
        {
            return new DataTableContent(Collections.<IDataModelRecord>emptyList());
        }
    	
    	// The core table's ID is the key back into the OS model. The adapters copy IDs unchanged,
    	// so a table obtained from getDataModels maps back to its source table.
    	final com.belbelio.debug.extension.datamodel.IDataModelTable osTable = this.osModel.getTable(table.getID());
    	
        // Construct an IDebugSession object as a view on the connection
    	final IDebugSession debugSession = new DebugSession(this.connection, execCtx);
        
        final List<IDataModelRecord> result = new ArrayList<IDataModelRecord>();
        try {  
	        for (com.belbelio.debug.extension.datamodel.IDataModelRecord record : osTable.getRecords(debugSession))
	        {
	            // The OS table's own field list decides which cells each wrapped record holds.
	            result.add(new DataModelRecordAdapter(record, osTable.getFields(), this.spaceMap));
	        }
        }
        catch (final DebugSessionException dse)
        {
        	// Without an OS abstraction, the failure is reported as error content holding the
        	// localised message rather than thrown.
        	if (osabs == null) 
        	{
        		return new DataTableContent(localiser.localise(dse).getLocalizedMessage());
        	}
        	
        	//  Pick a bare-metal execution context
        	final IExecutionContext ctx = osabs.pickABareMetalExecContext();
        	if (osabs.isOSInitialised(ctx))
        	{
        		return new DataTableContent(localiser.localise(dse).getLocalizedMessage());
        	}
        	else
        	{
        		// When the OS is not yet initialised, support is switched off and then back to its
        		// previous mode. Control then falls through and returns whatever records were
        		// collected before the failure.
        		final OsEnabledSetting.EnableMode prev = osabs.getEnableMode();
                osabs.setEnableMode(ctx, OsEnabledSetting.EnableMode.OFF); 
                osabs.setEnableMode(ctx, prev);
        	}
        }
        catch (final PyException pe)
        {
        	if (osabs == null) 
        	{
                // A Python error from the OS script is converted, tagged with the extension's ID,
                // localised and thrown, unlike the error content returned for a
                // DebugSessionException.
                final DebugSessionException dse = JythonOsProvider.convertPyException(pe, this.extension.getId());
                IFormattedMessage message = localiser.localise(dse).getFormattedMessage();
                throw new DebugException(message, dse);
        	}
        	
        	//  Pick a bare-metal execution context
        	final IExecutionContext ctx = osabs.pickABareMetalExecContext();
        	if (osabs.isOSInitialised(ctx))
        	{
                final DebugSessionException dse = JythonOsProvider.convertPyException(pe, this.extension.getId());
                IFormattedMessage message = localiser.localise(dse).getFormattedMessage();
                throw new DebugException(message, dse);
        	}
        	else
        	{
        		final OsEnabledSetting.EnableMode prev = osabs.getEnableMode();
                osabs.setEnableMode(ctx, OsEnabledSetting.EnableMode.OFF); 
                osabs.setEnableMode(ctx, prev);
        	}
        }

        return new DataTableContent(result);
    }
}
