package com.belbelio.debug.core.engine.expreval.antlr;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.engine.FeatureNotSupportedException;
import com.belbelio.debug.core.interfaces.symbols.IMacroTable;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;

import java.util.HashSet;
import java.util.Set;

/**
 * Expands, as the C preprocessor does, the macros that the debug information of the image in
 * context defines. Names outside string, character and symbol query literals are replaced by the
 * bodies of their macros, which are expanded in turn; a macro is not expanded inside its own body.
 * Without a macro table the expression is returned unchanged.
 */
public class ExpressionPreProcessor {

	public String process(ISymbolContext context, String input) throws DebugException {
		IMacroTable macros;
		try {
			macros = context.getMacroTable();
		} catch (FeatureNotSupportedException e) {
			return input;
		}
		return expand(context, macros, input, new HashSet<String>());
	}

	private String expand(ISymbolContext context, IMacroTable macros, String text, Set<String> expanding) throws DebugException {
		StringBuilder result = new StringBuilder();
		int start = 0;
		while (start < text.length()) {
			char c = text.charAt(start);
			int end = start + 1;
			if (c == '"' || c == '\'' || c == '`') {
				while (end < text.length() && text.charAt(end) != c) {
					end += (text.charAt(end) == '\\') ? 2 : 1;
				}
				end = Math.min(end + 1, text.length());
			}
			else if (Character.isDigit(c)) {
				// A number with its suffix, so that the u of 10u is not taken for a name.
				while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '.')) {
					end++;
				}
			}
			else if (Character.isJavaIdentifierStart(c)) {
				while (end < text.length() && Character.isJavaIdentifierPart(text.charAt(end))) {
					end++;
				}
				String name = text.substring(start, end);
				String body = expanding.contains(name) ? null : macros.findMacro(context, name);
				if (body != null) {
					expanding.add(name);
					result.append(expand(context, macros, body, expanding));
					expanding.remove(name);
					start = end;
					continue;
				}
			}
			result.append(text, start, end);
			start = end;
		}
		return result.toString();
	}
}
