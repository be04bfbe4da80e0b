package com.apptimize;

/** The id of the innermost enclosing variant, or null outside any. */
class ValueResolver extends ScopedStateStack<Variant, Long> {
    ValueResolver() {
        super(Variant.class, null);
    }

    @Override
    protected Long convert(final Variant variant) {
        return variant.getId();
    }
}
