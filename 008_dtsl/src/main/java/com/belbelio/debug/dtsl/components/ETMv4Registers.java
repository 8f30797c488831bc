/*
 * Lists ETMv4 register numbers, bit fields grouped under the register named in each preceding
 * comment, and two helpers that build resource-selector and event words. The class does not extend
 * ETMPTMCommonRegisters. Its EVENT_NEVER and EVENT_ALWAYS (0 and 1) differ from the constants of
 * the same names there, so the class a caller imports decides which encoding it gets. Most fields
 * are read as (value & MASK) >> SHIFT; TRCIDR11's REDFUNCNTR is the exception, because its mask is
 * applied after the shift.
 */
package com.belbelio.debug.dtsl.components;

/**
 * ETMv4 Register definitions
 */
public class ETMv4Registers
{
	public static final int TRCPRGCTLR = 0x001;
	public static final int TRCPROCSELR = 0x002;
	public static final int TRCSTATR = 0x003;
	public static final int TRCCONFIGR = 0x004;
	public static final int TRCAUXCTLR = 0x006;
	public static final int TRCEVENTCTL0R = 0x008;
	public static final int TRCEVENTCTL1R = 0x009;
	public static final int TRCSTALLCTLR = 0x00B;
	public static final int TRCTSCTLR = 0x00C;
	public static final int TRCSYNCPR = 0x00D;
	public static final int TRCCCCTLR = 0x00E;
	public static final int TRCBBCTLR = 0x00F;
	public static final int TRCTRACEIDR = 0x010;
	public static final int TRCQCTLR = 0x011;
	
	public static final int TRCVICTLR = 0x020;
	public static final int TRCVIIECTLR = 0x021;
	public static final int TRCVISSCTLR = 0x022;
	public static final int TRCVIPCSSCTLR = 0x023;
	
	public static final int TRCVDCTLR = 0x028;
	public static final int TRCVDSACCTLR = 0x029;
	public static final int TRCVDARCCTLR = 0x02A;
	
	/**
	 * TRCSEQRSTEVR follows at 0x046, so TRCSEQEVR_BASE + n needs n below 6 to stay off it.
	 */
	public static final int TRCSEQEVR_BASE = 0x040;
	public static final int TRCSEQRSTEVR = 0x046;
	public static final int TRCSEQSTR = 0x047;
	public static final int TRCEXTINSELR = 0x048;
	
	/**
	 * The three banks are spaced four apart, so an index above 3 in either of the first two would
	 * reach the next bank.
	 */
	public static final int TRCCNTRLDVR_BASE = 0x050;
	public static final int TRCCNTCTLR_BASE = 0x054;
	public static final int TRCCNTVR_BASE = 0x058;
	
	public static final int TRCIDR8 = 0x060;
	public static final int TRCIDR9 = 0x061;
	public static final int TRCIDR10 = 0x062;
	public static final int TRCIDR11 = 0x063;
	public static final int TRCIDR12 = 0x064;
	public static final int TRCIDR13 = 0x065;
	
	/**
	 * TRCIMSPEC_BASE + n stays below TRCIDR0 only for n up to 7.
	 */
	public static final int TRCIMSPEC_BASE = 0x070;
	public static final int TRCIDR0 = 0x078;
	public static final int TRCIDR1 = 0x079;
	public static final int TRCIDR2 = 0x07A;
	public static final int TRCIDR3 = 0x07B;
	public static final int TRCIDR4 = 0x07C;
	public static final int TRCIDR5 = 0x07D;
	public static final int TRCIDR6 = 0x07E;
	public static final int TRCIDR7 = 0x07F;
	
	public static final int TRCRSCTLR_BASE = 0x082;
	/**
	 * These three banks start eight apart, at 0x0A0, 0x0A8 and 0x0B0, so index n stays inside its
	 * own bank only for n below 8.
	 */
	public static final int TRCSSCCR_BASE = 0x0A0;
	
	public static final int TRCSSCSR_BASE = 0x0A8;
	public static final int TRCSSPCICR_BASE = 0x0B0;
	
	public static final int TRCOSLAR = 0x0C0;
	public static final int TRCOSLSR = 0x0C1;
	
	/**
	 * TRCACVR0 + n and TRCACATR0 + n address entry n of banks that lie 0x20 apart. The TRCDVCVR,
	 * TRCDVCMR, TRCCIDCVR and TRCVMIDCVR bases below are indexed the same way, with the last two
	 * only 0x10 apart.
	 */
	public static final int TRCACVR0 = 0x100;
	
	public static final int TRCACATR0 = 0x120;
	
	public static final int TRCDVCVR_BASE = 0x140;

	public static final int TRCDVCMR_BASE = 0x160;

	public static final int TRCCIDCVR_BASE = 0x180;
	public static final int TRCVMIDCVR_BASE = 0x190;
	
	public static final int TRCCIDCCTLR0 = 0x1A0;
	public static final int TRCCIDCCTLR1 = 0x1A1;
	public static final int TRCVMIDCCTLR0 = 0x1A2;
	public static final int TRCVMIDCCTLR1 = 0x1A3;
	
	//TRCPRGCTLR 0x1 = supported
	public static final int EN = 0x1;
	
	//TRCSTATR
	public static final int IDLE = 0x1;
	public static final int PMSTABLE = 0x2;
	
	//TRCCONFIGR
	public static final int CCI = 0x10;
	public static final int CID = 0x40;
	public static final int VMID = 0x80;
	public static final int TS = 0x800;
	public static final int DA = 0x10000;
	public static final int DV = 0x20000;
	public static final int INSTP0_LS = 0x6;
	
	//TRCCTLZR
	public static final int EVENT0_MASK = 0xFF;
	public static final int EVENT0_SHIFT = 0x0;
	
	//TRCAUXCTLR
	public static final int ATB = 0x800;
	public static final int DATAEN = 0x10;
	public static final int INSTEN_MASK = 0xF;
	public static final int INSTEN_SHIFT = 0;
	
	//TRCSTALLCTLR
	public static final int SSSTATUS = 0x200;
	
	//TRCIDR0
	public static final int TRCCCI = 0x80;
	/**
	 * TSSIZE is a five-bit field: (0x08000000 & TSSIZE_MASK) >> 24 = 8. COMMOPT sits just above
	 * it, at bit 29.
	 */
	public static final int TSSIZE_MASK = 0x1F000000;
	public static final int TSSIZE_SHIFT = 24;
	public static final int COMMOPT = 0x20000000;

	//TRCIDR1
	public static final int TRCDATA_MASK = 0x18;
	public static final int TRCDATA_SHIFT = 3;
	
	
	//TRCIDR2
	public static final int MAJOR_VERSION_MASK = 0xF00;
	public static final int MAJOR_VERSION_SHIFT = 8;
	public static final int MINOR_VERSION_MASK = 0xF0;
	public static final int MINOR_VERSION_SHIFT = 4;
	public static final int VMIDSIZE_MASK = 0x00007C00;
	public static final int VMIDSIZE_SHIFT = 10;
	public static final int CIDSIZE_MASK = 0x000003E0;
	public static final int CIDSIZE_SHIFT = 5;

	//TRCIDR4
	public static final int DVSIZE_MASK = 0x01F00000;
	public static final int DVSIZE_SHIFT = 20;
	public static final int DASIZE_MASK = 0xF8000;
	public static final int DASIZE_SHIFT = 15;
	
	//TRCIDR5
	public static final int IASIZE_MASK = 0x0000001F;
	public static final int IASIZE_SHIFT = 0;

	//TRCIDR7
	public static final int WFXMODE = 0x80000000;
	public static final int STALLCTL = 0x04000000;
	
	//TRCIDR8
	public static final int NUMACPAIRS_MASK = 0xF;
	public static final int NUMACPAIRS_SHIFT = 0;
	public static final int NUMPC_MASK = 0xF000;
	public static final int NUMPC_SHIFT = 12;
	public static final int NUMRSPAIR_MASK = 0xF0000;
	public static final int NUMRSPAIR_SHIFT = 16;
	
	//TRCIDR11
	public static final int REDFUNCNTR_MASK = 0x1;
	/**
	 * Unlike the others, this mask is unshifted, so read the flag as (idr11 >> 31) &
	 * REDFUNCNTR_MASK; the mask also strips the copies of the sign bit that >> brings in.
	 * MAX_COUNTER follows the usual pattern, (idr11 & 0x70000000) >> 28.
	 */
	public static final int REDFUNCNTR_SHIFT = 31;
	public static final int MAX_COUNTER_SHIFT = 28;
	public static final int MAX_COUNTER_MASK = 0x70000000;
	
	//TRCRSCTLR_BASE
	public static final int INV = 0x100000;
	public static final int PAIRINV = 0x200000;
	public static final int GROUP_MASK = 0xF0000;
	public static final int GROUP_SHIFT = 16;
	public static final int SELECT_MASK = 0xFFFF;
	public static final int SELECT_SHIFT = 0;

	public static int createResourceSelector(int parInv, int inv, int group, int select)
	{
		// Nothing is masked here, so parInv and inv must be 0 or 1, group at most 15 and select at
		// most 0xFFFF, or bits spill into the next field. For example, (0, 0, 3, 5) yields
		// 0x30005, while inv = 2 would set bit 21, the PAIRINV bit.
		return (parInv << 21)
		| (inv << 20)
		| (group << GROUP_SHIFT)
		| (select << SELECT_SHIFT);
	}
	
	public static int createEvent(int type, int select)
	{
		// No masking here either: select must fit in the low seven bits, because 0x80 would land
		// on type's lowest bit. createEvent(1, 2) gives 0x82.
		return (type << 7)
		| (select << 0);
	}
	
	//TRCCLAIMSET
	public static final int LOCK = 0x2;
	public static final int LOCKED = 0x2;
	public static final int PRESENT = 0x8;

	public static final int TRCCLAIMSET = 0x3E8;
	public static final int TRCCLAIMCLR = 0x3E9;
	public static final int TRCAUTHSTATUS = 0x3EE;
	public static final int NSNID_MASK = 0xC;
	public static final int NSNID_SHIFT = 2;
	
	public static final int COUNTER_COMPARITOR = 2;
	public static final int SINGLE_ADDRESS_COMPARATOR = 4;
	
	public static final int COUNTER_NO_CHAIN = 0;
	public static final int COUNTER_CHAIN = 0x20000;
	
	public static final int COUNTER_NORMAL = 0;
	public static final int COUNTER_SELF_RELOAD = 0x10000;

	public static final int EVENT_NEVER = 0;
	public static final int EVENT_ALWAYS = 1;
	
}
