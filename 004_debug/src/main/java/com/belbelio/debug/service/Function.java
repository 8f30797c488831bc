/*
 * Value object describing one function of the debugged program: its names, source definition
 * location, address, address ranges and whether it is inlined. Equality compares against any
 * IFunction through its getters and treats two nulls as equal. hashCode mixes a subset of those
 * same fields, so two equal Function objects hash alike.
 */
package com.belbelio.debug.service;

import com.belbelio.debug.core.interfaces.addresses.IAddress;
import com.belbelio.debug.core.interfaces.addresses.IAddressRange;

import java.util.Collections;
import java.util.List;

/**
 * Description of a function in the debugged application.
 */
public class Function implements IFunction {
    private final String name;
    private final String fullyQualifiedName;
    private final String typedName;
    private final ISourceLocation definitionLocation;
    private final IAddress address;
    private final boolean inlined;
    private final List<IAddressRange> ranges;

    public Function(final String name, final String fullyQualifiedName,
                    final String typedName, final ISourceLocation definitionLocation,
                    final IAddress address, final List<IAddressRange> ranges,
                    final boolean inlined) {
        this.name = name;
        this.fullyQualifiedName = fullyQualifiedName;
        this.typedName = typedName;
        this.definitionLocation = definitionLocation;
        this.address = address;
        this.inlined = inlined;
        // A null list stays null rather than becoming empty. A non-null list is wrapped read-only,
        // though changes made through the caller's own list stay visible through the wrapper.
        if (ranges == null) {
            this.ranges = null;
        } else {
            this.ranges = Collections.unmodifiableList(ranges);
        }
    }

    /**
     * The declaration location is not available; always returns null.
     */
    @Override
    public ISourceLocation getDeclarationLocation() {
        return null;
    }

    @Override
    public ISourceLocation getDefinitionLocation() {
        return definitionLocation;
    }

    @Override
    public String getFullyQualifiedName() {
        return fullyQualifiedName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getTypedName() {
        return typedName;
    }

    @Override
    public IAddress getAddress() {
        return address;
    }

    @Override
    public boolean isInlined() {
        return inlined;
    }

    @Override
    public List<IAddressRange> getAddressRanges() {
        // Returns the read-only view, or null, as given to the constructor.
        return this.ranges;
    }

    @Override
    public int hashCode() {
        // Each non-null field multiplies the running value by 31 and adds its hash; a null field
        // leaves it unchanged. For example, with only name "a" set the result is 31*17+97 = 624,
        // and with every field null it is 17.
        int result = 17;

        if (address == null) {
        } else {
            result = 31*result + address.hashCode();
        }

        if (name == null) {
        } else {
            result = 31*result + name.hashCode();
        }

        if (fullyQualifiedName == null) {
        } else {
            result = 31*result + fullyQualifiedName.hashCode();
        }

        if (typedName == null) {
        } else {
            result = 31*result + typedName.hashCode();
        }

        if (ranges == null) {
        } else {
            result = 31*result + ranges.hashCode();
        }

        return result;
    }

    /**
     * Two functions are equal if they refer to the same declaration, that is,
     * they refer to the same address and have the same name, type and path.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this==obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        // Any IFunction implementation can compare equal, not only Function. inlined is not
        // compared, so an inlined and a non-inlined copy with the same other fields are equal.
        if (obj instanceof IFunction) {
            IFunction func = (IFunction)obj;

            if (!check(func.getAddress(), address)) {
                return false;
            }

            if (!check(func.getDefinitionLocation(), definitionLocation)) {
                return false;
            }

            if (!check(func.getFullyQualifiedName(), fullyQualifiedName)) {
                return false;
            }

            if (!check(func.getName(), getName())) {
                return false;
            }

            if (!check(func.getTypedName(), getTypedName())) {
                return false;
            }

            // The range lists compare by List.equals, element by element in order.
            if (!check(func.getAddressRanges(), ranges)) {
                return false;
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean check(final Object first, final Object second) {
        // Two nulls match and a single null does not; otherwise equals on the other function's
        // value decides.
        if (first == null && second == null) {
            return true;
        }

        if (first == null || second == null) {
            return false;
        }

        return first.equals(second);
    }
}
