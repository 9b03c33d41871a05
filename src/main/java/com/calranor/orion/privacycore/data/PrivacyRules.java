package com.calranor.orion.privacycore.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Privacy rules of one product, as PrivacyRulesParser reads them from the rules JSON, whose keys
 * are these field names.
 */
public class PrivacyRules {
    public int Version = -1;
    public int ATTTrigger;
    public List<String> AnalyticsCheckboxes = new ArrayList<>();
    public List<String> MarketingCheckboxes = new ArrayList<>();
    /** Language ("en", "fr-ca") to translation key to text; language keys are lower-case. */
    public Map<String, Map<String, String>> Translations = new HashMap<>();
    /** Country ("FR") to regulation ("GDPR"); country keys are upper-case. */
    public Map<String, String> Territories = new HashMap<>();
    public Map<String, String> LegalUrls = new HashMap<>();
    /** Regulation to its rules by age bracket. */
    public Map<String, List<LegalRule>> Regulations = new HashMap<>();
}
