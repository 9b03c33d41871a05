/*
 * Declares the callbacks the privacy core raises for initialisation, age range results, and the
 * account and Houston privacy-rules requests, each of the last four reporting a response body with
 * a status code.
 */
package com.calranor.orion.privacycore;

public interface PrivacyCoreEvents {
    void OnInitialized(String userRegion, String error);

    void OnUserAgeRangeReceived(int ageRangeOutcomeStatus, boolean ageRangeStatus, int ageFrom, int ageTo, String cause, int originalPlayAgeStatus, int ageRangeSource, int playAgeErrorCode);

    void OnDeleteAccountRequested(String body, int statusCode);

    void OnDeleteAccountCancelled(String body, int statusCode);

    void OnAccountRegistered(String body, int statusCode);

    void OnHoustonPrivacyRulesReceived(String body, int statusCode);
}
