package de.drariren.gcf.csl.vhn;

import de.drariren.csl.uom.validate.commons.MajorTotalResult;

/**
 * Repraesentiert das Ergebnis zu einem VHN-Typ, inkl. Signal
 * 
 */
public class VhnResult
{

  /**
   * Der VhnTyp
   */
  private final VhnTyp vhnTyp;

  /**
   * The signal red/green/yellow
   */
  private final MajorTotalResult signal;

  /**
   * simple Ctor
   * 
   * @param vhnTyp the vhnTyp
   * @param signal the signal
   */
  public VhnResult(VhnTyp vhnTyp, MajorTotalResult signal)
  {
    // No null checks are made, and both values are fixed after construction.
    this.vhnTyp = vhnTyp;
    this.signal = signal;
  }

  /**
   * Getter for vhnTyp
   * 
   * @return the vhnTyp
   */
  public VhnTyp getVhnTyp()
  {
    return vhnTyp;
  }

  /**
   * Getter for signal
   * 
   * @return the signal
   */
  public MajorTotalResult getSignal()
  {
    return signal;
  }

}
