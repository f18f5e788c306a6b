/*
 * Maps validation outcomes to the state strings used as message results, both from a stored string
 * and from a total result.
 */
package de.drariren.gcf.csl;

import de.drariren.csl.uom.validate.commons.MajorTotalResult;

public enum MessageResult
{
  UNKNOWN("unknown"), VALID("valid_gueltig"), UNDEFINED("undefined_undefiniert"), INVALID("invalid_ungueltig");


  public final String state;

  MessageResult(final String stateParam)
  {
    state = stateParam;
  }

  @Override
  public String toString()
  {
    return state;
  }

  /**
   * Matches on the state string, not the constant name: "valid_gueltig" gives VALID, "VALID" gives
   * UNKNOWN, and null gives UNDEFINED.
   */
  public static MessageResult keyForName(final String name)
  {
    if (name == null)
    {
      return MessageResult.UNDEFINED;
    }
    for (MessageResult m : values())
    {
      if (m.state.equals(name))
      {
        return m;
      }
    }
    return MessageResult.UNKNOWN;
  }

  /**
   * Anything other than passed or failed, null included, becomes UNDEFINED.
   */
  public static MessageResult getState(MajorTotalResult majorTotalResult)
  {
    if (majorTotalResult == MajorTotalResult.TOTAL_PASSED)
    {
      return MessageResult.VALID;
    }
    if (majorTotalResult == MajorTotalResult.TOTAL_FAILED)
    {
      return MessageResult.INVALID;
    }
    return MessageResult.UNDEFINED;
  }
}
