/*
 * Holds a name, wrapped once as a PathString when constructed, together with a list of image
 * sections, and exposes both through getters.
 */
package com.belbelio.debug.core.engine.image;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.debug.core.interfaces.files.IPathString;
import com.belbelio.debug.core.interfaces.image.IImageSection;
import com.belbelio.debug.core.interfaces.image.IImageSectionsInformation;

import java.util.List;

public class ImageSectionsInformation implements IImageSectionsInformation {

    private final IPathString name;
    private final List<IImageSection> sections;

    public ImageSectionsInformation(String name, List<IImageSection> sections) {
        this.name = new PathString(name);
        // The list reference is kept as passed, not copied, so later changes made by the caller
        // show through getSections.
        this.sections = sections;
    }

    public IPathString getName() {
        return name;
    }

    @Override
    public List<IImageSection> getSections() {
        return sections;
    }
}
