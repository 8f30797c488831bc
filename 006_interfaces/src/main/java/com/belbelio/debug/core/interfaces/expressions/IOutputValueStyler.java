package com.belbelio.debug.core.interfaces.expressions;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.ISymbolContext;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import edu.umd.cs.findbugs.annotations.DefaultAnnotation;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

/**
 * Defines output value styling for use by an {@link IExpressionValueFormatter} for user
 * friendly expression value presentation.
 */
@DefaultAnnotation(value = NonNull.class)
public interface IOutputValueStyler {

    /**
     * Returns a styled value
     *
     * @param value      the original value that is to be styled
     * @param typeSymbol the type symbol of the value
     * @param context    to compute details around syling/formatting
     * @param config     influencing the format relative to the default format
     * @return styled value
     * @throws DebugException if the type of the value cannot be resolved.
     */
    String formatValue(
            byte[] value,
            ITypeSymbol typeSymbol,
            ISymbolContext context,
            @Nullable OutputStylerConfiguration config)
            throws DebugException;


    /**
     * Returns a styled address.
     *
     * @param address    the original address that is to be styled
     * @param typeSymbol the type symbol of the address
     * @param context to compute details around styling/formatting
     * @param config     influencing the format relative to the default format
     * @return styled value
     * @throws DebugException if the type of the address cannot be resolved
     */
    String formatAddress(
            IAddress address,
            ITypeSymbol typeSymbol,
            ISymbolContext context,
            @Nullable OutputStylerConfiguration config)
            throws DebugException;


    /**
     * Sets this styler's style.
     *
     * @param config detailing configuration of how to setup the styler
     */
    void setStyle(OutputStylerConfiguration config);


    /**
     * Returns a conversion for the given type.
     *
     * @param typeSymbol  the ITypeSymbol detailing the type we wish to get the conversion for
     * @param context     to compute details around styling/formatting
     * @param config      detailing essential exactly how this needs to be styles
     * @return a char corresponding to this type (e.g. 'd' for signed integer)
     * @throws DebugException if an error occurs resolving a conversion from the type
     */
    char getConversion(ITypeSymbol typeSymbol, ISymbolContext context, @Nullable OutputStylerConfiguration config)
            throws DebugException;


    /**
     * Whether a value of the given type should be formatted atomically.
     *
     * @param type         of the value to be tested for format specification.
     * @param context      to compute details around styling/formatting
     * @param config       detailing essential exactly how this needs to be styles
     * @return true if needs formatting atomically.
     * @throws DebugException if an error occurs resolving formatting.
     */
    boolean formatAtomically(ITypeSymbol type, ISymbolContext context, OutputStylerConfiguration config)
            throws DebugException;
}
