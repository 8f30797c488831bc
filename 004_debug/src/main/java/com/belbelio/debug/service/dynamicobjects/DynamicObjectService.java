/*
 * Lists the dynamic objects of one kind from an engine control, and loads or unloads their symbol
 * files through the debug service. Listing runs as an engine task on the proxy's connection and
 * turns each engine object into a DynamicObject stamped with this service's kind. Symbol loading
 * takes a host path from the caller or from the object and hands a File for it to the debug
 * service. Unloading needs the object to report loaded symbols and a known path.
 */
package com.belbelio.debug.service.dynamicobjects;

import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.connection.IEngineTask;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileLocate;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObjectControl;
import com.belbelio.debug.service.DebugServiceProxy;
import com.belbelio.debug.service.IDebugService;
import com.belbelio.debug.cli.Messages;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;

public class DynamicObjectService implements IDynamicObjectService {

    private final DebugServiceProxy serviceProxy;
    private IDynamicObjectControl<? extends com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject, ? extends IFileLocate> control;
    /**
     * This kind is given to every object this service lists, whatever the engine object itself is.
     */
    private IDynamicObject.ObjectKind kind;

    @Nonnull
    public DynamicObjectService(DebugServiceProxy serviceProxy,
            IDynamicObjectControl<? extends com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject, ? extends IFileLocate> control,
            IDynamicObject.ObjectKind kind) {
        this.serviceProxy = serviceProxy;
        this.control = control;
        this.kind = kind;
    }

    @Override
    public List<IDynamicObject> listDynamicObjects() throws DebugException {
        IConnection cn = this.serviceProxy.getConnection();
        // The listing runs inside an engine task given to the connection, and the task's list is
        // returned unchanged.
        List<IDynamicObject> result = cn.execute(new IEngineTask<DebugException, List<IDynamicObject>>() {
            @Override
            public List<IDynamicObject> run() throws DebugException {

                List<? extends com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject> objs;
                try {
                    objs = control.listObjects();
                } catch (DebugException e) {
                    // A failed listing is reported as no objects.
                    objs = Collections.emptyList();
                }
                return adaptObjectList(kind, objs);

            }
        });

        return result;
    }


    private List<IDynamicObject> adaptObjectList(IDynamicObject.ObjectKind kind, List<? extends com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject> listObjects) {
        // The list is presized to the engine list, so an empty engine list gives an empty, mutable
        // ArrayList.
        List<IDynamicObject> result = new ArrayList<IDynamicObject>(listObjects.size());
        for (com.belbelio.debug.core.interfaces.target.operatingsystem.IDynamicObject engineObj: listObjects) {
            result.add(new DynamicObject(engineObj, kind));
        }
        return result;
    }

    @Override
    public void loadSymbols(IDynamicObject object, String hostPath) throws DebugException {
        // An explicit path takes priority over the object's own path. For example,
        // loadSymbols(obj, null) on an object whose host path is null fails with
        // CANNOT_FIND_IMAGE_FOR_LIBRARY.
        if (hostPath == null) {
            hostPath = object.getHostPath();
        }
        if (hostPath == null) {
            throw new DebugException(Messages.CANNOT_FIND_IMAGE_FOR_LIBRARY.format(object.getName()));
        }
        this.serviceProxy.getDebugService().addSymbolFile(new File(hostPath), (String)null, false);
    }

    @Override
    public void unloadSymbols(IDynamicObject object) throws DebugException {
        String hp = object.getHostPath();
        // For a DynamicObject, the loaded flag is the one captured when it was listed. An object
        // listed before loadSymbols still reports false and must be listed again before it can be
        // unloaded.
        if (object.hasLoadedSymbols() == false || hp == null) {
            throw new DebugException(Messages.IMAGE_NOT_LOADED.format(object.getName()));
        }
        // Discards by the object's own host path; a different path passed explicitly to
        // loadSymbols is not remembered here.
        this.serviceProxy.getDebugService().discardSymbolsFile(new File(hp));
    }

    @Override
    public IDebugService getDebugService() {
        return this.serviceProxy.getDebugService();
    }

}
