package com.apptimize;

/** The id of the innermost enclosing variant, or null outside any. */
class ValueResolver extends ScopedStateStack<EntityRef, Long> {
    ValueResolver() {
        super(EntityRef.class, null);
    }

    @Override
    protected Long convert(final EntityRef variant) {
        return variant.getId();
    }
}
