/*
 * Checks TargetingRule operators against one fixed EvaluationContext, where each result is true,
 * false or null for unknown. Rules are built through the non-public constructor by reflection,
 * with single operators given a condition and a value and compounds given a list of rules as
 * value. Property conditions read VALUES, key lookups read SOURCE, and the group, history and
 * scoped maps serve set, map-list and version checks.
 */
package com.apptimize;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Constructor;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Operators of TargetingRule and their three-valued results (null = unknown). */
@RunWith(RobolectricTestRunner.class)
public class TargetingRuleTest {
    /**
     * Source for key lookups: "k" has a value and "n" is present but null, which separates IS_NULL
     * from HAS_KEY.
     */
    private static final Map<String, Object> SOURCE = new HashMap<>();
    /**
     * Property values of three kinds: a number, a string and a boolean.
     */
    private static final Map<String, Object> VALUES = new HashMap<>();
    private static final EvaluationContext CTX;

    static {
        SOURCE.put("k", "v");
        SOURCE.put("n", null);
        VALUES.put("age", 30);
        VALUES.put("name", "Bob");
        VALUES.put("on", true);
        Map<String, Set<String>> groups = singletonMap("g", (Set<String>) new HashSet<>(asList("a", "b")));
        List<Map<String, Object>> history = asList(singletonMap("screen", (Object) "Main"));
        ValueSource source = new ValueSource() {
            public Map<String, Object> getValues() { return SOURCE; }
            public Object getValue(String name) { return SOURCE.get(name); }
            public boolean containsKey(String key) { return SOURCE.containsKey(key); }
            public boolean isFlagSet(String flag) { return false; }
        };
        // Context holding the key source, the properties, one scoped fact "os", an empty boolean
        // map, a one-entry screen history and group g = {a, b}.
        CTX = new EvaluationContext(source, VALUES, singletonMap("os", (Object) "2.10"),
                new HashMap<String, Boolean>(), history, groups, RemoteConfig.DEFAULT, 1);
    }

    /**
     * Reflection reaches the non-public constructor; the value type comes from typeOf(op) and the
     * ConfigContext is left null.
     */
    private static TargetingRule rule(Operator op, Condition condition, Object value) throws Exception {
        Constructor<TargetingRule> c = TargetingRule.class.getDeclaredConstructor(ValueType.class, Condition.class,
                Operator.class, Object.class, ConfigContext.class);
        c.setAccessible(true);
        return c.newInstance(TargetingRule.typeOf(op), condition, op, value, null);
    }

    private static Boolean eval(Operator op, String property, Object value) throws Exception {
        return rule(op, new PropertyCondition(property), value).evaluate(CTX);
    }

    /**
     * A compound has no condition; its operands go in as the value list.
     */
    private static Boolean compound(Operator op, TargetingRule... rules) throws Exception {
        return rule(op, null, asList(rules)).evaluate(CTX);
    }

    @Test
    public void equalityCoercesNumbersIgnoresCaseAndIsUnknownOnMismatch() throws Exception {
        // The string "30" is read as the number 30, and 30.000000001 still counts as equal to 30.
        assertEquals(true, eval(Operator.EQUALS, "age", "30"));
        assertEquals(true, eval(Operator.EQUALS, "age", 30.000000001));
        assertEquals(true, eval(Operator.NOT_EQUALS, "age", 31));
        assertEquals(true, eval(Operator.EQUALS, "name", "bOB"));
        assertEquals(false, eval(Operator.NOT_EQUALS, "name", "bob"));
        // Unknown when a side cannot be compared: a non-numeric string against a number, a string
        // property against a number, a missing property, or no condition at all.
        assertNull(eval(Operator.EQUALS, "age", "thirty"));
        assertNull(eval(Operator.EQUALS, "name", 3));
        assertNull(eval(Operator.EQUALS, "missing", 3));
        assertNull(rule(Operator.EQUALS, null, 3).evaluate(CTX));
        // booleans: the hidden "true"/"false" words are both "", so "" reads as true and any other word is unknown
        assertEquals(true, eval(Operator.EQUALS, "on", ""));
        assertNull(eval(Operator.EQUALS, "on", "false"));
        assertNull(eval(Operator.NOT_EQUALS, "on", ""));
        assertEquals(true, eval(Operator.IS_TRUE, "on", null));
        assertNull(eval(Operator.IS_TRUE, "name", null));
    }

    @Test
    public void orderingComparesNumbersOnly() throws Exception {
        assertEquals(true, eval(Operator.GREATER_THAN, "age", 29));
        // 30 > 30 is false while 30 >= 30 is true; the string "30" is converted before comparing.
        assertEquals(false, eval(Operator.GREATER_THAN, "age", 30));
        assertEquals(true, eval(Operator.GREATER_OR_EQUAL, "age", 30));
        assertEquals(false, eval(Operator.LESS_THAN, "age", 30));
        assertEquals(true, eval(Operator.LESS_OR_EQUAL, "age", "30"));
        // Ordering on a string property is unknown rather than a text comparison.
        assertNull(eval(Operator.GREATER_THAN, "name", "a"));
        // a version-like fact compares by its number pattern, which is a hidden "": parsing "" fails, so unknown
        ScopedCondition os = new ScopedCondition("os", null);
        assertNull(rule(Operator.GREATER_THAN, os, "2.9").evaluate(CTX));
        assertNull(rule(Operator.EQUALS, os, "2.10").evaluate(CTX));
    }

    @Test
    public void regexMatchesWholeValueCaseInsensitivelyAndBadPatternIsUnknown() throws Exception {
        assertEquals(true, eval(Operator.MATCHES_REGEX, "name", "b.b"));
        // The pattern must match the whole value, so "b" fails on "Bob" while "b.b" matches
        // regardless of case.
        assertEquals(false, eval(Operator.MATCHES_REGEX, "name", "b"));
        assertEquals(true, eval(Operator.NOT_MATCHES_REGEX, "name", "x.*"));
        // A pattern that does not compile gives unknown for both the match and its negation.
        assertNull(eval(Operator.MATCHES_REGEX, "name", "("));
        assertNull(eval(Operator.NOT_MATCHES_REGEX, "name", "("));
    }

    @Test
    public void listsMatchAnyEntryAndNullEntriesMakeAMissUnknown() throws Exception {
        assertEquals(true, eval(Operator.IN_LIST, "age", asList(1, "30")));
        assertEquals(false, eval(Operator.NOT_IN_LIST, "age", asList(1, "30")));
        assertEquals(false, eval(Operator.IN_LIST, "age", asList(1, 2)));
        assertEquals(true, eval(Operator.NOT_IN_LIST, "age", asList(1, 2)));
        // A null entry is ignored when another entry matches, but with no match it makes the
        // result unknown instead of false.
        assertEquals(true, eval(Operator.IN_LIST, "age", asList(null, 30)));
        assertNull(eval(Operator.IN_LIST, "age", asList(null, 1)));
        // An entry like "x" that cannot be compared as a number also turns a miss into unknown.
        assertNull(eval(Operator.NOT_IN_LIST, "age", asList("x", 1)));
        assertNull(eval(Operator.IN_LIST, "age", null));
    }

    @Test
    public void setsAndMapListsMatchGroupsAndHistory() throws Exception {
        KeyCondition group = new KeyCondition("g");
        // g holds a and b, so {b, c} shares b and intersects, {c} does not, and a group with no
        // entry is unknown.
        assertEquals(true, rule(Operator.INTERSECTS, group, new HashSet<>(asList("b", "c"))).evaluate(CTX));
        assertEquals(false, rule(Operator.INTERSECTS, group, Collections.singleton("c")).evaluate(CTX));
        assertNull(rule(Operator.INTERSECTS, new KeyCondition("none"), Collections.singleton("a")).evaluate(CTX));
        HistoryCondition history = new HistoryCondition("h");
        // The history's one entry has screen = Main, so only that map matches; a null pattern is
        // unknown.
        assertEquals(true, rule(Operator.MAP_LIST_MATCH, history, singletonMap("screen", "Main")).evaluate(CTX));
        assertEquals(false, rule(Operator.MAP_LIST_MATCH, history, singletonMap("screen", "Other")).evaluate(CTX));
        assertNull(rule(Operator.MAP_LIST_MATCH, history, null).evaluate(CTX));
    }

    @Test
    public void compoundsFollowThreeValuedLogic() throws Exception {
        TargetingRule t = rule(Operator.EQUALS, new PropertyCondition("age"), 30);
        TargetingRule f = rule(Operator.EQUALS, new PropertyCondition("age"), 31);
        TargetingRule u = rule(Operator.EQUALS, new PropertyCondition("missing"), 1);
        assertEquals(true, compound(Operator.AND, t, t));
        // AND is false as soon as any operand is false, even next to an unknown one; otherwise an
        // unknown or null operand makes it unknown.
        assertEquals(false, compound(Operator.AND, u, f));
        assertNull(compound(Operator.AND, u, t));
        assertNull(compound(Operator.AND, null, t));
        // OR is true as soon as any operand is true; false with an unknown operand is unknown.
        assertEquals(true, compound(Operator.OR, u, t));
        assertEquals(false, compound(Operator.OR, f, f));
        assertNull(compound(Operator.OR, f, u));
        assertEquals(false, compound(Operator.NOT, t));
        assertNull(compound(Operator.NOT, u));
        // NOT takes exactly one operand; two give unknown, as does an AND with none.
        assertNull(compound(Operator.NOT, t, t));
        assertNull(compound(Operator.AND));
        assertNull(rule(Operator.OR, null, null).evaluate(CTX));
        // IS_DEFINED asks only whether the operand's result is known, so a false operand is
        // defined.
        assertEquals(true, compound(Operator.IS_DEFINED, f));
        assertEquals(false, compound(Operator.IS_DEFINED, u));
        assertEquals(true, compound(Operator.IS_UNDEFINED, u));
        assertEquals(true, compound(Operator.IS_UNDEFINED, (TargetingRule) null));
        // selectMatching keeps only true rules; selectNonMatching takes both false and unknown
        // ones.
        assertEquals(Collections.singleton(t), TargetingRule.selectMatching(asList(t, f, u), CTX));
        assertEquals(new HashSet<>(asList(f, u)), TargetingRule.selectNonMatching(asList(t, f, u), CTX));
    }

    @Test
    public void keyLookupsReadTheValueSource() throws Exception {
        assertEquals(false, rule(Operator.IS_NULL, null, "k").evaluate(CTX));
        assertEquals(true, rule(Operator.IS_NULL, null, "n").evaluate(CTX));
        // A missing key counts as null, as does a non-string key such as 5, while HAS_KEY with a
        // null key is false.
        assertEquals(true, rule(Operator.IS_NULL, null, "missing").evaluate(CTX));
        assertEquals(true, rule(Operator.IS_NOT_NULL, null, "k").evaluate(CTX));
        assertEquals(true, rule(Operator.HAS_KEY, null, "n").evaluate(CTX));
        assertEquals(false, rule(Operator.LACKS_KEY, null, "n").evaluate(CTX));
        assertEquals(true, rule(Operator.LACKS_KEY, null, "missing").evaluate(CTX));
        assertEquals(true, rule(Operator.IS_NULL, null, 5).evaluate(CTX));
        assertEquals(false, rule(Operator.HAS_KEY, null, null).evaluate(CTX));
    }

    @Test
    public void knownAndUnknownOperators() throws Exception {
        // Operator names are recognised in lower case only; the upper-case form is not known.
        assertEquals(true, rule(Operator.IS_KNOWN_OPERATOR, null, "not_in_list").evaluate(CTX));
        assertEquals(false, rule(Operator.IS_KNOWN_OPERATOR, null, "NOT_IN_LIST").evaluate(CTX));
        assertEquals(true, rule(Operator.IS_UNKNOWN_OPERATOR, null, "bogus").evaluate(CTX));
        // A null name counts as an unknown operator, and a rule with the UNKNOWN operator always
        // evaluates to unknown.
        assertEquals(true, rule(Operator.IS_UNKNOWN_OPERATOR, null, null).evaluate(CTX));
        assertNull(rule(Operator.UNKNOWN, new PropertyCondition("age"), 30).evaluate(CTX));
        // every JSON key is a hidden "": a rule without it parses to an unknown rule, and one with it
        // names a property, a predicate and an expression at once, which fromJson refuses
        TargetingRule parsed = TargetingRule.fromJson(new JSONObject(), null);
        // A rule parsed from an empty object evaluates to unknown.
        assertNull(parsed.evaluate(CTX));
        JSONObject json = parsed.toJson();
        assertEquals("unknown", json.get(""));
        try {
            TargetingRule.fromJson(json, null);
            fail();
        } catch (Exception expected) {
            assertTrue(expected instanceof JSONException);
        }
    }
}
