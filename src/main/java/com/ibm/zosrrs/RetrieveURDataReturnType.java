package com.ibm.zosrrs;

import com.ibm.jzos.ByteUtil;

/**
 * The object returned when a Retrieve UR Data operation is called against
 * Recoverable Resource Services.
 */
public final class RetrieveURDataReturnType {
  private int _rc;
  private byte[] _urid;
  private int _state;

  /**
   * Constructor for a return object being one of RRS type
   */
  public RetrieveURDataReturnType(int rc, byte[] urid, int state) {
    _rc = rc;
    // The URID array is kept as passed, not copied, so later changes by the caller show through
    // getURID.
    _urid = urid;
    _state = state;
  }

  /**
   * Returns a string representation of the object
   */
  @Override
public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append("RetrieveURDataReturnType: ");
    sb.append("Return Code = ");
    sb.append(Integer.toHexString(_rc));
    sb.append(", URID = ");
    if (_urid == null)
      sb.append("null");
    else
      sb.append(ByteUtil.toHexString(_urid));
    sb.append(", UR state = ");
    // The state prints in decimal while the return code prints in hex, so 16 reads "16" here but
    // "10" there.
    sb.append(_state);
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
   * Get the unit of recovery identifier
   * @return The unit of recovery identifier
   */
  public byte[] getURID() {
    return _urid;
  }

  /**
   * Get the state of the unit of recovery
   * @return The state of the unit of recovery
   */
  public int getState() {
    return _state;
  }
}
