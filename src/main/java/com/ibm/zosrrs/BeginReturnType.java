package com.ibm.zosrrs;

import com.ibm.jzos.ByteUtil;

/**
 * The object returned when a Begin operation is performed against Recoverable
 * Resource Services.
 */
public final class BeginReturnType {
  private int _rc;
  private byte[] _urid;
  private byte[] _urToken;
  private byte[] _diagArea;

  /**
   * Constructor for a return object being one of RRS type
   */
  public BeginReturnType(int rc, byte[] urToken, byte[] urid, byte[] diagArea) {
    // Arguments arrive token first, then URID, which is the reverse of the field order. Each array
    // is kept as passed, not copied, so later changes by the caller show through the getters.
    _rc = rc;
    _urToken = urToken;
    _urid = urid;
    _diagArea = diagArea;
  }

  /**
   * Returns a string representation of the object
   */
  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("BeginReturnType: ");
    sb.append("Return Code = ");
    // The code prints in hex with no prefix or padding, so 8 prints as "8" and -1 as "ffffffff".
    sb.append(Integer.toHexString(_rc));
    sb.append(", UR token = ");
    if (_urToken == null)
      sb.append("null");
    else
      sb.append(ByteUtil.toHexString(_urToken));
    sb.append(", URID = ");
    if (_urid == null)
      sb.append("null");
    else
      sb.append(ByteUtil.toHexString(_urid));
    sb.append(", Diag Area = ");
    // A null diagnostic area prints nothing after its label, unlike a null token or URID.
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
   * Get the unit of recovery token
   * @return The unit of recovery token
   */
  public byte[] getUrToken() {
    return _urToken;
  }

  /**
   * Get the unit of recovery identifier
   * @return The unit of recovery identifier
   */
  public byte[] getURID() {
    return _urid;
  }

  /**
   * Get the diagnostic area
   * @return The diagnostic area
   */
  public byte[] getDiagArea() {
    return _diagArea;
  }
}
