package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.IDataModel;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.text.Localiser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Strategy based adapter class to create an IDataModel type from an OS specific
 * IDataModel type.
 * 
 *
 */
public class DataModelAdapter implements IDataModel
{
    private final String id;
    private final String title;
    private final String desc;
    private final String help;
    private final List<IDataModelTable> tables;
    
    /**
     * 
     * Class constructor as we first need to get the OS strings, then localise those strings
     * 
     * @param model An OS specific data model
     * @param localiser The localisation helper
     */
    public DataModelAdapter(final com.belbelio.debug.extension.datamodel.IDataModel model, final Localiser localiser) 
    {
        this.id = model.getId();
        this.title = localiser.localise(model.getTitle());
        this.desc = localiser.localise(model.getDescription());
        this.help = localiser.localise(model.getHelp());
        
        
        // Tables are adapted once, here, in the OS model's order, and exposed as a read-only list.
        // Later changes to the OS model's tables are not seen by getTables or getTable.
        final List<IDataModelTable> modTables = new ArrayList<IDataModelTable>();
        for (com.belbelio.debug.extension.datamodel.IDataModelTable osTable : model.getTables())
        {
            modTables.add(new DataModelTableAdapter(osTable, localiser));
        }
        this.tables = Collections.unmodifiableList(modTables);    
    }

    @Override
    public String getID() 
    {
        return id;
    }

    @Override
    public String getTitle() 
    {
        return title;
    }

    @Override
    public String getDescription() 
    {
        return desc;
    }

    @Override
    public String getHelp() 
    {
        return help;
    }

    @Override
    public List<IDataModelTable> getTables() 
    {
        return tables;
    }

	@Override
	public IDataModelTable getTable(String tableId) {
		
        // Linear search by exact ID that returns the first match, or null if no table has that ID.
        // A null tableId throws only when there is at least one table.
        for (final IDataModelTable table : this.tables)
        {
            if (tableId.equals(table.getID()))
            {
                return table;
            }
        }
        return null;		
	}
}
