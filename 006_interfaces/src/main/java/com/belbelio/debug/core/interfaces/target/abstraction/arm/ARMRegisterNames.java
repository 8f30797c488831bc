package com.belbelio.debug.core.interfaces.target.abstraction.arm;

import com.belbelio.debug.core.interfaces.registers.BaseRegisterName;
import com.belbelio.debug.core.interfaces.registers.IRegisterName;

import java.util.LinkedHashMap;

/**
 * <p>
 * This class contains the register name enumerations for ARM 
 * Whenever adding a new name, please maintain the blocks
 * </p>
 * <p>
 * There are two constructors for any given register. Firstly there is the default
 * constructor with the name passed as the string form. Secondly there is an extended
 * constructor which takes two string arguments. The first is the string form that
 * is presented to the user.  The second is the canonical form, that is the core
 * description name of the register. The canonical form is used to allow the registers
 * to be expressed in alternative forms where appropriate eg. R13_IRQ => SP_IRQ. 
 * In such cases the canonical name for R13_IRQ is SP_IRQ. This way we can be more
 * forgiving to the user reading/writing registers. As a further example, when writing,
 * sometimes SP_IRQ is accepted by users, other times r13_irq.
 * </p>
 * 
 */
public class ARMRegisterNames extends BaseRegisterName {
	
	/**
	 * The order in which this enumeration is created. The counter is incremented whenever the 
	 * constructor is called.
	 */
	private static int order = 0;
	
	/**
	 * The map of register names indexed by the upper case string form.
	 */
	private static final LinkedHashMap<String,IRegisterName> registerNames = new LinkedHashMap<String, IRegisterName>();
	
	//
	// General Purpose Registers (0->12)
	//
	
	/**
	 * General purpose register 0
	 */
	public static final ARMRegisterNames R0				= new ARMRegisterNames("R0");
	
	/**
	 * General purpose register 1
	 */
	public static final ARMRegisterNames R1				= new ARMRegisterNames("R1");
	
	/**
	 * General purpose register 2
	 */
	public static final ARMRegisterNames R2				= new ARMRegisterNames("R2");
	
	/**
	 * General purpose register 3
	 */
	public static final ARMRegisterNames R3				= new ARMRegisterNames("R3");
	
	/**
	 * General purpose register 4
	 */
	public static final ARMRegisterNames R4				= new ARMRegisterNames("R4");
	
	/**
	 * General purpose register 5
	 */
	public static final ARMRegisterNames R5				= new ARMRegisterNames("R5");
	
	/**
	 * General purpose register 6
	 */
	public static final ARMRegisterNames R6				= new ARMRegisterNames("R6");
	
	/**
	 * General purpose register 7
	 */
	public static final ARMRegisterNames R7				= new ARMRegisterNames("R7");
	
	/**
	 * General purpose register 8
	 */
	public static final ARMRegisterNames R8 			= new ARMRegisterNames("R8");
	
	/**
	 * General purpose register 9
	 */
	public static final ARMRegisterNames R9 			= new ARMRegisterNames("R9");
	
	/**
	 * General purpose register 10
	 */
	public static final ARMRegisterNames R10 			= new ARMRegisterNames("R10");
	
	/**
	 * General purpose register 11
	 */
	public static final ARMRegisterNames R11 			= new ARMRegisterNames("R11");
	
	/**
	 * General purpose register 12
	 */
	public static final ARMRegisterNames R12 			= new ARMRegisterNames("R12");
	
	//
	// Core Registers Common to all modes
	//

	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The ARM Stack Pointer
	 */
	public static final ARMRegisterNames R13 			= new ARMRegisterNames("R13", "SP");
	
	/**
	 * The ARM Link Register
	 */
	public static final ARMRegisterNames R14 			= new ARMRegisterNames("R14", "LR");
	
	/**
	 * The Program Counter Register
	 */
	public static final ARMRegisterNames R15 			= new ARMRegisterNames("R15", "PC");
	
	/**
	 * The ARM Stack Pointer
	 */
	public static final ARMRegisterNames SP 			= new ARMRegisterNames("SP");
	
	/**
	 * The ARM Link Register
	 */
	public static final ARMRegisterNames LR 			= new ARMRegisterNames("LR");
	
	/**
	 * The Program Counter Register
	 */
	public static final ARMRegisterNames PC 			= new ARMRegisterNames("PC");
	
	/**
	 * The ARM state register
	 */
	public static final ARMRegisterNames CPSR 		    = new ARMRegisterNames("CPSR");
	
	/**
	 * The saved processor status register
	 */
	public static final ARMRegisterNames SPSR 		    = new ARMRegisterNames("SPSR");
	
	//
	// FIQ registers
	// 
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The saved processor status register for fast interrupt mode.
	 */
	public static final ARMRegisterNames SPSR_FIQ      = new ARMRegisterNames("SPSR_FIQ");

	/**
	 * The fast interrupt mode register 8
	 */
	public static final ARMRegisterNames R8_FIQ   	   = new ARMRegisterNames("R8_FIQ");
	
	/**
	 * The fast interrupt mode register 9
	 */
	public static final ARMRegisterNames R9_FIQ   	   = new ARMRegisterNames("R9_FIQ");
	
	/**
	 * The fast interrupt mode register 10
	 */
	public static final ARMRegisterNames R10_FIQ  	   = new ARMRegisterNames("R10_FIQ");
	
	/**
	 * The fast interrupt mode register 11
	 */
	public static final ARMRegisterNames R11_FIQ       = new ARMRegisterNames("R11_FIQ");
	
	/**
	 * The fast interrupt mode register 12
	 */
	public static final ARMRegisterNames R12_FIQ       = new ARMRegisterNames("R12_FIQ");
	
	/**
	 * The fast interrupt mode register 13
	 */
	public static final ARMRegisterNames R13_FIQ       = new ARMRegisterNames("R13_FIQ", "SP_FIQ");
	
	/**
	 * The fast interrupt mode register 14
	 */
	public static final ARMRegisterNames R14_FIQ       = new ARMRegisterNames("R14_FIQ", "LR_FIQ");
	
	/**
	 * The fast interrupt mode stack pointer.
	 */
	public static final ARMRegisterNames SP_FIQ        = new ARMRegisterNames("SP_FIQ");
	
	/**
	 * The fast interrupt mode link register
	 */
	public static final ARMRegisterNames LR_FIQ        = new ARMRegisterNames("LR_FIQ");
	
	//
	// Supervisor Mode Registers
	//
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The saved processor status register for supervisor mode
	 */
	public static final ARMRegisterNames SPSR_SVC      = new ARMRegisterNames("SPSR_SVC");
	
	/**
	 * The supervisor mode register 13
	 */
	public static final ARMRegisterNames R13_SVC       = new ARMRegisterNames("R13_SVC", "SP_SVC");
	
	/**
	 * The supervisor mode register 14
	 */
	public static final ARMRegisterNames R14_SVC       = new ARMRegisterNames("R14_SVC", "LR_SVC");
	
	/**
	 * The supervisor mode stack pointer
	 */
	public static final ARMRegisterNames SP_SVC        = new ARMRegisterNames("SP_SVC");
	
	/**
	 * The supervisor mode link register
	 */
	public static final ARMRegisterNames LR_SVC        = new ARMRegisterNames("LR_SVC");
	
	//
	// Abort Mode Registers
	//
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The saved processor status register for abort mode
	 */
	public static final ARMRegisterNames SPSR_ABT      = new ARMRegisterNames("SPSR_ABT");
	
	/**
	 * The abort mode register 13
	 */
	public static final ARMRegisterNames R13_ABT       = new ARMRegisterNames("R13_ABT", "SP_ABT");
	
	/**
	 * The abort mode register 14
	 */
	public static final ARMRegisterNames R14_ABT       = new ARMRegisterNames("R14_ABT", "LR_ABT");
	
	/**
	 * The abort mode stack pointer
	 */
	public static final ARMRegisterNames SP_ABT        = new ARMRegisterNames("SP_ABT");
	
	/**
	 * The abort mode link register
	 */
	public static final ARMRegisterNames LR_ABT        = new ARMRegisterNames("LR_ABT");
	
	//
	// IRQ mode Registers
	//
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The saved processor status register for irq mode
	 */
	public static final ARMRegisterNames SPSR_IRQ      = new ARMRegisterNames("SPSR_IRQ");
	
	/**
	 * The irq mode register 13
	 */
	public static final ARMRegisterNames R13_IRQ       = new ARMRegisterNames("R13_IRQ", "SP_IRQ");
	
	/**
	 * The irq mode register 14
	 */
	public static final ARMRegisterNames R14_IRQ       = new ARMRegisterNames("R14_IRQ", "LR_IRQ");
	
	/**
	 * The irq mode stack pointer
	 */
	public static final ARMRegisterNames SP_IRQ        = new ARMRegisterNames("SP_IRQ");
	
	/**
	 * The irq mode link register
	 */
	public static final ARMRegisterNames LR_IRQ        = new ARMRegisterNames("LR_IRQ");

	//
	// Undefined Mode Registers
	//
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The saved processor status register for undefined mode
	 */
	public static final ARMRegisterNames SPSR_UND      = new ARMRegisterNames("SPSR_UND");
	
	/**
	 * The undefined mode register 13
	 */
	public static final ARMRegisterNames R13_UND       = new ARMRegisterNames("R13_UND", "SP_UND");
	
	/**
	 * The undefined mode register 14
	 */
	public static final ARMRegisterNames R14_UND       = new ARMRegisterNames("R14_UND", "LR_UND");
	
	/**
	 * The undefined mode stack pointer
	 */
	public static final ARMRegisterNames SP_UND        = new ARMRegisterNames("SP_UND");
	
	/**
	 * The undefined mode link register
	 */
	public static final ARMRegisterNames LR_UND        = new ARMRegisterNames("LR_UND");
	
	//
	// Unprivileged Mode Registers
	//
	
	// THIS IS A BLOCK - maintain the order of the registers 
	// You can reorder the block as a whole relative to the others but 
	// NOT the registers themselves or the debugger will break!
	
	/**
	 * The unprivileged mode register 8
	 */
	public static final ARMRegisterNames R8_USR        = new ARMRegisterNames("R8_USR");
	
	/**
	 * The unprivileged mode register 9
	 */
	public static final ARMRegisterNames R9_USR        = new ARMRegisterNames("R9_USR");
	
	/**
	 * The unprivileged mode register 10
	 */
	public static final ARMRegisterNames R10_USR       = new ARMRegisterNames("R10_USR");
	
	/**
	 * The unprivileged mode register 11
	 */
	public static final ARMRegisterNames R11_USR       = new ARMRegisterNames("R11_USR");
	
	/**
	 * The unprivileged mode register 12
	 */
	public static final ARMRegisterNames R12_USR       = new ARMRegisterNames("R12_USR");
	
	/**
	 * The unprivileged mode register 13
	 */
	public static final ARMRegisterNames R13_USR       = new ARMRegisterNames("R13_USR", "SP_USR");
	
	/**
	 * The unprivileged mode register 14
	 */
	public static final ARMRegisterNames R14_USR       = new ARMRegisterNames("R14_USR", "LR_USR");
	
	/**
	 * The unprivileged mode stack pointer
	 */
	public static final ARMRegisterNames SP_USR        = new ARMRegisterNames("SP_USR");
	
	/**
	 * The unprivileged mode link register
	 */
	public static final ARMRegisterNames LR_USR        = new ARMRegisterNames("LR_USR");

    //
    // Monitor Mode Registers
    //

    // THIS IS A BLOCK - maintain the order of the registers
    // You can reorder the block as a whole relative to the others but
    // NOT the registers themselves or the debugger will break!

    /**
     * The saved processor status register for monitor mode
     */
    public static final ARMRegisterNames SPSR_MON      = new ARMRegisterNames("SPSR_MON");
    
    /**
     * The monitor mode register 13
     */
    public static final ARMRegisterNames R13_MON       = new ARMRegisterNames("R13_MON", "SP_MON");
    
    /**
     * The monitor mode register 14
     */
    public static final ARMRegisterNames R14_MON       = new ARMRegisterNames("R14_MON", "LR_MON");
    
    /**
     * The monitor mode stack pointer
     */
    public static final ARMRegisterNames SP_MON        = new ARMRegisterNames("SP_MON");
    
    /**
     * The monitor mode link register
     */
    public static final ARMRegisterNames LR_MON        = new ARMRegisterNames("LR_MON");
	
    //
    // Hypervisor mode registers
    //
    
	public static final ARMRegisterNames SPSR_HYP      = new ARMRegisterNames("SPSR_HYP"); // Hyp Saved PSR register
	/**
	 * R13_HYP gets order 66 and canonical name SP_HYP, which is the name of the SP_HYP constant
	 * two lines down. The two are separate objects, each with its own map key. These hypervisor
	 * entries carry no block warning, but moving any of them still changes their order values and
	 * those of everything after.
	 */
	public static final ARMRegisterNames R13_HYP       = new ARMRegisterNames("R13_HYP", "SP_HYP");
	public static final ARMRegisterNames R14_HYP       = new ARMRegisterNames("R14_HYP", "LR_HYP");
	public static final ARMRegisterNames SP_HYP        = new ARMRegisterNames("SP_HYP");
	public static final ARMRegisterNames LR_HYP        = new ARMRegisterNames("LR_HYP");
	/**
	 * ELR_HYP has no alias and takes order 70. Every constant added above it pushes it and all
	 * later constants up by one.
	 */
	public static final ARMRegisterNames ELR_HYP       = new ARMRegisterNames("ELR_HYP");
	
	//
	// Thumb Registers
	//
	public static final ARMRegisterNames CONTROL 			    = new ARMRegisterNames("CONTROL"); // The control register
	/**
	 * The name is "xPSR" but the map key is "XPSR", since keys are upper-cased. Both
	 * fromString("xpsr") and fromString("XPSR") return this constant. The mixed-case form is what
	 * goes to the superclass as both name and canonical name.
	 */
	public static final ARMRegisterNames XPSR 				    = new ARMRegisterNames("xPSR"); // APSR/IPSR register
	/**
	 * As in the mode blocks, each R13 alias comes before its SP form. The canonical names given
	 * here equal the names of the SP_MAIN and SP_PROCESS constants below. R13_MAIN takes 73,
	 * R13_PROCESS 74, SP_MAIN 75 and SP_PROCESS 76.
	 */
	public static final ARMRegisterNames R13_MAIN 			    = new ARMRegisterNames("R13_MAIN", "SP_MAIN"); // Main Stack Pointer Register
	public static final ARMRegisterNames R13_PROCESS            = new ARMRegisterNames("R13_PROCESS", "SP_PROCESS"); // Process Stack Pointer Register
	public static final ARMRegisterNames SP_MAIN 	 	        = new ARMRegisterNames("SP_MAIN");
	public static final ARMRegisterNames SP_PROCESS             = new ARMRegisterNames("SP_PROCESS");
	/**
	 * AIRCR takes order 77 and closes this group, so Q0 follows at 78. Adding a register here
	 * shifts every vector and floating point value below by one.
	 */
	public static final ARMRegisterNames AIRCR 				    = new ARMRegisterNames("AIRCR");
	
	//
	// Vector Registers
	//
	public static final ARMRegisterNames Q0 					= new ARMRegisterNames("Q0");
	/**
	 * Q0 just above took order 78, so Qn has 78 + n and Q15 ends at 93. Inserting a register
	 * inside this run shifts every value after it, including all D and S registers.
	 */
	public static final ARMRegisterNames Q1 					= new ARMRegisterNames("Q1");
	public static final ARMRegisterNames Q2 					= new ARMRegisterNames("Q2");
	public static final ARMRegisterNames Q3 					= new ARMRegisterNames("Q3");
	public static final ARMRegisterNames Q4 					= new ARMRegisterNames("Q4");
	public static final ARMRegisterNames Q5 					= new ARMRegisterNames("Q5");
	public static final ARMRegisterNames Q6 					= new ARMRegisterNames("Q6");
	public static final ARMRegisterNames Q7 					= new ARMRegisterNames("Q7");
	public static final ARMRegisterNames Q8 					= new ARMRegisterNames("Q8");
	public static final ARMRegisterNames Q9 					= new ARMRegisterNames("Q9");
	public static final ARMRegisterNames Q10 					= new ARMRegisterNames("Q10");
	public static final ARMRegisterNames Q11 					= new ARMRegisterNames("Q11");
	public static final ARMRegisterNames Q12 					= new ARMRegisterNames("Q12");
	public static final ARMRegisterNames Q13 					= new ARMRegisterNames("Q13");
	public static final ARMRegisterNames Q14 					= new ARMRegisterNames("Q14");
	public static final ARMRegisterNames Q15 					= new ARMRegisterNames("Q15");
	/**
	 * D0 opens at 94, so Dn has 94 + n and D31 ends at 125. Like the S registers, each D register
	 * uses the single-name constructor, so its canonical name equals its name.
	 */
	public static final ARMRegisterNames D0 					= new ARMRegisterNames("D0");
	public static final ARMRegisterNames D1 					= new ARMRegisterNames("D1");
	public static final ARMRegisterNames D2 					= new ARMRegisterNames("D2");
	public static final ARMRegisterNames D3 					= new ARMRegisterNames("D3");
	public static final ARMRegisterNames D4 					= new ARMRegisterNames("D4");
	public static final ARMRegisterNames D5 					= new ARMRegisterNames("D5");
	public static final ARMRegisterNames D6 					= new ARMRegisterNames("D6");
	public static final ARMRegisterNames D7 					= new ARMRegisterNames("D7");
	public static final ARMRegisterNames D8 					= new ARMRegisterNames("D8");
	public static final ARMRegisterNames D9 					= new ARMRegisterNames("D9");
	public static final ARMRegisterNames D10 					= new ARMRegisterNames("D10");
	public static final ARMRegisterNames D11 					= new ARMRegisterNames("D11");
	public static final ARMRegisterNames D12 					= new ARMRegisterNames("D12");
	public static final ARMRegisterNames D13 					= new ARMRegisterNames("D13");
	public static final ARMRegisterNames D14 					= new ARMRegisterNames("D14");
	public static final ARMRegisterNames D15 					= new ARMRegisterNames("D15");
	public static final ARMRegisterNames D16 					= new ARMRegisterNames("D16");
	public static final ARMRegisterNames D17 					= new ARMRegisterNames("D17");
	public static final ARMRegisterNames D18 					= new ARMRegisterNames("D18");
	public static final ARMRegisterNames D19 					= new ARMRegisterNames("D19");
	public static final ARMRegisterNames D20 					= new ARMRegisterNames("D20");
	public static final ARMRegisterNames D21 					= new ARMRegisterNames("D21");
	public static final ARMRegisterNames D22 					= new ARMRegisterNames("D22");
	public static final ARMRegisterNames D23 					= new ARMRegisterNames("D23");
	public static final ARMRegisterNames D24 					= new ARMRegisterNames("D24");
	public static final ARMRegisterNames D25 					= new ARMRegisterNames("D25");
	public static final ARMRegisterNames D26 					= new ARMRegisterNames("D26");
	public static final ARMRegisterNames D27 					= new ARMRegisterNames("D27");
	public static final ARMRegisterNames D28 					= new ARMRegisterNames("D28");
	public static final ARMRegisterNames D29 					= new ARMRegisterNames("D29");
	public static final ARMRegisterNames D30 					= new ARMRegisterNames("D30");
	public static final ARMRegisterNames D31 					= new ARMRegisterNames("D31");
	/**
	 * S0 opens at 126, so Sn has 126 + n and S63 ends at 189. These constants are independent
	 * objects; nothing in this class links an S, D or Q register to another.
	 */
	public static final ARMRegisterNames S0 					= new ARMRegisterNames("S0");
	public static final ARMRegisterNames S1 					= new ARMRegisterNames("S1");
	public static final ARMRegisterNames S2 					= new ARMRegisterNames("S2");
	public static final ARMRegisterNames S3 					= new ARMRegisterNames("S3");
	public static final ARMRegisterNames S4 					= new ARMRegisterNames("S4");
	public static final ARMRegisterNames S5 					= new ARMRegisterNames("S5");
	public static final ARMRegisterNames S6 					= new ARMRegisterNames("S6");
	public static final ARMRegisterNames S7 					= new ARMRegisterNames("S7");
	public static final ARMRegisterNames S8 					= new ARMRegisterNames("S8");
	public static final ARMRegisterNames S9 					= new ARMRegisterNames("S9");
	public static final ARMRegisterNames S10 					= new ARMRegisterNames("S10");
	public static final ARMRegisterNames S11 					= new ARMRegisterNames("S11");
	public static final ARMRegisterNames S12 					= new ARMRegisterNames("S12");
	public static final ARMRegisterNames S13 					= new ARMRegisterNames("S13");
	public static final ARMRegisterNames S14 					= new ARMRegisterNames("S14");
	public static final ARMRegisterNames S15 					= new ARMRegisterNames("S15");
	public static final ARMRegisterNames S16 					= new ARMRegisterNames("S16");
	public static final ARMRegisterNames S17 					= new ARMRegisterNames("S17");
	public static final ARMRegisterNames S18 					= new ARMRegisterNames("S18");
	public static final ARMRegisterNames S19 					= new ARMRegisterNames("S19");
	public static final ARMRegisterNames S20 					= new ARMRegisterNames("S20");
	public static final ARMRegisterNames S21 					= new ARMRegisterNames("S21");
	public static final ARMRegisterNames S22 					= new ARMRegisterNames("S22");
	public static final ARMRegisterNames S23 					= new ARMRegisterNames("S23");
	public static final ARMRegisterNames S24 					= new ARMRegisterNames("S24");
	public static final ARMRegisterNames S25 					= new ARMRegisterNames("S25");
	public static final ARMRegisterNames S26 					= new ARMRegisterNames("S26");
	public static final ARMRegisterNames S27 					= new ARMRegisterNames("S27");
	public static final ARMRegisterNames S28 					= new ARMRegisterNames("S28");
	public static final ARMRegisterNames S29 					= new ARMRegisterNames("S29");
	public static final ARMRegisterNames S30 					= new ARMRegisterNames("S30");
	public static final ARMRegisterNames S31 					= new ARMRegisterNames("S31");
	public static final ARMRegisterNames S32 					= new ARMRegisterNames("S32");
	public static final ARMRegisterNames S33 					= new ARMRegisterNames("S33");
	public static final ARMRegisterNames S34 					= new ARMRegisterNames("S34");
	public static final ARMRegisterNames S35 					= new ARMRegisterNames("S35");
	public static final ARMRegisterNames S36 					= new ARMRegisterNames("S36");
	public static final ARMRegisterNames S37 					= new ARMRegisterNames("S37");
	public static final ARMRegisterNames S38 					= new ARMRegisterNames("S38");
	public static final ARMRegisterNames S39 					= new ARMRegisterNames("S39");
	public static final ARMRegisterNames S40 					= new ARMRegisterNames("S40");
	public static final ARMRegisterNames S41 					= new ARMRegisterNames("S41");
	public static final ARMRegisterNames S42 					= new ARMRegisterNames("S42");
	public static final ARMRegisterNames S43 					= new ARMRegisterNames("S43");
	public static final ARMRegisterNames S44 					= new ARMRegisterNames("S44");
	public static final ARMRegisterNames S45 					= new ARMRegisterNames("S45");
	public static final ARMRegisterNames S46 					= new ARMRegisterNames("S46");
	public static final ARMRegisterNames S47 					= new ARMRegisterNames("S47");
	public static final ARMRegisterNames S48 					= new ARMRegisterNames("S48");
	public static final ARMRegisterNames S49 					= new ARMRegisterNames("S49");
	public static final ARMRegisterNames S50 					= new ARMRegisterNames("S50");
	public static final ARMRegisterNames S51 					= new ARMRegisterNames("S51");
	public static final ARMRegisterNames S52 					= new ARMRegisterNames("S52");
	public static final ARMRegisterNames S53 					= new ARMRegisterNames("S53");
	public static final ARMRegisterNames S54 					= new ARMRegisterNames("S54");
	public static final ARMRegisterNames S55 					= new ARMRegisterNames("S55");
	public static final ARMRegisterNames S56 					= new ARMRegisterNames("S56");
	public static final ARMRegisterNames S57 					= new ARMRegisterNames("S57");
	public static final ARMRegisterNames S58 					= new ARMRegisterNames("S58");
	public static final ARMRegisterNames S59 					= new ARMRegisterNames("S59");
	public static final ARMRegisterNames S60 					= new ARMRegisterNames("S60");
	public static final ARMRegisterNames S61 					= new ARMRegisterNames("S61");
	public static final ARMRegisterNames S62 					= new ARMRegisterNames("S62");
	public static final ARMRegisterNames S63 					= new ARMRegisterNames("S63");
	/**
	 * FPEXC takes 190, FPSCR 191, FPSID 192, MVFR0 193 and MVFR1 194, the last value handed out.
	 * The counter is then left at 195, so a constant appended after MVFR1 would receive 195 and
	 * change no existing value. Appending at the end is the only place a new register leaves every
	 * existing order value untouched.
	 */
	public static final ARMRegisterNames FPEXC 				    = new ARMRegisterNames("FPEXC");
	public static final ARMRegisterNames FPSCR 				    = new ARMRegisterNames("FPSCR");
	public static final ARMRegisterNames FPSID 				    = new ARMRegisterNames("FPSID");
	public static final ARMRegisterNames MVFR0 				    = new ARMRegisterNames("MVFR0");
	public static final ARMRegisterNames MVFR1 				    = new ARMRegisterNames("MVFR1");
		
	/**
	 * Constructor
	 * 
	 * @param name The name of the register
	 */
	private ARMRegisterNames(String name) {
		// This is the single-name form: the register is its own canonical name, so SP has name and
		// canonical name "SP". Every register without an R-numbered alias uses it.
		this(name, name);
	}
	
	/**
	 * Constructor
	 * 
	 * @param name The name of the register
	 * @param canonicalName The name of the register a core would be programmed to
	 */
	private ARMRegisterNames(String name, String canonicalName) {
		// order++ passes the current value and then increments it, so R0, the first constant, gets
		// 0, R12 gets 12 and R13 gets 13. Static fields initialize in textual order, so a
		// constant's order value is its declaration position. Moving one line changes its value
		// and the value of every constant between its old and new places. The counter and the map
		// are declared above the constants so that both exist before the first constructor runs.
		// If they were declared below, registerNames would still be null here. The counter needs
		// no locking because the constructors are private and run only from static initializers,
		// which the JVM runs once.
		super(name, canonicalName, order++);
		// The key is the display name upper-cased, never the canonical name. R13 is found by
		// "R13", and fromString("SP") returns the SP constant, not R13, even though R13's
		// canonical name is "SP". A later constant whose name matches an earlier one ignoring case
		// would replace it in the map but keep the earlier key's place in iteration order. The
		// earlier constant would then no longer be reachable through fromString. Iteration order
		// of the map follows declaration order.
		registerNames.put(name.toUpperCase(), this);
	}

	/**
	 * Accessor that returns the name for the string form represented by the string
	 * passed in.
	 * 
	 * @param name The name
	 * @return the corresponding IRegisterName, or null if not found
	 */
	public static IRegisterName fromString(String name) {
		// the lookup is case insensitive
		return registerNames.get(name.toUpperCase());
	}
	
}
