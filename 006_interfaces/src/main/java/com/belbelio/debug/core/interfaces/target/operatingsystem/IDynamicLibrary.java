package com.belbelio.debug.core.interfaces.target.operatingsystem;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * <p>
 * A {@link IDynamicLibrary} represents a shared library dependency, that is
 * likely to be manipulated from the UI, this includes but is not limited to:
 * <ul>
 * <li>Adding libraries to the symbol search path
 * <li>Viewing which sections of an image have been loaded where
 * <li>Displaying a list of functions
 * <ul>
 */
@DefaultAnnotation(NonNull.class)
public interface IDynamicLibrary extends IDynamicObject {
}
