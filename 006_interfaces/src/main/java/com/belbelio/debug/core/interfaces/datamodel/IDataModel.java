package com.belbelio.debug.core.interfaces.datamodel;

import java.util.List;

/**
 * Represents a data model, which is a way of organising and displaying data
 * related to a debug event, beyond the normal call stack, registers, etc.
 *
 */
public interface IDataModel
{
    /**
     * Get the ID for this data model.
     *
     * @return the data model's ID.
     */
    String getID();

    /**
     * Get the title for this data model.
     *
     * @return the data model's title.
     */
    String getTitle();

    /**
     * Get the description for this data model, describing its intended contents.
     *
     * @return the data model's description.
     */
    String getDescription();

    /**
     * Get the help text for this data model.
     *
     * @return the data model's help text.
     */
    String getHelp();

    /**
     * Get all of the tables within this data model.
     *
     * @return an immutable list of all the tables.
     */
    List<? extends IDataModelTable> getTables();

    /**
     * Get a specific table from this data model.
     *
     * @param id the ID for the table to get.
     *
     * @return the specified table from this data model, or null if there is no table with the specified ID.
     */
    IDataModelTable getTable(String id);
}
