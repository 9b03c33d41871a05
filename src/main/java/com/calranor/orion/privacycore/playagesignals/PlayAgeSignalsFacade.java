/*
 * Picks the fake or the real age-signals implementation once, in the constructor, and passes every
 * request on to it. A request made with a null event object gets one that forwards results to the
 * static native methods, so native code receives the outcome through JNI.
 */
package com.calranor.orion.privacycore.playagesignals;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.calranor.orion.privacycore.storage.KeyValueStore;

public class PlayAgeSignalsFacade implements IPlayAgeSignals
{
  private final IPlayAgeSignals playAgeSignals;

  public PlayAgeSignalsFacade(@NonNull Activity activity, @NonNull PlayAgeSignalsTestData testData)
  {
    // The store is loaded before either implementation is built, so a saved install id is visible
    // to the first signals request.
    KeyValueStore keyValueStore = new KeyValueStore(activity, "PrivacyManager");
    keyValueStore.Load();

    // The fake is chosen only when both values are at least -1; a value below that, such as -2, in
    // either one selects Google Play. For example, status -1 with source 3 gives the fake with no
    // access status.
    if (testData.getFakeSignalStatus() >= -1
          && testData.getFakeRangeSource() >= -1)
    {
      playAgeSignals = new FakePlayAgeSignals(activity, keyValueStore, testData);
    }
    else
    {
      playAgeSignals = new GooglePlayAgeSignals(activity, keyValueStore);
    }
  }

  private PlayAgeAccessEvents createPlayAgeAccessEventsForNative()
  {
    return new PlayAgeAccessEvents()
    {
      @Override
      public void OnPlayAgeAccessFailed(int errorCode)
      {
        PlayAgeSignalsFacade.OnNativePlayAgeAccessFailed(errorCode);
      }

      @Override
      public void OnPlayAgeAccessReceived(int accessStatus)
      {
        PlayAgeSignalsFacade.OnNativePlayAgeAccessReceived(accessStatus);
      }
    };
  }

  private PlayAgeSignalsEvents createPlayAgeSignalsEventsForNative()
  {
    return new PlayAgeSignalsEvents()
    {
      @Override
      public void OnPlayAgeSignalsFailed(int errorCode)
      {
        PlayAgeSignalsFacade.OnNativePlayAgeSignalsFailed(errorCode);
      }

      @Override
      public void OnPlayAgeSignalsReceived(int lowerBoundAge, int upperBoundAge, String installId, int rangeSource)
      {
        PlayAgeSignalsFacade.OnNativePlayAgeSignalsReceived(lowerBoundAge, upperBoundAge, installId, rangeSource);
      }
    };
  }

  @Override
  public void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents)
  {
    // A null argument means no Java listener was supplied, so results go to the native callbacks
    // instead.
    PlayAgeAccessEvents playAgeAccessEventsValue = playAgeAccessEvents == null ? createPlayAgeAccessEventsForNative() : playAgeAccessEvents;
    playAgeSignals.RequestPlayAgeAccess(playAgeAccessEventsValue);
  }

  @Override
  public void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents)
  {
    PlayAgeSignalsEvents playAgeSignalsEventsValue = playAgeSignalsEvents == null ? createPlayAgeSignalsEventsForNative() : playAgeSignalsEvents;
    playAgeSignals.RequestPlayAgeSignals(playAgeSignalsEventsValue);
  }

  /**
   * These methods must be bound to native functions in the process before a result arrives, or the
   * call throws UnsatisfiedLinkError.
   */
  public static native void OnNativePlayAgeSignalsFailed(int ErrorCode);

  public static native void OnNativePlayAgeSignalsReceived(int LowerBoundAge, int UpperBoundAge, String InstallId, int RangeSource);

  public static native void OnNativePlayAgeAccessFailed(int ErrorCode);

  public static native void OnNativePlayAgeAccessReceived(int AccessStatus);
}
