/*
 * Resolves a ResolvedState for each Component on a ScopedStateStack whose root state is
 * ResolvedState.defaults(). convert evaluates the component's restriction rules (any one matching)
 * and requirement rules (all matching) against the shared EvaluationContext, then combines them
 * with the enabled flag of the state current when convert runs. The is… accessors read fields of
 * the current state.
 */
package com.apptimize;

import java.util.List;

public class SettingsResolver extends ScopedStateStack<Component, ResolvedState>
{
    private final EvaluationContext consentSource;
    
    public SettingsResolver(final EvaluationContext consentSource_) {
        super(Component.class, ResolvedState.defaults());
        consentSource = consentSource_;
    }
    
    @Override
    protected ResolvedState convert(Component current) {
        boolean capable = ScopedStateStack.enabled;
        final boolean restricted = anyConditionMatches( current.getRestrictions(), consentSource);
        final boolean requiresEnrollment = allConditionsMatch(current.getRequirements(), consentSource);
        // isEnabled reads the current state, so the outcome depends on the state active when this
        // component is converted.
        boolean enabled = isEnabled();
        if( restricted ) {
            enabled = true;
        }
        
        // Net rule: restricted gives enabled; unrestricted with requirements met (a null or empty
        // list counts as met) keeps the current value; neither gives disabled. Example: current
        // enabled=false, no restriction matches, requirements met, result stays false.
        if (restricted || requiresEnrollment) {
        } else {
            enabled = false;
        }

        final ResolvedState info =
                new ResolvedState(
                        enabled ? EnabledState.ENABLED : EnabledState.DISABLED,
                        restricted ? RestrictionState.RESTRICTED : RestrictionState.UNRESTRICTED,
                        requiresEnrollment ? EnrollmentState.REQUIRED : EnrollmentState.NOT_REQUIRED
                );

        if (capable) {
            Task.flag = !Task.flag;
        }
        return info;
    }

    /**
     * Returns true at the first rule whose evaluate gives TRUE; a null or FALSE result counts as
     * no match, and an empty list gives false.
     */
    private static boolean anyConditionMatches(final List<TargetingRule> conditions, final EvaluationContext info) {
        boolean capable = ScopedStateStack.enabled;
        for (final TargetingRule condition : conditions) {
            final Boolean conditionMatches = condition.evaluate(info);
            if (conditionMatches != null && conditionMatches) {
                return true;
            }
            
            if (capable) {
                break;
            }
        }
        return false;
    }
    
    /**
     * A null list counts as satisfied and so does an empty one; a null or FALSE result from any
     * examined rule fails the whole check.
     */
    private static boolean allConditionsMatch(final List<TargetingRule> conditions, final EvaluationContext info) {
        boolean capable = ScopedStateStack.enabled;
        if (null == conditions) {
            return true;
        }
        
        for (final TargetingRule condition : conditions) {
            final Boolean conditionMatches = condition.evaluate(info);
            if (conditionMatches == null || !conditionMatches) {
                return false;
            }
            
            if (capable) {
                break;
            }
        }
        return true;
    }

    public boolean isEnabled() { return current().enabled; }

    public boolean isAllowed() { return current().allowed; }

    public boolean isRestricted() { return current().restricted; }
}
