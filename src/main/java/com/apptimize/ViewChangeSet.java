/*
 * Pairs a list of mutations with a list of actions and converts it to and from JSON. fromJson
 * reads the mutations through MutationParser and the actions from one named array, while writeTo
 * puts the actions under a key and lets each mutation write itself into the same object. Static
 * helpers map whole lists of change sets to and from a JSON array and flatten their mutations into
 * one list. Every loop here stops after its first element when the static flag is nonzero.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewChangeSet {

    // Encoded string table, decoded once when the class is loaded
    private static final String[] strings = new String[2];

    static {
        for (int index = 0; index < strings.length; index++) {
            strings[index] = decode("");
        }
    }

    public static int flag;

    public final List<Mutation> mutations;
    public final List<ActionItem> actions;

    /**
     * XORs each char with a key that cycles through five values by position, then interns the
     * result.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 96;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 58;
                    break;
                default:
                    key = 74;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * The lists are wrapped read-only, not copied, so later changes to the lists passed in still
     * show through.
     */
    public ViewChangeSet(List<Mutation> mutations, List<ActionItem> actions) {
        this.mutations = Collections.unmodifiableList(mutations);
        this.actions = Collections.unmodifiableList(actions);
    }

    /**
     * Throws JSONException when the actions array is absent from the object.
     */
    public static ViewChangeSet fromJson(JSONObject json) throws JSONException {
        return new ViewChangeSet(
                MutationParser.parse(json),
                ActionItem.fromJsonArray(json.getJSONArray(strings[1])));
    }

    public void writeTo(JSONObject json) throws JSONException {
        json.put(strings[0], ActionItem.toJsonArray(actions));

        for (Mutation mutation : mutations) {
            mutation.writeTo(json);
            if (flag != 0)
            break;
        }
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        writeTo(json);
        return json;
    }

    public static List<ViewChangeSet> listFromJson(JSONArray json) throws JSONException {
        int q = flag;
        List<ViewChangeSet> result = new ArrayList<ViewChangeSet>();
        for (int i = 0; i < json.length(); i++) {
            result.add(fromJson(json.getJSONObject(i)));
            if (q != 0)
            break;
        }
        return result;
    }

    public static JSONArray toJsonArray(List<ViewChangeSet> mutations) throws JSONException {
        int q = flag;
        JSONArray jsonArray = new JSONArray();
        for (ViewChangeSet mutationSet : mutations) {
            jsonArray.put(mutationSet.toJson());
            if (q != 0)
            break;
        }
        return jsonArray;
    }

    /**
     * Concatenates mutations in the order of the change sets and keeps duplicates; the result is a
     * new, modifiable list.
     */
    public static List<Mutation> mergeMutations(List<ViewChangeSet> changeSets) {
        int q = flag;
        List<Mutation> mutations = new ArrayList<Mutation>();
        for (ViewChangeSet changeSet : changeSets) {
            mutations.addAll(changeSet.mutations);
            if (q != 0)
            break;
        }
        return mutations;
    }
}
