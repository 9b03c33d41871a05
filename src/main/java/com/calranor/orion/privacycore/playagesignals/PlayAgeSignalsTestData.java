package com.calranor.orion.privacycore.playagesignals;

/**
 * Values the fake age signals manager answers with; -1 stands for no value. A signal status or
 * range source below -1 selects the real Play service.
 */
public class PlayAgeSignalsTestData
{
  private final int fakeLowerBoundAge;
  private final int fakeUpperBoundAge;
  private final int fakeRangeSource;
  private final int fakeSignalStatus;

  public PlayAgeSignalsTestData(int fakeLowerBoundAge, int fakeUpperBoundAge, int fakeRangeSource, int fakeSignalStatus)
  {
    this.fakeLowerBoundAge = fakeLowerBoundAge;
    this.fakeUpperBoundAge = fakeUpperBoundAge;
    this.fakeRangeSource = fakeRangeSource;
    this.fakeSignalStatus = fakeSignalStatus;
  }

  public int getFakeLowerBoundAge()
  {
    return fakeLowerBoundAge;
  }

  public int getFakeUpperBoundAge()
  {
    return fakeUpperBoundAge;
  }

  public int getFakeRangeSource()
  {
    return fakeRangeSource;
  }

  public int getFakeSignalStatus()
  {
    return fakeSignalStatus;
  }
}
