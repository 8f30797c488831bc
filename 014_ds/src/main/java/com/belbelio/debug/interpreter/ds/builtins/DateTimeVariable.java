package com.belbelio.debug.interpreter.ds.builtins;

import com.belbelio.debug.core.engine.symbols.SymbolUtil;
import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.core.interfaces.symbols.IArrayTypeSymbol;
import com.belbelio.debug.core.interfaces.symbols.ISymbolController;
import com.belbelio.debug.core.interfaces.symbols.ISymbolFactory;
import com.belbelio.debug.core.interfaces.symbols.ITypeSymbol;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTimeVariable extends AbstractVariable
{

    public static void addToSymbolContext(ISymbolController context) throws DebugException
    {
        // we need to create char* string with known length. Either you follow a protocol that
        // string completes once you get '0x00' (eg c style) or that you have size associated.
        // We use the latter
        ISymbolFactory factory = context.getSymbolTable().getSymbolFactory();
        ITypeSymbol charSymbol = SymbolUtil.findBaseTypeSymbol(context.getSymbolTable(), "char");
        // A char array type marked as a string literal. Its length comes from the bytes returned
        // by readTyped, not from a terminating zero.
        IArrayTypeSymbol charPointerType = factory.createArrayTypeSymbol(context.getSymbolTable().getRootSymbol(), null, charSymbol);
        charPointerType.getProperties().setStringLiteral(true);
        new DateTimeVariable(context,charPointerType);
    }

    private DateTimeVariable(ISymbolController context, ITypeSymbol typeSymbol) throws DebugException
    {
        super(context,"$datetime", typeSymbol,false);
    }

    @Override
    public byte[] readTyped() throws DebugException
    {
        // A fresh formatter on each read avoids sharing SimpleDateFormat, which is not
        // thread-safe. The pattern yields 25 characters: 10 for the date, 1 space, 8 for the time,
        // 1 space, 5 for the zone offset.
        DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss Z");
        Date date = new Date();
        String datetime = dateFormat.format(date);
        // Encoded with the platform default charset.
        return datetime.getBytes();
    }

}
