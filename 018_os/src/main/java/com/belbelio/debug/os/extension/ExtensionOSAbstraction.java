/*
 * Adapts a loaded OS provider to the stop-mode OS abstraction. The constructor loads the provider
 * for the extension and builds a localiser from the provider's class. getTargetAccessShim installs
 * the shim that createControls later reads, and createControls pairs that shim's execution context
 * support with a new data model control that destroyControls clears. Symbol detection and
 * initialisation checks wrap the context in a DebugSession, ask the provider, and turn any
 * DebugSessionException into a localised DebugException.
 */
package com.belbelio.debug.os.extension;

import com.belbelio.debug.configdatabase.interfaces.IOSExtension;
import com.belbelio.debug.core.engine.symbols.ScopedSymbolContext;
import com.belbelio.debug.core.engine.symbols.filters.SymbolFilterFactory;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.datamodel.IDataModelControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.debug.core.interfaces.stack.IStackFrameDecoder;
import com.belbelio.debug.core.interfaces.symbols.IImageSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.target.connection.ITargetConnection;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOSSubControl;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IOperatingSystemAbstraction;
import com.belbelio.debug.extension.DebugSessionException;
import com.belbelio.debug.extension.os.IOSProvider;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;
import com.belbelio.debug.os.extension.context.ExtensionOSContextRegister;
import com.belbelio.debug.os.extension.datamodel.DataModelControl;
import com.belbelio.debug.os.extension.datamodel.DataModelLocaliser;
import com.belbelio.debug.os.stopmode.OsEnabledSetting;
import com.belbelio.debug.os.stopmode.StopModeOSAbstraction;

import java.util.ArrayList;
import java.util.List;

public class ExtensionOSAbstraction extends StopModeOSAbstraction implements IOperatingSystemAbstraction {

    private static final Log log = LogFactory.getLog(ExtensionOSAbstraction.class);

    private final IOSProvider provider;
    private final IOSExtension extension;
    private final DataModelLocaliser localiser;
    /**
     * Not final: createControls sets it and destroyControls clears it, so it is null before
     * controls exist and after they are destroyed.
     */
    private DataModelControl dataModelControl;

    public ExtensionOSAbstraction(IOSExtension extension) throws DebugException {

        this.extension = extension;
        this.provider = ExtensionOSProviderFactory.loadOSProvider(extension);
        this.localiser = new DataModelLocaliser(provider.getClass());
    }

    /**
     * Converts a provider-side DebugSessionException into the DebugException that this
     * abstraction's callers expect, using the one shared localiser.
     */
    private DebugException localise(DebugSessionException dse) {
        return localiser.localise(dse);
    }

    @Override
    public String getIdentifier() {
        return extension.getName();
    }

    @Override
    public IStackFrameDecoder getStackFrameDecoder(IStackFrame previousStackFrame) {
        // No OS-specific decoder is offered, so callers get null for every frame.
        return null;
    }

    @Override
    public IDataModelControl getDataModelControl() throws FeatureNotSupportedException {
        // Returns null until createControls has run, and again after destroyControls.
        return dataModelControl;
    }

    @Override
    protected void destroyControls() {
        dataModelControl = null;
    }

    @Override
    protected List<IOSSubControl> createControls(IConnection connection) throws DebugException {
        try {
            // The control receives this abstraction and the same localiser, so its errors are
            // converted the same way as the ones thrown here.
            dataModelControl = new DataModelControl(getConnection(), extension, this, provider.getDataModel(), localiser);

            List<IOSSubControl> subControls = new ArrayList<IOSSubControl>();
            // getShim() must already hold the shim installed by getTargetAccessShim. The list
            // holds the execution context support first, then the data model control.
            subControls.add(getShim().getStopModeExecutionContextSupport());
            subControls.add(dataModelControl);

            return subControls;

        } catch (DebugSessionException dse) {
            throw localise(dse);
        }
    }

    @Override
    protected IImageSymbol findOSSymbols(ISymbolContext context) throws DebugException {
        try {
            // Look for a symbol of type "image" that looks like an operating system
            List<ISymbol> images = context.findGlobalSymbols(SymbolFilterFactory.IMAGE_FILTER);

            // With no image symbols there is nothing to ask the provider about.
            if (images.isEmpty()) {
                return null;
            }

            for (ISymbol image : images) {
                // Each image gets a context scoped to that image, so the provider's checks see
                // only that image's symbols.
                ISymbolContext imageContext = new ScopedSymbolContext(getConnection(), context.getExecutionContext(), image.asScopeSymbol());

                // The first image the provider accepts wins and later images are not checked. With
                // images A then B, both accepted, A is returned.
                if (provider.areOSSymbolsLoaded(new DebugSession(getConnection(), imageContext))) {
                    return image.asImageSymbol();
                }
            }

            // Reached when no image was accepted; the caller sees the same null as when there are
            // no images.
            return null;
        } catch (DebugSessionException dse) {
            throw localise(dse);
        }
    }

    @Override
    public boolean isOSInitialised(IExecutionContext context) throws DebugException {
        try {
            // The execution-context constructor resolves the symbol context itself, and a
            // DebugException from that step passes through unconverted.
            return provider.isOSInitialised(new DebugSession(getConnection(), context));
        } catch (DebugSessionException dse) {
            throw localise(dse);
        }
    }

    @Override
    protected OsEnabledSetting.EnableMode getDefaultEnableMode() {
        // Every extension-backed abstraction uses the DEFERRED enable mode by default.
        return OsEnabledSetting.EnableMode.DEFERRED;
    }

    @Override
    protected String getName() {
        return extension.getName();
    }

    @Override
    protected void osSupportActive() throws DebugException {
        // This hook and the two below only log, each naming the extension.
        log.info(Messages.OS_ENABLED_SUPPORT.format(extension.getName()));
    }

    @Override
    protected void osSupportInactive(IExecutionContext context) throws DebugException {
        log.info(Messages.OS_DISABLE_SUPPORT.format(extension.getName()));
    }

    @Override
    protected void osSupportNotActive() throws DebugException {
        log.info(Messages.OS_SUPPORT_NOT_ACTIVE.format(extension.getName()));
    }

    @Override
    public IRegister createOSRegister(IRegister parent) throws DebugException {
        // Each call creates a new register wrapping parent, backed by this abstraction and the
        // provider.
        return new ExtensionOSContextRegister(parent, this, provider);
    }

    @Override
    public ITargetConnection getTargetAccessShim(ITargetConnection childConnection) throws DebugException {
        // Each call replaces the shim held by the base class, so the shim for the most recent
        // child connection is the one that createControls and getShim see.
        setShim(new ExtensionOSTargetAccessShim(childConnection, this, provider));
        return getShim();
    }

}
