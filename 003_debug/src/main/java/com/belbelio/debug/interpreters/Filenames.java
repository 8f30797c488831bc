package com.belbelio.debug.interpreters;

import com.belbelio.debug.core.engine.files.PathString;
import com.belbelio.io.Paths;
import com.belbelio.util.HostInfo;
import com.belbelio.util.Strings;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.io.File;
import java.util.Map;

@DefaultAnnotation(NonNull.class)
public final class Filenames {

    /** Private constructor: static utility class */
    private Filenames() {
    }

    /**
     * Resolve a filename: expand/omit escape sequences / tilde.
     *
     * @param path name of file to resolve
     * @param expandEscapes whether to expand escape sequences or omit them instead
     *
     * @return the expanded file reference
     */
    public static File resolveFilename(String path, boolean expandEscapes) {
        return resolveFilename(null, path, expandEscapes, null);
    }

    /**
     * Resolve a filename: expand/omit escape sequences / tilde and environment
     * variables.
     *
     * @param path name of file to resolve
     * @param expandEscapes whether to expand escape sequences or omit them
     *        instead
     * @param customVars Platform specific set of variables that need to be set.
     *
     * @return the expanded file reference
     */
    public static File resolveFilename(String path, boolean expandEscapes,
        Map<String, String> customVars) {
        return resolveFilename((File) null, path, expandEscapes, customVars);
    }

    /**
     * Resolve a filename: expand/omit escape sequences / tilde and environment
     * variables.
     *
     * The filename is converted to an absolute path using the base path
     * provided. If the base provided is {@code null} then the path is made
     * absolute against the current working directory.
     *
     * If a path component is specified as "/", but the base path is an
     * absolute path with a Windows drive root present then only the drive root
     * is used for the absolute path conversion.
     *
     * @param base The base path used for converting the path
     * @param path name of file to resolve
     * @param expandEscapes whether to expand escape sequences or omit them
     *        instead
     * @param customVars Platform specific set of variables that need to be set.
     *
     * @return the expanded file reference
     */
    public static File resolveFilename(@Nullable File base, String path, boolean expandEscapes,
        @Nullable Map<String, String> customVars) {
        if (expandEscapes) {
            // Without expansion, backslashes are not kept as escapes. They become '/' separators
            // instead.
            path = Strings.expandEscapes(path);
        } else {
            path = path.replace("\\", "/");
        }
        File result = Paths.expandFilename(path, customVars);
        // Absolute results and a null base skip this step; getAbsolutePath below then uses the
        // working directory.
        if(!result.isAbsolute() && base != null) {
            // On Windows a path starting with the separator is root-relative, so only the base's
            // drive is kept. For example, base C:\work and path \tmp\a give C:\tmp\a.
            if(HostInfo.isWindows() && result.getPath().startsWith(File.separator)) {
                // Bases that are UNC (leading \\) or relative have no drive prefix to take. The
                // path stays root-relative and is resolved by getAbsolutePath.
                if(base.isAbsolute() && !base.getPath().startsWith("\\\\")) {
                    result = new File(base.getPath().substring(0, 2), result.getPath());
                }
            } else {
                result = new File(base, result.getPath());
            }
        }

        // Every result is absolute and is rebuilt through PathString before returning.
        return new File(new PathString(result.getAbsolutePath()).toString());
    }

    /**
     * Resolve a filename: expand/omit escape sequences / tilde.
     *
     * The filename is converted to an absolute path using the base path
     * provided. If the base provided is {@code null} then the path is made
     * absolute against the current working directory.
     *
     * If a path component is specified as "/", but the base path is an
     * absolute path with a Windows drive root present then only the drive root
     * is used for the absolute path conversion.
     *
     * @param base The base path used for converting the path
     * @param path Name of file to resolve
     * @param expandEscapes Whether to expand escape sequences or omit them
     *        instead
     *
     * @return the expanded file reference
     */
    public static File resolveFilename(@Nullable File base, String path, boolean expandEscapes) {
        return Filenames.resolveFilename(base, path, expandEscapes, null);
    }

    /**
     * Resolve a filename: expand/omit escape sequences / tilde.
     *
     * @param base the base path used on the path
     * @param path name of file to resolve
     * @param expandEscapes whether to expand escape sequences or omit them instead
     *
     * @return the expanded file reference
     */
    public static File resolveFilename(@Nullable String base, String path, boolean expandEscapes) {
        // A null base string means the working directory, as with a null File.
        return resolveFilename(base == null? null : new File(base), path, expandEscapes, null);
    }
}
