/*
 * Converts one OS record into a debugger record by wrapping the cell for each OS field and storing
 * it under that field's ID. It then answers cell lookups by the ID of the debugger field asked
 * for.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.IDataModelCellData;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelRecord;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.extension.datamodel.IDataModelField;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Strategy based adapter class to create an IDataModelRecord  type from an OS specific
 * IDataModelRecord type.
 * 
 *
 */
public class DataModelRecordAdapter implements IDataModelRecord 
{
    private final Map<String,IDataModelCellData> fields = new HashMap<String,IDataModelCellData>();
    
    public DataModelRecordAdapter(final com.belbelio.debug.extension.datamodel.IDataModelRecord record, 
                                  final List<IDataModelField> fields,
                                  final Map<String,IAddressSpace> spaceMap) throws DebugException 
    {
        for (final IDataModelField field : fields)
        {
            // Any DebugException raised while wrapping a cell escapes the constructor, so no
            // partial record is built.
            final com.belbelio.debug.extension.datamodel.IDataModelCellData osData = record.getCellData(field);
            
            final IDataModelCellData data = new DataModelCellDataAdapter(osData, spaceMap);

            // If two fields share an ID, the later field's cell replaces the earlier one.
            this.fields.put(field.getId(), data);
        }
    }
    
    @Override
    public IDataModelCellData getCellData(final com.belbelio.debug.core.interfaces.datamodel.IDataModelField field) 
    {
        if (field == null)
        {
            return null;
        }

        // A field whose ID was not in the OS field list also yields null.
        return this.fields.get(field.getID());
    }
}
