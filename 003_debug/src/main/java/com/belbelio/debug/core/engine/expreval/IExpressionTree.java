/*
 * Declares a node of a parsed expression tree. The node is iterable over further nodes of the same
 * type and reports whether it is a leaf. It exposes an operator kind, a BigInteger value, literal
 * text, type symbols, variable symbols with a resolved flag and name, and a native function.
 */
package com.belbelio.debug.core.engine.expreval;

import com.belbelio.debug.core.interfaces.expressions.INativeFunction;
import com.belbelio.debug.core.interfaces.symbols.ISymbol;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

/**
 * This has both the original expression and the fields in the tree.
 */
public interface IExpressionTree extends Iterable<IExpressionTree> {

        boolean isLeaf();

        public Iterator<IExpressionTree> iterator();

        public ITypeSymbol getType();

        public List<ITypeSymbol> getTypes();

        public ExpressionAtomType getOperator();

        public BigInteger getValue();

        public boolean isVariable();

        public ISymbol getVarSymbol();

        public List<ISymbol> getVarSymbols();

        public boolean isResolved();

        public String getVarName();

        public String getLiteralText();

        public INativeFunction getFunction();
    }
