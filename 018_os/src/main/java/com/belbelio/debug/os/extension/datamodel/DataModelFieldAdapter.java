/*
 * Copies an OS field's ID, title, description and display flags, localising the title and
 * description. It also maps the OS data type onto the debugger's coarser type plus a separate
 * number format.
 */
package com.belbelio.debug.os.extension.datamodel;

import com.belbelio.debug.core.interfaces.datamodel.DataType;
import com.belbelio.debug.core.interfaces.datamodel.Format;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelField;
import com.belbelio.text.Localiser;

/**
 * 
 * Strategy based adapter class to create an IDataModelField type from an OS specific
 * IDataModelField type.
 * 
 *
 */
public class DataModelFieldAdapter implements IDataModelField 
{
    private final String id;
    private final String title;
    private final String desc;
    private final boolean isPrimaryId;
    private final String linkedTableId;
    private final boolean visibleByDefault;
    private final boolean isHideable;
    /**
     * Kept in OS form; getDataType and getFormat each derive their answer from it on every call.
     */
    private final com.belbelio.debug.extension.datamodel.IDataModelField.DataType dataType;

    /**
     * Reads every property from the OS field once, so later changes to the OS field are not seen
     * through this adapter.
     */
    public DataModelFieldAdapter(final com.belbelio.debug.extension.datamodel.IDataModelField field, final Localiser localiser)
    {
        this.id = field.getId();
        this.title = localiser.localise(field.getTitle());
        this.desc = localiser.localise(field.getDescription());
        this.isPrimaryId = field.isPrimaryId();
        // Passed through without localising, since it names a table ID rather than display text.
        this.linkedTableId = field.getLinkedTableId();
        this.visibleByDefault = field.isVisibleByDefault();
        this.isHideable = field.isHideable();
        this.dataType = field.getDataType();
    }    
    
    @Override
    public String getID() 
    {
        return this.id;
    }

    @Override
    public String getTitle() 
    {
        return this.title;
    }

    @Override
    public String getDescription() 
    {
        return this.desc;
    }

    @Override
    public boolean isPrimaryID() 
    {
        return this.isPrimaryId;
    }

    /**
     * If this {@link IDataModelField} represents a field suitable for linking to another table within the same
     * {@link IDataModel}, return a ID of the destination {@link IDataModelTable} to look for records.
     * 
     * @return the ID of the table to find linked records or <code>null</code>.
     */
    
    @Override
    public String getLinkedTableID() 
    {
        return this.linkedTableId;
    }

    @Override
    public boolean isVisibleByDefault() 
    {
        return this.visibleByDefault;
    }

    @Override
    public boolean isHideable() 
    {
        return this.isHideable;
    }

    @Override
    public DataType getDataType() 
    {
        // All four numeric OS kinds collapse to NUMBER, and getFormat keeps the distinction. For
        // example, NUMBER_HEX gives NUMBER here and HEX there.
        switch (this.dataType)
        {
        case TEXT:
            return DataType.TEXT;
        case ADDRESS:
            return DataType.ADDRESS;
        case NUMBER_DEC:
        case NUMBER_HEX:
        case NUMBER_PER:
        case NUMBER_FLO:
            return DataType.NUMBER;
        }
        // Any OS type not listed above falls back to TEXT.
        return DataType.TEXT;
    }

    @Override
    public Format getFormat() 
    {
        switch (this.dataType)
        {
        case NUMBER_DEC:
            return Format.DECIMAL;
        case NUMBER_HEX:
            return Format.HEX;
        case NUMBER_PER:
            return Format.PERCENT;
        case NUMBER_FLO:
            return Format.FLOAT;
        // Text and address fields have no number format, so they reach the null return below.
        case ADDRESS:
            break;
        case TEXT:
            break;
        }

        return null;
    }

}
