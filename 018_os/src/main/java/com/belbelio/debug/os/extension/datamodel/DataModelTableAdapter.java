package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.IDataModelField;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelTable;
import com.belbelio.text.Localiser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Strategy based adapter class to create an IDataModelTable type from an OS specific
 * IDataModelTable type.
 * 
 *
 */
public class DataModelTableAdapter implements IDataModelTable 
{
    private final String id;
    private final String title;
    private final String desc;
    private final String help;
    private final List<IDataModelField> fields;

    /**
     * Class constructor. Each table in the data model refers to a specific type of data available
     * from the operating system (e.g. a list of running threads, a list of files etc).
     * 
     * @param table The OS specific table input
     * @param localiser The localisation helper
     */
    public DataModelTableAdapter(final com.belbelio.debug.extension.datamodel.IDataModelTable table, final Localiser localiser) 
    {
        // The ID is kept unlocalised because DataModelControl passes it to the OS model's
        // getTable, so it must equal the OS table ID.
        this.id = table.getId();
        this.title = localiser.localise(table.getTitle());
        this.desc = localiser.localise(table.getDescription());
        this.help = localiser.localise(table.getHelp());

        // Fields need to be translated to the debugger fields
        final List<IDataModelField> modFields = new ArrayList<IDataModelField>();
        // Field order follows the OS table. Records are built from the OS fields and keyed by
        // their IDs, so the IDs exposed here are what getCellData looks up.
        for (final com.belbelio.debug.extension.datamodel.IDataModelField field : table.getFields())
        {
            modFields.add(new DataModelFieldAdapter(field, localiser));
        }
        // Built once, and read-only.
        this.fields = Collections.unmodifiableList(modFields);
    }
            
    /**
     * Returns the ID for this table.
     * 
     * @return the string identifying this table
     */
    
    public String getID()
    {
        return this.id;
    }
    
    /**
     * Returns a localized, short name for this table.
     * 
     * @return table title 
     */
    
    public String getTitle()
    {
        return this.title;
    }

    /**
     * Returns a localized, longer text description for this table
     * 
     * @return table description
     */
    
    public String getDescription()
    {
        return this.desc;
    }

    /**
     * Returns localized, help text explain the intent of this table, and possibly, how to make use of it.
     * 
     * @return table help
     */
    
    public String getHelp()
    {
        return this.help;
    }
    /**
     * Returns the fields in this table.
     * 
     * @return the data model table's fields.
     */
    
    public List<IDataModelField> getFields()
    {
        return this.fields;
    }
}
