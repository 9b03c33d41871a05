/*
 * Turns a rules JSON string into a PrivacyRules object in one call to ParsePrivacyRules. JSON that
 * fails to parse is logged and treated as an empty object. Top-level values and lists are read
 * with defaults, and the keys of Territories and Translations are case-normalised. Each
 * regulation's array of age brackets becomes a list of LegalRule in array order; that order
 * matters because LegalRulesResolver takes the first bracket that holds the age.
 */
package com.calranor.orion.privacycore.rules;

import com.calranor.orion.privacycore.data.LegalRule;
import com.calranor.orion.privacycore.data.PrivacyRules;
import com.calranor.orion.privacycore.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the rules JSON, whose keys are the PrivacyRules and LegalRule field names. Missing parts
 * stay empty; JSON that does not parse gives empty rules.
 */
public class PrivacyRulesParser {
    private final String json;

    public PrivacyRulesParser(String json) {
        this.json = json;
    }

    public PrivacyRules ParsePrivacyRules() {
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            Logger.logError("PrivacyRulesParser: " + e.getMessage());
            // Continuing with an empty object gives rules with Version -1, ATTTrigger 0 and every
            // list and map empty, instead of failing.
            root = new JSONObject();
        }

        PrivacyRules rules = new PrivacyRules();
        rules.Version = root.optInt("Version", -1);
        rules.ATTTrigger = root.optInt("ATTTrigger", 0);
        rules.AnalyticsCheckboxes = ParseStrings(root.optJSONArray("AnalyticsCheckboxes"));
        rules.MarketingCheckboxes = ParseStrings(root.optJSONArray("MarketingCheckboxes"));
        rules.LegalUrls = ParseMap(root.optJSONObject("LegalUrls"));

        // Keys are normalised to the case PrivacyCore looks them up in.
        for (Map.Entry<String, String> territory : ParseMap(root.optJSONObject("Territories")).entrySet()) {
            // For example, "fr" becomes "FR". If two keys differ only in case, the one iterated
            // later overwrites the earlier.
            rules.Territories.put(territory.getKey().toUpperCase(Locale.ROOT), territory.getValue());
        }
        JSONObject translations = root.optJSONObject("Translations");
        // A missing or non-object Translations gives a null iterator, which ends the loop at once.
        for (Iterator<String> it = translations != null ? translations.keys() : null; it != null && it.hasNext(); ) {
            String language = it.next();
            // A language whose value is not an object maps to an empty table, since ParseMap
            // accepts null.
            rules.Translations.put(language.toLowerCase(Locale.ROOT), ParseMap(translations.optJSONObject(language)));
        }

        JSONObject regulations = root.optJSONObject("Regulations");
        for (Iterator<String> it = regulations != null ? regulations.keys() : null; it != null && it.hasNext(); ) {
            String regulation = it.next();
            // A regulation whose value is not an array still gets an entry with an empty bracket
            // list, so LegalRulesResolver finds the regulation but matches no age.
            JSONArray brackets = regulations.optJSONArray(regulation);
            ArrayList<LegalRule> legalRules = new ArrayList<>();
            for (int i = 0; brackets != null && i < brackets.length(); i++) {
                JSONObject bracket = brackets.optJSONObject(i);
                // Entries that are not objects are skipped, so the list can be shorter than the
                // array.
                if (bracket == null) {
                    continue;
                }
                LegalRule rule = new LegalRule();
                // A missing age defaults to 0, so a bracket with neither AgeFrom nor AgeTo holds
                // only age 0. Missing flags default to false.
                rule.AgeFrom = bracket.optInt("AgeFrom");
                rule.AgeTo = bracket.optInt("AgeTo");
                rule.IsConsent = bracket.optBoolean("IsConsent");
                rule.IsAnalyticsAllowed = bracket.optBoolean("IsAnalyticsAllowed");
                rule.IsMarketingAllowed = bracket.optBoolean("IsMarketingAllowed");
                rule.IsChangeAllowed = bracket.optBoolean("IsChangeAllowed");
                rule.FeaturesAllowed = ParseStrings(bracket.optJSONArray("FeaturesAllowed"));
                legalRules.add(rule);
            }
            // Regulation names keep their original case, unlike territory keys, so lookups must
            // match the JSON key exactly.
            rules.Regulations.put(regulation, legalRules);
        }
        return rules;
    }

    /**
     * Returns an empty list for a null array, so a missing list never leaves a null field.
     */
    private static ArrayList<String> ParseStrings(JSONArray array) {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // optString turns non-string items into text, e.g. the number 5 becomes "5".
            strings.add(array.optString(i));
        }
        return strings;
    }

    /**
     * Returns an empty map for a null object, which lets callers pass absent sections straight in.
     */
    private static Map<String, String> ParseMap(JSONObject object) {
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> it = object != null ? object.keys() : null; it != null && it.hasNext(); ) {
            String key = it.next();
            // Non-string values are turned into text too, so a nested object is stored as its JSON
            // text.
            map.put(key, object.optString(key));
        }
        return map;
    }
}
