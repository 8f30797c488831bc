package com.belbelio.debug.core.targetabstraction.arm.decoder;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails;
import com.belbelio.debug.core.interfaces.instructions.IInstructionDetails.BranchType;
import com.belbelio.debug.core.interfaces.instructions.IInstructionSetDecoder;
import com.belbelio.debug.core.interfaces.target.abstraction.IArchitecture;
import com.belbelio.debug.core.interfaces.target.abstraction.IInstructionSet;
import com.belbelio.debug.core.interfaces.target.abstraction.InstructionSetData;
import com.belbelio.debug.core.interfaces.target.operatingsystem.IExecutionContext;
import com.belbelio.debug.core.targetabstraction.InstructionDetails;
import com.belbelio.debug.core.targetabstraction.arm.ARMTargetAbstraction;
import com.belbelio.debug.icodec.Instruction;
import com.belbelio.debug.icodec.InstructionDecoder;

/**
 * Base class for handling instruction set decoding
 */
public abstract class BaseARMInstSetDecoder implements IInstructionSetDecoder
{

// ========================================================================
// Data members
// ======================================================================== 
    
    private final ARMTargetAbstraction targetAbstraction;
    private final InstructionDecoder instructionDecoder;
    protected final IConnection connection;
    private final IInstructionSet instructionSet;
    
// ========================================================================
// Constructors
// ======================================================================== 
    
    protected BaseARMInstSetDecoder(IConnection connection, ARMTargetAbstraction targetAbstraction, InstructionDecoder instructionDecoder, IInstructionSet instructionSet)
    {
        this.connection = connection;
        this.targetAbstraction = targetAbstraction;
        this.instructionDecoder = instructionDecoder;
        this.instructionSet = instructionSet;
    }

// ========================================================================
// Inherited methods
// ========================================================================
    
    @Override
    public IInstructionDetails decode( IExecutionContext execContext, IAddress address ) throws DebugException
    {
        // Local copy, so nulling it below never changes the decoder's own instruction set for
        // later calls.
        IInstructionSet instructionSet = this.instructionSet;
        
        // Read the instruction 
        long encodedInstruction = getEncodedInstruction( execContext, address );

        // Decode the instruction 
        Instruction instruction = instructionDecoder.decode( encodedInstruction, targetAbstraction.getArchitecture( execContext ), instructionSet );
    
        // Determine the destination for branch instructions
        IAddress execAddr = connection.getExecutionState().getExecutionAddress( execContext );
        
        // The context's current execution address and register context are passed along with the
        // instruction's own address, so the connection is queried on every decode.
        IAddress destinationAddress = instruction.determineDestination( execContext, address, 
                                                                        execAddr,
                                                                        connection.getRegisterContext(execContext),
                                                                        instructionSet );
        // Is it a call or jump instruction?
        BranchType branchType = determineBranchType( execContext, address, instructionSet, instruction, destinationAddress );
        
        // Determine if it's a conditional instruction
        boolean conditional = determineConditional( instruction );
        
        // Do we know the instruction set being used?
        if( instruction.mightChangeInstructionSet() )
        {
            // Null tells the caller the next instruction's set is unknown, because this
            // instruction may switch between instruction sets.
            instructionSet = null;
        }
        
        // Size comes from the decoded instruction, so for Thumb it can be 2 or 4 even though four
        // bytes were read.
        return new InstructionDetails( address, instructionSet, instruction.getSize(), branchType, conditional, destinationAddress );
    }
    
// ========================================================================
// Abstract methods
// ======================================================================== 
    
    /**
     * Reads the instruction from memory.
     * This is implemented by separate classes for ARM & Thumb mode
     * @param execContext the execution context to access memory from
     * @param address the address of the instruction to fetch
     * @return the instruction
     * @throws DebugException 
     */
    protected abstract long getEncodedInstruction( IExecutionContext execContext, IAddress address ) throws DebugException;
    
    /**
     * Determines if the instruction is optionally executed
     * @param instruction the instruction detail
     * @return whether the instruction is optionally executed
     */
    protected abstract boolean determineConditional( Instruction instruction );
    
    /**
     * Reads the encoded instruction that precedes a BX instruction.
     * @param execContext the execution context to access memory from
     * @param address the address of the BX instruction 
     * @param offset the offset from the address at which to read
     * @return the instruction
     * @throws DebugException 
     */
    protected abstract long getMovPrecedingBX(IExecutionContext execContext, IAddress address, long offset) throws DebugException;
    
// ========================================================================
// Methods
// ======================================================================== 

    private BranchType determineBranchType( IExecutionContext execContext, IAddress address, IInstructionSet instructionSet, Instruction instruction, IAddress destinationAddress ) throws DebugException
    {
        // Order matters: isBranchOrCall is tested before isCall and isBranch, so an instruction
        // reporting several of these takes the first matching branch.
        BranchType branchType;
        
        // Differentiate from a jump and a call
        if (instruction.isBranchOrCall())
        {
            if (instruction.isBX())
            {
                // BX LR is regarded as a jump
                branchType = BranchType.JUMP;
                // BX through any register other than LR stays a jump unless the instruction just
                // before it is a MOV from PC into a register, which makes it a call.
                if (!instruction.isBXusingLR())
                {
                    /*
                     * A BX preceded by a MOV from the PC into a register
                     * is regarded as a call
                     */
                    long offset = - (instruction.getSize());
                    // The negated BX size steps back one instruction of the same width: -4 in ARM,
                    // -2 in Thumb.
                    long encodedPreviousInstruction = getMovPrecedingBX( execContext, address, offset );
                    IArchitecture arch = targetAbstraction.getArchitecture( execContext );
                    // Decoded with the same architecture and instruction set as the BX itself.
                    Instruction previousInstruction = instructionDecoder.decode( encodedPreviousInstruction, arch, instructionSet );
                    if (previousInstruction.isMOVfromPCtoR())
                    {
                        branchType = BranchType.CALL;
                    }
                }
            }
            else
            {
                // Any other branch-or-call that is not BX counts as a call.
                branchType = BranchType.CALL;
            }
        }
        else if (instruction.isCall())
        {
            branchType = BranchType.CALL;
        }
        else if (instruction.isBranch())
        {
            branchType = BranchType.JUMP;
        }
        else
        {
            // Instructions that neither branch nor call report NONE.
            branchType = BranchType.NONE;
        }

        // A BL instruction that is immediately followed by a branch table definition
        // is actually regarded as a regular branch and not a call instruction.
        if( branchType == BranchType.CALL )
        {
            // Looks at the instruction set at the address straight after this instruction, e.g.
            // address + 4 for a 4-byte call.
            IInstructionSet nextInstructionSet = targetAbstraction.determineInstructionSet( execContext, address.addOffset( instruction.getSize() ), true );
            
            // Only InstructionSetData triggers the downgrade; any other set, or null, leaves CALL
            // unchanged.
            if( nextInstructionSet instanceof InstructionSetData )
            {
                branchType = BranchType.JUMP;
            }
        }
        
        return branchType;
    }
    
}
