package com.ibm.zosrrs;

import com.ibm.jzos.ByteUtil;

/**
 * The object returned when an End operation is performed against Recoverable
 * Resource Services.
 */
public final class EndReturnType {
  private int _rc;
  private byte[] _diagArea;

  /**
   * Constructor for a return object being one of RRS type
   */
  public EndReturnType(int rc, byte[] diagArea) {
    // The diagnostic array is stored as passed, not copied, and the getter hands back that same
    // array.
    _rc = rc;
    _diagArea = diagArea;
  }

  /**
   * Returns a string representation of the object
   */
  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("EndReturnType: ");
    sb.append("Return Code = ");
    // The code prints in hex with no prefix or padding, so 16 prints as "10".
    sb.append(Integer.toHexString(_rc));
    sb.append(", Diag Area = ");
    if (_diagArea == null)
      sb.append("null");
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
