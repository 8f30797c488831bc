package com.belbelio.debug.core.imagereader.motorola32;

import com.belbelio.debug.core.engine.image.imagewriter.Motorola32ImageWriter;
import com.belbelio.debug.core.imagereader.AbstractHexParser;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.asciihex.HexImageHandlerFactory;
import com.belbelio.debug.core.imagereader.asciihex.HexImageReader;
import com.belbelio.debug.core.imagereader.asciihex.HexImageSymbolParser;
import com.belbelio.debug.core.imagereader.asciihex.RecordParseException;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageHandlerFactory;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

/**
 * The Factory which defines the methods needed to read Motorola 32 images.
 */
public class Motorola32ImageReaderFactory implements IImageHandlerFactory, HexImageHandlerFactory {

  /**
   * Display name comes from the localised messages, so it follows the user's locale.
   */
  public String getDisplayName() {
    return Messages.MOTOROLA_DISPLAY_NAME.getLocalisedValue();
  }

  /**
   * Only the m32 extension is listed; matching by content is done separately in isAppropriateFile.
   */
  public String[] getExtensions() {
    return new String[] { "m32" }; //$NON-NLS-1$
  }

  /**
   * Returns an IImageReader instance for parsing a Motorola 32 file.
   * @param file Image to read
   * @param props ImageProperties to use.
   */
  @Override
  public IImageReader getImageReader(File file, ImageProperties props) throws PropertyException, DebugException {
    // The base address property becomes the parser's load offset, which the parser adds to every
    // data record address.
    IAddress loadOffset = props.getProperty(ImageProperties.BASE_ADDRESS);

    return new HexImageReader(new Motorola32Parser(loadOffset), file, props);
  }

  @Override
  public IImageWriter getImageWriter() {
    return new Motorola32ImageWriter();
  }

  /**
   * Only the first line is checked. An empty file gives false, a first line that fails record
   * parsing (bad start, type, length or checksum) gives false, and I/O errors propagate. Later
   * lines are not examined here.
   */
  @Override
  /**
   * Function which determines if the file contains Motorola 32 or not.
   * <p>
   * It determines the file content by parsing the first line of a text file to see if it matches Motorola record pattern.
   * </p>
   * @param pFile File to examine.
   * @return <code>true</code> if this is a Motorola file.
   */
  public boolean isAppropriateFile(File pFile) throws IOException {
    BufferedReader is = null;
    try {
      is = new BufferedReader(new FileReader(pFile));
      String line = is.readLine();
      if (line == null) {
        return false;
      }

      Motorola32Record record = new Motorola32Record();
      record.parseRecord(line);
    } catch (RecordParseException e) {
      return false;
    } finally {
      // The reader is closed on every path, including the early returns.
      if (is != null) {
        is.close();
      }
    }

    return true;
  }

  @Override
  public ISymbolParser getSymbolParser() throws IOException, DebugException {
    // This factory is passed in as the HexImageHandlerFactory, the source of parsers through
    // getParser.
    return new HexImageSymbolParser(this);
  }

  @Override
  public AbstractHexParser getParser(IAddress loadAddress) throws DebugException {
    return new Motorola32Parser(loadAddress);
  }

  /**
   * A Motorola file is never ELF, so this always throws ImageReaderException naming the file.
   */
  @Override
  public IElfFile openElfFile(File pFile, IAddress baseAddress, List<IImageSectionRelocInformation> relocInfo) throws DebugException, IOException {
    throw new ImageReaderException(Messages.NOT_ELF_FILE.format(pFile.getAbsoluteFile()));
  }

  /**
   * This format has no settings to register.
   */
  @Override
  public void registerSettings(ISettingsRegistry settingsRegistry) throws DebugException {
  }
}
