package com.belbelio.debug.core.interfaces.target.operatingsystem;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.files.IFileLocate;
import com.belbelio.debug.core.interfaces.files.IFileName;
import com.belbelio.debug.core.interfaces.files.IPendingFileLocate;
import com.belbelio.debug.core.interfaces.files.ISearchPathFileLocate;

/**
 * Combines plain, pending and search-path lookup. The sysroot set here is consulted by findFile
 * before falling back to the general search, so setSysRoot must come before any lookup that
 * depends on it.
 */
public interface ILibraryFileLocate extends IFileLocate, IPendingFileLocate, ISearchPathFileLocate {

    /**
     * The sysroot is the place where the Linux target considers to be
     * the its <i>root</i>. It is, after all programs, shared objects, and
     * other system files are searched for.
     * @param sysRoot           the non-<code>null</code> <i>path</i>
     *
     */
    void setSysRoot(String sysRoot);

    /**
     * The sysroot is the place where the Linux target considers to be
     * the its <i>root</i>. It is, after all programs, shared objects, and
     * other system files are searched for.
     * @return the non-<code>null</code> <i>path</i>
     *
     */
    public String getSysRoot();

    /**
     * <p>This method finds the file with the specified name going through
     * the following process:
     * <ol>
     * <li>If {@code name} is already absolute and its exists in the local
     *     file system, then it returns this name.</li>
     * <li>If a {@code sysroot} was previously set and
     *     {@code sysroot/name} exists in the local file system, then
     *     {@code sysroot/name} is returned (this is useful when the
     *     file we want to find is absolute but we have the tools
     *     to assemble it with a {@code sysroot} to find it locally)</li>
     * <li>Otherwise behave as if {@link #findFile(String)} was invoked and
     *     return its return value.
     * </ol></p>
     * @param name              the {@code name} to search for
     * @return the local correspondent file name on success, otherwise {@code null}
     * @throws DebugException   if an unexpected result occurs
     */
    IFileName findFile(String name) throws DebugException;
}
