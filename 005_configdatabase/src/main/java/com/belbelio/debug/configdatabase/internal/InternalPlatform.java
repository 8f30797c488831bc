/*
 * Extends the public platform description with this package's own view of a platform. It adds
 * mutators for the checksum, project and connection types, platform type, internal name, input
 * files, project extensions, taxonomy ID and image, and readers for memory maps, registers, the
 * parser hash, the parser log and the core factory.
 */
package com.belbelio.debug.configdatabase.internal;

import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IPlatform;
import com.belbelio.debug.configdatabase.interfaces.IProjectType;
import com.belbelio.debug.configdatabase.interfaces.IRegister;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.configdatabase.internal.coreparser.CoreFactory;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.util.List;

/**
 * Internal interface of all information describing a platform.
 */
public interface InternalPlatform extends IPlatform 
{	
	public void setChecksum(BigInteger checksum);

	public void addProjectType(String projectname, IProjectType ptEntry);

	public void setPlatformType (TypeID type);

	public void addConnectionType(ConnectionType type);

	public void setParserHash(int parserHash);
		
	public int getParserHash();

	/**
	 * Several readers declare ConfigDatabaseException, so callers must handle failure when reading
	 * memory maps, registers or the checksum.
	 */
	public Iterable<String> getMemoryMaps() throws ConfigDatabaseException;

	public IMemoryMap getMemoryMap(String id) throws ConfigDatabaseException;

	public IRegisterList getRegisterList() throws ConfigDatabaseException;

	public List<IRegister> getRegisters() throws ConfigDatabaseException;

	public void setInternalName(String name);

	public String getParserLog();

	public BigInteger getChecksum() throws ConfigDatabaseException;

	public void setInputFile(File file, boolean isCurvedData);

	public void addProjectExtension(File file);

	public CoreFactory getCoreFactory();

	public void setTaxonomyId(String taxonomyId);

	public void setImage(URL imageUrl);
}
