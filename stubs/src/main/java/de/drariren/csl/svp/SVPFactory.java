/*
 * Stand-in for the maker's signature validation library (de.drariren.csl): creates validation
 * results from a major result and message codes.
 */
package de.drariren.csl.svp;

import de.drariren.csl.uom.validate.commons.CumulatedValidationResult;
import de.drariren.csl.uom.validate.commons.MajorTotalResult;
import de.drariren.csl.uom.validate.commons.MinorResult;

import java.util.Arrays;

public final class SVPFactory {

  private static final String[] NO_CODES = new String[0];

  private SVPFactory() {

  }

  public static CumulatedValidationResult create(MajorTotalResult major, MinorResult minor) {

    return create(major, minor, null);
  }

  /**
   * @param msgCodes message codes, resolved by whoever prints the result; null entries are dropped
   */
  public static CumulatedValidationResult create(MajorTotalResult major, MinorResult minor, String[] msgCodes) {

    String[] codes = msgCodes == null ? NO_CODES : Arrays.stream(msgCodes).filter(c -> c != null).toArray(String[]::new);
    return new Result(major == null ? MajorTotalResult.NOT_VALIDATED : major, codes);
  }

  private static final class Result implements CumulatedValidationResult {

    private final MajorTotalResult major;

    private final String[] codes;

    private Result(MajorTotalResult major, String[] codes) {

      this.major = major;
      this.codes = codes;
    }

    @Override
    public MajorTotalResult getMajor() {

      return major;
    }

    @Override
    public String[] getMessageCodes() {

      return codes.clone();
    }

    @Override
    public String toString() {

      return major + (codes.length == 0 ? "" : " " + Arrays.toString(codes));
    }
  }
}
