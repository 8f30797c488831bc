/*
 * System-on-chip taxonomy entry that gives its cores as SoC.SocCore values, either all together or
 * by core id.
 */
package com.belbelio.debug.configdatabase.interfaces;

import com.belbelio.debug.configdatabase.internal.socparser.SoC;

import java.util.Collection;

public interface ISoC extends ITaxonomy
{
    String getName();
    Collection<SoC.SocCore> getSocCores() throws ConfigDatabaseException;
    
    SoC.SocCore getSocCore(String socCoreID) throws ConfigDatabaseException;

}
