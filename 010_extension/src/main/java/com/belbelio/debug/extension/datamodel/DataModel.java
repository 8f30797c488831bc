/*
 * Holds a fixed set of tables under an ID and a title, both given at construction; callers read
 * the list through getTables or find one table by ID through getTable.
 */
package com.belbelio.debug.extension.datamodel;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A DataModel is a collection of tables within a namespace, controlled by an extension.
 */
public class DataModel implements IDataModel {
    private final String id;
    private final String title;
    private final String description;
    private final String help;
    private final List<IDataModelTable> tables;

    public DataModel(String dataModelId, String title, String description, String help, IDataModelTable... tables) {
        if (dataModelId == null)
            throw new NullPointerException("id can't be null");
        if (title == null)
            throw new NullPointerException("title can't be null");

        this.id = dataModelId;
        this.title = title;
        this.description = description;
        this.help = help;
        // Cloning the varargs array keeps later changes to the caller's array out of the model,
        // and a null array becomes an empty list, so the tables field is never null.
        this.tables = (tables != null) ? Arrays.asList(tables.clone()) : Collections.emptyList();
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    @Override
    public String getHelp() {
        return this.help;
    }

    @Override
    public List<IDataModelTable> getTables() {
        return Collections.unmodifiableList(this.tables);
    }

    @Override
    public IDataModelTable getTable(String tableId) {
        // The search is linear: null entries are skipped, the first table with a matching ID wins
        // if IDs repeat, and a null or unknown tableId returns null.
        for (IDataModelTable table : this.tables) {
            if ((table != null) && table.getId().equals(tableId)) {
                return table;
            }
        }
        return null;
    }
}
