package com.belbelio.debug.core.interfaces.datamodel;

import java.util.List;

/**
 * Represents a single table within a data model.
 *
 */
public interface IDataModelTable
{
    /**
     * Get the ID for this table.
     *
     * @return the table's ID.
     */
    String getID();

    /**
     * Get the title for this table.
     *
     * @return the table's title.
     */
    String getTitle();

    /**
     * Get the description for this table, describing its intended contents.
     *
     * @return the table's description.
     */
    String getDescription();

    /**
     * Get the help text for this table.
     *
     * @return the table's help text.
     */
    String getHelp();

    /**
     * Get all of the fields within this table.
     *
     * @return an immutable list of all the fields within this table.
     */
    List<IDataModelField> getFields();
}
