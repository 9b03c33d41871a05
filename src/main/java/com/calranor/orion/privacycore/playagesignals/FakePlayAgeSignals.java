/*
 * Answers age-access and age-signal requests from values set in test data instead of Google Play.
 * Each request first loads a fake manager with the next result, then sends the same request a real
 * client would. The caller's event object hears back through its failure or success callback, with
 * missing values turned into defaults. The signals request reads and writes the install id in the
 * shared key-value store, so an id saved by one call is reused by later ones.
 */
package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.google.android.play.agesignals.testing.FakeAgeSignalsManager;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

import java.util.UUID;

public class FakePlayAgeSignals implements IPlayAgeSignals
{
  /**
   * Each request sets the manager's next result just before asking for it, so every call answers
   * with the test data as it stands at that moment.
   */
  private final FakeAgeSignalsManager ageSignalsManager;
  private final Activity mainActivity;
  private final KeyValueStore keyValueStore;
  private final PlayAgeSignalsTestData testData;

  public FakePlayAgeSignals(Activity activity, KeyValueStore keyValueStore, PlayAgeSignalsTestData testData)
  {
    this.mainActivity = activity;
    this.testData = testData;
    this.keyValueStore = keyValueStore;
    ageSignalsManager = new FakeAgeSignalsManager();
  }

  @Override
  public void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents)
  {
    // A configured -1 means no status and becomes null, which the success path then reports as 0.
    int FakeSignalStatus = testData.getFakeSignalStatus();
    AgeSignalsAccessResult FakeSignalData = AgeSignalsAccessResult.builder().setAgeSignalsStatus(
          FakeSignalStatus == -1
                ? null
                : FakeSignalStatus)
          .build();

    AgeSignalsAccessRequest AgeAccessRequest = AgeSignalsAccessRequest.builder()
          .setActivity(mainActivity)
          .build();

    ageSignalsManager.setNextAgeSignalsAccessResult(FakeSignalData);
    ageSignalsManager.requestAgeSignalsAccess(AgeAccessRequest)
          .addOnFailureListener(
                e ->
                {
                  // Errors that are not AgeSignalsException carry no error code, so they are
                  // reported as INTERNAL_ERROR.
                  AgeSignalsException exception = e instanceof AgeSignalsException ? (AgeSignalsException)e : null;
                  Logger.logError("[FakeRequestPlayAgeAccess] failed: " + exception);
                  int errorCode = null != exception ? exception.getErrorCode() : AgeSignalsErrorCode.INTERNAL_ERROR;
                  playAgeAccessEvents.OnPlayAgeAccessFailed(errorCode);
                })
          .addOnSuccessListener(
                response ->
                {
                  Integer value = response.ageSignalsStatus();
                  Logger.logInfo("[FakeRequestPlayAgeAccess] completed: " + value);
                  playAgeAccessEvents.OnPlayAgeAccessReceived(null == value ? 0 : value);
                });
  }

  @Override
  public void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents)
  {
    // A random UUID is generated on every call but is used only when no install id is stored;
    // after a successful call the id is saved, so later calls return the same one.
    String DefaultGoogleInstallId = UUID.randomUUID().toString();
    String InstallId = keyValueStore.GetString("GoogleInstallId", DefaultGoogleInstallId);

    int FakeRangeSource = testData.getFakeRangeSource();
    int FakeLowerBoundAge = testData.getFakeLowerBoundAge();
    int FakeUpperBoundAge = testData.getFakeUpperBoundAge();

    // A -1 in any of the three test values leaves that field null; the success path maps null back
    // to -1, so a configured -1 reaches the listener unchanged.
    AgeSignalsResult FakeSignalsData = AgeSignalsResult.builder()
          .setAgeRangeSource(
                FakeRangeSource == -1
                      ? null
                      : FakeRangeSource)
          .setAgeLower(
                FakeLowerBoundAge == -1
                      ? null
                      : FakeLowerBoundAge)
          .setAgeUpper(
                FakeUpperBoundAge == -1
                      ? null
                      : FakeUpperBoundAge)
          .setInstallId(InstallId)
          .build();

    ageSignalsManager.setNextAgeSignalsResult(FakeSignalsData);
    ageSignalsManager.checkAgeSignals(
          AgeSignalsRequest.builder()
                .build())
          .addOnFailureListener(
                e ->
                {
                  AgeSignalsException exception = e instanceof AgeSignalsException ? (AgeSignalsException)e : null;
                  Logger.logError("[FakeRequestPlayAgeSignals] failed: " + e);
                  int errorCode = null != exception ? exception.getErrorCode() : AgeSignalsErrorCode.INTERNAL_ERROR;
                  playAgeSignalsEvents.OnPlayAgeSignalsFailed(errorCode);
                })
          .addOnSuccessListener(
                response ->
                {
                  Integer LowerBoundAge = response.ageLower();
                  Integer UpperBoundAge = response.ageUpper();
                  Integer RangeSource = response.ageRangeSource();
                  Logger.logInfo("[FakeRequestPlayAgeSignals] completed ("
                        + LowerBoundAge
                        + ", "
                        + UpperBoundAge
                        + ") rangeSource: "
                        + RangeSource
                        + " installId: "
                        + response.installId());
                  // The id is written and saved before the listener runs, so a request started
                  // from inside the callback already reads this id.
                  keyValueStore.SetString("GoogleInstallId", response.installId());
                  keyValueStore.Save();
                  playAgeSignalsEvents.OnPlayAgeSignalsReceived(
                        null == LowerBoundAge ? -1 : LowerBoundAge,
                        null == UpperBoundAge ? -1 : UpperBoundAge,
                        response.installId(),
                        null == RangeSource ? -1 : RangeSource
                        );
                });
  }
}
