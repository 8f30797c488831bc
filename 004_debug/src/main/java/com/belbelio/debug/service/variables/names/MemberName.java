package com.belbelio.debug.service.variables.names;

import com.belbelio.debug.core.interfaces.engine.DebugException;
import com.belbelio.debug.service.variables.AbstractValue;

/**
 * Names a struct or class member. The long name and the internal id come from one routine that
 * differs only in which parent text and member text it uses.
 */
public class MemberName extends AbstractValueName {
    private String shortname;
    private String selfId;
    private String desc;
    private final String displayName;

    public MemberName(AbstractValue parent, String shortname, String displayName, String selfId, String desc) {
        super(parent);
        this.shortname = shortname;
        this.displayName = displayName;
        this.desc = desc;
        this.selfId = selfId;
    }

    @Override
    public String getLongName() throws DebugException {
        return getNameOrId(false);
    }

    /**
     * A root member returns its short name as is, even when an id is requested.
     */
    private String getNameOrId(boolean getId) throws DebugException {
        if (parent == null) {
            return shortname;
        }

        String qualifier = parent.getNamer().getQualifiers(getId);

        // Skip InheritanceNames as these don't have name
        // except when generating full ID where we need to include all names
        IValueName vn = parent.getNamer();
        // Display names skip ancestors with a null short name, but ids keep every level. Some
        // ancestor must have a short name or the walk runs past the root.
        while (!getId && vn.getShortName() == null) {
            vn = vn.getParent();
        }

        // Note if the grandparent is a pointer we need to search up the pointer dereferencing
        // chain for the first value with an unproxied name
        boolean isPointer = vn.isPointerDereference();

        String selfName = getId ? selfId : shortname;

        // When the nearest named ancestor is a dereference, the pointer one level above it becomes
        // the base, so a[0].b is written a->b.
        if (isPointer) {
            // Need to make a name based on the parent parent (ex: a[0].b -> a->b)
            while (vn.inheritance()) {
                vn = vn.getParent();
            }

            // The dereference namer must have a parent here.
            String parentNameOrId = getId ? vn.getParent().getInternalId() : vn.getParent().getLongName();

            if (selfName != null) {
                return (parentNameOrId + "->" + qualifier + selfName); // $NON-NLS-1$
            } else {
                // Without a member name there is nothing to append
                return parentNameOrId;
            }
        } else {
            String parentNameOrId = getId ? parent.getNamer().getInternalId() : parent.getLongName();
            String name;
            if (selfName != null) {
                name = "." + qualifier + selfName; // $NON-NLS-1$
            } else {
                // An unnamed member adds nothing and so takes the parent's name.
                name = "";
            }
            // A parent binding looser than member access (14) gets brackets, e.g. an anonymous
            // expression at 1 gives "(expr).x".
            if (parent.getNamer().getPrecedence() < getPrecedence()) {
                return "(" + parentNameOrId + ")" + name; // $NON-NLS-1$ $NON-NLS-2$
            } else {
                return (parentNameOrId + name);
            }
        }
    }

    @Override
    public String getShortName() {
        return shortname;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public int getPrecedence() {
        return 14;
    }

    @Override
    public String getDescription() {
        return desc;
    }

    @Override
    public String getInternalId() throws DebugException {
        return getNameOrId(true);
    }

    @Override
    public String getQualifiers(boolean id) {
        // When id is true, the result is always the empty base qualifier.
        if (id) {
            // When building an ID we need to include everything
            return super.getQualifiers(true);
        } else {
            // An unnamed member passes its parent's qualifiers through, so a chain of base classes
            // reaches the member below it. A named member returns none.
            if (shortname == null) {
                // We should use the qualifiers from the parent node
                // as there may be several inheritance nodes in the chain
                return parent.getNamer().getQualifiers(id);
            } else {
                return super.getQualifiers(id);
            }
        }
    }
}
