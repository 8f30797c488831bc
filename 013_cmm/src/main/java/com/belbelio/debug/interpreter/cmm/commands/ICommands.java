package com.belbelio.debug.interpreter.cmm.commands;

/**
 * Interface holding static values of the CMM command names.
 * 
 */
public interface ICommands {
	
	/** Command name for SYStem.Up */
	String SYSTEM_UP				= "SYStem.Up"; //$NON-NLS-1$
	/** Command name for SYStem.Down  */
	String SYSTEM_DOWN				= "SYStem.Down"; //$NON-NLS-1$

	/** Command name for SYStem.Option */
	String SYSTEM_OPTION 			= "SYStem.Option"; //$NON-NLS-1$
	/** Command name for SYStem.Option.TURBO */
	String SYSTEM_OPTION_TURBO 			= "SYStem.Option.TURBO"; //$NON-NLS-1$
	/** Command name for SYStem.Option.BigEndian */
	String SYSTEM_OPTION_BIGENDIAN		= "SYStem.Option.BigEndian"; //$NON-NLS-1$
	/** Command name for SYStem.Option.Resbreak */
	String SYSTEM_OPTION_RESBREAK		= "SYStem.Option.Resbreak"; //$NON-NLS-1$
	/** Command name for SYStem.Option.INTDIS */
	String SYSTEM_OPTION_INTDIS			= "SYStem.Option.INTDIS"; //$NON-NLS-1$
	/** Command name for SYStem.Option.DBGACK */
	String SYSTEM_OPTION_DBGACK			= "SYStem.Option.DBGACK"; //$NON-NLS-1$
	/** Command name for SYStem.Option.ShowError */
	String SYSTEM_OPTION_SHOWERROR		= "SYStem.Option.ShowError"; //$NON-NLS-1$
	/** Command name for SYStem.Option.DisMode */
	String SYSTEM_OPTION_DISMODE		= "SYStem.Option.DisMode"; //$NON-NLS-1$
	/** Command name for SYStem.Option.PC */
	String SYSTEM_OPTION_PC		        = "SYStem.Option.PC"; //$NON-NLS-1$
	/** Command name for SYStem.Option.EnReset */
	String SYSTEM_OPTION_ENRESET		= "SYStem.Option.EnReset"; //$NON-NLS-1$
	/** Command name for SYStem.Option.WaitReset */
	String SYSTEM_OPTION_WAITRESET		= "SYStem.Option.WaitReset"; //$NON-NLS-1$
	/** Command name for SYStem.Option.CFLUSH */
	String SYSTEM_OPTION_CFLUSH		    = "SYStem.Option.CFLUSH"; //$NON-NLS-1$
    /** Command name for SYStem.Option.SOFTWORD */
    String SYSTEM_OPTION_SOFTWORD       = "SYStem.Option.SOFTWORD"; //$NON-NLS-1$
    /** Command name for SYStem.Option.TRST */
    String SYSTEM_OPTION_TRST           = "SYStem.Option.TRST"; //$NON-NLS-1$
    /** Command name for SYStem.Option.DACR */
    String SYSTEM_OPTION_DACR           = "SYStem.Option.DACR"; //$NON-NLS-1$
    /** Command name for SYStem.Option.MMUSPACES */
    String SYSTEM_OPTION_MMUSPACES      = "SYStem.Option.MMUSPACES"; //$NON-NLS-1$
	/** Command name for SYStem.Option.MPU */
	String SYSTEM_OPTION_MPU			= "SYStem.Option.MPU"; //$NON-NLS-1$
    /** Command name for SYStem.Option.AMBA */
    String SYSTEM_OPTION_AMBA           = "SYStem.Option.AMBA"; //$NON-NLS-1$
	/** Command name for SYStem.Option.NODATA */
	String SYSTEM_OPTION_NODATA			= "SYStem.Option.NODATA"; //$NON-NLS-1$
	/** Command name for SYStem.Option.CINV */
	String SYSTEM_OPTION_CINV			= "SYStem.Option.CINV"; //$NON-NLS-1$
    /** Command name for SYStem.Option.SOFTLONG */
    String SYSTEM_OPTION_SOFTLONG       = "SYStem.Option.SOFTLONG"; //$NON-NLS-1$
	/** Command name for SYStem.Option.SPLIT */
	String SYSTEM_OPTION_SPLIT			= "SYStem.Option.SPLIT"; //$NON-NLS-1$
	/** Command name for SYStem.Option.CacheParam */
	String SYSTEM_OPTION_CACHEPARAM		= "SYStem.Option.CacheParam"; //$NON-NLS-1$
	/** Command name for SYStem.Option.TIDBGEN */
	String SYSTEM_OPTION_TIDBGEN		= "SYStem.Option.TIDBGEN"; //$NON-NLS-1$
    /** Command name for SYStem.Option.EXEC */
    String SYSTEM_OPTION_EXEC            = "SYStem.Option.EXEC"; //$NON-NLS-1$
	/** Command name for SYStem.Option.Alignment */
	String SYSTEM_OPTION_ALIGNMENT		= "SYStem.Option.Alignment"; //$NON-NLS-1$
	/** Command name for SYStem.Option.MASKASM */
	String SYSTEM_OPTION_MASKASM		= "SYStem.Option.MASKASM"; //$NON-NLS-1$
	/** Command name for SYStem.Option.IMASKHLL */
	String SYSTEM_OPTION_IMASKHLL		= "SYStem.Option.IMASKHLL"; //$NON-NLS-1$
	/** Command name for SYStem.Option.ETMFIX */
	String SYSTEM_OPTION_ETMFIX		= "SYStem.Option.ETMFIX"; //$NON-NLS-1$
	/** Command name for SYStem.Option.ABORTFIX */
	String SYSTEM_OPTION_ABORTFIX		= "SYStem.Option.ABORTFIX"; //$NON-NLS-1$
	/** Command name for SYStem.Option.BUGFIX */
	String SYSTEM_OPTION_BUGFIX		= "SYStem.Option.BUGFIX"; //$NON-NLS-1$
    /** Command name for SYStem.Option.MultipleFIX */
    String SYSTEM_OPTION_MULTIPLEFIX    = "SYStem.Option.MultipleFIX"; //$NON-NLS-1$
	/** Command name for SYStem.Option.NOIRCHECK */
	String SYSTEM_OPTION_NOIRCHECK		= "SYStem.Option.NOIRCHECK"; //$NON-NLS-1$
	/** Command name for SYStem.Option.TraceStrobe */
	String SYSTEM_OPTION_TRACESTROBE	= "SYStem.Option.TraceStrobe"; //$NON-NLS-1$
	/** Command name for SYStem.Option.NoRunCheck */
	String SYSTEM_OPTION_NORUNCHECK		= "SYStem.Option.NoRunCheck"; //$NON-NLS-1$
	/** Command name for SYStem.Option.KEYCODE */
	String SYSTEM_OPTION_KEYCODE		= "SYStem.Option.KEYCODE"; //$NON-NLS-1$
	/** Command name for SYStem.Option.RESTARTFIX */
	String SYSTEM_OPTION_RESTARTFIX		= "SYStem.Option.RESTARTFIX"; //$NON-NLS-1$
	/** Command name for SYStem.Option.TIDEMUXFIX */
	String SYSTEM_OPTION_TIDEMUXFIX		= "SYStem.Option.TIDEMUXFIX"; //$NON-NLS-1$
	/** Command name for SYStem.Option.ICEPICKONLY */
	String SYSTEM_OPTION_ICEPICKONLY	= "SYStem.Option.ICEPICKONLY"; //$NON-NLS-1$
	/** Command name for SYStem.Option.BUGFIXV4 */
	String SYSTEM_OPTION_BUGFIXV4		= "SYStem.Option.BUGFIXV4"; //$NON-NLS-1$
	/** Command name for SYStem.Option.TIETMFIX */
	String SYSTEM_OPTION_TIETMFIX		= "SYStem.Option.TIETMFIX"; //$NON-NLS-1$
    /** Command name for SYStem.Option.STEPSOFT */
    String SYSTEM_OPTION_STEPSOFT       = "SYStem.Option.STEPSOFT"; //$NON-NLS-1$
	/** Command name for SYStem.Option.RWRDWNRecover */
	String SYSTEM_OPTION_RWRDWNRECOVER		= "SYStem.Option.RWRDWNRecover"; //$NON-NLS-1$
	/** Command name for SYStem.Option.PROTECTION */
	String SYSTEM_OPTION_PROTECTION			= "SYStem.Option.PROTECTION"; //$NON-NLS-1$
	/** Command name for SYStem.Option.RWRDWNRECOVERTIMEOUT */
	String SYSTEM_OPTION_RWRDWNRECOVERTIMEOUT	= "SYStem.Option.RWRDWNRECOVERTIMEOUT"; //$NON-NLS-1$
    /** Command name for SYStem.Option.REALTIME */
    String SYSTEM_OPTION_REALTIME           = "SYStem.Option.REALTIME"; //$NON-NLS-1$
    /** Command name for SYStem.Option.RisingTDO */
    String SYSTEM_OPTION_RISINGTDO           = "SYStem.Option.RisingTDO"; //$NON-NLS-1$
    /** Command name for SYStem.Option.DCDIRTY */
    String SYSTEM_OPTION_DCDIRTY           = "SYStem.Option.DCDIRTY"; //$NON-NLS-1$
    /** Command name for SYStem.Option.FASTBREAKDETECTION */
    String SYSTEM_OPTION_FASTBREAKDETECTION  = "SYStem.Option.FASTBREAKDETECTION"; //$NON-NLS-1$
	
	/** Command name for Data.dump */
	String DATA_DUMP					= "Data.dump"; //$NON-NLS-1$
	/** Command name for Data.LOAD */
	String DATA_LOAD					= "Data.LOAD"; //$NON-NLS-1$
	/** Command name for Data.LOAD.Elf */
	String DATA_LOAD_ELF				= "Data.LOAD.Elf"; //$NON-NLS-1$
	/** Command name for Data.LOAD.Binary */
	String DATA_LOAD_BINARY				= "Data.LOAD.Binary"; //$NON-NLS-1$
	/** Command name for Data.Set */
	String DATA_SET						= "Data.Set"; //$NON-NLS-1$
		
	/** Command name for Go */
	String GO 							= "Go"; //$NON-NLS-1$
	/** Command name for Break */
	String BREAK	 					= "Break"; //$NON-NLS-1$
	/** Command name for Break.Set */
	String BREAK_SET	 				= "Break.Set"; //$NON-NLS-1$
	/** Command name for Break.Delete */
	String BREAK_DELETE 				= "Break.Delete"; //$NON-NLS-1$
	/** Command name for Break.ENable */
	String BREAK_ENABLE 				= "Break.ENable"; //$NON-NLS-1$
	/** Command name for Break.DISable */
	String BREAK_DISABLE 				= "Break.DISable"; //$NON-NLS-1$
	
	/** Command name for Var */
	String VAR		 					= "Var"; //$NON-NLS-1$
	/** Command name for Var.Frame */
	String VAR_FRAME					= "Var.Frame"; //$NON-NLS-1$
	/** Command name for Var.Global */
	String VAR_GLOBAL					= "Var.Global"; //$NON-NLS-1$
	/** Command name for Var.Local */
	String VAR_LOCAL					= "Var.Local"; //$NON-NLS-1$
	/** Command name for Var.New */
	String VAR_NEW						= "Var.New"; //$NON-NLS-1$
	/** Command name for Var.Print */
	String VAR_PRINT					= "Var.Print"; //$NON-NLS-1$
	/** Command name for Var.Set */
	String VAR_SET						= "Var.Set"; //$NON-NLS-1$
	/** Command name for Var.View */
	String VAR_VIEW						= "Var.View"; //$NON-NLS-1$
	/** Command name for Register.Set */
	String REG_SET						= "Register.Set"; //$NON-NLS-1$
	/** Command name for Print */
	String PRINT						= "Print"; //$NON-NLS-1$
    /** Command name for Arm.PrintSymbols */
    String ARM_PRINTSYMBOLS             = "Arm.PrintSymbols"; //$NON-NLS-1$		
	/** Command name for Quit */
	String QUIT							= "Quit"; //$NON-NLS-1$
    /** Command name for Wait */
    String WAIT                         = "Wait"; //$NON-NLS-1$
	/** Command name for Help */
	String HELP							= "Help";   //$NON-NLS-1$

}
