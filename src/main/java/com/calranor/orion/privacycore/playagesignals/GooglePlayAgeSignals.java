/*
 * Sends age-access and age-signal requests to the Google Play Age Signals service and passes the
 * outcomes to the caller's event objects. The access request uses a manager created once in the
 * constructor and attaches the stored activity. The signals request builds a new manager on each
 * call and wraps the call in a try block. A successful signals result has its install id saved in
 * the shared key-value store, under the same name the fake implementation uses.
 */
package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.google.android.play.agesignals.AgeSignalsAccessRequest;
import com.google.android.play.agesignals.AgeSignalsAccessResult;
import com.google.android.play.agesignals.AgeSignalsException;
import com.google.android.play.agesignals.AgeSignalsManager;
import com.google.android.play.agesignals.AgeSignalsManagerFactory;
import com.google.android.play.agesignals.AgeSignalsRequest;
import com.google.android.play.agesignals.AgeSignalsResult;
import com.google.android.play.agesignals.model.AgeSignalsErrorCode;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

public class GooglePlayAgeSignals implements IPlayAgeSignals
{
  private final AgeSignalsManager ageSignalsManager;
  private final Activity mainActivity;
  private final KeyValueStore keyValueStore;

  public GooglePlayAgeSignals(Activity activity, KeyValueStore keyValueStore)
  {
    this.mainActivity = activity;
    this.keyValueStore = keyValueStore;
    // The manager is built from the application context, so it does not keep the activity itself;
    // the activity is passed only with each access request.
    ageSignalsManager = AgeSignalsManagerFactory.create(mainActivity.getApplicationContext());
  }

  @Override
  public void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents)
  {
    // The request carries the activity kept from construction, so that activity must still be
    // usable when this is called.
    AgeSignalsAccessRequest AgeAccessRequest = AgeSignalsAccessRequest.builder()
          .setActivity(mainActivity)
          .build();

    ageSignalsManager.requestAgeSignalsAccess(AgeAccessRequest)
          .addOnFailureListener(
                e ->
                {
                  AgeSignalsException exception = e instanceof AgeSignalsException ? (AgeSignalsException)e : null;
                  Logger.logError("[RequestPlayAgeAccess] failed: " + exception);
                  int errorCode = null != exception ? exception.getErrorCode() : AgeSignalsErrorCode.INTERNAL_ERROR;
                  playAgeAccessEvents.OnPlayAgeAccessFailed(errorCode);
                })
          .addOnSuccessListener(
                (AgeSignalsAccessResult response) ->
                {
                  Integer value = response.ageSignalsStatus();
                  Logger.logInfo("[RequestPlayAgeAccess] completed: " + value);
                  // A missing status is reported as 0, the same default the fake implementation
                  // uses.
                  playAgeAccessEvents.OnPlayAgeAccessReceived(null == value ? 0 : value);
                }
          );
  }

  @Override
  public void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents)
  {
    try
    {
      // A new manager is created here rather than the field being reused. Only exceptions thrown
      // while creating it or starting the check reach the catch below; failures of the running
      // task go to the failure listener.
      AgeSignalsManagerFactory.create(mainActivity.getApplicationContext())
            .checkAgeSignals(
                  AgeSignalsRequest.builder().build()
            )
            .addOnFailureListener(
                  e ->
                  {
                    AgeSignalsException exception = e instanceof AgeSignalsException ? (AgeSignalsException)e : null;
                    Logger.logError("[RequestPlayAgeSignals] failed: " + exception);
                    int errorCode = null != exception ? exception.getErrorCode() : AgeSignalsErrorCode.INTERNAL_ERROR;
                    playAgeSignalsEvents.OnPlayAgeSignalsFailed(errorCode);
                  })
            .addOnSuccessListener(
                  (AgeSignalsResult response) ->
                  {
                    Integer LowerBoundAge = response.ageLower();
                    Integer UpperBoundAge = response.ageUpper();
                    Integer RangeSource = response.ageRangeSource();
                    String InstallId = response.installId();
                    Logger.logInfo("[RequestPlayAgeSignals] completed ("
                          + LowerBoundAge
                          + ", "
                          + UpperBoundAge
                          + ") rangeSource: "
                          + RangeSource
                          + " installId: "
                          + InstallId);
                    keyValueStore.SetString("GoogleInstallId", InstallId);
                    keyValueStore.Save();
                    // Missing bounds and source become -1 and a missing install id becomes an
                    // empty string, so the listener never receives null.
                    playAgeSignalsEvents.OnPlayAgeSignalsReceived(
                          null == LowerBoundAge ? -1 : LowerBoundAge,
                          null == UpperBoundAge ? -1 : UpperBoundAge,
                          null == InstallId ? "" : InstallId,
                          null == RangeSource ? -1 : RangeSource
                    );
                  });
    }
    catch (Exception e)
    {
      // Reporting INTERNAL_ERROR here means the caller still gets a callback when the request
      // could not even be started.
      Logger.logError("[RequestPlayAgeSignals] exception: " + e);
      playAgeSignalsEvents.OnPlayAgeSignalsFailed(AgeSignalsErrorCode.INTERNAL_ERROR);
    }
  }
}
