/*
 * Stacks FilterState values unchanged: convert returns its input, and the root state is null.
 */
package com.apptimize;

class IdentityConverter extends ScopedStateStack<FilterState, FilterState> {
    
    public IdentityConverter() { super (FilterState.class, null); }

    @Override
    protected FilterState convert(FilterState state) {
        return state;
    }
}
