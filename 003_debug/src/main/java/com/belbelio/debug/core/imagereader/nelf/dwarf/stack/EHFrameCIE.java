/*
 * Extends the common information entry with eh_frame augmentation handling. The constructor walks
 * the augmentation string and reads the matching fields from the augmentation data, keeping only
 * the FDE pointer encoding. readFDEEncodedData then decodes FDE pointers with that encoding:
 * readEncodedData handles the low-nibble value format and applyReadData the high-nibble
 * application.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf.stack;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.imagereader.nelf.dwarf.DwarfBuffer;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;

public class EHFrameCIE extends DwarfCommonInformationEntry {
	
	/**
	 * Low-nibble value formats read by readEncodedData; omit is declared but matches no case
	 * there.
	 */
	private static final byte DW_EH_PE_absptr =	0x00;
	private static final byte DW_EH_PE_uleb128=	0x01;
	private static final byte DW_EH_PE_udata2 =	0x02;
	private static final byte DW_EH_PE_udata4 =	0x03;
	private static final byte DW_EH_PE_udata8 =	0x04;
	private static final byte DW_EH_PE_sleb128=	0x09;
	private static final byte DW_EH_PE_sdata2 =	0x0A;
	private static final byte DW_EH_PE_sdata4 =	0x0B;
	private static final byte DW_EH_PE_sdata8 =	0x0C;
	private static final byte DW_EH_PE_omit	=	(byte)0xFF;
	

	/**
	 * High-nibble application modes; applyReadData handles only absptr, pcrel and aligned, so
	 * textrel, datarel and funcrel reach its default and throw.
	 */
	private static final short DW_EH_PE_pcrel =	0x10;
	private static final short DW_EH_PE_textrel=0x20;
	private static final short DW_EH_PE_datarel=0x30;
	private static final short DW_EH_PE_funcrel=0x40;
	private static final short DW_EH_PE_aligned=0x50;

	private final boolean hasAugmentationData;

	/**
	 * Zero selects absolute values of target-address width, which is what FDE pointers use when
	 * the augmentation string has no R.
	 */
	private short fdeEncoding = 0;
	
	public EHFrameCIE(int version, String augmentation, short addressSizeInBytes,
			long codeAlignmentFactor, long dataAlignmentFactor, long returnAddressRegister,
			DwarfBuffer augmentationData, DwarfBuffer initialInstructions) throws IOException, DebugException {
		super(version, augmentation, addressSizeInBytes,
			codeAlignmentFactor, dataAlignmentFactor, returnAddressRegister, initialInstructions);
		
		if(augmentationData!=null) {
			hasAugmentationData = true;
			augmentationData.position(0);
			
			// Character 0 is skipped. Each later letter reads its own field from augmentationData
			// in string order, so the read position depends on the letters before it. Letters
			// other than L, P and R read nothing.
			for(int i=1; i<augmentation.length(); i++) {
				
				char c = augmentation.charAt(i);
				
				switch(c) {
				case 'L':
					// The L encoding byte is read only to move past it.
					augmentationData.readUnsignedByte();
					break;
				case 'P':
					// The personality pointer is decoded only to step over it; its value is
					// discarded.
					short personalityEncoding = augmentationData.readUnsignedByte();
					readEncodedData(augmentationData, personalityEncoding);
					break;
				case 'R':
					fdeEncoding = augmentationData.readUnsignedByte();
					break;
				}
			}
		} else {
			hasAugmentationData = false;
		}
	}
	
	/**
	 * pcVal and position are added for pc-relative encodings. Example: encoding 0x1B means sdata4
	 * with pcrel, so a stored -0x20 with pcVal 0x4000 and position 0x10 gives 0x3FF0.
	 */
	public long readFDEEncodedData(DwarfBuffer dataBuffer, long pcVal, long position) throws IOException, DebugException {
		long readData = readEncodedData(dataBuffer, fdeEncoding);
		return applyReadData(readData, pcVal, position, fdeEncoding);
	}

	protected long applyReadData(long value, long pcVal, long position, short encoding) throws DebugException {
		int valueApplication = encoding&0xF0;
		
		switch(valueApplication) {
		case DW_EH_PE_absptr:
			// Non relative read
			break;
		case DW_EH_PE_pcrel:
			// pc relative read
			value += pcVal + position;
			break;
		case DW_EH_PE_aligned:
			// Align read value
			value &= ~3L;
			break;
		default:
			String encodingString = HexNumberHelper.longToHexString(encoding);
			throw new DebugException(Messages.EH_FRAME_UNSUPPORTED_ENCODING.format(encodingString));
		}
		
		return value;
	}
	
	private long readEncodedData(DwarfBuffer dataBuffer, short encoding) throws IOException, DebugException {
		long value;
		
		int valueFormat = 0x0F&encoding;

		switch(valueFormat) {
		case DW_EH_PE_absptr:
			// Read correct TargetAddressSize width value
			value = dataBuffer.readTargetAddressSize(getAddressSizeInBytes());
			break;
		case DW_EH_PE_uleb128:
			value = dataBuffer.readUnsignedLEB128();
			break;
		case DW_EH_PE_udata2:
			value = dataBuffer.read2UnsignedBytes();
			break;
		case DW_EH_PE_udata4:
			value = dataBuffer.read4UnsignedBytes();
			break;
		case DW_EH_PE_udata8:
			value = dataBuffer.read8UnsignedBytes();
			break;
		case DW_EH_PE_sleb128:
			value = dataBuffer.readSignedLEB128();
			break;
		case DW_EH_PE_sdata2:
			value = dataBuffer.read2SignedBytes();
			break;
		case DW_EH_PE_sdata4:
			value = dataBuffer.read4SignedBytes();
			break;
		case DW_EH_PE_sdata8:
			value = dataBuffer.read8SignedBytes();
			break;
		// 0xFF omit and any unlisted format throw, with the whole encoding byte shown in hex.
		default:
			String encodingString = HexNumberHelper.longToHexString(encoding);
			throw new DebugException(Messages.EH_FRAME_UNSUPPORTED_ENCODING.format(encodingString));
		}
		
		return value;
	}
	
	public boolean hasAugmentationData() {
		return hasAugmentationData;
	}
}
