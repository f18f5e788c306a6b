package de.dalrefen.ci_view;

/**
 * Define the current version number.<br>
 * <pre>
 * VERSION x.y.z
 * x: major version
 * y: minor version
 * z: incremental version
 * b: build number
 * q: qualifier
 * </pre>
 *
 */
public interface Version {
  /**
   * Matches MAJOR, MINOR and INCREMENTAL joined by dots; qualifier and build number are not
   * included.
   */
  String VERSION= "1.16.9";
  String MAJOR_VERSION= "1";
  String MINORVERSION_VERSION= "16";
  String INCREMENTALVERSION_VERSION= "9";
  String QUALIFIER_VERSION= "";
  String BUILDNUMBER_VERSION= "0";
}
