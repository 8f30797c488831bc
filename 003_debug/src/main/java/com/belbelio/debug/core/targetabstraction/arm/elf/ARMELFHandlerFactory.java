/*
 * Plugs ARM ELF handling into the image framework by creating ELF image readers, an ELF image
 * writer, a symbol parser, and the ARMELFFile instances those readers open. registerSettings must
 * run before getImageReader for the strict-load setting to take effect; until then the field is
 * null and readers get non-strict loading. Settings are looked up in the shared registry first, so
 * a setting already registered under the same key is reused rather than added again.
 */
package com.belbelio.debug.core.targetabstraction.arm.elf;

import com.belbelio.debug.core.engine.image.imagewriter.ELFImageWriter;
import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.AllowDwarf4FormsSetting;
import com.belbelio.debug.core.imagereader.nelf.ELFFile;
import com.belbelio.debug.core.imagereader.nelf.ELFImageReader;
import com.belbelio.debug.core.imagereader.nelf.IELFFileFactory;
import com.belbelio.debug.core.imagereader.nelf.StrictElfLoadSetting;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.IImageHandlerFactory;
import com.belbelio.debug.core.interfaces.image.IImageReader;
import com.belbelio.debug.core.interfaces.image.IImageSectionRelocInformation;
import com.belbelio.debug.core.interfaces.image.IImageWriter;
import com.belbelio.debug.core.interfaces.image.ISymbolParser;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.image.ImageReaderIOException;
import com.belbelio.debug.core.interfaces.image.elf.IElfFile;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.settings.ISettingsRegistry;
import com.belbelio.debug.core.interfaces.settings.SettingKey;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ARMELFHandlerFactory implements IImageHandlerFactory, IELFFileFactory
{

// ========================================================================
// Data members
// ========================================================================
    
    protected StrictElfLoadSetting strictElfLoadSetting;
    /**
     * Created or looked up by registerSettings in the same way as the strict-load setting.
     */
    protected AllowDwarf4FormsSetting allowDwarf4FormsSetting;

// ========================================================================
// Methods
// ========================================================================
    
    @Override
    public IImageReader getImageReader( File file, ImageProperties imageProperties ) throws PropertyException, DebugException
    {
        // A null strictElfLoadSetting, meaning registerSettings has not run, falls back to false.
        return new ELFImageReader(file, this, imageProperties, strictElfLoadSetting != null ? strictElfLoadSetting.getValue() : false );
    }
    
    public String getDisplayName()
    {
        return Messages.DISPLAY_NAME_ELF.getLocalisedValue();
    }
    
    public String[] getExtensions()
    {
        // Files with the .elf or .axf extensions are offered to this factory.
        return new String[] { "elf", "axf" };
    }
    
    /**
     * The file counts as appropriate when it can be opened as an ARMELFFile; any exception from
     * that open reaches the caller instead of producing false.
     */
    public boolean isAppropriateFile( File file ) throws IOException, DebugException
    {
        ELFFile elfFile = null;
        
        try
        {
            // Null load offset and section information with warmup off open the file only to test
            // it.
            elfFile = this.getElfFile( file, null, null, false );
        }
        finally
        {
            // The probe file is closed on both the success and the failure path; a close failure
            // is swallowed so it cannot mask the original exception or turn a successful probe
            // into a failure.
            if (elfFile != null)
            {
                try
                {
                    elfFile.close();
                }
                catch (IOException e)
                {
                    // Intentionally ignore
                }
            }
        }

        // Success - no exception
        return true;
    }
    
    public IImageWriter getImageWriter()
    {
        // 40 is EM_ARM
        return new ELFImageWriter( false, 40 );
    }
    
    public ISymbolParser getSymbolParser() throws IOException, DebugException
    {
        return new ARMELFSymbolParser( this );
    }

// ========================================================================
// IELFFileFactory
// ========================================================================
    
    @Override
    public ELFFile getElfFile(File file, IAddress loadOffset, List<IImageSectionRelocInformation> sectionInformation, boolean warmup)
        throws DebugException
    {
        try
        {
            return new ARMELFFile(file, loadOffset, sectionInformation, warmup );
        }
        catch (IOException ex)
        {
            // Wrapped so this method declares only DebugException; openElfFile, by contrast, lets
            // IOException through.
            throw new ImageReaderIOException( ex );
        }
    }

    @Override
    public IElfFile openElfFile(File file, IAddress baseAddress, List<IImageSectionRelocInformation> rdiSections) throws DebugException, IOException
    {
        return new ARMELFFile( file, baseAddress, rdiSections );
    }
    
// ========================================================================
// Settings
// ========================================================================
    
    @Override
    public void registerSettings( ISettingsRegistry settingsRegistry ) throws DebugException
    {
        SettingKey<StrictElfLoadSetting> key = StrictElfLoadSetting.KEY;
        
        // If the key is absent a new setting is created and added to the root group; otherwise the
        // already registered instance is reused, so repeated calls never register the same key
        // twice.
        if( settingsRegistry.containsSetting( key ) == false )
        {
            strictElfLoadSetting = new StrictElfLoadSetting();
            settingsRegistry.getRootGroup().addChildSetting( strictElfLoadSetting );
        }
        else
        {
            strictElfLoadSetting = settingsRegistry.findSetting( key );
        }
        
        // Register the dwarf4 forms allowed setting
        
        // Check to see if the setting has already been registered with the settings registry
        if( settingsRegistry.containsSetting( AllowDwarf4FormsSetting.KEY ) == false )
        {
            allowDwarf4FormsSetting = new AllowDwarf4FormsSetting();
            settingsRegistry.getRootGroup().addChildSetting( allowDwarf4FormsSetting );
        }
        else
        {
            allowDwarf4FormsSetting = settingsRegistry.findSetting( AllowDwarf4FormsSetting.KEY );
        }
    }
}
