package com.belbelio.debug.core.interfaces.files;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.io.File;

/**
 * Independent filesystem factory for creating objects.
 * 
 */
@DefaultAnnotation(NonNull.class)
public interface IFileFactory {

	/**
	 * Parse the path and return the file object.
	 * 
	 * @param fileName
	 * @return the new File object
	 */
	File parsePath(String fileName);
}
