/*
 * Reports the status of a Play age access request, or an error code when it fails.
 */
package com.calranor.orion.privacycore.playagesignals;

public interface PlayAgeAccessEvents
{
  void OnPlayAgeAccessReceived(int accessStatus);

  void OnPlayAgeAccessFailed(int errorCode);
}
