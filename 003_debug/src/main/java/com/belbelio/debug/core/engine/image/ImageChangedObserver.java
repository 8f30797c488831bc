/*
 * Reacts to an image change event only by logging a warning with the absolute path of the changed
 * file, and keeps no state of its own.
 */
package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.core.engine.Messages;
import com.belbelio.debug.core.interfaces.events.IEventObserver;
import com.belbelio.debug.core.interfaces.image.ImageChangedEvent;
import com.belbelio.debug.logging.Log;
import com.belbelio.debug.logging.LogFactory;

public class ImageChangedObserver implements IEventObserver<ImageChangedEvent> {

    private static Log log = LogFactory.getLog(ImageChangedObserver.class);

    @Override
    public void observeEvent(ImageChangedEvent event) {
        log.warn(Messages.IMAGE_MODIFIED.format(event.getImageFile().getAbsolutePath()));
    }
}
