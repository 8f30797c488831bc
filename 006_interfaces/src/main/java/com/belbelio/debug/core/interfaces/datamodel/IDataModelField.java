package com.belbelio.debug.core.interfaces.datamodel;

/**
 * A field within a data model table.
 *
 */
public interface IDataModelField
{
    /**
     * Get the ID for this field.
     *
     * @return the field's ID.
     */
    String getID();

    /**
     * Get the title for this field.
     *
     * @return the field's title.
     */
    String getTitle();

    /**
     * Get the description for this field.
     *
     * @return the field's description.
     */
    String getDescription();

    /**
     * Get whether this field is the primary field within its table.
     *
     * @return true if the field is the table's primary field, false if not.
     */
    boolean isPrimaryID();

    /**
     * Get the table that this table links to.
     *
     * @return the ID of the table that this table links to, or null if it does not link to another table.
     */
    String getLinkedTableID();

    /**
     * Get whether this field should be visible by default.
     *
     * @return true if this field should be shown by default, false if not.
     */
    boolean isVisibleByDefault();

    /**
     * Get whether this field may be hidden.
     *
     * @return true if this field may be hidden, false if not.
     */
    boolean isHideable();

    /**
     * Get the data type for this field.
     *
     * @return the data type for this field.
     */
    DataType getDataType();

    /**
     * Get the format in which this field should be displayed.
     *
     * @return the format in which this field should be displayed.
     */
    Format getFormat();
}
