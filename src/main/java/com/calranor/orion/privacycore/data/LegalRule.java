package com.calranor.orion.privacycore.data;

import java.util.ArrayList;

/**
 * What a regulation allows for ages AgeFrom to AgeTo, both included.
 */
public class LegalRule {
    public int AgeFrom;
    public int AgeTo;
    public boolean IsConsent;
    public boolean IsAnalyticsAllowed;
    public boolean IsMarketingAllowed;
    public boolean IsChangeAllowed;
    public ArrayList<String> FeaturesAllowed = new ArrayList<>();
}
