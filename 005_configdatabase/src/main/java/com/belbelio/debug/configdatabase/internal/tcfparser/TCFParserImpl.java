package com.belbelio.debug.configdatabase.internal.tcfparser;

import com.belbelio.debug.configdatabase.Messages;
import com.belbelio.debug.configdatabase.interfaces.ConfigDatabaseException;
import com.belbelio.debug.configdatabase.interfaces.IMemoryMap;
import com.belbelio.debug.configdatabase.interfaces.IRegisterList;
import com.belbelio.debug.core.interfaces.target.abstraction.IAddressSpace;
import com.belbelio.debug.logging.Context;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

import java.io.File;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXParseException;

/**
 * The TCF parser parses the given TCF to extract
 * review Interface specifications and data sheet information.
 */
public class TCFParserImpl
{
  private final static String SEPERATOR = ":";
  private static Log m_log = LogFactory.getLog(TCFParserImpl.class);

  private File boardDefinitionFile;
  private StateContext sc;
  private IRegisterList rl;
  private IMemoryMap mm;
  IAddressSpace preferredAddressSpace;

  /**
   * Constructs a parser without address spaces; only the package can create a TCF parserImpl this way.
   * @param boardDefFile
   */
  TCFParserImpl(File boardDefFile)
  {
    this(boardDefFile, Collections.<IAddressSpace> emptySet(), null);
  }

  /**
   * Constructs a parser with information about the core's address spaces
   * 
   * @param boardDefFile
   *          An xml file which describes extra details of the board
   * @param addressSpaces
   *          Address spaces provided by the core
   * @param addrPrefix
   *          Address prefix corresponding to an address space
   */
  public TCFParserImpl(File boardDefFile, @Nonnull Collection<IAddressSpace> addressSpaces, String addrPrefix)
  {
    boardDefinitionFile = boardDefFile;
    preferredAddressSpace = findSpaceForPrefix(addressSpaces, addrPrefix);
    sc = new StateContext(preferredAddressSpace);
  }

  /**
   * Finds the the address space that is to be associated with the peripherals
   * in the TCF.
   * 
   * @param addressSpaces
   * @param specifiedPrefix
   * @return the matching address space, or null if there is none
   */
  private IAddressSpace findSpaceForPrefix(Collection<IAddressSpace> addressSpaces, String specifiedPrefix)
  {
    // A null prefix or an empty set of spaces means no preferred space, and addresses fall back to
    // the ARM32 physical default.
    if ((null == specifiedPrefix) || addressSpaces.isEmpty())
      return null;

    else if (prefixIsValid(specifiedPrefix))
    {
      // Normalise the specified prefix, checking for the ':' character. If a prefix has chars preceding the ':' it
      // should be a space name.
      if (!specifiedPrefix.endsWith(SEPERATOR))
        specifiedPrefix += SEPERATOR;

      // Search for the address space with the matching prefix
      for (IAddressSpace space : addressSpaces)
      {
        if (space.getAddressPrefix().equals(specifiedPrefix))
        {
          return space;
        }
      }
      
      // A valid prefix with no matching space is only a warning, and null is still returned.
      m_log.warn(Messages.NO_MATCHING_ADDRESS_SPACE.format(specifiedPrefix));
    }
    return null;
  }

  /**
   * Checks for acceptable values for the prefix:
   * String.Empty || Upper-case alphanumeric characters optionally followed by a
   * colon character.
   *
   */
  private static final Pattern ADDRESS_SPACE_CHECKER = Pattern.compile("^(?:|[A-Z][A-Z0-9_]*:?)$");
  private boolean prefixIsValid(String prefix)
  {
    if (ADDRESS_SPACE_CHECKER.matcher(prefix).matches())
      return true;

    m_log.error(new ConfigDatabaseException(Messages.INVALID_ADDRESS_SPACE_PREFIX.format(prefix,
        this.boardDefinitionFile)));
    return false;
  }

  /**
   * Allows the memory map to be set before re-parsing allows
   * the regions to be combined.
   * @param map
   */
  public void setMemoryMap(IMemoryMap map)
  {
    // This replaces the whole context, so it resets the replaceable flag to false. Call it before
    // setPeripheralsAreReplaceable.
    sc = new StateContext(map, preferredAddressSpace);
  }
  
  /**
   * This parser can be used by multiple cores, so we need to tell it
   * whether it is ok for their peripherals to override ours (yes in the case of instantiations
   * but no for the instance-less templates).
   * 
   * @param replaceable
   */
  public void setPeripheralsAreReplaceable(boolean replaceable)
  {
    sc.setPeripheralsAreReplaceable(replaceable);
  }

  /**
   * Parses the TCF file in the constructor to fill in the Peripheral Register
   * list
   */
  public boolean parse()
  {
    // Each new handler pushes another InitialState onto this context's state stack.
    TCFHandler xmlHandler = new TCFHandler(sc);
    SAXParserFactory spf = XMLParserFactory.newInstance();

    boolean succesfullyParsed = false;

    try
    {
      SAXParser sp = spf.newSAXParser();
      sp.parse(boardDefinitionFile, xmlHandler);
      succesfullyParsed = true;
    }
    catch (SAXParseException e)
    {
        File erroredFile;

        // The raw system ID is used as the file path first. It is replaced only when it also
        // parses as a URI, so a failed conversion keeps the raw path.
        erroredFile = new File(e.getSystemId());
        try
        {
          erroredFile = new File(new URI(e.getSystemId()));
        }
        catch (Exception ex)
        { /* NOTE: This exception can be safely ignored because of the default value of 'errorFile' */
        }

        m_log.error(new ConfigDatabaseException(Messages.FAIL_TCF_PARSE.format(e.getLocalizedMessage())),
            new Context(erroredFile, e.getLineNumber(), null));
    }
    catch (Exception e)
    {
      m_log.warn(Messages.FAIL_TCF_PARSE.format(e.getLocalizedMessage()), e);
    }
    finally
    {
      // The results are captured even when parsing fails, so whatever was built before the error
      // is still returned by the getters.
      rl = sc.getRegisterList();
      mm = sc.getMemoryMap();
    }
    
    // True only when the parser finished without any exception.
    return succesfullyParsed;
  }
  
  public IRegisterList getRegisterList()
  {
    return rl;
  }

  IMemoryMap getMemoryMap()
  {
    return mm;
  }
}
