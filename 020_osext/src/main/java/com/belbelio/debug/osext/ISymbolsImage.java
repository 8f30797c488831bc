/*
 * A symbols image, described by its file and an address offset.
 */
package com.belbelio.debug.osext;

import java.io.File;

public interface ISymbolsImage {

  File getFile();

  IAddress getOffset();
}
