/*
 * Reports the Play age range, install id and range source, or a failure code.
 */
package com.calranor.orion.privacycore.playagesignals;

public interface PlayAgeSignalsEvents
{
  void OnPlayAgeSignalsReceived(int lowerBoundAge, int upperBoundAge, String installId, int rangeSource);

  void OnPlayAgeSignalsFailed(int errorCode);
}
