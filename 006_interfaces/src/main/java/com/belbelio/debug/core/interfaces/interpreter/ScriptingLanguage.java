package com.belbelio.debug.core.interfaces.interpreter;

/**
 * The scripting languages that the interpreters understand.
 */
public enum ScriptingLanguage
{
    DS,
    CMM,
    JYTHON
}
