package com.belbelio.debug.extension.datamodel;

import com.belbelio.debug.extension.IAddress;

/**
 * An IDataModelCellData is the data associated with a cell (i.e. row, col) in a result table.
 */
public interface IDataModelCellData {
    /**
      * Returns the textual representation of this cell value.
      * 
      * @return a textual representation of the field value
      */
    String getText();

    /**
      * Returns the numeric representation of this cell value.
      * 
      * @return a numeric representation of the field value
      */
    Number getNumber();

    /**
      * Returns the address representation of this cell value.
      * 
      * @return an IAddress representation of the field value
      */
    IAddress getAddress();
}
