package com.belbelio.debug.extension.datamodel;

/**
  * An IDataModelField is a column in a table.
  */
public interface IDataModelField {
    /**
      * Returns this field's table-unique ID.
      * 
      * @return the field ID
      */
    String getId();

    /**
      * Returns the title for this field.
      * 
      * @return the field title
      */
    String getTitle();

    /**
      * Returns the description for this field.
      * 
      * @return the field description
      */
    String getDescription();

    /**
      * Returns true if the field holds a primary key.
      * 
      * @return true if this field holds a primary key
      */
    boolean isPrimaryId();

    /**
      * Returns the linked table ID for this field, or null if the field is not linked.
      * 
      * @return the linked table id, or null if not linked.
      */
    String getLinkedTableId();

    /**
      * Returns true if the field is visible by default in the table.
      * 
      * @return true if the field is visible by default in the table
      */
    boolean isVisibleByDefault();

    /**
      * Returns true if the field is allow to be hidden on the table.
      * 
      * @return true if the field can hidden on the table
      */
    boolean isHideable();

    /**
      * Returns the data type for  this field.
      * 
      * @return the data type
      */
    DataType getDataType();

    /**
     * Nothing checks that a cell's kind matches its field's data type. Field construction rejects
     * a null type, so every field has one of these. Reordering or adding constants changes
     * ordinal() and the order of values().
     */
    public enum DataType {
        TEXT, NUMBER_DEC, NUMBER_HEX, NUMBER_PER, NUMBER_FLO, ADDRESS
    }
}
