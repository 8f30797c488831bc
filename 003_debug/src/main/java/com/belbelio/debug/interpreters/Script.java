package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.interpreter.IScript;
import com.belbelio.debug.core.interfaces.interpreter.IScriptEnvironment;
import com.belbelio.io.Files;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.LinkedList;
import java.util.List;

/**
 * Represents a script in the interpreter.
 */
public class Script implements IScript
{
    /** An optional file reference for the script. */
    private final File file;
    /** The lines of the script. */
    private final List<String> lines;  
    /** The script's environment. */
    private final ScriptEnvironment env;
    /** Flag to denote whether this is an internal script or not. */
    private final boolean internal;

    /**
     * Constructor, reading the contents of the named file into the new script
     * instance.
     * 
     * @param file the name of the script file
     * @param internal true if this is an internal script
     */
    public Script(File file, boolean internal) throws DebugException, IOException
    {
    	this.internal = internal;

        this.file = file;
        this.env = new ScriptEnvironment();
        
        this.lines = new LinkedList<String>();
        // Fails before any bytes are read, so a missing or unreadable file never yields an empty
        // script.
        if (!file.exists() || !file.canRead())
        {
        	throw new DebugException(com.belbelio.debug.core.engine.Messages.UNABLE_TO_READ_SCRIPT.format(file.getName()));
        }

        // Needs to be read with a specific encoding otherwise characters with the top bit set
        // will not read properly.
        String[] encodings = new String[] { Charset.defaultCharset().name(), "UTF-8", "ISO-8859-1" };

        // Load 3 bytes of the file to determine its encoding.
        byte[] bytes = new byte[3];
        // read returns -1 for an empty file and may return fewer than 3 bytes, so every byte order
        // mark check below tests the length first.
        int length = 0;
        final FileInputStream fis = new FileInputStream(file);
        try
        {
	        length = fis.read(bytes);
	        
        }
        finally
        {
        	fis.close();
        }
        
        // A UTF-8 mark starts with 0xEF, so at most one of the three checks below can match.
        int bytesToSkip = 0;

        // Check for UTF-8 encoding
        if (length >= 3 &&
            bytes[0] == (byte) 0xEF &&
            bytes[1] == (byte) 0xBB &&
            bytes[2] == (byte) 0xBF)
        {
            // A byte order mark fixes the encoding to that one alone. Its bytes are stripped so
            // they do not appear as a leading character on line 1.
            encodings = new String [] { "UTF-8" };
            bytesToSkip = 3;
        }

        // Check for UTF-16 BE
        if (length >= 2 &&
            bytes[0] == (byte) 0xFE &&
            bytes[1] == (byte) 0xFF)
        {
            encodings = new String [] { "UTF-16BE" };
            bytesToSkip = 2;
        }

        // Check for UTF-16 LE
        if (length >= 2 &&
            bytes[0] == (byte) 0xFF &&
            bytes[1] == (byte) 0xFE)
        {
            encodings = new String [] { "UTF-16LE" };
            bytesToSkip = 2;
        }
        
        String contents = null;

        final byte[] originalFileContents = Files.getContent(file);
        
        // Without a mark, the candidates are tried in order: default charset, UTF-8, ISO-8859-1.
        // The first that decodes strictly wins. ISO-8859-1 maps every byte, so the loop ends with
        // contents set unless a mark narrowed the list.
        for (final String encoding : encodings)
        {
            // CharacterCodingException is an IOException. Catching it moves on to the next
            // candidate encoding.
            try
            {
            	final CharsetDecoder cd = Charset.forName(encoding).newDecoder()
            			.onMalformedInput(CodingErrorAction.REPORT)
            			.onUnmappableCharacter(CodingErrorAction.REPORT);
            	
            	byte[] fileContents = originalFileContents;
            	// The mark is stripped from a copy. originalFileContents stays whole for the
            	// fallback decode below.
            	if (bytesToSkip > 0)
            	{
            		final byte[] newFileContents = new byte[originalFileContents.length - bytesToSkip];
            		System.arraycopy(originalFileContents, bytesToSkip, newFileContents, 0, newFileContents.length);
            		fileContents = newFileContents;
            	}
            	final CharBuffer cb = cd.decode(ByteBuffer.wrap(fileContents));
            	contents = cb.toString();
            }
            catch (IOException ex)
            {
                /* don't do anything */
            }

            if (contents != null)
                break;
        }
        
        // The fallback replaces bad sequences instead of failing, so undecodable bytes never stop
        // the script loading.
        if (contents == null)
        {
        	final CharsetDecoder cd = Charset.defaultCharset().newDecoder()
        			.onMalformedInput(CodingErrorAction.REPLACE)
        			.onUnmappableCharacter(CodingErrorAction.REPLACE);
        	contents = cd.decode(ByteBuffer.wrap(originalFileContents)).toString();
        }

    	// readLine splits on \n, \r or \r\n and drops the terminators. A trailing terminator adds
    	// no empty last line, and empty contents give zero lines.
    	final StringReader reader = new StringReader(contents);

        final BufferedReader bufReader = new BufferedReader(reader);

        // A StringReader does no real I/O, so the catch below only covers a defect.
        try
        {

        	String line = bufReader.readLine();
	
	        while (line != null)
	        {
	            lines.add(line);
	            
	            line = bufReader.readLine();
	        }
        }
        catch (IOException ex)
        {
        	/*
        	 * Exception here indicates an underlying defect in the implementation
        	 * so wrap in runtime exception
        	 */
        	throw new RuntimeException(ex);
        }
    }

    /**
     * Constructor, creating the new script with the supplied lines.
     * 
     * @param lines the lines of the script
     */
    public Script(List<String> lines, boolean internal)
    {
    	this.internal = internal;
        // The list is stored as given, so later changes by the caller show in the script.
        this.lines = lines;
        this.file = null;
        this.env = new ScriptEnvironment();
    }
    
    @Override
    public File getFile()
    {
        return file;
    }

    @Override
    public int getNumberOfLines()
    {
        return lines.size();
    }

    @Override
    public String getLine(final int line)
    {
        // Line numbers are 1-based. Line 0 or a line past the end throws
        // IndexOutOfBoundsException.
        return lines.get(line - 1);
    }

    @Override
    public IScriptEnvironment getEnivronment()
    {
        return env;
    }
    
    /**
     * tear down the script environment.
     * @throws DebugException if environment could not be torn down
     */
    public void tearDown() throws DebugException
    {
    	env.tearDown();
    }
    
    /**
     * @return true if the script is an internal script
     */
    public boolean isInternal()
    {
    	return internal;
    }    
}
