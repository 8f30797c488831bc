package com.belbelio.debug.extension.datamodel;

import java.util.List;

/**
  * The IDataModel is a collection of tables within a namespace, controlled by an extension.
  */
public interface IDataModel {
    /**
      * Returns this data model's ID.
      * 
      * @return the data model ID
      */
    String getId();

    /**
      * Returns the title for the data model.
      * 
      * @return the data model title
      */
    String getTitle();

    /**
      * Returns the description for the data model.
      * 
      * @return the data model description
      */
    String getDescription();

    /**
      * Returns the help for the data model.
      * 
      * @return the help
      */
    String getHelp();

    /**
      * Returns the table instances in this namespace.
      * 
      * @return a list of IDataModelTables
      */
    List<IDataModelTable> getTables();

    /**
      * Returns the table with the given table ID.
      * 
      * @return the IDataModelTable, or null if no such table exists in the namespace
      */
    IDataModelTable getTable(String tableId);
}
