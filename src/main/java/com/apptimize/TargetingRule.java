/*
 * Turns JSON targeting rules into objects that hold a condition, an operator and a typed value,
 * writes them back to JSON, and evaluates them against an EvaluationContext. The result of an
 * evaluation has three states: true, false, or null when the rule cannot decide. The operator
 * alone picks the ValueType through the operatorTypes table, and that type decides both which JSON
 * key fromJson reads the value from and which evaluateX helper evaluate calls. Compound rules hold
 * child rules and combine the children's three-valued results recursively. A second path, getKeys,
 * turns KeyCondition keys into URLs: it maps each key through remote-config overrides, fills
 * placeholders from attributes and appends the bucket as a query parameter.
 */
package com.apptimize;

import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances come only from fromJson, and nothing in the class reassigns the fields after
 * construction, so a rule keeps the same state for its whole life.
 */
public class TargetingRule {
    /**
     * Table of JSON keys and log-message fragments that the rest of the class reads by fixed
     * index, up to index 89. The static block below fills it, and it runs before the later field
     * initializers and the second static block because Java runs static initializers in textual
     * order.
     */
    static final String[] strings;

    public static int guard;

    /**
     * Context handed to each ScopedCondition, and passed unchanged to every child rule that
     * fromJson parses, so a whole rule tree shares one scope.
     */
    private ConfigContext scope;

    static {
        // Holds 90 entries so that every index the class uses, 0 through 89, exists.
        final String[] decoded = new String[90];
        for (int n = 0; n < decoded.length; n++) {
            decoded[n] = decode("");
        }
        strings = decoded;
    }

    // Reverses the XOR scrambling of the string constants.
    private static String decode(final String encoded) {
        // Works on a copy of the characters, which toCharArray returns, so the input String is not
        // changed.
        final char[] chars = encoded.toCharArray();
        // The do-while below would index chars[0] even for zero-length input, so that case must
        // return before the loop.
        if (chars.length == 0) return "";
        int index = 0;
        do {
            final int mask;
            // The mask repeats every five positions. For example, index 7 gives 7 % 5 = 2, so that
            // character is XORed with 2, and index 13 gives 3, so it is XORed with 71.
            switch (index % 5) {
                case 0:
                    mask = 113;
                    break;
                case 1:
                    mask = 39;
                    break;
                case 2:
                    mask = 2;
                    break;
                case 3:
                    mask = 71;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < chars.length);
        // Interning makes equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Derived from the operator by typeOf. It fixes the shape of value: a List of TargetingRule
     * for COMPOUND, a List of String, Number or null for LIST, a Set of String or null for SET, a
     * Map for MAP_LIST, and a String or Number for SCALAR and LOOKUP.
     */
    private ValueType valueType;
    private Condition condition;
    private Operator operator;
    /**
     * May be null when the JSON lacked the value key. Each evaluator then returns null, or in the
     * LOOKUP case applies its fixed fallback answers.
     */
    private Object value;

    static final String logTag = TargetingRule.class.getSimpleName();

    /**
     * Filled by the static block near the end of the class. Any operator missing from it, UNKNOWN
     * included, maps to ValueType.UNKNOWN in typeOf.
     */
    private static final Map<Operator, ValueType> operatorTypes = new HashMap<>();

    private TargetingRule(final ValueType valueType,
                          final Condition condition,
                          final Operator operator,
                          final Object value,
                          final ConfigContext scope) {
        this.valueType = valueType;
        this.condition = condition;
        this.operator = operator;
        this.value = value;
        this.scope = scope;
    }

    /**
     * Each of the five optional condition keys can build a condition, and a later one overwrites
     * an earlier one. Finding more than one is rejected only after the value has been parsed.
     * Every throwable, checked JSONException included, leaves through rethrow without being
     * wrapped.
     */
    public static TargetingRule fromJson(final JSONObject json, final ConfigContext scope) {
        try {
            Condition condition = null;
            // optString with a null default returns null when the key is absent, so a non-null
            // result means the key was present.
            final String property = json.optString(strings[23], null);
            if (property != null) {
                condition = new PropertyCondition(property);
            }
            final String predicate = json.optString(strings[24], null);
            if (predicate != null) {
                condition = new PredicateCondition(predicate);
            }
            final String literal = json.optString(strings[18], null);
            if (literal != null) {
                condition = new HistoryCondition(literal);
            }
            final String expression = json.optString(strings[31], null);
            if (expression != null) {
                condition = new ScopedCondition(expression, scope);
            }
            final String key = json.optString(strings[20], null);
            if (key != null) {
                condition = new KeyCondition(key);
            }
            // optString without a default yields an empty string for an absent key, so a rule with
            // no operator still reaches parseOperator.
            final Operator operator = parseOperator(json.optString(strings[27]));
            // The value type chosen here decides which branch below reads the value and which key
            // it reads it from.
            final ValueType valueType = typeOf(operator);
            Object value = null;
            boolean hasValue;
            // Children are parsed recursively with the same scope. A child that throws is stored
            // as a null entry, so the list keeps its positions, and evaluateCompound treats that
            // entry as undecided.
            if (valueType == ValueType.COMPOUND) {
                final JSONArray array = json.optJSONArray(strings[28]);
                if (array == null) {
                    value = null;
                } else {
                    final List<TargetingRule> rules = new ArrayList<>();
                    for (int j = 0; j != array.length(); ++j) {
                        try {
                            rules.add(fromJson(array.getJSONObject(j), scope));
                        } catch (Exception ex) {
                            rules.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(rules);
                }
            } else if (valueType == ValueType.LIST) {
                // Only String and Number entries are kept. JSON null, booleans, objects and nested
                // arrays all become null entries, and such an entry makes evaluateInList return
                // null unless some other entry matches.
                final JSONArray array2 = json.optJSONArray(strings[26]);
                if (array2 == null) {
                    value = null;
                } else {
                    final List<Object> items = new ArrayList<>();
                    for (int k = 0; k != array2.length(); ++k) {
                        if (array2.isNull(k)) {
                            items.add(null);
                        } else if (array2.get(k) instanceof String || array2.get(k) instanceof Number) {
                            items.add(array2.get(k));
                        } else {
                            items.add(null);
                        }
                    }
                    value = Collections.unmodifiableList(items);
                }
            } else if (valueType == ValueType.SET && operator == Operator.INTERSECTS) {
                final JSONArray array3 = json.optJSONArray(strings[19]);
                if (array3 == null) {
                    value = null;
                } else {
                    Set<Object> set = new HashSet<>();
                    for (int l = 0; l != array3.length(); ++l) {
                        if (array3.isNull(l)) {
                            set.add(null);
                        } else if (array3.get(l) instanceof String) {
                            set.add(((String) array3.get(l)));
                        } else if (array3.get(l) instanceof Integer || array3.get(l) instanceof Number) {
                            set.add(array3.get(l).toString());
                        } else {
                            set.add(null);
                        }
                    }
                    value = Collections.unmodifiableSet(set);
                }
            } else if (valueType == ValueType.MAP_LIST && operator == Operator.MAP_LIST_MATCH) {
                final JSONObject jsonObject = json.optJSONObject(strings[21]);
                if (jsonObject == null) {
                    value = null;
                } else {
                    // The map is wrapped unmodifiable after JsonUtils.toMap and Utils.filterByType
                    // with String.class have processed it, and it is later handed to ActionItem in
                    // evaluateInMapList.
                    value = Collections.unmodifiableMap(Utils.filterByType(JsonUtils.toMap(jsonObject), String.class));
                }
            } else if (valueType == ValueType.SCALAR || valueType == ValueType.LOOKUP) {
                // isNull is true both for an absent key and for JSON null, so in either case value
                // stays null.
                hasValue = !json.isNull(strings[25]);
                if (hasValue) {
                    value = json.get(strings[22]);
                    // Only a String or a Number survives. A JSON boolean or object, for example,
                    // leaves value null.
                    if (!(value instanceof String) && !(value instanceof Number)) {
                        value = null;
                    }
                }
            } else {
                // With an UNKNOWN type the raw JSON value is kept as it is, which lets toJson
                // write it back, but evaluate returns null for such a rule.
                Logger.info(logTag, strings[32]);
                value = json.opt(strings[30]);
            }
            // Uses the raw strings and not the final condition, because the overwriting above
            // would otherwise hide that a second condition key was present.
            if (Utils.countNonNull(property, predicate, literal, expression, key) > 1) {
                throw new JSONException(strings[29]);
            }
            return new TargetingRule(valueType, condition, operator, value, scope);
        } catch (Throwable thrown) {
            // rethrow throws the original throwable itself, so callers see the same exception type
            // that the JSON library or the condition raised.
            throw rethrow(thrown);
        }
    }

    /**
     * The condition writes its own keys first. The value key is then chosen by valueType,
     * mirroring the keys fromJson reads, and a null value is left out entirely.
     */
    public JSONObject toJson() {
        final JSONObject jsonObject = new JSONObject();
        if (this.condition != null) {
            this.condition.writeJson(jsonObject);
        }
        jsonObject.put(strings[77], operatorName(this.operator));
        if (this.value == null) {
            return jsonObject;
        }
        if (this.valueType == ValueType.COMPOUND) {
            // Relies on fromJson always storing a List of TargetingRule for COMPOUND. Unparsed
            // children come back out as JSON null so that positions are kept.
            final List<TargetingRule> targetingRules = (List<TargetingRule>) this.value;
            JSONArray array = new JSONArray();
            for (TargetingRule targetingRule : targetingRules) {
                if (targetingRule == null) {
                    array.put(JSONObject.NULL);
                } else {
                    array.put(targetingRule.toJson());
                }
            }
            jsonObject.put(strings[78], array);
            return jsonObject;
        }
        if (this.valueType == ValueType.LIST) {
            final JSONArray array = new JSONArray();
            final Iterable<?> iterable2 = (List<?>) this.value;
            for (Object o : iterable2) {
                array.put(o);
            }
            jsonObject.put(strings[80], array);
            return jsonObject;
        }
        if (this.valueType == ValueType.SET) {
            final JSONArray array = new JSONArray();
            final Iterable<?> iterable3 = (Set<?>) this.value;
            for (Object o2 : iterable3) {
                array.put(o2);
            }
            jsonObject.put(strings[75], array);
            return jsonObject;
        }
        if (this.valueType == ValueType.MAP_LIST && this.operator == Operator.MAP_LIST_MATCH) {
            final Map value = (Map) this.value;
            jsonObject.put(strings[79], new JSONObject(value));
            return jsonObject;
        }
        // SCALAR, LOOKUP and UNKNOWN values all fall through to this single key.
        jsonObject.put(strings[76], this.value);
        return jsonObject;
    }

    public static JSONArray toJsonArray(final List<TargetingRule> list) {
        final JSONArray array = new JSONArray();
        for (TargetingRule rule : list) {
            array.put(rule.toJson());
        }
        return array;
    }

    /**
     * Only SCALAR and LIST rules produce output. The extra key holds the actual value resolved
     * from the context, so the JSON shows what was compared. Every other type returns null, and
     * toJsonArrayFor drops those rules.
     */
    public JSONObject toJsonWithValue(final EvaluationContext evaluationContext) {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST) {
            return null;
        }
        final JSONObject json = this.toJson();
        json.put(strings[15], this.resolveValue(evaluationContext));
        return json;
    }

    /**
     * A null (undecided) result counts as not matching. The HashSet uses identity equality because
     * the class does not override equals, so only the same instance listed twice collapses into
     * one entry.
     */
    public static Set<TargetingRule> selectMatching(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        final Set<TargetingRule> set = new HashSet<>();
        for (TargetingRule rule : list) {
            final Boolean evaluate = rule.evaluate(evaluationContext);
            if (evaluate != null) {
                if (!evaluate) {
                    continue;
                }
                set.add(rule);
            }
        }
        return set;
    }

    /**
     * The complement of selectMatching, so it holds both the rules that evaluated to false and
     * those that could not decide.
     */
    public static Set<TargetingRule> selectNonMatching(final List<TargetingRule> list, final EvaluationContext evaluationContext) {
        final Set<TargetingRule> set = new HashSet<>(list);
        final Set<TargetingRule> matching = selectMatching(list, evaluationContext);
        set.removeAll(matching);
        return set;
    }

    public static JSONArray toJsonArrayFor(final Collection<TargetingRule> list, final EvaluationContext evaluationContext) {
        final JSONArray array = new JSONArray();
        for (TargetingRule rule : list) {
            final JSONObject jsonWithValue = rule.toJsonWithValue(evaluationContext);
            if (jsonWithValue != null) {
                array.put(jsonWithValue);
            }
        }
        return array;
    }

    /**
     * Returns null when the rule cannot decide, for example because of an unknown operator,
     * missing data, a type mismatch or a bad regex. Compound parents and the select methods handle
     * that null as a separate third state.
     */
    public Boolean evaluate(final EvaluationContext evaluationContext) {
        if (this.valueType == ValueType.UNKNOWN) {
            Logger.info(logTag, strings[1]);
            return null;
        }
        // These four types all compare an actual value taken from the condition. COMPOUND and
        // LOOKUP take different paths below.
        boolean b = this.valueType == ValueType.SCALAR;
        if (!b) {
            b = (this.valueType == ValueType.LIST);
        }
        if (!b) {
            b = (this.valueType == ValueType.MAP_LIST);
        }
        if (!b) {
            b = (this.valueType == ValueType.SET);
        }
        if (b) {
            if (this.condition == null) {
                Logger.warningAltTag(logTag, strings[0]);
                return null;
            }
            // Asked before the value is resolved. When it is true, string comparisons use
            // compareVersions instead of plain text equality.
            final boolean isVersion = this.condition.isVersion(evaluationContext);
            final Object resolveValue = this.resolveValue(evaluationContext);
            // An actual value that the condition cannot supply makes the rule undecided rather
            // than false.
            if (resolveValue == null) {
                return null;
            }
            if (this.valueType == ValueType.SCALAR) {
                return this.evaluateEquals(resolveValue, isVersion);
            }
            if (this.valueType == ValueType.LIST) {
                return this.evaluateInList(resolveValue, isVersion);
            }
            if (this.valueType == ValueType.SET) {
                return this.evaluateInSet(resolveValue);
            }
            // Only MAP_LIST remains at this point.
            return this.evaluateInMapList(resolveValue);
        } else if (this.valueType == ValueType.COMPOUND) {
            return this.evaluateCompound(evaluationContext);
        } else {
            if (this.valueType == ValueType.LOOKUP) {
                // LOOKUP rules read the context's ValueSource directly and ignore the condition.
                return this.evaluateLookup(evaluationContext.getSource());
            }
            Logger.error(logTag, strings[2] + this.valueType);
            return null;
        }
    }

    /**
     * Despite its name, it serves every SCALAR operator, including ordering and regex, because it
     * passes this.operator on to compareValues.
     */
    private Boolean evaluateEquals(final Object actual, final boolean isVersion) {
        if (this.valueType != ValueType.SCALAR) {
            throw new IllegalStateException();
        }
        if (actual == null) {
            Logger.info(logTag, strings[70]);
            return null;
        }
        return compareValues(actual, this.operator, this.value, isVersion);
    }

    /**
     * Coerces mixed types before comparing. For example, actual 3 against expected "3.0" parses
     * the expected value to 3.0, and EQUALS gives true. Actual "abc" against expected 5 fails to
     * parse, stays a String and meets a Number, so the result is null.
     */
    private static Boolean compareValues(Object actual, final Operator operator, Object expected, final boolean isVersion) {
        if (actual == null) {
            return null;
        }
        if (actual instanceof Number && expected instanceof String) {
            try {
                expected = Double.valueOf((String) expected);
            } catch (NumberFormatException ex) {
                // not numeric, compared as it is
            }
        }
        if (actual instanceof String && expected instanceof Number) {
            try {
                actual = Double.valueOf((String) actual);
            } catch (NumberFormatException ex) {
                // not numeric, compared as it is
            }
        }
        // A String is only ever compared with a String. A number is only compared with a number
        // after the coercion above.
        if (actual instanceof String) {
            if (expected == null) {
                Logger.warning(TargetingRule.logTag, strings[37]);
                return null;
            }
            if (!(expected instanceof String)) {
                Logger.warning(TargetingRule.logTag, strings[39] + expected + strings[38] + expected.getClass() + strings[43]);
                return null;
            }
            return compareStrings((String) actual, operator, (String) expected, isVersion);
        }
        if (actual instanceof Number) {
            if (expected == null) {
                Logger.warning(TargetingRule.logTag, strings[40]);
                return null;
            }
            if (!(expected instanceof Number)) {
                Logger.warning(TargetingRule.logTag, strings[36] + expected + strings[35] + expected.getClass() + strings[41]);
                return null;
            }
            return compareDoubles(((Number) actual).doubleValue(), operator, ((Number) expected).doubleValue());
        }
        // A Boolean with no expected value can only answer IS_TRUE, which returns the actual value
        // itself.
        if (actual instanceof Boolean && expected == null) {
            if (operator == Operator.IS_TRUE) {
                return (Boolean) actual;
            }
            return null;
        }
        if (!(actual instanceof Boolean)) {
            return null;
        }
        if (!(expected instanceof String)) {
            return null;
        }
        // The expected value must equal one of two fixed strings from the table, which are turned
        // into true and false. Any other text is logged and leaves the rule undecided.
        if (expected.equals(strings[34])) {
            expected = true;
        } else if (expected.equals(strings[42])) {
            expected = false;
        } else {
            Logger.warning(TargetingRule.logTag, strings[33] + expected);
            return null;
        }
        return compareBooleans((Boolean) actual, operator, (Boolean) expected);
    }

    /**
     * EQUALS is the only operator supported for booleans, so IS_TRUE with an expected value
     * reaches the warning and returns null.
     */
    private static Boolean compareBooleans(final boolean actual, final Operator operator, final boolean expected) {
        Logger.verboseAltTag(TargetingRule.logTag, strings[84] + operatorName(operator) + strings[81] + actual + strings[83] + expected);
        if (operator == Operator.EQUALS) {
            return actual == expected;
        }
        Logger.warning(TargetingRule.logTag, strings[82] + operator);
        return null;
    }

    /**
     * Compares with a tolerance of 1e-8. For example, actual 2.0 against expected 2.000000001
     * gives a difference of -1e-9, so EQUALS and LESS_OR_EQUAL are true and LESS_THAN is false.
     * Operators outside these six return null.
     */
    private static Boolean compareDoubles(final double actual, final Operator operator, final double expected) {
        Logger.verboseAltTag(TargetingRule.logTag, strings[8] + operatorName(operator) + strings[9] + actual + strings[7] + expected);
        final double difference = actual - expected;
        final double epsilon = 1.0E-8;
        if (operator == Operator.EQUALS) {
            return Math.abs(difference) < epsilon;
        }
        if (operator == Operator.NOT_EQUALS) {
            return Math.abs(difference) > epsilon;
        }
        if (operator == Operator.GREATER_THAN) {
            return difference > epsilon;
        }
        if (operator == Operator.GREATER_OR_EQUAL) {
            return difference > -epsilon;
        }
        if (operator == Operator.LESS_THAN) {
            return difference < -epsilon;
        }
        if (operator == Operator.LESS_OR_EQUAL) {
            return difference < epsilon;
        }
        return null;
    }

    /**
     * The regex operators are checked first and ignore isVersion. Without isVersion, only EQUALS
     * and NOT_EQUALS are answered, and they compare case-insensitively through toLowerCase. With
     * isVersion, all six comparison operators go through compareVersions.
     */
    private static Boolean compareStrings(final String actual, final Operator operator, final String expected, final boolean isVersion) {
        Logger.verboseAltTag(TargetingRule.logTag, strings[48] + operatorName(operator) + strings[51] + actual + strings[49] + expected);
        if (operator == Operator.MATCHES_REGEX) {
            return matchesRegex(actual, expected);
        }
        if (operator == Operator.NOT_MATCHES_REGEX) {
            final Boolean matchesRegex = matchesRegex(actual, expected);
            if (matchesRegex != null) {
                return !matchesRegex;
            }
            return null;
        }
        if (!isVersion) {
            if (operator == Operator.EQUALS) {
                return actual.toLowerCase().equals(expected.toLowerCase());
            }
            if (operator == Operator.NOT_EQUALS) {
                return !actual.toLowerCase().equals(expected.toLowerCase());
            }
            return null;
        }
        else {
            try {
                if (operator == Operator.EQUALS) {
                    return compareVersions(actual, expected) == 0;
                }
                if (operator == Operator.NOT_EQUALS) {
                    return compareVersions(actual, expected) != 0;
                }
                if (operator == Operator.GREATER_THAN) {
                    return compareVersions(actual, expected) > 0;
                }
                if (operator == Operator.GREATER_OR_EQUAL) {
                    return compareVersions(actual, expected) >= 0;
                }
                if (operator == Operator.LESS_THAN) {
                    return compareVersions(actual, expected) < 0;
                }
                if (operator == Operator.LESS_OR_EQUAL) {
                    return compareVersions(actual, expected) <= 0;
                }
                return null;
            }
            catch (NumberFormatException ex) {
                Logger.errorThrowable(TargetingRule.logTag, strings[50], ex);
                return null;
            }
        }
    }

    private static Boolean matchesRegex(final String input, final String regex) {
        try {
            // matches() requires the whole input to match, so the regex "ab" against "xAB" gives
            // false even though the case is ignored. The pattern is compiled again on every call.
            return Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(input).matches();
        }
        catch (PatternSyntaxException ex) {
            Logger.errorAltTag(TargetingRule.logTag, strings[52] + regex);
            return null;
        }
    }

    /**
     * A leaf rule, or a compound rule whose value is null, contributes its own resolved key. A
     * compound rule recurses into its children instead. Null and empty key names are skipped.
     */
    private void collectKeys(final Set<String> set, final EvaluationContext evaluationContext) {
        if (this.value == null || this.valueType != ValueType.COMPOUND) {
            final String resolveKeyName = this.resolveKeyName(evaluationContext);
            if (resolveKeyName == null || "".compareTo(resolveKeyName) == 0) {
                return;
            }
            set.add(resolveKeyName);
        } else {
            final Iterator iterator2 = ((List) this.value).iterator();
            while (iterator2.hasNext()) {
                final TargetingRule rule = (TargetingRule) iterator2.next();
                // rules that failed to parse are kept as null entries
                if (rule != null) {
                    rule.collectKeys(set, evaluationContext);
                }
            }
        }
    }

    /**
     * Only KeyCondition rules have a key. The raw key is replaced by its remote-config override,
     * and a key without an override throws ConfigException, which escapes through collectKeys and
     * getKeys to the caller.
     */
    private String resolveKeyName(final EvaluationContext evaluationContext) {
        try {
            if (!(this.condition instanceof KeyCondition)) {
                return null;
            }
            String flagKey = ((KeyCondition) this.condition).key;
            if (flagKey != null) {
                flagKey = evaluationContext.getRemoteConfig().getOverrides().get(flagKey);
            } else {
                flagKey = null;
            }

            if (flagKey == null) {
                throw new ConfigException(strings[71]);
            }
            // The override is treated as a URL template that is filled from the context attributes
            // and tagged with the context bucket.
            return buildUrl(flagKey, evaluationContext.getAttributes(), evaluationContext.getBucket());
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns null when any placeholder has no attribute. Otherwise the bucket is added as a query
     * parameter. A malformed URL surfaces as MalformedURLException through rethrow.
     */
    public static String buildUrl(final String template, final Map<String, Object> map, int bucket) {
        try {
            final String substitutePlaceholders = substitutePlaceholders(template, map);
            if (substitutePlaceholders == null) {
                return null;
            }
            return appendQuery(new URL(substitutePlaceholders), strings[87], Integer.toString(bucket)).toString();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static String substitutePlaceholders(String url, final Map<String, Object> map) {
        try {
            // Group 1 of the pattern is the attribute name that is looked up in the map.
            final Pattern placeholder = Pattern.compile(strings[88]);
            Matcher matcher = placeholder.matcher(url);
            while (matcher.find()) {
                final Object value = map.get(matcher.group(1));
                // One missing attribute makes the whole URL null rather than leaving a placeholder
                // in it.
                if (value == null) {
                    return null;
                }
                final String encoded = URLEncoder.encode(value.toString(), strings[89]);
                // replaceFirst resets the matcher and replaces the first match in the whole
                // string. Earlier placeholders have already been replaced, so that first match is
                // the one just found.
                url = matcher.replaceFirst(encoded);
                // Scanning resumes right after the inserted text so that the encoded value is not
                // scanned again. For example, a placeholder starting at index 10 that becomes
                // "a%20b" (5 characters) resumes the search at index 15.
                final int regionStart = matcher.start(0) + encoded.length();
                matcher = placeholder.matcher(url);
                matcher.region(regionStart, url.length());
            }
            return url;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static URL appendQuery(final URL url, final String name, final String value) {
        try {
            final String query = url.getQuery();
            String separator = "";
            if (query != null && query.length() != 0) {
                separator = "";
            }
            // The name and the value are URL-encoded with the charsets from the table. The text is
            // then appended to the full URL string, and the result is parsed again as a URL.
            String parameter = separator + URLEncoder.encode(name, strings[85]) + "" + URLEncoder.encode(value, strings[86]);
            return new URL(url.toString() + parameter);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Gives each call a fresh set, so the order is unspecified and duplicates collapse. It can
     * throw when a KeyCondition key has no override.
     */
    public Set<String> getKeys(final EvaluationContext evaluationContext) {
        final HashSet<String> set = new HashSet<>();
        this.collectKeys(set, evaluationContext);
        return set;
    }

    /**
     * Walks the matches of numberPattern in both strings in lockstep and parses each match as an
     * int. A side that runs out of matches counts as 0, so parts [1,2] against [1,2,0] compare as
     * 1=1, 2=2, 0=0 and return 0. The first unequal pair decides the result, as -1 or 1.
     */
    static int compareVersions(final String input, final String other) {
        final Matcher matcher = TargetingRule.numberPattern.matcher(input);
        final Matcher otherMatcher = TargetingRule.numberPattern.matcher(other);
        boolean more = true;
        boolean otherMore = true;
        while (more || otherMore) {
            int number = 0;
            more = matcher.find();
            if (more) {
                number = Integer.parseInt(matcher.group());
            }
            int otherNumber = 0;
            otherMore = otherMatcher.find();
            if (otherMore) {
                otherNumber = Integer.parseInt(otherMatcher.group());
            }
            if (number < otherNumber) {
                return -1;
            }
            if (number > otherNumber) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * An entry matches when equals holds, or when compareValues with EQUALS says so. That lets 2
     * match 2.0, "ABC" match "abc", and versions compare by parts. A null entry or an undecided
     * comparison makes the result null only if no entry matches. For example, ["a", null, "b"]
     * against "b" gives true for IN_LIST, while against "c" it gives null.
     */
    private Boolean evaluateInList(final Object actual, final boolean isVersion) {
        if (this.valueType != ValueType.LIST) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        final List list = (List) this.value;
        if (actual == null) {
            Logger.info(logTag, strings[59]);
            return null;
        }
        Logger.verboseAltTag(logTag, strings[58] + operatorName(this.operator) + strings[56] + actual + strings[53] + list);
        Boolean value = false;
        for (final Object obj : list) {
            if (obj == null) {
                value = null;
                Logger.verboseAltTag(logTag, strings[57] + actual + strings[54]);
            }
            else {
                if (actual.equals(obj)) {
                    value = true;
                    Logger.verboseAltTag(logTag, strings[60] + actual + strings[55] + obj);
                    break;
                }
                final Boolean compareValues = compareValues(actual, Operator.EQUALS, obj, isVersion);
                if (compareValues == null) {
                    value = null;
                }
                else {
                    if (compareValues) {
                        value = true;
                        break;
                    }
                    // A definite false only moves on to the next entry, so an earlier null result
                    // is kept.
                    continue;
                }
            }
        }
        if (value == null) {
            return null;
        }
        if (this.operator == Operator.NOT_IN_LIST) {
            return !value;
        }
        if (this.operator == Operator.IN_LIST) {
            return value;
        }
        return null;
    }

    /**
     * The actual value must be a Collection. Because the stored set holds strings, only string
     * elements of the actual value can match. The operator is not checked, and the result is true
     * when at least one element is shared. For example, [5] from the JSON matches an actual ["5"].
     */
    private Boolean evaluateInSet(final Object actual) {
        if (this.valueType != ValueType.SET) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        final Set set = (Set) this.value;
        if (actual == null) {
            Logger.info(logTag, strings[64]);
            return null;
        }
        Logger.verboseAltTag(logTag, strings[61] + operatorName(this.operator) + strings[63] + actual + strings[62] + set);
        // Works on a copy because retainAll would otherwise try to change the stored unmodifiable
        // set.
        final Set<Object> set2 = new HashSet<>(set);
        set2.retainAll((Collection<?>) actual);
        return !set2.isEmpty();
    }

    /**
     * The actual value is treated as a List of Maps. The rule matches when ActionItem.compare
     * between the stored map and some element gives a result of 0 or more. An empty list gives
     * false.
     */
    private Boolean evaluateInMapList(final Object actual) {
        if (this.valueType != ValueType.MAP_LIST) {
            throw new IllegalStateException();
        }
        if (this.operator != Operator.MAP_LIST_MATCH) {
            Logger.warningAltTag(logTag, strings[66] + this.operator);
            return null;
        }
        if (this.value == null) {
            return null;
        }
        final Map map = (Map) this.value;
        final List list = (List) actual;
        if (actual == null) {
            Logger.info(logTag, strings[65]);
            return null;
        }
        Logger.verboseAltTag(logTag, strings[67] + operatorName(this.operator) + strings[68] + actual + strings[69] + map);
        final ActionItem actionItem = new ActionItem(map);
        for (final Map map2 : (List<Map>) list) {
            if (actionItem.compare(new ActionItem(map2), new CompareOptions()) >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * AND stops at the first false and OR stops at the first true. Otherwise any null child,
     * whether unparsed or undecided, makes the result null. For example, AND over [true, null,
     * false] gives false, while AND over [true, null] gives null.
     */
    private Boolean evaluateCompound(final EvaluationContext evaluationContext) {
        if (this.valueType != ValueType.COMPOUND) {
            throw new IllegalStateException();
        }
        if (this.value == null) {
            return null;
        }
        final List list = (List) this.value;
        if (list.size() < 1) {
            Logger.debugAltTag(logTag, strings[45]);
            return null;
        }
        if (this.operator == Operator.AND) {
            Boolean value = true;
            for (final TargetingRule targetingRule : (List<TargetingRule>) list) {
                if (targetingRule == null) {
                    value = null;
                }
                else {
                    final Boolean evaluate = targetingRule.evaluate(evaluationContext);
                    if (evaluate == null) {
                        value = null;
                    }
                    else {
                        if (!evaluate) {
                            return false;
                        }
                        continue;
                    }
                }
            }
            return value;
        }
        if (this.operator == Operator.OR) {
            Boolean value = false;
            for (final TargetingRule targetingRule : (List<TargetingRule>) list) {
                if (targetingRule == null) {
                    value = null;
                }
                else {
                    final Boolean evaluate = targetingRule.evaluate(evaluationContext);
                    if (evaluate == null) {
                        value = null;
                    }
                    else {
                        if (evaluate) {
                            return true;
                        }
                        continue;
                    }
                }
            }
            return value;
        }
        // NOT needs exactly one child and passes a null child result through unchanged.
        if (this.operator == Operator.NOT) {
            if (list.size() != 1) {
                Logger.error(logTag, strings[47]);
                return null;
            }
            final TargetingRule operand = (TargetingRule) list.get(0);
            if (operand == null) {
                return null;
            }
            final Boolean result = operand.evaluate(evaluationContext);
            if (result == null) {
                return null;
            }
            return !result;
        }
        else if (this.operator != Operator.IS_UNDEFINED && this.operator != Operator.IS_DEFINED) {
            return null;
        }
        if (list.size() != 1) {
            Logger.error(logTag, strings[44] + operatorName(this.operator) + strings[46]);
            return null;
        }
        // IS_DEFINED and IS_UNDEFINED ask only whether the single child can decide. A child that
        // evaluates to false still counts as defined, and an unparsed child counts as undefined.
        final TargetingRule operand = (TargetingRule) list.get(0);
        if (operand == null) {
            return (this.operator == Operator.IS_UNDEFINED);
        }
        final Boolean result = operand.evaluate(evaluationContext);
        if (result != null) {
            return (this.operator != Operator.IS_UNDEFINED);
        }
        return (this.operator == Operator.IS_UNDEFINED);
    }

    /**
     * The stored value names a key in the ValueSource. When that name is missing or is not a
     * String, IS_NULL, LACKS_KEY and IS_UNKNOWN_OPERATOR answer true, and their three opposites
     * answer false.
     */
    private Boolean evaluateLookup(final ValueSource valueSource) {
        if (this.value == null || !(this.value instanceof String)) {
            if (this.operator == Operator.IS_NULL || this.operator == Operator.LACKS_KEY || this.operator == Operator.IS_UNKNOWN_OPERATOR) {
                return true;
            }
            if (this.operator == Operator.IS_NOT_NULL || this.operator == Operator.HAS_KEY || this.operator == Operator.IS_KNOWN_OPERATOR) {
                return false;
            }
            Logger.warning(logTag, strings[6] + operatorName(this.operator));
            return null;
        } else {
            if (this.operator == Operator.IS_NULL) {
                return lookupValue((String) this.value, valueSource) == null;
            } else if (this.operator == Operator.IS_NOT_NULL) {
                return lookupValue((String) this.value, valueSource) != null;
            } else if (this.operator == Operator.HAS_KEY) {
                return checkKey((String) this.value, valueSource);
            } else if (this.operator == Operator.LACKS_KEY) {
                return !checkKey((String) this.value, valueSource);
            } else if (this.operator == Operator.IS_KNOWN_OPERATOR) {
                // These two operators parse the stored text itself as an operator name and never
                // consult the source.
                return parseOperator((String) this.value) != Operator.UNKNOWN;
            } else if (this.operator == Operator.IS_UNKNOWN_OPERATOR) {
                return parseOperator((String) this.value) == Operator.UNKNOWN;
            } else {
                Logger.warning(logTag, strings[5] + operatorName(this.operator));
                return null;
            }
        }
    }

    /**
     * The condition supplies the actual value, and it is told through onMissingValue when it has
     * none. Callers must only use this for the four value types checked here, and the condition
     * must not be null.
     */
    private Object resolveValue(final EvaluationContext evaluationContext) {
        if (this.valueType != ValueType.SCALAR && this.valueType != ValueType.LIST && this.valueType != ValueType.MAP_LIST && this.valueType != ValueType.SET) {
            throw new IllegalStateException(strings[14]);
        }
        final Object value = this.condition.getValue(evaluationContext);
        if (value == null) {
            this.condition.onMissingValue();
        }
        return value;
    }

    private static Object lookupValue(final String s, final ValueSource valueSource) {
        // The key presence check comes first, so getValue is only called for keys the source
        // reports as present.
        if (!checkKey(s, valueSource)) {
            return null;
        }
        try {
            final Object value = valueSource.getValue(s);
            if (value == null) {
                Logger.debugAltTag(logTag, strings[74] + s);
            }
            return value;
        } catch (RuntimeException ex) {
            Logger.errorThrowable(logTag, strings[73] + s, ex);
            Logger.debugAltTag(logTag, strings[72] + s);
            return null;
        }
    }

    private static boolean checkKey(final String s, final ValueSource valueSource) {
        final boolean containsKey = valueSource.containsKey(s);
        if (!containsKey) {
            Logger.debugAltTag(logTag, strings[4] + s + strings[3]);
        }
        return containsKey;
    }

    /**
     * An unknown name is logged but still returned as UNKNOWN, which typeOf then maps to
     * ValueType.UNKNOWN.
     */
    static Operator parseOperator(final String s) {
        final Operator fromString = Operator.fromString(s);
        if (fromString == Operator.UNKNOWN) {
            Logger.warningAltTag(TargetingRule.logTag, strings[17] + s + strings[16]);
        }
        return fromString;
    }

    static String operatorName(final Operator operator) {
        if (operator == Operator.UNKNOWN) {
            Logger.warning(TargetingRule.logTag, strings[12] + operator + strings[13]);
        }
        // Even UNKNOWN is still turned into text after the warning, so the serialized output keeps
        // its operator key.
        return operator.toString();
    }

    /**
     * A missing operator yields UNKNOWN, which makes evaluate return null and sends fromJson to
     * its raw-value branch.
     */
    static ValueType typeOf(final Operator operator) {
        if (TargetingRule.operatorTypes.containsKey(operator)) {
            return TargetingRule.operatorTypes.get(operator);
        }
        Logger.warning(TargetingRule.logTag, strings[11] + operator + strings[10]);
        return ValueType.UNKNOWN;
    }

    // Throws any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // The unchecked cast is erased at runtime, and T is inferred as RuntimeException at call
        // sites. Callers can therefore write throw rethrow(t) without a throws clause, and the
        // original checked throwable still propagates.
        throw (T) thrown;
    }

    static {
        // Every operator needs an entry here, otherwise fromJson cannot parse its value and
        // evaluate cannot decide it. This block runs during class initialization, before any
        // static method can use the table from outside.
        operatorTypes.put(Operator.EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_EQUALS, ValueType.SCALAR);
        operatorTypes.put(Operator.MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.NOT_MATCHES_REGEX, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.GREATER_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_THAN, ValueType.SCALAR);
        operatorTypes.put(Operator.LESS_OR_EQUAL, ValueType.SCALAR);
        operatorTypes.put(Operator.IS_TRUE, ValueType.SCALAR);
        operatorTypes.put(Operator.MAP_LIST_MATCH, ValueType.MAP_LIST);
        operatorTypes.put(Operator.IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.NOT_IN_LIST, ValueType.LIST);
        operatorTypes.put(Operator.INTERSECTS, ValueType.SET);
        operatorTypes.put(Operator.AND, ValueType.COMPOUND);
        operatorTypes.put(Operator.OR, ValueType.COMPOUND);
        operatorTypes.put(Operator.NOT, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_UNDEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_DEFINED, ValueType.COMPOUND);
        operatorTypes.put(Operator.IS_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_NOT_NULL, ValueType.LOOKUP);
        operatorTypes.put(Operator.HAS_KEY, ValueType.LOOKUP);
        operatorTypes.put(Operator.LACKS_KEY, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_KNOWN_OPERATOR, ValueType.LOOKUP);
        operatorTypes.put(Operator.IS_UNKNOWN_OPERATOR, ValueType.LOOKUP);
    }

    /**
     * Initialized last among the statics. compareVersions is its only user, and it runs only after
     * class initialization has finished.
     */
    private static final Pattern numberPattern = Pattern.compile(decode(""));
}
