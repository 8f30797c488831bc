package com.belbelio.debug.core.interfaces.symbols;

/** Whether a routine is actually inlined, and whether the source declares it inline. */
public enum Inlined {

	/**
	 * NOT_INLINED means that the actual representation is NOT inlined, and that the source does NOT declare that the routine is inlined. */
	NOT_INLINED,

	/** INLINED means that the actual representation is inlined, and that the source did NOT declare that the routine is inlined. */
	INLINED,

	/** DECLARED_NOT_INLINED means that the actual representation is NOT inlined, and that the source declared that the routine is inlined. */
	DECLARED_NOT_INLINED,

	/** DECLARED_INLINED means that the actual representation is inlined, and that the source also declared that the routine is inlined. */
	DECLARED_INLINED;

}
