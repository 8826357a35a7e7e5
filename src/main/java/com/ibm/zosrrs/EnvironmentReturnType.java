package com.ibm.zosrrs;

import com.ibm.jzos.ByteUtil;

/**
 * The object returned when an Environment operation is called against
 * Recoverable Resource Services.
 */
public final class EnvironmentReturnType {
  private int _rc;
  private byte[] _diagArea;

  /**
   * Constructor for a return object being one of RRS type
   */
  public EnvironmentReturnType(int rc, byte[] diagArea) {
    _rc = rc;
    // The diagnostic array is stored as passed, not copied, and the getter hands back that same
    // array.
    _diagArea = diagArea;
  }

  /**
   * Returns a string representation of the object
   */
  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EnvironmentReturnType: ");
    sb.append("Return Code = ");
    sb.append(Integer.toHexString(_rc));
    sb.append(", Diag Area = ");
    // A null diagnostic area leaves the label with nothing after it.
    if (_diagArea == null)
      ;
    else
      sb.append(ByteUtil.toHexString(_diagArea));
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
   * Get the diagnostic area
   * @return The diagnostic area
   */
  public byte[] getDiagArea() {
    return _diagArea;
  }
}
