/*
 * Maps each interpreter message to a resource-bundle key and a numeric code, and turns it into
 * text in English (root bundle) or in the default locale. Both getters run the same pipeline: look
 * up the pattern by key, strip parameter names from its placeholders, replace any nested message
 * arguments with their text in the same language, then apply MessageFormat only when arguments
 * remain. The static block runs once when the enum class is first loaded. It builds the layer
 * singleton and loads the localised bundle.
 */
package com.belbelio.debug.interpreters;

import com.belbelio.text.FormattedMessage;
import com.belbelio.text.IFormattedMessage;
import com.belbelio.text.ILayer;
import com.belbelio.text.IMessage;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 *
 * Interpreters messages.
 *
 */
public enum Messages implements IMessage
{
    /**
     * The number at the start of each key matches the code passed alongside it, e.g.
     * "014_invalidAddress" has code 14.
     */
    NOTE("001_note", 1),
    INVALID_ADDRESS("014_invalidAddress", 14),
    NO_IMAGE_LOADER("018_noImageLoader", 18),
    UNABLE_TO_FIND_IMAGE("019_unableToFindImage", 19),
    INVALID_LENGTH_ARGUMENT("163_invalidLengthArgument", 163),
    INVALID_MEMORY_RANGE("184_invalidMemoryRange", 184),
    UNABLE_TO_DETECT_FILE_TYPE("204_unableToDetectFileType", 204),
    UNABLE_TO_RESTORE_IMAGE("205_unableToRestoreImage", 205),
    RESTORING_FILE("206_restoringFile", 206),
    RESTORING_MEMORY("207_restoringMemory", 207),
    APPEND_FILE_NOT_EXIST("222_appendFileNotExist", 222),
    FILE_ALREADY_EXIST("223_fileAlreadyExist", 223),
    FILE_READ_PERMISSIONS("378_fileReadPermissions", 378),
    RESTORE_IMAGE("433_restoreImage", 433),
    LOADING_SYMBOLS("435_loadingSymbols", 435),
    SHARED_LIBRARY_PENDED("454_sharedLibraryPended", 454),
    MEMORY_DUMPED_TO_FILE("450_memoryDumpedToFile", 450),
    OS_MODULE_PENDED("506_osModulePended", 506),
    IMAGE_ALREADY_LOADED("575_imageAlreadyLoaded", 575),
    INTEGER_OR_POINTER_TYPE_EXPECTED("576_integerOrPointerTypeExpected", 576),
    INTEGER_TYPE_EXPECTED("577_integerTypeExpected", 577),
    SCRIPT_ARGUMENTS_NOT_SUPPORTED("578_scriptArgumentsNotSupported", 578),

    CANNOT_POP_ENVIRONMENT_FROM_BOTTOM("002_cannotPopEnvironmentFromBottom", 2),
    CANNOT_INTERACT_WITH_ADEAD_INTERPRETER_ENVIRONMENT("003_cannotInteractWithADeadInterpreterEnvironment", 3);

    /**
     * The English resource bundle.
     */
    private static final ResourceBundle RESOURCE_BUNDLE_ENGLISH = ResourceBundle.getBundle("com/belbelio/debug/interpreters/messages", Locale.ROOT);

    /**
     * The localised resource bundle.
     */
    private static ResourceBundle RESOURCE_BUNDLE_LOCALISED = null;
    
    static {
    	// Make sure the layer instance exists
        InterpreterLayer.getInstance();
        
        // Load resource bundle
        refreshLocalized();
    }
    
    /**
     * Use this to reload the resource bundle when the default changes
     */
    public static void refreshLocalized() {
    	// Uses the default locale current at call time, so a later change of the default is not
    	// seen until this is called again.
    	RESOURCE_BUNDLE_LOCALISED = ResourceBundle.getBundle("com/belbelio/debug/interpreters/messages");
    }

    /**
     * The message key.
     */
    private final String key;

    /**
     * The message code.
     */
    private final int code;

    /**
     * Construct a Messages.
     *
     * @param key The message key.
     * @param code The message code.
     */
    private Messages(String key, int code){
        this.key = key;
        this.code = code;
    }

    /**
     * Get the message code.
     *
     * @return The message code.
     */
    public int getCode()
    {
        return this.code;
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.text.IMessage#getEnglishValue(java.lang.Object[])
     */
    @Override
    public String getEnglishValue(Object... args){
        String message = RESOURCE_BUNDLE_ENGLISH.getString(key);
        message = Messages.removeParameterNames(message);
        args = removeNesting(args, false);
        
        // With null or zero arguments the pattern is returned unformatted, so MessageFormat quote
        // and brace rules are not applied to it; with arguments, numbers and dates are formatted
        // for Locale.ENGLISH.
        return (args != null ? args.length > 0 ? new java.text.MessageFormat(message, Locale.ENGLISH).format(args) : message : message);
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.text.IMessage#getLocalisedValue(java.lang.Object[])
     */
    @Override
    public String getLocalisedValue(@Nullable Object... args){
        String message = RESOURCE_BUNDLE_LOCALISED.getString(key);
        message = Messages.removeParameterNames(message);
        args = removeNesting(args, true);
        
        // The static MessageFormat.format formats arguments with the default locale, unlike the
        // English path.
        return (args != null ? args.length > 0 ? java.text.MessageFormat.format(message, args) : message : message);
    }

    /**
     * Replaces each IFormattedMessage or IMessage argument with its English or localised text, so
     * nested messages come out in the same language as the outer one. Other arguments, including
     * null entries, are left as they are. A null array is returned unchanged.
     */
    private static Object[] removeNesting(@Nullable Object[] args, boolean localise) {
        if (args != null) {
	        boolean isCopy = false;
	        for (int i = 0; i < args.length; i++) {
	            Object arg = args[i];
	            if (arg instanceof IFormattedMessage || arg instanceof IMessage) {
	            	if (!isCopy) {
	            		isCopy = true;
	            		// The array is copied once, before the first replacement, so the caller's
	            		// array is never modified; if no argument is a message, the original array
	            		// is returned.
	            		args = Arrays.copyOf(args, args.length);
	            	}
	                if (arg instanceof IFormattedMessage) {
	                    if (localise) {
	                    	args[i] = ((IFormattedMessage)arg).getLocalisedValue();
	                    } else {
	                    	args[i] = ((IFormattedMessage)arg).getEnglishValue();
	                    }
	                } else {
	                    if (localise) {
	                    	args[i] = ((IMessage)arg).getLocalisedValue();
	                    } else {
	                    	args[i] = ((IMessage)arg).getEnglishValue();
	                    }
	                }
	            }
	        }
        }
        return args;
    }
    
    /**
     * Drops the part of a placeholder from its opening brace up to and including a colon, keeping
     * the text after the colon. For example, "{count:0}" becomes "{0}", while "{0}" is unchanged.
     */
    private static String removeParameterNames(String source) {
        
        // Patterns without any brace skip the scan and are returned as they are.
        if (source.indexOf('{') < 0) {
        	return source;
        }
        
        StringBuilder sb = new StringBuilder();
        
        boolean isInQuote = false;
        boolean isInTag = false;
        
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            switch (ch) {
                case '\'' :
                    // Only the character right after an apostrophe sees isInQuote as true, because
                    // every other case resets it. This way a MessageFormat-quoted brace such as
                    // "'{" is copied without being treated as a placeholder.
                    isInQuote = !isInQuote;
                    sb.append(ch);
                    break;
                case '{' :
                    if (!isInQuote) {
                        // find closing brace
                        int end = source.indexOf('}', i);
                        
                        // find colon
                        int colon = source.indexOf(':', i);
                        // A placeholder has a name only if a colon comes before its closing brace.
                        // If no closing brace exists, end is -1 and nothing is stripped.
                        if (colon > 0 && colon < end) {
                            isInTag = true;
                        }
                    }
                    isInQuote = false;
                    sb.append(ch);
                    break;
                case ':' :
                    if (!isInTag) {
                        sb.append(ch);
                    }
                    // The colon ends the name part, so the characters after it up to the closing
                    // brace are copied.
                    isInTag = false;
                    isInQuote = false;
                    break;
                case '}' :
                    isInQuote = false;
                    sb.append(ch);
                    break;
                default:
                    if (!isInTag) {
                        sb.append(ch);
                    }                   
                    isInQuote = false;
                    break;
            }
        }
        
        return sb.toString();
    }

    /**
     *
     * {@inheritDoc}
     *
     * @see com.belbelio.text.IMessage#format(java.lang.Object[])
     */
    @Override
    public IFormattedMessage format(Object... args) {
        // Keeps this message with its arguments, so the text can be produced in either language
        // later.
        return new FormattedMessage(this, args);
    }

    public ILayer getLayer()
    {
        return InterpreterLayer.getInstance();
    }

}
