/*
 * Converts a user breakpoint location into a HighLevelBreakpointDescription by switching on its
 * location kind and calling the matching constructor.
 */
package com.belbelio.debug.service.breakpoints;

import com.belbelio.debug.core.interfaces.breakpoints.IUserBreakpointLocation;
import com.belbelio.debug.service.SourceLocation;

public class UserBreakpointLocationAdapter {

	public static HighLevelBreakpointDescription adaptUserBreakpointDescription(IUserBreakpointLocation userLoc) {
		switch (userLoc.getBreakLocationKind()) {
		case RAW_ADDRESS:
			return new HighLevelBreakpointDescription(userLoc.getRawAddresses());
		case SOURCEPOSITION:
			return new HighLevelBreakpointDescription(new SourceLocation(userLoc.getSourceLocation()));
		case FUNCTION:
			return new HighLevelBreakpointDescription(userLoc.getFunctionCompUnit(), userLoc.getFunctionName());
		case EXPRESSION:
			return new HighLevelBreakpointDescription(userLoc.getExpression());
		// VARIABLE locations are described by compilation unit and name, so the result has kind
		// FUNCTION.
		case VARIABLE:
			return new HighLevelBreakpointDescription(userLoc.getFunctionCompUnit(), userLoc.getFunctionName());
		}
		// Reached only for kinds not handled above, in which case the caller receives null.
		return null;
	}


}
