/*
 * Generates elliptic-curve key pairs. Each initialize call records the curve in one of three
 * forms: an object identifier, an explicit ECParameterSpec, or a bare key size. generateKeyPair
 * then uses the first form that is set, in that order, to have ECKey create the key material with
 * the chosen random source. One ECKey result backs both the private and the public key in the
 * returned KeyPair.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ECKey;
import com.ibm.security.util.ObjectIdentifier;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;

public final class ECKeyPairGenerator
  extends KeyPairGeneratorSpi
{
  private IBMJCEPlusProvider provider = null;
  /**
   * With no initialize call, curveOid and paramSpec stay null, so generateKeyPair falls through to
   * this default size of 256.
   */
  private int keySize = 256;
  ECParameterSpec paramSpec;
  SecureRandom secureRandom = null;
  private ObjectIdentifier curveOid = null;
  private static final String[] strings;
  
  public ECKeyPairGenerator(IBMJCEPlusProvider paramIBMJCEPlusProvider)
  {
    provider = paramIBMJCEPlusProvider;
  }
  
  public void initialize(int paramInt, SecureRandom paramSecureRandom)
  {
    keySize = paramInt;
    // Both are cleared so that a curve set by an earlier spec-based call cannot take priority over
    // the new size.
    paramSpec = null;
    curveOid = null;
    secureRandom = provider.a(paramSecureRandom);
  }
  
  public void initialize(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    try
    {
      if ((paramAlgorithmParameterSpec instanceof ECParameterSpec))
      {
        v localv = ECParameters.b((ECParameterSpec)paramAlgorithmParameterSpec);
        // A non-null result records the curve by identifier. Since generateKeyPair checks curveOid
        // first, any paramSpec left from an earlier call is then ignored.
        if (localv != null) {
          curveOid = v.a(localv.getName());
        } else {
          // The explicit spec sets keySize to its field size, so a 256-bit field gives 256.
          // curveOid is cleared so that this spec is the one used.
          paramSpec = ((ECParameterSpec)paramAlgorithmParameterSpec);keySize = paramSpec.getCurve().getField().getFieldSize();
          curveOid = null;
        }
      }
      else if ((paramAlgorithmParameterSpec instanceof ECGenParameterSpec))
      {
        curveOid = v.a(((ECGenParameterSpec)paramAlgorithmParameterSpec).getName());
        // A name that yields no identifier is rejected with strings[1].
        if (curveOid == null) {
          throw new InvalidAlgorithmParameterException(strings[1]);
        }
      }
      else
      {
        throw new InvalidAlgorithmParameterException(strings[2]);
      }
    }
    catch (InvalidAlgorithmParameterException localInvalidAlgorithmParameterException)
    {
      throw localInvalidAlgorithmParameterException;
    }
  }
  
  public KeyPair generateKeyPair()
  {
    try
    {
      // A generator used without any initialize call gets its random source here.
      if (secureRandom == null) {
        secureRandom = provider.a(secureRandom);
      }
    }
    catch (Exception localException1)
    {
      throw localException1;
    }
    try
    {
      ECKey localECKey = null;
      // The order of checks is identifier, then explicit spec, then a positive key size.
      if (curveOid != null) {
        localECKey = ECKey.generateKeyPair(provider.a(), curveOid.toString(), secureRandom);
      } else if (paramSpec != null) {
        localECKey = ECKey.generateKeyPair(provider.a(), ECParameters.a(paramSpec), secureRandom);
      } else if ((keySize > 0) && (paramSpec == null)) {
        localECKey = ECKey.generateKeyPair(provider.a(), keySize, secureRandom);
      }
      ECPrivateKey localECPrivateKey = new ECPrivateKey(provider, localECKey);
      ECPublicKey localECPublicKey = new ECPublicKey(provider, localECKey);
      return new KeyPair(localECPublicKey, localECPrivateKey);
    }
    catch (Exception localException2)
    {
      // Any failure is handed to provider.a with strings[0], and the result of that call is
      // thrown.
      throw provider.a(strings[0], localException2);
    }
  }
  
  private void reset() {}
  
  static
  {
    // The strings are stored XOR-masked with a five-value key and unmasked here
    String[] arrayOfEncoded = { "", "", "" };
    String[] arrayOfString = new String[3];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      char[] arrayOfChar = arrayOfEncoded[i].toCharArray();
      int m = arrayOfChar.length;
      for (int i1 = 0; i1 < m; i1++)
      {
        char c = arrayOfChar[i1];
        int n;
        // Character 6 takes 6 % 5 = 1, so it is XORed with 70.
        switch (i1 % 5)
        {
        case 0: 
          n = 48;
          break;
        case 1: 
          n = 70;
          break;
        case 2: 
          n = 111;
          break;
        case 3: 
          n = 78;
          break;
        default: 
          n = 85;
        }
        arrayOfChar[i1] = ((char)(c ^ n));
      }
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
  }
}
