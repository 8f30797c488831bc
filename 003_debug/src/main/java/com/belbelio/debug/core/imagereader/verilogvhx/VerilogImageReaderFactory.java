/*
 * Plugs Verilog hex images (extension vhx) into the image-handler framework: it names the format,
 * detects it, and builds readers, writers and symbol parsers around a VerilogParser. Detection
 * opens the file and tests whether its first line parses as a VerilogRecord. Both the reader and
 * getParser hand the load address to VerilogParser, which adds it to each data record's address.
 * Requests to open the file as ELF are refused with an ImageReaderException.
 */
package com.belbelio.debug.core.imagereader.verilogvhx;

import com.belbelio.debug.core.engine.image.imagewriter.VerilogImageWriter;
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
 * A factory for creating an ImageReader.
 */
public class VerilogImageReaderFactory implements IImageHandlerFactory, HexImageHandlerFactory {

  public String getDisplayName() {
    return Messages.VERILOG_DISPLAY_NAME.getLocalisedValue();
  }

  public String[] getExtensions() {
    String vhxExtension = "vhx"; //$NON-NLS-1$

    return new String[] { vhxExtension };
  }

  public IImageReader getImageReader(File file, ImageProperties imageProperties)
      throws PropertyException, DebugException {
    // The image's base address becomes the parser's load offset, which VerilogParser adds to the
    // running address of each hex data record.
    IAddress loadAddress = imageProperties.getProperty(ImageProperties.BASE_ADDRESS);

    return new HexImageReader(new VerilogParser(loadAddress), file, imageProperties);
  }

  // determine if the file follows the verilog format
  // $readmem will load hex image that has the format "@xxxxxxxx"
  public boolean isAppropriateFile(File file) throws IOException {

    BufferedReader is = null;
    try {
      is = new BufferedReader(new FileReader(file));

      // if the first line parses as a verilog record then it may be a verilog image
      String line = is.readLine();
      // An empty file has no first line and is rejected.
      if (line == null) {
        return false;
      }
      VerilogRecord record = new VerilogRecord();
      // Per VerilogRecord.parseRecord, a line starting with '@' needs at least nine characters,
      // and any other line needs an even length of at least two. The line is tested as read,
      // without the comment and whitespace stripping that VerilogParser applies.
      record.parseRecord(line);
    } catch (RecordParseException e) {
      // Only a parse failure means the file is not Verilog; an IOException from opening or reading
      // the file propagates to the caller.
      return false;
    } finally {
      // Closing in finally releases the file on every path, including the early returns.
      if (is != null) {
        is.close();
      }
    }

    return true;
  }

  public IImageWriter getImageWriter() {
    return new VerilogImageWriter();
  }

  public ISymbolParser getSymbolParser() throws IOException, DebugException {
    return new HexImageSymbolParser(this);
  }

  public AbstractHexParser getParser(IAddress loadAddress) throws DebugException {
    return new VerilogParser(loadAddress);
  }

  public IElfFile openElfFile(File file, IAddress address,
      List<IImageSectionRelocInformation> sections) throws DebugException, IOException {
    // verilog vhx file can not be used as ELF file
    throw new ImageReaderException(Messages.NOT_ELF_FILE.format(file.getAbsoluteFile()));
  }

  public void registerSettings(ISettingsRegistry settingsRegistry) throws DebugException {
  }
}
