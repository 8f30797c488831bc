package com.belbelio.debug.interpreters;

import com.belbelio.text.IFormattedMessage;

import java.util.Date;

/**
 * Interface to return product version from given user module.
 */
public interface IProductVersion {

    /**
     * @return formatted message from given event produce by module
     */
    public IFormattedMessage getMessage();

    /**
     * @return build date
     */
    public Date getDate();
}
