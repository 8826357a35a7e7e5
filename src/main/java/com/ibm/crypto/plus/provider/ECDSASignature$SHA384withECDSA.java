/*
 * Passes the provider and a fixed algorithm name to its superclass constructor. The static
 * initializer sets the name, and the language runs it before any constructor, so super never
 * receives null.
 */
package com.ibm.crypto.plus.provider;

public final class ECDSASignature$SHA384withECDSA
  extends t
{
  private static final String algorithmName;
  
  public ECDSASignature$SHA384withECDSA(IBMJCEPlusProvider paramIBMJCEPlusProvider)
  {
    super(paramIBMJCEPlusProvider, algorithmName);
  }
  
  static
  {
    // The name is stored XOR-masked with a five-value key and unmasked here
    char[] arrayOfChar = "".toCharArray();
    int j = arrayOfChar.length;
    for (int m = 0; m < j; m++)
    {
      char c = arrayOfChar[m];
      int k;
      // Position 7 takes 7 % 5 = 2, so its character is XORed with 21.
      switch (m % 5)
      {
      case 0: 
        k = 127;
        break;
      case 1: 
        k = 101;
        break;
      case 2: 
        k = 21;
        break;
      case 3: 
        k = 93;
        break;
      default: 
        k = 41;
      }
      arrayOfChar[m] = ((char)(c ^ k));
    }
    String str = new String(arrayOfChar).intern();
    algorithmName = str;
  }
}
