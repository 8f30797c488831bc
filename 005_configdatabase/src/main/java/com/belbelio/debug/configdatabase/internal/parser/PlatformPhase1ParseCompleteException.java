package com.belbelio.debug.configdatabase.internal.parser;

import com.belbelio.util.Tuple;

/**
 * Signals that phase 1 parsing is complete, carrying the schema version and the document type found.
 * 
 */
class PlatformPhase1ParseCompleteException extends Exception
{

	/**
	 * Both fields are set only in the constructor.
	 */
	private Tuple<Integer,Integer> version;
	private PlatformPhase1Parser.DocumentType type;
	
	/**
	 * Constructor, document version and the type of document to be used
	 * 
	 * @param schemaVersion
	 * @param type
	 */
	public PlatformPhase1ParseCompleteException(Tuple<Integer,Integer> schemaVersion, PlatformPhase1Parser.DocumentType type)
	{
		// The exception message is the localised SCHEMA_VERSION text, with the version tuple as
		// its only argument.
		super(Messages.SCHEMA_VERSION.getLocalisedValue(schemaVersion));
		this.version = schemaVersion;
		this.type = type;
	}
	
	/**
	 * Returns the schema version of the parsed document.
	 * 
	 * @return
	 */
	public Tuple<Integer,Integer> getSchemaVersion()
	{
		return version;
	}
	
	
	/**
	 * Returns the document type parsed.
	 * 
	 * @return
	 */
	public PlatformPhase1Parser.DocumentType getDocumentType()
	{
		return type;
	}
}
