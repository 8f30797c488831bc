package com.belbelio.debug.trace.decode;

/**
 * Immutable record of one decoded branch.
 */
public class DBranchInfo
{
	public final long jump_address;	// last address executed before branching to target address
	public final long end_address;	// target address of branch
	public final boolean link;		// true => BL/BLX is link type
	public final boolean t16ind;	// true => 32-bit Thumb or AArch32 indirect branch	

	
	public DBranchInfo(long jump_address, long end_address, boolean link, boolean t16ind) {
		this.jump_address = jump_address;
		this.end_address = end_address;
		this.link = link;
		this.t16ind = t16ind;
	}
}
