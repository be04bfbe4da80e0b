package com.apptimize;

import java.util.Set;

public class IdSetFilter extends ScopedStateStack<Variant, Boolean> {

    private final Set<Long> idSet;
        
    public IdSetFilter(final Set<Long> idSet_)
    {
        super(Variant.class, false);
        idSet = idSet_;
    }

    /** Evaluate if the current entity's ID is in the set. */
    public boolean evaluate() {
        return current();
    }

    /**
     * Checks whether the set observed by this ID matcher has any IDs.
     * @return <code>TRUE</code> if set has any IDs, <code>FALSE</code> otherwise.
     */
    public boolean hasIds() {
        return !idSet.isEmpty();
    }

    /** With explicit ids every node but the variants is active. */
    public boolean isForced() {
        return hasIds();
    }

    @Override
    protected Boolean convert(Variant ref) {
        return idSet.contains(ref.getId());
    }
}
