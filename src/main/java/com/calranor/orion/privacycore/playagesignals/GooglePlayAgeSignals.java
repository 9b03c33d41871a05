package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.google.android.play.agesignals.a_2;
import com.google.android.play.agesignals.b_2;
import com.google.android.play.agesignals.c_2;
import com.google.android.play.agesignals.d_2;
import com.google.android.play.agesignals.e_2;
import com.google.android.play.agesignals.f_2;
import com.google.android.play.agesignals.g_2;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

public class GooglePlayAgeSignals implements IPlayAgeSignals
{
  private final d_2 ageSignalsManager;
  private final Activity mainActivity;
  private final KeyValueStore keyValueStore;

  public GooglePlayAgeSignals(Activity activity, KeyValueStore keyValueStore)
  {
    this.mainActivity = activity;
    this.keyValueStore = keyValueStore;
    ageSignalsManager = e_2.a(mainActivity.getApplicationContext());
  }

  @Override
  public void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents)
  {
    a_2 AgeAccessRequest = a_2.b()
          .b(mainActivity)
          .a();

    ageSignalsManager.a(AgeAccessRequest)
          .addOnFailureListener(
                e ->
                {
                  c_2 exception = e instanceof c_2 ? (c_2)e : null;
                  Logger.logError("[RequestPlayAgeAccess] failed: " + exception);
                  int errorCode = null != exception ? exception.getErrorCode() : -100;
                  playAgeAccessEvents.OnPlayAgeAccessFailed(errorCode);
                })
          .addOnSuccessListener(
                (b_2 response) ->
                {
                  Integer value = response.a();
                  Logger.logInfo("[RequestPlayAgeAccess] completed: " + value);
                  playAgeAccessEvents.OnPlayAgeAccessReceived(null == value ? 0 : value);
                }
          );
  }

  @Override
  public void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents)
  {
    try
    {
      e_2.a(mainActivity.getApplicationContext())
            .b(
                  f_2.a().a()
            )
            .addOnFailureListener(
                  e ->
                  {
                    c_2 exception = e instanceof c_2 ? (c_2)e : null;
                    Logger.logError("[RequestPlayAgeSignals] failed: " + exception);
                    int errorCode = null != exception ? exception.getErrorCode() : -100;
                    playAgeSignalsEvents.OnPlayAgeSignalsFailed(errorCode);
                  })
            .addOnSuccessListener(
                  (g_2 response) ->
                  {
                    Integer LowerBoundAge = response.a();
                    Integer UpperBoundAge = response.c();
                    Integer RangeSource = response.b();
                    String InstallId = response.e();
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
      Logger.logError("[RequestPlayAgeSignals] exception: " + e);
      playAgeSignalsEvents.OnPlayAgeSignalsFailed(-100);
    }
  }
}
