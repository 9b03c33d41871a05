/*
 * Requests the Play age access status and the age signals, each answered through its own callback
 * interface.
 */
package com.calranor.orion.privacycore.playagesignals;

public interface IPlayAgeSignals
{
  void RequestPlayAgeAccess(PlayAgeAccessEvents playAgeAccessEvents);

  void RequestPlayAgeSignals(PlayAgeSignalsEvents playAgeSignalsEvents);
}
