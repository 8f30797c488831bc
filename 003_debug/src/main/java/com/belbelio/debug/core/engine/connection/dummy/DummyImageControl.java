/*
 * Extends ImageControl so image loading can be forced to fail and so the file and properties of
 * the last load attempt can be read back. The initTimer override does nothing. initParentTimer
 * runs the base timer setup only when called explicitly.
 */
package com.belbelio.debug.core.engine.connection.dummy;

import com.belbelio.debug.core.engine.connection.IConnectionPrivateImplementation;
import com.belbelio.debug.core.engine.image.ImageControl;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageDetails;
import com.belbelio.debug.core.interfaces.image.ImageException;
import com.belbelio.debug.core.interfaces.image.ImageProperties;
import com.belbelio.debug.core.interfaces.progress.IUpdatableProgressMonitor;
import com.belbelio.debug.core.interfaces.target.TargetException;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;

import java.io.File;
import java.io.IOException;

public class DummyImageControl extends ImageControl {

    private File file;
    private ImageProperties properties;
    private boolean fail = false;
    private DebugException failCause;

    public DummyImageControl(IConnectionPrivateImplementation connection) throws DebugException {
        super(connection);
    }

    public void initParentTimer() {
        super.initTimer();
    }

    @Override
    protected void initTimer() {

    }

    public void setFail(DebugException cause) {
        fail = true;
        failCause = cause;
    }

    @Override
    public ImageDetails loadImage(IExecutionContext execContext, IUpdatableProgressMonitor job, File file, ImageProperties properties)
            throws DebugException, TargetException, ImageException, IOException {

        // After setFail has been called, every later load throws the given exception before
        // anything is recorded; no method shown here resets the flag.
        if (fail) {
            throw failCause;
        }

        // Recorded before delegating, so getFile and getProperties reflect this attempt even if
        // the base load then throws.
        this.file = file;
        this.properties = properties;

        return super.loadImage(execContext, job, file, properties);
    }

    public File getFile() {
        return file;
    }

    public ImageProperties getProperties() {
        return properties;
    }
}
