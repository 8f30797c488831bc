/*
 * Holds one node of a parsed expression: an operator over child nodes, a numeric constant, a
 * string-like literal, an address space cast, a native function call, or a variable reference
 * bound to one or more symbols. Each constructor fills its own subset of fields and leaves the
 * rest null, so accessors return null for node kinds that do not use them. Types are kept as a
 * list whose first entry serves as the node's type. toString rebuilds source-like text by
 * recursing into the children. The static range check runs in the numeric literal constructor and
 * makes it throw for constants that do not fit their type.
 */
package com.belbelio.debug.core.engine.expreval.antlr;

import com.belbelio.debug.core.engine.expreval.ExpressionAtomType;
import com.belbelio.debug.core.engine.expreval.IExpressionTree;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.properties.PropertyException;
import com.belbelio.debug.core.interfaces.symbols.Encoding;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.SymbolKinds;
import com.belbelio.debug.core.interfaces.target.TargetException;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ExpressionTree implements IExpressionTree
{
    /**
     * Set only by the numeric literal constructor; every other node returns null from getValue.
     */
    private final BigInteger value;
    private final ExpressionAtomType operator;
    private final ArrayList<IExpressionTree> children;
    /**
     * Text printed for leaf nodes; only the numeric literal, string literal and variable
     * constructors set it.
     */
    private String originalText;
    
    /**
     * True from the two variable constructors; setVariable can change it later.
     */
    private boolean isVar = false;
    private boolean isResolved = false;
    /**
     * Holds the variable name, or for an address space cast node the address space name.
     */
    private String varName;
    private String literal;
    
    /**
     * Null for every node that is not a variable reference.
     */
    private final List<ISymbol> varSymbols;
    /**
     * Constructors taking a list keep the caller's list by reference rather than copying it, so
     * later changes by the caller show through here.
     */
    private final List<ITypeSymbol> types;
    // can be used instead of varSymbols to hold function
    private final INativeFunction function;  

    /**
     * Children are copied into a new list, so the caller's collection can be reused afterwards.
     */
    public ExpressionTree(ExpressionAtomType operator, ITypeSymbol type, Collection<IExpressionTree> children) 
    {
        this.operator = operator;
        this.types = new ArrayList<ITypeSymbol>();
        this.types.add(type);
        this.value = null;
        this.varSymbols = null;
        this.children = new ArrayList<IExpressionTree>(children);
        this.function = null;
    }

    /**
     * Builds a call node with operator FUNCTION; the parameters become the children in their given
     * order.
     */
    public ExpressionTree(INativeFunction function, ITypeSymbol returnType, Collection<IExpressionTree> params)
    {
        this.operator = ExpressionAtomType.FUNCTION;
        this.types = new ArrayList<ITypeSymbol>();
        this.function = function;
        this.types.add(returnType);
        this.value = null;
        this.varSymbols = null;
        this.children = new ArrayList<IExpressionTree>(params);
        
    }

    /**
     * Used when a node has several candidate types; if the list is null or empty, getType returns
     * null.
     */
    public ExpressionTree(ExpressionAtomType operator, List<ITypeSymbol> types, Collection<IExpressionTree> children) 
    {
        this.operator = operator;
        this.types = types;
        this.value = null;
        this.varSymbols = null;
        this.children = new ArrayList<IExpressionTree>(children);
        this.function = null;
    }
    
    /**
     * Creates an expression tree node that represents a literal. The given type must be large
     * enough to hold that value. 
     */
    public ExpressionTree(ISymbolContext context, 
                          BigInteger value, 
                          ITypeSymbol type,
                          String originalText) throws TargetException, PropertyException, DebugException 
    {
        // No operator and no children, so the node is a leaf that prints as its original text.
        this.operator = null;
        this.types = new ArrayList<ITypeSymbol>();
        this.types.add(type);
        this.value = value;
        this.varSymbols = null;
        this.children = new ArrayList<IExpressionTree>();
        this.originalText = originalText;
        function = null;
        // check the value fits
        if (!isCapableOfHolding(context, type, value)) {
            // Reached, for example, for the value 300 with an 8-bit unsigned type; the range check
            // itself can also throw the declared checked exceptions, or an unsupported-operation
            // error for non-scalar encodings.
            throw new IllegalArgumentException("value is out of range for type " + type);
        }
    }
    
    /**
     * Creates an expression tree node that represents an address space cast operator
     * applied to the given child, producing a value of the given type.
     */
    public ExpressionTree(ISymbolContext context, 
                          String addressSpaceName, 
                          ITypeSymbol type,
                          IExpressionTree child) throws TargetException, PropertyException, DebugException 
    {
        // Exactly one child, the expression being cast.
        this.operator = ExpressionAtomType.ADDRESS_SPACE_CAST;
        this.types = new ArrayList<ITypeSymbol>();
        this.types.add(type);
        this.value = null;
        this.varSymbols = null;
        this.children = new ArrayList<IExpressionTree>();
        this.children.add(child);
        this.varName = addressSpaceName;
        function = null;
    }

    /** 
     * For things like __FUNC__, strings or chars.
     */
    public ExpressionTree(ISymbolContext context, 
                          String literal, 
                          ITypeSymbol type) 
    {
        // The literal text serves both as the literal and as the printed text; value stays null.
        this.types = new ArrayList<ITypeSymbol>();
        this.types.add(type);
        this.literal = literal;
        this.children = new ArrayList<IExpressionTree>();
        this.varSymbols = null;
        this.value = null;
        this.operator = null;
        this.originalText =  literal;
        function = null;
    }

    /**
     * Creates an expression tree node that represents a value loaded from memory
     */
    public ExpressionTree(String var, ISymbol symbol, ITypeSymbol type)
    {
        // A single-symbol variable node, stored as a one-element list.
        this.isVar = true;
        this.operator = null;
        this.types = new ArrayList<ITypeSymbol>();
        this.types.add(type);
        this.value = null;
        this.children = new ArrayList<IExpressionTree>();
        this.originalText = var;
        this.varName = var;
        this.varSymbols = new ArrayList<ISymbol>();
        this.varSymbols.add(symbol);
        // A null symbol is still added, giving a list of size one but isResolved false;
        // getVarSymbol then returns that null entry.
        isResolved = symbol != null && varSymbols.size() > 0;
        function = null;
    
    }
    
    /**
     * Creates an expression tree node that represents a value loaded from memory that can resolve to
     * multiple symbols in some cases
     */
    public ExpressionTree(String var, List<ISymbol> symbols, List<ITypeSymbol> types)
    {
        this.isVar = true;
        this.operator = null;
        this.types = types;
        this.value = null;
        this.children = new ArrayList<IExpressionTree>();
        this.originalText = var;
        this.varName = var;
        this.varSymbols = symbols;
        // Resolved means at least one candidate symbol was found.
        isResolved = symbols != null && symbols.size() > 0;
        function = null;
    }
    
    @Override
    public String getVarName() {
        return varName;
    }
    
    @Override
    public ExpressionAtomType getOperator() {
        return operator;
    }

    @Override
    public ITypeSymbol getType() {
        // Returns null rather than failing when there are no types.
        if (types != null && types.size() > 0) {
            return types.get(0);
        }
        return null;
    }
    
    @Override
    public List<ITypeSymbol> getTypes() {
        return types;
    }
    
    @Override    
    public Iterator<IExpressionTree> iterator() {
        return children.iterator();
    }

    @Override
    public BigInteger getValue() {
        return value;
    }

    @Override
    public boolean isLeaf() {
        // Literals, variables and parameterless function calls are leaves.
        return children.isEmpty();
    }

    @Override
    public boolean isVariable() {
        return isVar;
    }

    @Override
    public ISymbol getVarSymbol() {
        if (varSymbols == null || varSymbols.size() == 0) {
            return null;
        }
        return varSymbols.get(0);
    }
    
    @Override
    public List<ISymbol> getVarSymbols() {
        return varSymbols;
    }

    @Override
    public boolean isResolved() {
        return isResolved;
    }
    
    @Override
    public String toString() 
    {
        // The number of children picks the print form: leaf, prefix, infix, or a parenthesised
        // list.
        switch (children.size()) {
            case 0:
                // A parameterless function call prints as its name followed by empty parentheses.
                if (function != null) {
                    return function.getName() + "()";
                }
                return originalText;
                
            case 1:
                if (operator == ExpressionAtomType.CAST)
                {
                    try {
                        // find type chain and produce type cast
                        ISymbol type = getType();
                        List<ISymbol> typeChain = new ArrayList<ISymbol>();
                        // Follows each type to the type it refers to until none remains; a cast to
                        // int* gives the chain [pointer, int].
                        while (true) 
                        {
                            typeChain.add(type);  
                            if (type.getProperties().hasType())
                            {
                                type = type.getProperties().getType();
                            }
                            else
                            {
                                break;
                            }
                        }

                        StringBuilder b = new StringBuilder();
                        // Walks the chain backwards so the innermost type comes first: [pointer,
                        // int] prints as "int*", since pointer and reference kinds print only
                        // their symbol and other kinds print their name.
                        for (int i = typeChain.size(); i > 0; --i)
                        {
                            ISymbol typeElement = typeChain.get(i - 1);
                            
                            switch (typeElement.getKind()) {
                            case SymbolKinds.POINTER_TYPE: b.append("*"); break;
                            case SymbolKinds.REFERENCE_TYPE: b.append("&"); break;
                            default: b.append(typeElement.getName()); 
                        }
                        }
                            
                        String typeName = "(" + b.toString() + ")";
                        return typeName + getChildString(0);
                    }
                    catch (DebugException e)
                    {
                        // failed to find type name
                        return "(<unknown cast>)" + getChildString(0);
                    }
                }
                // A unary operator prints as prefix token text, for example "-" and leaf x give
                // "-x"; operators without token text fall back to the token name with the child in
                // brackets.
                String tokName = operator.getTokenText();
                if (tokName == null)
                {
                    // fallback
                    return operator.getTokenName() + "[" + getChildString(0) + "]";
                }
                return operator.getTokenText() + getChildString(0);
                
            case 2:
                // Infix form; children a and b+c print as "a+(b+c)".
                return getChildString(0) + operator.getTokenText() + getChildString(1);
                
            default:
                // Three or more children print as the operator's token text followed by a
                // comma-separated list, so function nodes with parameters show the FUNCTION
                // operator text, not the function's name.
                StringBuilder sb = new StringBuilder();
                sb.append(operator.getTokenText());
                sb.append("(");
                for (Iterator<IExpressionTree> i = children.iterator(); i.hasNext(); ) {
                    IExpressionTree t = i.next();
                    sb.append(t.toString());
                    if (i.hasNext()) {
                        sb.append(", ");
                    }
                }
                sb.append(")");
                return sb.toString();
        }
    }
    
    /**
     * Non-leaf children are wrapped in parentheses so the printed text keeps the tree's grouping;
     * leaves print bare.
     */
    private String getChildString(int i) {
        final IExpressionTree t = children.get(i);
        if (t.isLeaf()) {
            return t.toString();
        } else {
            return "(" + t.toString() + ")";
        }
    }
    
    /**
     * Calculates whether the given type is capable of holding the given value.
     * 
     * Integer-like types must hold the value within their signed or unsigned range.
     * Floats get a free pass.
     * 
     * @param context Symbol context, used to get properties of type
     * @param typeSymbol The type that must result from this constant
     * @param value The constant value
     * @return True if the type is capable of holding the value
     */
    public static boolean isCapableOfHolding(ISymbolContext context, ITypeSymbol typeSymbol, BigInteger value) throws TargetException, PropertyException, DebugException {
        // The size is read from the target through the execution context and narrowed to int.
        int sizeInBits = (int) typeSymbol.getSizeInBits(context).readTypedAsLong(context.getExecutionContext());
        // Encoding comes from the underlying type, so a typedef is checked by its base type's
        // encoding.
        Encoding encoding = typeSymbol.getUnderlyingType().getProperties().getEncoding();
        // Half the value range; for 8 bits this is 128.
        BigInteger limit = BigInteger.valueOf(2).pow(sizeInBits - 1);
        switch (encoding) {
        case SIGNED:
        case SIGNED_CHAR: {
            // Signed range is inclusive from -limit to limit-1: for 8 bits -128 to 127, so 128 is
            // rejected.
            BigInteger minValue = limit.negate();
            BigInteger maxValue = limit.subtract(BigInteger.ONE);
            if(minValue.compareTo(value) <= 0 && maxValue.compareTo(value) >= 0) {
                return true;
            } else {
                return false;
            }
        }
        case UNSIGNED:
        case UNSIGNED_CHAR: {
            BigInteger minValue = BigInteger.ZERO;
            // Unsigned upper bound 2^bits is exclusive: for 8 bits 0 to 255 are accepted, while
            // 256 and -1 are rejected.
            BigInteger maxValue = BigInteger.valueOf(2).pow(sizeInBits);
            if(minValue.compareTo(value) <= 0 && maxValue.compareTo(value) > 0) {
                return true;
            } else {
                return false;
            }
        }
        // Float values are accepted without any range check.
        case FLOAT:
            return true;
        default:
            // Any other encoding throws this unchecked exception, which the literal constructor
            // lets propagate.
            throw new UnsupportedOperationException("Can currently only create scalar constants");
        }
    }
    

    @Override
    public INativeFunction getFunction() {
        // Non-null only for nodes built by the function call constructor.
        return function;
    }
    
    @Override
    public String getLiteralText() {
        // Set only by the string-like literal constructor.
        return literal;
    }

    /**
     * Changes only the variable flag; symbols and the resolved state stay as constructed.
     */
    public void setVariable(boolean b) {
            this.isVar = b;
    }
}
