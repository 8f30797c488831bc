package com.belbelio.debug.core.interfaces.symbols;

/** 
 * The source languages a symbol may belong to.
 */
public enum Language {
	
	/** The C Programming Language.*/
	C,
	
	/** The C plus plus programming language.*/
	C_PLUS_PLUS,
	
	/** The Java programming language.*/
	JAVA,
	
	/** The ADA programming language.*/
	ADA,
	
	/** The FORTRAN programming language.*/
	FORTRAN,
	
	/** The COBOL programming language.*/
	COBOL,
	
	/** The Modula programming language.*/
	MODULA,
	
	/** The PASCAL programming language.*/
	PASCAL,
	
	/** The Python programming language.*/
	PYTHON,

	/** The OpenCL programming language. */
	OPENCL;	

}
