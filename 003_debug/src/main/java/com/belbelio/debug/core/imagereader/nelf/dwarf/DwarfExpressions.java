/*
 * Evaluates DWARF expressions as a stack machine. evaluate(DwarfBuffer) reads one opcode byte at a
 * time and hands each one to evaluate(int, DwarfBuffer), which sends it to a per-opcode exec
 * method. Each exec method pops operands from a shared Number stack, pushes its result, and reads
 * any inline operands from the same buffer, so the buffer position moves past them. Register,
 * memory, frame-base, object-address and CFA values come from the stack frame, the connection and
 * the callback interface given at construction, and call opcodes run a nested evaluator on the
 * same stack list. Evaluation ends when the buffer is used up or just before a piece opcode, after
 * which the caller checks getStatus and pops the value with getResult.
 */
package com.belbelio.debug.core.imagereader.nelf.dwarf;

import com.belbelio.debug.core.imagereader.Messages;
import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.connection.IConnection;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.image.ImageReaderException;
import com.belbelio.debug.core.interfaces.registers.IRegister;
import com.belbelio.debug.core.interfaces.registers.RegisterException;
import com.belbelio.debug.core.interfaces.stack.IStackFrame;
import com.belbelio.util.HexNumberHelper;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Evaluation engine for DWARF expressions.
 */
public class DwarfExpressions
{
    /**
     * Represents the status of this evaluation engine.
     */
    public enum Status
    {
        /** The evaluation engine is in normal mode. */
        NORMAL,
        /** The evaluation engine stopped at a piece operator, which it leaves unread in the buffer. */
        PIECE_FOUND;
    }

    /**
     *  Inner utility stack class.
     */
    private static class LightWeightStack<T> extends ArrayList<T>
    {
        /**
         * Removes and returns the last list element, which is the top of the stack; on an empty
         * stack remove(-1) throws IndexOutOfBoundsException, so methods that pop without checking
         * the size fail on too short a stack.
         */
        public T pop()
        {
            return this.remove(size() - 1);
        }
        /**
         * Appends at the end of the list, so the top of the stack is always the highest index,
         * which the outer class's get(0) reads.
         */
        public void push(T e)
        {
            this.add(e);
        }
    }
 
    /**
     * Operand stack used by every exec method; it is not final because execCall gives a nested
     * evaluator this same list and endCall assigns it back.
     */
    private LightWeightStack<Number> stack = null;
    /**
     * DW_OP_addr adds this address to its operand, and deref passes the popped value to its
     * addOffset; its bit width also sets the byte width of address operands and default deref
     * reads, e.g. 64 bits gives 8 bytes.
     */
    private final IAddress baseAddress;
    /**
     * Source of target memory for deref opcodes and of the stack walker for DW_OP_call_frame_cfa.
     */
    private final IConnection connection;
    /**
     * Supplies register names, the object address, the frame base and the instruction bytes of
     * called expressions.
     */
    private final IDwarfExpressionCallback callbacks;
    /**
     * Frame whose registers, execution context and symbol context the expression is read against;
     * nested call evaluators receive the same frame.
     */
    private final IStackFrame stackFrame;
    /**
     * Starts NORMAL and is set only by evaluate(DwarfBuffer) on meeting a piece opcode; nothing in
     * this class sets it back.
     */
    private Status status = Status.NORMAL;

    /**
     * Creates a new DwarfExpression.
     * @param baseAddress the base address for opcode addresses.
     * @param connection the connection used to read memory.
     * @param callbacks callbacks to read information from the image.
     * @param stackFrame the stack frame this expression is relative too.
     */
    public DwarfExpressions(IAddress baseAddress, IConnection connection, IDwarfExpressionCallback callbacks, IStackFrame stackFrame)
    {
        this.baseAddress = baseAddress;
        this.connection = connection;
        this.callbacks = callbacks;
        this.stackFrame = stackFrame;
        // Starts empty; the other two constructors seed one or two values before any evaluation.
        this.stack = new LightWeightStack<Number>();
    }

    /**
     * Creates a new DwarfExpression with an initial value.
     * @param baseAddress the base address for opcode addresses.
     * @param connection the connection used to read memory.
     * @param callbacks callbacks to read information from the image.
     * @param stackFrame the stack frame this expression is relative too.
     * @param initialValue the first value put on the stack
     */
    public DwarfExpressions(IAddress baseAddress, IConnection connection, IDwarfExpressionCallback callbacks, IStackFrame stackFrame, Number initialValue)
    {
        this.baseAddress = baseAddress;
        this.connection = connection;
        this.callbacks = callbacks;
        this.stackFrame = stackFrame;
        this.stack = new LightWeightStack<Number>();
        // The seed is the top value until the first push, so a leading operator can consume it
        // directly, e.g. DW_OP_plus_uconst 8 on a seed of 0x1000 leaves 0x1008.
        this.stack.add(initialValue);
    }

    /**
     * Creates a new DwarfExpression with two initial values.
     * @param baseAddress the base address for opcode addresses.
     * @param connection the connection used to read memory.
     * @param callbacks callbacks to read information from the image.
     * @param stackFrame the stack frame this expression is relative too.
     * @param initialValue the first value put on the stack
     * @param initialValue2 the second value put on the stack
     */
    public DwarfExpressions(IAddress baseAddress, IConnection connection, IDwarfExpressionCallback callbacks, IStackFrame stackFrame,
            Number initialValue, Number initialValue2)
    {
        this.baseAddress = baseAddress;
        this.connection = connection;
        this.callbacks = callbacks;
        this.stackFrame = stackFrame;
        this.stack = new LightWeightStack<Number>();
        this.stack.add(initialValue);
        // initialValue2 goes in last and is popped first, so with seeds 10 and 3 a DW_OP_minus
        // computes 10 - 3 = 7.
        this.stack.add(initialValue2);
    }

    /**
     * Returns the status of this expressin evaluator
     * @return the status of this expressin evaluator
     */
    public Status getStatus()
    {
        // NORMAL after evaluate returns means no piece opcode was met; PIECE_FOUND means the
        // buffer stopped with a piece opcode as its next byte.
        return this.status;
    }

    /**
     * Evaluates the expression.
     * @param operations the buffer on the expression.
     * @throws DebugException
     */
    public void evaluate(DwarfBuffer operations) throws DebugException
    {
        try
        {
            int opcode;
            // A null buffer is treated as an empty expression and leaves the stack untouched.
            if (operations != null)
            {
                // Branch and skip opcodes move the buffer position, so hasMore is checked against
                // the moved position on each pass.
                while (operations.hasMore())
                {
                    // Opcodes are one unsigned byte, 0..255; the exec method consumes each inline
                    // operand, so the next read lands on the next opcode.
                    opcode = operations.readUnsignedByte();
                    switch (opcode)
                    {
                        case DwarfConstants.DW_OP_bit_piece:
                        case DwarfConstants.DW_OP_piece:
                        // Stops on this value together with the piece opcodes instead of
                        // dispatching it, since the single-op evaluate throws for all three.
                        case 159:
                            this.status = Status.PIECE_FOUND;
                            // Reset back one to read the op code
                            operations.position(operations.position() - 1);
                            // The position has been stepped back one byte, so the caller can read
                            // the piece opcode and its operands from the same buffer.
                            return;
                        default:
                            // Every other opcode goes to the single-op dispatcher, which reads
                            // that opcode's operands itself.
                            evaluate(opcode, operations);
                    }
                }
            }
        }
        catch (IOException e)
        { 
            // Only I/O errors are wrapped here; DebugExceptions from the exec methods pass through
            // as thrown.
            throw new DebugException(Messages.DWARF_UNABLE_EVAL_EXPR, e);
        }
    }

    /**
     * Evaluates a single operation against this expression.
     * @param opcode the opcode to process, which is contained in the buffer
     * @param operations the buffer of the expression
     * @throws DebugException
     */
    public void evaluate(int opcode, DwarfBuffer operations) throws DebugException
    {
        try
        {
            // The buffer must sit just after the given opcode, because every operand reader starts
            // at the current position.
            switch (opcode)
            {
                case DwarfConstants.DW_OP_nop:
                    execNop();
                    break;
                case DwarfConstants.DW_OP_abs:
                    execAbs();
                    break;
                case DwarfConstants.DW_OP_and:
                    execAnd();
                    break;
                case DwarfConstants.DW_OP_div:
                    execDiv();
                    break;
                case DwarfConstants.DW_OP_minus:
                    execMinus();
                    break;
                case DwarfConstants.DW_OP_mod:
                    execMod();
                    break;
                case DwarfConstants.DW_OP_mul:
                    execMul();
                    break;
                case DwarfConstants.DW_OP_neg:
                    execNeg();
                    break;
                case DwarfConstants.DW_OP_not:
                    execNot();
                    break;
                case DwarfConstants.DW_OP_or:
                    execOr();
                    break;
                case DwarfConstants.DW_OP_plus:
                    execPlus();
                    break;
                // Takes a ULEB128 operand from the buffer, unlike plus, which adds two stack
                // values.
                case DwarfConstants.DW_OP_plus_uconst:
                    execPlusUconst(operations);
                    break;
                case DwarfConstants.DW_OP_shl:
                    execShl();
                    break;
                case DwarfConstants.DW_OP_shr:
                    execShr();
                    break;
                case DwarfConstants.DW_OP_shra:
                    execShra();
                    break;
                case DwarfConstants.DW_OP_xor:
                    execXor();
                    break;
                // The six comparisons share one method, which tells them apart by the opcode
                // again.
                case DwarfConstants.DW_OP_eq:
                case DwarfConstants.DW_OP_ge:
                case DwarfConstants.DW_OP_gt:
                case DwarfConstants.DW_OP_le:
                case DwarfConstants.DW_OP_lt:
                case DwarfConstants.DW_OP_ne:
                    execRelOp(opcode);
                    break;
                // execLitN takes the value from the distance to DW_OP_lit0, so these 32 constants
                // must be consecutive to push 0..31.
                case DwarfConstants.DW_OP_lit0:
                case DwarfConstants.DW_OP_lit1:
                case DwarfConstants.DW_OP_lit2:
                case DwarfConstants.DW_OP_lit3:
                case DwarfConstants.DW_OP_lit4:
                case DwarfConstants.DW_OP_lit5:
                case DwarfConstants.DW_OP_lit6:
                case DwarfConstants.DW_OP_lit7:
                case DwarfConstants.DW_OP_lit8:
                case DwarfConstants.DW_OP_lit9:
                case DwarfConstants.DW_OP_lit10:
                case DwarfConstants.DW_OP_lit11:
                case DwarfConstants.DW_OP_lit12:
                case DwarfConstants.DW_OP_lit13:
                case DwarfConstants.DW_OP_lit14:
                case DwarfConstants.DW_OP_lit15:
                case DwarfConstants.DW_OP_lit16:
                case DwarfConstants.DW_OP_lit17:
                case DwarfConstants.DW_OP_lit18:
                case DwarfConstants.DW_OP_lit19:
                case DwarfConstants.DW_OP_lit20:
                case DwarfConstants.DW_OP_lit21:
                case DwarfConstants.DW_OP_lit22:
                case DwarfConstants.DW_OP_lit23:
                case DwarfConstants.DW_OP_lit24:
                case DwarfConstants.DW_OP_lit25:
                case DwarfConstants.DW_OP_lit26:
                case DwarfConstants.DW_OP_lit27:
                case DwarfConstants.DW_OP_lit28:
                case DwarfConstants.DW_OP_lit29:
                case DwarfConstants.DW_OP_lit30:
                case DwarfConstants.DW_OP_lit31:
                    execLitN(opcode);
                    break;
                // breg0..breg31 carry the register number in the opcode itself, while bregx reads
                // it as a ULEB128; both are followed by a signed LEB128 offset.
                case DwarfConstants.DW_OP_breg0:
                case DwarfConstants.DW_OP_breg1:
                case DwarfConstants.DW_OP_breg2:
                case DwarfConstants.DW_OP_breg3:
                case DwarfConstants.DW_OP_breg4:
                case DwarfConstants.DW_OP_breg5:
                case DwarfConstants.DW_OP_breg6:
                case DwarfConstants.DW_OP_breg7:
                case DwarfConstants.DW_OP_breg8:
                case DwarfConstants.DW_OP_breg9:
                case DwarfConstants.DW_OP_breg10:
                case DwarfConstants.DW_OP_breg11:
                case DwarfConstants.DW_OP_breg12:
                case DwarfConstants.DW_OP_breg13:
                case DwarfConstants.DW_OP_breg14:
                case DwarfConstants.DW_OP_breg15:
                case DwarfConstants.DW_OP_breg16:
                case DwarfConstants.DW_OP_breg17:
                case DwarfConstants.DW_OP_breg18:
                case DwarfConstants.DW_OP_breg19:
                case DwarfConstants.DW_OP_breg20:
                case DwarfConstants.DW_OP_breg21:
                case DwarfConstants.DW_OP_breg22:
                case DwarfConstants.DW_OP_breg23:
                case DwarfConstants.DW_OP_breg24:
                case DwarfConstants.DW_OP_breg25:
                case DwarfConstants.DW_OP_breg26:
                case DwarfConstants.DW_OP_breg27:
                case DwarfConstants.DW_OP_breg28:
                case DwarfConstants.DW_OP_breg29:
                case DwarfConstants.DW_OP_breg30:
                case DwarfConstants.DW_OP_breg31:
                case DwarfConstants.DW_OP_bregx:
                    execBregN(opcode, operations);
                    break;
                // Stack operators take no inline operands except pick, which reads a one-byte
                // index.
                case DwarfConstants.DW_OP_dup:
                    execDup();
                    break;
                case DwarfConstants.DW_OP_drop:
                    execDrop();
                    break;
                case DwarfConstants.DW_OP_over:
                    execOver();
                    break;
                case DwarfConstants.DW_OP_pick:
                    execPick(operations);
                    break;
                case DwarfConstants.DW_OP_swap:
                    execSwap();
                    break;
                case DwarfConstants.DW_OP_rot:
                    execRot();
                    break;
                // The fixed-width constants read 1, 2, 4 or 8 bytes, while consts and constu read
                // LEB128 operands of any length.
                case DwarfConstants.DW_OP_const1s:
                    execConst1s(operations);
                    break;
                case DwarfConstants.DW_OP_const1u:
                    execConst1u(operations);
                    break;
                case DwarfConstants.DW_OP_const2s:
                    execConst2s(operations);
                    break;
                case DwarfConstants.DW_OP_const2u:
                    execConst2u(operations);
                    break;
                case DwarfConstants.DW_OP_const4s:
                    execConst4s(operations);
                    break;
                case DwarfConstants.DW_OP_const4u:
                    execConst4u(operations);
                    break;
                case DwarfConstants.DW_OP_const8s:
                    execConst8s(operations);
                    break;
                case DwarfConstants.DW_OP_const8u:
                    execConst8u(operations);
                    break;
                case DwarfConstants.DW_OP_consts:
                    execConsts(operations);
                    break;
                case DwarfConstants.DW_OP_constu:
                    execConstu(operations);
                    break;
                case DwarfConstants.DW_OP_deref:
                // Both forms share execDerefX; only deref_size carries a one-byte size operand.
                case DwarfConstants.DW_OP_deref_size:
                    execDerefX(opcode, operations);
                    break;
                case DwarfConstants.DW_OP_skip:
                    execSkip(operations);
                    break;
                case DwarfConstants.DW_OP_addr:
                    execAddr(operations);
                    break;
                case DwarfConstants.DW_OP_bra:
                    execBra(operations);
                    break;
                // call2, call4 and call_ref run another expression on this same stack, while
                // DW_OP_call pushes a frame-base offset; see execCall.
                case DwarfConstants.DW_OP_call2:
                case DwarfConstants.DW_OP_call4:
                case DwarfConstants.DW_OP_call_ref:
                case DwarfConstants.DW_OP_call:
                    execCall(opcode, operations);
                    break;
                case DwarfConstants.DW_OP_call_frame_cfa:
                    // The evaluator's own frame is passed; the method then asks the stack walker
                    // for the next frame and takes that frame's CFA.
                    execCallFrameCFA(this.stackFrame);
                    break;
                // Register and piece opcodes describe where a value lives rather than computing
                // one, so callers must not hand them to this method; evaluate(DwarfBuffer) stops
                // before the piece opcodes.
                case DwarfConstants.DW_OP_reg0:
                case DwarfConstants.DW_OP_reg1:
                case DwarfConstants.DW_OP_reg2:
                case DwarfConstants.DW_OP_reg3:
                case DwarfConstants.DW_OP_reg4:
                case DwarfConstants.DW_OP_reg5:
                case DwarfConstants.DW_OP_reg6:
                case DwarfConstants.DW_OP_reg7:
                case DwarfConstants.DW_OP_reg8:
                case DwarfConstants.DW_OP_reg9:
                case DwarfConstants.DW_OP_reg10:
                case DwarfConstants.DW_OP_reg11:
                case DwarfConstants.DW_OP_reg12:
                case DwarfConstants.DW_OP_reg13:
                case DwarfConstants.DW_OP_reg14:
                case DwarfConstants.DW_OP_reg15:
                case DwarfConstants.DW_OP_reg16:
                case DwarfConstants.DW_OP_reg17:
                case DwarfConstants.DW_OP_reg18:
                case DwarfConstants.DW_OP_reg19:
                case DwarfConstants.DW_OP_reg20:
                case DwarfConstants.DW_OP_reg21:
                case DwarfConstants.DW_OP_reg22:
                case DwarfConstants.DW_OP_reg23:
                case DwarfConstants.DW_OP_reg24:
                case DwarfConstants.DW_OP_reg25:
                case DwarfConstants.DW_OP_reg26:
                case DwarfConstants.DW_OP_reg27:
                case DwarfConstants.DW_OP_reg28:
                case DwarfConstants.DW_OP_reg29:
                case DwarfConstants.DW_OP_reg30:
                case DwarfConstants.DW_OP_reg31:
                case 144: // DW_OP_regx
                case DwarfConstants.DW_OP_piece:
                case DwarfConstants.DW_OP_bit_piece:
                case 159:
                    // RuntimeException is unchecked, so the IOException catch below does not wrap
                    // it.
                    throw new RuntimeException("Op should not be processed here"); //$NON-NLS-1$

                case DwarfConstants.DW_OP_push_object_address:
                    execPushObjectAddress();
                    break;
                // Any opcode not listed leaves the stack as it was and reads no operand bytes.
                default:
                    break;
            }
        }
        catch (IOException e)
        { 
            // Operand read failures get the same wrapping as in the buffer-level evaluate.
            throw new DebugException(Messages.DWARF_UNABLE_EVAL_EXPR, e);
        }
    }

    /**
     * Pushes a register value plus a signed offset, e.g. DW_OP_breg5 with register 5 holding
     * 0x7ffc0040 and offset -16 pushes 0x7ffc0030.
     */
    private void execBregN(int opcode, DwarfBuffer operations) throws IOException, RegisterException, DebugException
    {
        long registerNum = 0;
        if (opcode == DwarfConstants.DW_OP_bregx)
        {
            // For bregx the register number is the first operand, and the offset follows it.
            registerNum = operations.readUnsignedLEB128();
        }
        else
        {
            // e.g. DW_OP_breg7 gives register number 7.
            registerNum = opcode - DwarfConstants.DW_OP_breg0;
        }
        // The architecture provider maps the DWARF register number to a name, and the frame looks
        // the register up by that name.
        IRegister register = this.stackFrame.findRegister(this.callbacks.getArchRegisterNameProvider().lookupName(registerNum));
        long value = register.getValueAsLong(this.stackFrame.getExecutionContext());
        // Must be read after bregx's register operand, since it comes second in the buffer.
        long offset = operations.readSignedLEB128();
        // Long addition, so a sum past Long.MAX_VALUE wraps to a negative value.
        this.stack.push(value + offset);
    }

    private void execPushObjectAddress()
    {
        // The numeric address of whatever IAddress the callback returns is pushed.
        IAddress objectAddress = this.callbacks.getObjectAddress();
        this.stack.push(objectAddress.getAddress());
    }

    /**
     * Pushes the call frame address of the frame that the stack walker returns after this one. If
     * there is no frame, no next frame or no CFA, it throws NO_STACK_FRAME_DEFINED.
     */
    private void execCallFrameCFA(IStackFrame stackFrame) throws DebugException
    {
        if (stackFrame != null)
        {
            // Reassigns only the parameter; the evaluator's stackFrame field keeps the original
            // frame.
            stackFrame = this.connection.getStackContext().getStackWalker().nextStackFrame(stackFrame);
            if (stackFrame != null)
            {
                IAddress cfaAddr = stackFrame.getCallFrameAddress();
                if (cfaAddr != null)
                {
                    this.stack.push(cfaAddr.getAddress());
                    return;
                }
            }
        }
        throw new DebugException(Messages.NO_STACK_FRAME_DEFINED);
    }

    /**
     * Pops the top as value1 first, so each test reads deeper OP top, e.g. stack [5, 3] with
     * DW_OP_gt pushes 1 because 5 > 3. The comparisons are signed 64-bit. Unlike the arithmetic
     * methods it does not check the stack size, so fewer than two entries throws from pop.
     */
    private void execRelOp(int opcode) throws DebugException
    {
        long value1 = this.stack.pop().longValue();
        long value2 = this.stack.pop().longValue();
        long result = 0;
        switch (opcode)
        {
            case DwarfConstants.DW_OP_eq:
                result = (value2 == value1 ? 1 : 0);
                break;
            case DwarfConstants.DW_OP_ge:
                result = (value2 >= value1 ? 1 : 0);
                break;
            case DwarfConstants.DW_OP_gt:
                result = (value2 > value1 ? 1 : 0);
                break;
            case DwarfConstants.DW_OP_le:
                result = (value2 <= value1 ? 1 : 0);
                break;
            case DwarfConstants.DW_OP_lt:
                result = (value2 < value1 ? 1 : 0);
                break;
            case DwarfConstants.DW_OP_ne:
                result = (value2 != value1 ? 1 : 0);
                break;
            // Not reached from evaluate, which routes only the six comparison opcodes here; any
            // other opcode is reported in hex.
            default:
                final String msg = "DW_OP_??? : " + HexNumberHelper.toHexString(opcode); //$NON-NLS-1$
                throw new DebugException(Messages.DWARF_INVALID_EXPR_OP.format(msg));
        }
        this.stack.push(result);
    }

    private void execNop()
    {
        // Nothing to do
    }

    /**
     * e.g. DW_OP_lit5 pushes 5, as a Long.
     */
    private void execLitN(int opcode)
    {
        long value = opcode - DwarfConstants.DW_OP_lit0;
        this.stack.push(value);
    }

    /**
     * Like the other unary operators, it does nothing on an empty stack; Math.abs(Long.MIN_VALUE)
     * stays Long.MIN_VALUE.
     */
    private void execAbs()
    {
        if (!this.stack.isEmpty())
        {
            Number value = this.stack.pop();
            value = Math.abs(value.longValue());
            this.stack.push(value);
        }
    }

    /**
     * The binary operators pop the top as value1 and the next entry as value2, and skip the
     * operation entirely when fewer than two values are present.
     */
    private void execAnd()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value1.longValue() & value2.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Divides the deeper value by the top with Java's truncating long division, e.g. [20, 6] gives
     * 3 and [-7, 2] gives -3; a zero top throws ArithmeticException, which evaluate does not
     * catch.
     */
    private void execDiv()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() / value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Deeper minus top, e.g. [10, 3] gives 7.
     */
    private void execMinus()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() - value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Java's % gives its result the sign of the dividend, e.g. [-7, 3] gives -1; a zero top throws
     * ArithmeticException.
     */
    private void execMod()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() % value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * The product wraps silently on 64-bit overflow.
     */
    private void execMul()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() * value1.longValue();
            this.stack.push(result);
        }
    }

    private void execOr()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() | value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * The operand order does not matter for addition, but it is kept the same as in the other
     * binary operators.
     */
    private void execPlus()
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() + value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Adds the ULEB128 operand to the top value, e.g. top 0x1000 with operand 0x18 gives 0x1018.
     */
    private void execPlusUconst(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        if (!this.stack.isEmpty())
        {
            Number value1 = this.stack.pop();
            Number value2 = operations.readUnsignedLEB128();
            Number result = value2.longValue() + value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Java uses only the low six bits of a long shift count, so a count of 64 shifts by 0 and 65
     * by 1.
     */
    private void execShl() throws IOException
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() << value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * >>> fills with zeros, e.g. [-8, 1] gives 0x7FFFFFFFFFFFFFFC.
     */
    private void execShr() throws IOException
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() >>> value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Arithmetic right shift that treats the deeper value as a 32-bit quantity whose bit 31 is its
     * sign, extending that sign over the upper bits of the result.
     */
    private void execShra() throws IOException
    {
        if (this.stack.size() >= 2)
        {
            long value1 = this.stack.pop().longValue();
            long value2 = this.stack.pop().longValue();
            // For a non-negative long below 2^32 this gives exactly 1 when bit 31 is set; a
            // negative long gives a negative value and skips the mask, because >> already keeps
            // its sign.
            long signBit = value2 >> 31; // extract sign bit
            long result = value2 >> value1;
            // apply sign extend
            if (signBit == 1)
            {
                // Sets every bit from position 32 - count upward, e.g. 0x80000000 shifted by 4 is
                // 0x08000000, the mask is 0xFFFFFFFFF0000000, and the OR gives 0xFFFFFFFFF8000000,
                // which is -2^27; Math.max keeps the shift at 0 for counts of 32 or more, giving
                // an all-ones mask.
                long mask = ~((1L << Math.max(0, 32 - value1)) - 1);
                result = result | mask;
            }
            this.stack.push(result);
        }
    }

    private void execXor() throws IOException
    {
        if (this.stack.size() >= 2)
        {
            Number value1 = this.stack.pop();
            Number value2 = this.stack.pop();
            Number result = value2.longValue() ^ value1.longValue();
            this.stack.push(result);
        }
    }

    /**
     * Two's complement negation, so Long.MIN_VALUE stays Long.MIN_VALUE.
     */
    private void execNeg()
    {
        if (!this.stack.isEmpty())
        {
            this.stack.push(-this.stack.pop().longValue());
        }
    }

    /**
     * Bitwise complement over all 64 bits, e.g. 0 becomes -1.
     */
    private void execNot()
    {
        if (!this.stack.isEmpty())
        {
            this.stack.push(~this.stack.pop().longValue());
        }
    }

    /**
     * Pushing the old top first leaves the old second entry on top.
     */
    private void execSwap()
    {
        if (this.stack.size() >= 2)
        {
            Number top = this.stack.pop();
            Number second = this.stack.pop();
            this.stack.push(top);
            this.stack.push(second);
        }
    }

    /**
     * [a, b, c] with c on top becomes [c, a, b]: the top drops to third place and the two entries
     * beneath it rise.
     */
    private void execRot()
    {
        if (this.stack.size() >= 3)
        {
            Number one = this.stack.pop();
            Number two = this.stack.pop();
            Number three = this.stack.pop();
            this.stack.push(one);
            this.stack.push(three);
            this.stack.push(two);
        }
    }

    /**
     * Copies the entry just below the top, so [a, b] becomes [a, b, a].
     */
    private void execOver()
    {
        if (this.stack.size() >= 2)
        {
            this.stack.push(get(1));
        }
    }

    private void execDrop()
    {
        if (!this.stack.isEmpty())
        {
            this.stack.pop();
        }
    }

    /**
     * Pushes the same Number object again rather than a new one.
     */
    private void execDup()
    {
        if (!this.stack.isEmpty())
        {
            this.stack.push(get(0));
        }
    }

    /**
     * The index counts down from the top, 0 being the top, so [a, b, c] with index 2 pushes a; an
     * index at or beyond the stack size pushes nothing, but the one-byte operand is still
     * consumed.
     */
    private void execPick(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        short index = operations.readUnsignedByte();
        if (this.stack.size() > index)
        {
            Number value = get(index);
            this.stack.push(value);
        }
    }

    private void execConsts(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.readSignedLEB128();
        this.stack.push(value);
    }

    private void execConstu(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.readUnsignedLEB128();
        this.stack.push(value);
    }

    private void execConst8s(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.read8SignedBytes();
        signExtend(value);
        this.stack.push(value);
    }

    private void execConst8u(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.read8UnsignedBytes();
        this.stack.push(value);
    }

    private void execConst4s(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.read4SignedBytes();
        signExtend(value);
        this.stack.push(value);
    }

    private void execConst4u(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations.read4UnsignedBytes();
        this.stack.push(value);
    }

    /**
     * Pushed as an Integer rather than a Long; every consumer in this class calls longValue(), so
     * the boxed type does not change the arithmetic.
     */
    private void execConst2u(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        int value = operations.read2UnsignedBytes();
        this.stack.push(value);
    }

    /**
     * signExtend turns a raw 0x8001 into 0xFFFF8001, which is -32767; a value whose upper bits are
     * already set stays the same.
     */
    private void execConst2s(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        int value = operations.read2SignedBytes();
        value = signExtend(value);
        this.stack.push(value);
    }

    /**
     * Pushed as a Short, read as 0..255.
     */
    private void execConst1u(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        short value = operations.readUnsignedByte();
        this.stack.push(value);
    }

    /**
     * signExtend turns a raw 0x0080 into (short)0xFF80, which is -128; the result is pushed as a
     * Short.
     */
    private void execConst1s(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        short value = operations.readSignedByte();
        value = signExtend(value);
        this.stack.push(value);
    }

    /**
     * Pops the address before reading the optional size operand, reads that many bytes of target
     * memory in the frame's execution context, and pushes them as an unsigned little-endian value.
     */
    private void execDerefX(int opcode, DwarfBuffer operations) throws IOException, DebugException
    {
        long linearAddress = this.stack.pop().longValue();
        IAddress readAddress = this.baseAddress.addOffset(linearAddress);
        final int readSize = getDerefXSize(opcode, operations);
        byte[] bytesReadBuffer = connection.getDataMemoryAccess().readMemory(this.stackFrame.getExecutionContext(), readAddress,
                readSize);
        endDerefX(readAddress, bytesReadBuffer, operations);
    }

    /**
     * The default width is the base address width in bytes, e.g. 32 bits gives 4; deref_size may
     * keep or shrink it, so on a 64-bit base size 4 reads 4 bytes and size 16 throws.
     */
    private int getDerefXSize(int opcode, DwarfBuffer operations) throws IOException, DebugException
    {
        int readSize = this.baseAddress.getSizeInBits() / 8;
        if (opcode == DwarfConstants.DW_OP_deref_size)
        {
            short size = operations.readUnsignedByte();
            if (size > readSize)
            {
                throw new DebugException(Messages.DWARF_EVAL_EXPR_OP_DEREF_INVALID_SIZE.format(Short.valueOf(size)));
            }
            readSize = size;
        }
        return readSize;
    }

    /**
     * Only the data bytes are used to build the pushed value.
     */
    private void endDerefX(IAddress address, byte[] dataBuffer, DwarfBuffer operations) throws DebugException
    {
        long value = dataToLong(dataBuffer);
        stack.push(value);
    }


    /**
     * Builds the value little-endian, with byte 0 lowest and no sign extension, e.g. {0x34, 0x12}
     * gives 0x1234 and {0xFF} gives 255. Any length other than 1, 2, 3, 4 or 8 throws an unchecked
     * RuntimeException, which evaluate does not wrap.
     */
    public long dataToLong(byte[] dataBuffer)
    {
        long value = 0;
        switch (dataBuffer.length)
        {
            case 1:
                // & 0xff undoes Java's signed byte, so 0xFF becomes 255 rather than -1.
                value = dataBuffer[0] & 0xff;
                break;
            case 2:
                value = dataBuffer[1] & 0xff;
                value = value << 8;
                value += dataBuffer[0] & 0xff;
                break;
            case 3:
                value = dataBuffer[2] & 0xff;
                value = value << 8;
                value += dataBuffer[1] & 0xff;
                value = value << 8;
                value += dataBuffer[0] & 0xff;
                break;
            case 4:
                value = dataBuffer[3] & 0xff;
                value = value << 8;
                value += dataBuffer[2] & 0xff;
                value = value << 8;
                value += dataBuffer[1] & 0xff;
                value = value << 8;
                value += dataBuffer[0] & 0xff;
                break;
            case 8:
                // Starts at the most significant byte and fills all 64 bits, so a top byte of 0x80
                // or more gives a negative long.
                for (int i = 7; i >= 0; i--)
                {
                    value = (value << 8) | (dataBuffer[i] & 0xff);
                }
                break;
            default:
                final String msg = "Unsupported data size: " + dataBuffer.length; //$NON-NLS-1$
                throw new RuntimeException(msg);
        }
        return value;
    }

    /**
     * Always jumps by the 2-byte offset that follows.
     */
    private void execSkip(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        jumpRelative(true, operations);
    }

    /**
     * Any nonzero popped value takes the branch; the 2-byte operand is consumed either way, so a
     * zero condition continues with the next opcode.
     */
    private void execBra(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        Number operand = this.stack.pop();
        jumpRelative(operand.longValue() != 0, operations);
    }

    /**
     * Reads an address operand as wide as the base address and adds the base, e.g. a 32-bit base
     * of 0x10000 with operand 0x200 pushes 0x10200.
     */
    private void execAddr(DwarfBuffer operations) throws IOException, ImageReaderException
    {
        long value = operations
            .readTargetAddressSize(this.baseAddress.getSizeInBits() / 8);
        value += this.baseAddress.getAddress();
        this.stack.push(value);
    }

    /**
     * The offset is relative to the position after its own 2 bytes, e.g. with the position at 20
     * after reading 0xFFFA, the offset becomes -6 and the next opcode is read at 14.
     */
    private void jumpRelative(boolean condition, DwarfBuffer operations) throws IOException, ImageReaderException
    {
        // Read as unsigned and sign-extended only when the jump is taken; when it is not taken the
        // bytes are simply passed over.
        int offset = operations.read2UnsignedBytes();
        if (condition)
        {
            int position = operations.position();
            offset = signExtend(offset);
            operations.position(position + offset);
        }
    }

    /**
     * Returns the result of the expression, which is the item on the top of the stack.
     * @return the result of the expression.
     */
    public Number getResult()
    {
        // Pops, so a second call returns the next value down; an empty stack throws
        // IndexOutOfBoundsException from remove.
        return this.stack.pop();
    }

    /**
     * Returns the size of the stack
     * @return stack size
     */
    public int getStackSize()
    {
        // Counts every entry still on the stack, including seed values that were never consumed.
        return this.stack.size();
    }

    /**
     * Copies bit 7 into bits 8..15, e.g. 0x0080 becomes (short)0xFF80, which is -128, while 0x007F
     * stays 127.
     */
    private short signExtend(short value)
    {
        short result = value;
        // propagate the sign bit to the upper bits
        if ((result & 0x80) != 0)
        {
            result = (short)(result | 0xffffff << 8);
        }
        return result;
    }

    /**
     * Copies bit 15 into bits 16..31, e.g. 0xFFFA becomes 0xFFFFFFFA, which is -6; branch offsets
     * and 2-byte signed constants use it.
     */
    private int signExtend(int value)
    {
        int result = value;
        // propagate the sign bit to the upper bits
        if ((result & 0x8000) != 0)
        {
            result = result | 0xffff << 16;
        }
        return result;
    }

    /**
     * When bit 15 is set it fills bits 16..63, e.g. 0x8000L becomes 0xFFFFFFFFFFFF8000L, which is
     * -32768; with bit 15 clear the value is returned as is.
     */
    private long signExtend(long value)
    {
        long result = value;
        // propagate the sign bit to the upper bits
        if ((result & 0x8000) != 0)
        {
            result = result | 0xffffffffffff0000L;
        }
        return result;
    }

    /**
     * Reads the reference in the width its opcode uses: 2 bytes for call2, 4 for call4 and
     * call_ref, and a signed LEB128 for DW_OP_call. The default branch is not reached from
     * evaluate.
     */
    private void execCall(int opcode, DwarfBuffer operations) throws IOException, DebugException
    {
        long offset = 0;
        switch (opcode)
        {
            case DwarfConstants.DW_OP_call2:
                offset = operations.read2SignedBytes();
                break;
            case DwarfConstants.DW_OP_call4:
            case DwarfConstants.DW_OP_call_ref:
                offset = operations.read4SignedBytes();
                break;
            case DwarfConstants.DW_OP_call:
                offset = operations.readSignedLEB128();
                break;
            default:
                throw new DebugException(Messages.DWARF_INVALID_CALL_OP.format(Integer.valueOf(opcode)));
        }
        if (opcode == DwarfConstants.DW_OP_call)
        {
            // offset is in fact the offset in a DIE of the DW_AT_frame_base location
            IAddress frameBase = this.callbacks.getFrameBase(this.stackFrame.getSymbolContext());
            // e.g. a frame base of 0x7ffc0000 and an offset of -24 pushes 0x7ffbffe8.
            this.stack.push(frameBase.getAddress() + offset);
        }
        else
        {
            // The callback turns the read offset into the instruction buffer of the called
            // expression.
            DwarfBuffer callInstructions = this.callbacks.getCallInstructions(offset);
            // The nested evaluator shares the base, connection, callbacks and frame, and on the
            // next line it is given this very stack list, so its pushes and pops land directly on
            // the caller's stack.
            DwarfExpressions callEvaluator = new DwarfExpressions(this.baseAddress, this.connection, this.callbacks, this.stackFrame);
            callEvaluator.stack = this.stack;
            // If the called buffer stops at a piece opcode, PIECE_FOUND is set only on the nested
            // evaluator and this evaluator's status stays as it was.
            callEvaluator.evaluate(callInstructions);
            endCall(callEvaluator, offset, operations);
        }
    }

    /**
     * Assigns back the nested evaluator's stack reference, which is the list shared at the call,
     * so the values it left are already in place for the following opcodes.
     */
    private void endCall(DwarfExpressions callEvaluator, long offset, DwarfBuffer operations) throws DebugException
    {
        // Take over the stack left by the called expression
        this.stack = callEvaluator.stack;
    }

    /**
     * Index 0 is the top and 1 the entry beneath it; an index equal to or above the size makes the
     * list index negative, and ArrayList.get throws IndexOutOfBoundsException.
     */
    private Number get(int index)
    {
        return this.stack.get(this.stack.size() - 1 - index);
    }
}
