package com.ibm.zosrrs;

/**
 * The object returned when a Retrieve Side Information Fast operation is
 * called against RRS.
 */
public final class RetrieveSideInformationFastReturnType {
  private int _rc;
  private int _envInfo;

  /**
   * Constructor for a return object being one of RRS type
   */
  public RetrieveSideInformationFastReturnType(int rc, int envInfo) {
    _rc = rc;
    _envInfo = envInfo;
  }

  /**
   * Returns a string representation of the object
   */
  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("RetrieveSideInformationFastReturnType: ");
    sb.append("Return Code = ");
    sb.append(Integer.toHexString(_rc));
    sb.append(", Environment Info = ");
    // Environment info prints in hex like the return code, so 255 shows as "ff". Both are plain
    // ints and are never null.
    sb.append(Integer.toHexString(_envInfo));
    sb.append("; ");
    return sb.toString();
  }

  /**
   * Get the UR return code
   * @return The return code
   */
  public int getReturnCode() {
    return _rc;
  }

  /**
   * Get the Environment Info
   * @return The Environment Info
   */
  public int getEnvironmentInfo() {
    return _envInfo;
  }
}
