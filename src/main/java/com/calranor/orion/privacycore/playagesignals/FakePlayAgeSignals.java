package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import com.google.android.play.agesignals.b_2;
import com.google.android.play.agesignals.c_2;
import com.google.android.play.agesignals.f_2;
import com.google.android.play.agesignals.g_2;
import com.calranor.orion.privacycore.logger.Logger;
import com.calranor.orion.privacycore.storage.KeyValueStore;

import java.util.UUID;

import u2.a_2;

public class FakePlayAgeSignals implements IPlayAgeSignals
{
  private final a_2 ageSignalsManager;
  private final Activity mainActivity;
  private final KeyValueStore keyValueStore;
  private final PlayAgeSignalsTestData testData;

  public FakePlayAgeSignals(Activity activity, KeyValueStore keyValueStore, PlayAgeSignalsTestData testData)
  {
    this.mainActivity = activity;
    this.testData = testData;
    this.keyValueStore = keyValueStore;
    ageSignalsManager = new a_2();
  }

  @Override
  public void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents)
  {
    int FakeSignalStatus = testData.getFakeSignalStatus();
    b_2 FakeSignalData = b_2.b().b(
          FakeSignalStatus == -1
                ? null
                : FakeSignalStatus)
          .a();

    com.google.android.play.agesignals.a_2 AgeAccessRequest = com.google.android.play.agesignals.a_2.b()
          .b(mainActivity)
          .a();

    ageSignalsManager.c(FakeSignalData);
    ageSignalsManager.a(AgeAccessRequest)
          .addOnFailureListener(
                e ->
                {
                  c_2 exception = e instanceof c_2 ? (c_2)e : null;
                  Logger.logError("[FakeRequestPlayAgeAccess] failed: " + exception);
                  int errorCode = null != exception ? exception.getErrorCode() : -100;
                  playAgeAccessEvents.OnPlayAgeAccessFailed(errorCode);
                })
          .addOnSuccessListener(
                response ->
                {
                  Integer value = response.a();
                  Logger.logInfo("[FakeRequestPlayAgeAccess] completed: " + value);
                  playAgeAccessEvents.OnPlayAgeAccessReceived(null == value ? 0 : value);
                });
  }

  @Override
  public void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents)
  {
    String DefaultGoogleInstallId = UUID.randomUUID().toString();
    String InstallId = keyValueStore.GetString("GoogleInstallId", DefaultGoogleInstallId);

    int FakeRangeSource = testData.getFakeRangeSource();
    int FakeLowerBoundAge = testData.getFakeLowerBoundAge();
    int FakeUpperBoundAge = testData.getFakeUpperBoundAge();

    g_2 FakeSignalsData = g_2.d()
          .c(
                FakeRangeSource == -1
                      ? null
                      : FakeRangeSource)
          .b(
                FakeLowerBoundAge == -1
                      ? null
                      : FakeLowerBoundAge)
          .d(
                FakeUpperBoundAge == -1
                      ? null
                      : FakeUpperBoundAge)
          .e(InstallId)
          .a();

    ageSignalsManager.d(FakeSignalsData);
    ageSignalsManager.b(
          f_2.a()
                .a())
          .addOnFailureListener(
                e ->
                {
                  c_2 exception = e instanceof c_2 ? (c_2)e : null;
                  Logger.logError("[FakeRequestPlayAgeSignals] failed: " + e);
                  int errorCode = null != exception ? exception.getErrorCode() : -100;
                  playAgeSignalsEvents.OnPlayAgeSignalsFailed(errorCode);
                })
          .addOnSuccessListener(
                response ->
                {
                  Integer LowerBoundAge = response.a();
                  Integer UpperBoundAge = response.c();
                  Integer RangeSource = response.b();
                  Logger.logInfo("[FakeRequestPlayAgeSignals] completed ("
                        + LowerBoundAge
                        + ", "
                        + UpperBoundAge
                        + ") rangeSource: "
                        + RangeSource
                        + " installId: "
                        + response.e());
                  keyValueStore.SetString("GoogleInstallId", response.e());
                  keyValueStore.Save();
                  playAgeSignalsEvents.OnPlayAgeSignalsReceived(
                        null == LowerBoundAge ? -1 : LowerBoundAge,
                        null == UpperBoundAge ? -1 : UpperBoundAge,
                        response.e(),
                        null == RangeSource ? -1 : RangeSource
                        );
                });
  }
}
