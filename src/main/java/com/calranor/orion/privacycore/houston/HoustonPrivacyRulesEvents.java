/*
 * Receives Houston privacy rules already parsed into a HoustonPrivacyRules object.
 */
package com.calranor.orion.privacycore.houston;

import com.calranor.orion.privacycore.data.HoustonPrivacyRules;

public interface HoustonPrivacyRulesEvents {
    void HoustonPrivacyRulesReceived(HoustonPrivacyRules houstonPrivacyRules);
}
