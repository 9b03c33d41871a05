package com.calranor.orion.privacycore.rules;

import com.calranor.orion.privacycore.data.LegalRule;
import com.calranor.orion.privacycore.data.PrivacyRules;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the first age bracket of the regulation that holds the age. With no rules, an unknown
 * regulation or no bracket for the age nothing is allowed and both ages are -1.
 */
public class LegalRulesResolver {
    private LegalRule rule;

    public LegalRulesResolver(PrivacyRules rules, String regulation, int age) {
        List<LegalRule> brackets = rules != null ? rules.Regulations.get(regulation) : null;
        for (int i = 0; brackets != null && rule == null && i < brackets.size(); i++) {
            if (age >= brackets.get(i).AgeFrom && age <= brackets.get(i).AgeTo) {
                rule = brackets.get(i);
            }
        }
    }

    public ArrayList<String> getFeaturesAllowed() {
        return rule != null ? rule.FeaturesAllowed : new ArrayList<>();
    }

    public boolean getIsAnalyticsAllowed() {
        return rule != null && rule.IsAnalyticsAllowed;
    }

    public boolean getIsMarketingAllowed() {
        return rule != null && rule.IsMarketingAllowed;
    }

    public boolean getIsChangeAllowed() {
        return rule != null && rule.IsChangeAllowed;
    }

    public boolean getIsConsent() {
        return rule != null && rule.IsConsent;
    }

    public int getAgeFrom() {
        return rule != null ? rule.AgeFrom : -1;
    }

    public int getAgeTo() {
        return rule != null ? rule.AgeTo : -1;
    }
}
