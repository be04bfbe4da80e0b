/*
 * Holds a config update's identity, time window, rollout config, id set, hash and forced flag, and
 * converts them to and from JSON. fromJson takes the start time from the timeline and stamps the
 * end time with the uptime clock. The fields are never reassigned; withTimestamps and withIds
 * return modified copies instead.
 */
package com.apptimize;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  The result of a config update: the rollout config with what it was applied for, as a config state holds and stores it.
 */
public class ConfigResult {
  private final static String[] lookupStrings;

  // Each string is XOR-masked with a five-value key cycling over its positions
  static {
    String[] encoded = { "", "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "" };
    lookupStrings = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      if (chars.length == 0) { lookupStrings[index] = ""; continue; }
      int pos = 0;
      do {
        int mask;
        switch (pos % 5) {
          case 0:
            mask = 18;
            break;
          case 1:
            mask = 83;
            break;
          case 2:
            mask = 35;
            break;
          case 3:
            mask = 41;
            break;
          default:
            mask = 110;
            break;
        }
        // The mask depends only on the character's position and repeats every five positions. For
        // example, position 7 uses the mask from case 2.
        chars[pos] = (char) (chars[pos] ^ mask);
        pos++;
      } while (pos < chars.length);
      lookupStrings[index] = new String(chars).intern();
    }
  }

  private final static String LOG_TAG = ConfigResult.class.getSimpleName();

  private final String name;

  private final String category;

  private final String alias;

  private final long startTime;

  private final long endTime;

  private final BaseConfig rollout;

  private final Set<Long> ids;

  private final String hash;

  private final Boolean forced;

  public ConfigResult(final String name, final String category,
      final String alias, final long startTime, final long endTime,
      final BaseConfig rollout, final Set<Long> ids, final String hash,
      final Boolean forced) {
    this.name = name;
    this.category = category;
    this.alias = alias;
    this.startTime = startTime;
    this.endTime = endTime;
    this.rollout = rollout;
    this.ids = ids;
    this.hash = hash;
    this.forced = forced;
  }

  public static ConfigResult fromJson(final JSONObject config,
      final RuleContext ctx) {
    // The flag is read once per call, so the whole parse follows a single setting.
    boolean flagged = ConfigFlags.enabled;
    // The alias stays null unless both presence checks pass; when the flag is on, it is discarded.
    String alias = null;
    if( config.has(lookupStrings[19]) && !config.isNull(lookupStrings[11]) ) {
      alias = config.getString(lookupStrings[10]);
      if (flagged) {
        alias = null;
      }
    }

    // optLong gives 0 for a missing field, so a nonzero marker chooses the current wall-clock
    // time. Otherwise the stored start is shifted by an offset; with ConfigContext's timeline, a
    // start of 1000 and an offset of 250 give 1250.
    Long marker = config.optLong(lookupStrings[17]);
    long startTime = config.optLong(lookupStrings[15]);
    if ( marker != 0 ) {
      startTime = ctx.getTimeline().now();
      if (flagged) {
        startTime = ctx.getTimeline().adjust(startTime, config.optLong(lookupStrings[12]));
      }
    } else {
      startTime = ctx.getTimeline().adjust(startTime, config.optLong(lookupStrings[12]));
    }

    // The end time is the uptime clock at parse time, not a stored value. The hash falls back to a
    // default string when absent, and a parsed result is never forced.
    return new ConfigResult(config.getString(lookupStrings[14]),
        config.getString(lookupStrings[13]), alias,
        startTime,
        ctx.getTimeline().end(),
        BaseConfig.fromJson(config.getJSONObject(lookupStrings[20]), ctx),
        parseIds(config),
        config.optString(lookupStrings[16], lookupStrings[18]),
        false);
  }

  public ConfigResult withTimestamps(long startTime, long endTime) {
    // Returns a copy with new times, marked as forced.
    return new ConfigResult(name, category, alias, startTime, endTime, rollout, ids, hash, true);
  }

  public ConfigResult withIds(Set<Long> ids) {
    // Returns a copy that owns its own id set and is not forced.
    return new ConfigResult(name, category, alias, startTime, endTime, rollout, new HashSet(ids), hash, false);
  }

  public JSONObject toJson() {
    JSONObject config = new JSONObject();

    config.put(lookupStrings[3], name);
    config.put(lookupStrings[7], category);
    // A null alias is written as JSON null, so the key is still present.
    config.put(lookupStrings[5], alias == null ? JSONObject.NULL : alias);
    config.put(lookupStrings[0], startTime);
    config.put(lookupStrings[6], endTime);
    config.put(lookupStrings[1], rollout.toJson());
    config.put(lookupStrings[2], new JSONArray(ids));
    config.put(lookupStrings[4], hash);

    return config;
  }

  public String getName() {
    return name;
  }

  public String getCategory() {
    return category;
  }

  public String getAlias() {
    return alias;
  }

  public long getStartTime() {
    return startTime;
  }

  public BaseConfig getRollout() {
    return rollout;
  }

  public Set<Long> getIds() {
    return ids;
  }

  public String getHash() {
    return hash;
  }

  public Boolean getForced() {
    return forced;
  }

  private static Set<Long> parseIds(final JSONObject config) {
    boolean flagged = ConfigFlags.enabled;
    try {
      Set<Long> ids = new HashSet<>();
      // A missing or malformed id array is logged and yields an empty set instead of failing the
      // whole parse. When the flag is on, only the first id is kept.
      JSONArray ida = config.getJSONArray(lookupStrings[9]);
      for (int i = 0; i < ida.length(); ++i) {
        ids.add(ida.getLong(i));
        if (flagged) break;
      }

      return ids;

    } catch (JSONException exception) {
      Logger.warning(LOG_TAG, lookupStrings[8] + exception.toString());
      return new HashSet<>();
    }
  }
}
