/*
 * Maps type names to codecs for WrapperView values and serializes a view by wrapping its JSON body
 * with its type. Both factory methods start from one builder: createDefault registers the URI,
 * color and null codecs, and create also adds a state-list codec, all sharing one
 * DrawableUriResolver. The static initializer fills the type-name table and builds two shared
 * schemas: updateSchema has string, long and object fields, and eventSchema has the same three
 * plus a state-list array field.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProcessorRegistry extends BaseRegistry<WrapperView> {

    public static Accessor<JSONObject> updateSchema;
    public static Accessor<JSONObject> eventSchema;
    private Map<String, Codec<?, ? extends WrapperView>> processors;

    private static final String jsonKeys[];

    /**
     * Returns a new mutable HashMap, so buildFullProcessors can add to it without touching any
     * other registry.
     */
    private static Map<String, Codec<?, ? extends WrapperView>> buildBaseProcessors (DrawableUriResolver uriResolver) {
        Map<String, Codec<?, ? extends WrapperView>> out = new HashMap<>();
        out.put(jsonKeys[2], Codecs.adapt(new UriCodec(uriResolver)));

        SolidColorConverter solidColorConverter = new SolidColorConverter();
        IntColorConverter colorConverter = new IntColorConverter();

        // The solid-color and int-color converters are combined into one codec registered under a
        // single type name.
        out.put(jsonKeys[3], Codecs.adapt(CompositeCodecs.combine(solidColorConverter, colorConverter)));
        // Registered directly, without the Codecs.adapt wrapping used for the other entries.
        out.put(jsonKeys[1], new NullValueConverter());
        return out;
    }

    private static Map<String, Codec<?, ? extends WrapperView>> buildFullProcessors(DrawableUriResolver uriResolver) {
        Map<String, Codec<?, ? extends WrapperView>> out = buildBaseProcessors(uriResolver);
        // The state-list codec is the only entry that registries made by create have and
        // registries made by createDefault lack.
        out.put(jsonKeys[0], Codecs.adapt(new StateListCodec(uriResolver)));
        return out;
    }

    public static ProcessorRegistry create(DrawableUriResolver uriResolver) {
        Map<String, Codec<?, ? extends WrapperView>> processors = buildFullProcessors(uriResolver);
        return new ProcessorRegistry(processors);
    }

    public static ProcessorRegistry createDefault(DrawableUriResolver uriResolver) {
        Map<String, Codec<?, ? extends WrapperView>> processors = buildBaseProcessors(uriResolver);
        return new ProcessorRegistry(processors);
    }

    private ProcessorRegistry(Map<String, Codec<?, ? extends WrapperView>> processors) {
        super(processors);
        // Kept here so getProcessor can look codecs up by type name.
        this.processors = processors;
    }

    @Override
    public JSONObject serialize(WrapperView view) {
        // The view receives this registry when it builds its JSON body; wrap then combines that
        // body with the view's type.
        return wrap(view.getType(), view.toJson(this));
    }

    public Codec<?, ? extends WrapperView> getProcessor(String type) {
        // Returns null for a type that has no registered codec.
        return processors.get(type);
    }

    static {
        // The static initializer runs at class load, so jsonKeys is filled before any factory
        // method can use it.
        String[] decoded = new String[4];
        decoded[0] = decode("");
        decoded[1] = decode("");
        decoded[2] = decode("");
        decoded[3] = decode("");
        jsonKeys = decoded;

        // The result of each field call is reassigned, so this works whether the builder returns
        // itself or a new builder.
        SchemaBuilder schema = new SchemaBuilder();
        schema = schema.field(decode(""), Accessor.STRING);
        schema = schema.field(decode(""), Accessor.LONG);
        updateSchema = schema
                .field(decode(""), Accessor.OBJECT)
                .build();

        schema = new SchemaBuilder();
        schema = schema.field(decode(""), Accessor.STRING);
        schema = schema.field(decode(""), Accessor.LONG);
        schema = schema.field(decode(""), Accessor.OBJECT);
        // The fourth field is read through StateListCodec.jsonArrayFactory instead of a plain
        // Accessor constant.
        eventSchema = schema
                .field(decode(""), StateListCodec.jsonArrayFactory)
                .build();
    }

    // XOR-decodes a string with a repeating five-value key
    private static String decode(String s) {
        // Uses the same algorithm as LongValueStore's decoder but a different key at every
        // position, so strings encoded for one class do not decode with the other's method.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 62;
                    break;
                case 1:
                    key = 119;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 110;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}
