/*
 * Builds AlgorithmParameters for an elliptic curve from either a key size or an
 * ECGenParameterSpec. The two engineInit methods set keySize or paramSpec.
 * engineGenerateParameters checks for a positive keySize first and then for paramSpec, asks ECKey
 * for the curve parameters, and loads them into an AlgorithmParameters instance from the same
 * provider.
 */
package com.ibm.crypto.plus.provider;

import com.ibm.crypto.plus.provider.icc.ECKey;

import java.security.AlgorithmParameterGeneratorSpi;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;

public final class ECParameterGenerator
  extends AlgorithmParameterGeneratorSpi
{
  private IBMJCEPlusProvider provider = null;
  /**
   * Zero means no size has been chosen, and engineGenerateParameters then moves on to paramSpec.
   */
  private int keySize = 0;
  private AlgorithmParameterSpec paramSpec = null;
  private static final String[] strings;
  
  public ECParameterGenerator(IBMJCEPlusProvider paramIBMJCEPlusProvider)
  {
    provider = paramIBMJCEPlusProvider;
  }
  
  protected void engineInit(int paramInt, SecureRandom paramSecureRandom)
  {
    try
    {
      // Only 192, 224, 256, 384 and 521 are accepted. Any other value, 512 for example, throws
      // with strings[4] and leaves keySize as it was.
      switch (paramInt)
      {
      case 192: 
      case 224: 
      case 256: 
      case 384: 
      case 521: 
        keySize = paramInt;
        break;
      default: 
        throw new InvalidParameterException(strings[4]);
      }
    }
    catch (InvalidParameterException localInvalidParameterException)
    {
      throw localInvalidParameterException;
    }
  }
  
  protected void engineInit(AlgorithmParameterSpec paramAlgorithmParameterSpec, SecureRandom paramSecureRandom)
    throws InvalidAlgorithmParameterException
  {
    // The spec's type is not checked here. keySize is reset to 0 so that generation reaches the
    // spec branch.
    paramSpec = paramAlgorithmParameterSpec;
    keySize = 0;
  }
  
  protected AlgorithmParameters engineGenerateParameters()
  {
    try
    {
      if (keySize > 0)
      {
        AlgorithmParameters localAlgorithmParameters1 = AlgorithmParameters.getInstance(strings[0], provider);
        localAlgorithmParameters1.init(ECKey.generateParameters(provider.a(), keySize));
        return localAlgorithmParameters1;
      }
      // When keySize is 0 and no spec is stored, for instance before any engineInit call, the
      // result is null.
      if (paramSpec == null)
      {
        AlgorithmParameters localAlgorithmParameters = null;
        return localAlgorithmParameters;
      }
      if ((paramSpec instanceof ECGenParameterSpec))
      {
        AlgorithmParameters localAlgorithmParameters2 = AlgorithmParameters.getInstance(strings[3], provider);
        String str = ((ECGenParameterSpec)paramSpec).getName();
        localAlgorithmParameters2.init(ECKey.generateParameters(provider.a(), str));
        return localAlgorithmParameters2;
      }
      // Any spec type other than ECGenParameterSpec fails here, and the catch below passes this
      // exception on to provider.a with strings[1].
      throw new ProviderException(strings[2]);
    }
    catch (Exception localException2)
    {
      // Failures from getInstance, ECKey or init also go to provider.a with strings[1], and the
      // result of that call is thrown.
      throw provider.a(strings[1], localException2);
    }
  }
  
  static
  {
    // The strings are stored XOR-masked with a five-value key and unmasked here
    String[] arrayOfEncoded = { "", "", "", "", "" };
    String[] arrayOfString = new String[5];
    for (int i = 0; i < arrayOfString.length; i++)
    {
      char[] arrayOfChar = arrayOfEncoded[i].toCharArray();
      int m = arrayOfChar.length;
      for (int i1 = 0; i1 < m; i1++)
      {
        char c = arrayOfChar[i1];
        int n;
        // Character 8 takes 8 % 5 = 3, so it is XORed with 1.
        switch (i1 % 5)
        {
        case 0: 
          n = 116;
          break;
        case 1: 
          n = 69;
          break;
        case 2: 
          n = 38;
          break;
        case 3: 
          n = 1;
          break;
        default: 
          n = 29;
        }
        arrayOfChar[i1] = ((char)(c ^ n));
      }
      arrayOfString[i] = new String(arrayOfChar).intern();
    }
    strings = arrayOfString;
  }
}
