package com.belbelio.debug.core.interfaces.sources;

import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Interface to be implemented by classes that represent a source position.
 */
public interface ISourcePosition {
	/**
	 * Get the source file name.
	 *
	 * @return the file name
	 */
	public @NonNull ISourceFileName getSourceFile();

	/**
	 * Get the source line number.
	 * <br>
	 * Starts from <code>1</code> with <code>0</code> denoting that the line number is <i>unknown</i>.
	 *
	 * @return the line number
	 */
	public int getLine();

	/**
	 * Get the source column number.
	 * <br>
	 * Starts from <code>1</code> with <code>0</code> denoting that the column number is <i>unknown</i>.
	 *
	 * @return the column number
	 */
	public int getColumn();
}
