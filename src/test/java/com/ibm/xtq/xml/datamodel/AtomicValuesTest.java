/*
 * Checks atomic XPath values: arithmetic, casts from strings checked against a table of type ids,
 * and comparisons across numeric types and strings.
 */
package com.ibm.xtq.xml.datamodel;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.xtq.xml.types.Type;

import java.math.BigInteger;

import org.junit.jupiter.api.Test;

class AtomicValuesTest {
  static XInteger i(long v) {
    return new XInteger(BigInteger.valueOf(v));
  }

  @Test
  void arithmeticFollowsXPath() {
    // Integer division yields a decimal with 20 fractional digits, rounded so that the last 6
    // becomes 7.
    assertEquals("0.66666666666666666667", i(2).divide(i(3)).toString());
    assertEquals("3", i(7).idiv(i(2)).toString());
    assertEquals("1", XDecimal.valueOf("1.0").mod(i(3)).toString());
    // The sign of mod follows the dividend: -7 mod 2 = -1.
    assertEquals("-1", XDecimal.valueOf("-7").mod(i(2)).toString());
    // Time addition wraps past midnight: 23:59:30 plus 45 seconds gives 00:00:15.
    assertEquals("00:00:15", XTime.parse("23:59:30").add(XDayTimeDuration.parseTMP("PT45S")).toString());
    assertEquals(5.0, i(5).getCurrentItemAsTypedValue(Type.DOUBLE).toDouble());
  }

  @Test
  void castTable() throws Exception {
    // Each row holds the input string, the id of the target type, and the expected canonical text.
    // For example, " 3.50 " loses its spaces and trailing zero, and "1e7" prints in exponent form
    // while "1e3" prints as 1000.
    String[][] table = { { "42", "5", "42" }, { " 3.50 ", "4", "3.5" }, { "1e3", "3", "1000" }, { "1e7", "3", "1.0E7" },
        { "0.1", "2", "0.1" }, { "1", "17", "true" }, { "P1Y14M", "6", "P2Y2M" }, { "-P1Y2M3DT4H5M6.7S", "6", "-P1Y2M3DT4H5M6.7S" }, { "PT90M", "8", "PT1H30M" },
        { "P18M", "7", "P1Y6M" }, { "2024", "13", "2024" }, { "--05-17", "14", "--05-17" }, { "---09", "15", "---09" },
        { "2024-05", "12", "2024-05" }, { "0fb7", "19", "0fb7" }, { "12:30:00.5Z", "10", "12:30:00.5Z" }, { "13:45:00+02:00", "10", "13:45:00+02:00" },
        { "2024-02-29T23:30:00+01:00", "9", "2024-02-29T23:30:00+01:00" }, { "2024-01-31", "11", "2024-01-31" } };
    for (String[] row : table) {
      XItem v = new XString(row[0]).toType(typeWithId(Integer.parseInt(row[1])));
      assertEquals(row[2], v.toString(), row[0]);
      // The result must also report the primitive id it was cast to.
      assertEquals(Integer.parseInt(row[1]), v.getPrimitiveId());
    }
    assertEquals("D7c=", XHexBinary.parse("0FB7").toBase64Binary().toString());
    assertThrows(CastError.class, () -> new XString("4x").toType(Type.INTEGER));
    assertThrows(CastError.class, () -> new XUntypedAtomic("maybe").toType(Type.BOOLEAN));
    assertThrows(DynamicError.class, () -> XTime.parse("25:00:00"));
    assertThrows(DynamicError.class, () -> XDayTimeDuration.parseTMP("P1Y"));
  }

  static com.ibm.xtq.xml.types.ItemType typeWithId(int id) throws Exception {
    // Looks for a public static field of Type whose id matches. Every public field is assumed to
    // hold an ItemType, and an unmatched id throws.
    for (java.lang.reflect.Field f : Type.class.getFields()) {
      com.ibm.xtq.xml.types.ItemType t = (com.ibm.xtq.xml.types.ItemType) f.get(null);
      if (t.getId() == id) return t;
    }
    throw new IllegalArgumentException();
  }

  @Test
  void comparisonOfMixedNumbersAndStrings() {
    assertTrue(i(2).equals(new XDouble(2.0)));
    assertTrue(XDecimal.valueOf("1.5").lessThan(new XFloat(2f)));
    assertTrue(new XDouble(3).greaterThan(i(2)));
    // NaN compares below any number on either side of the comparison.
    assertTrue(new XFloat(Float.NaN).compareTo(i(1)) < 0);
    assertTrue(new XDouble(2).compareTo(new XDouble(Double.NaN)) > 0);
    // Strings compare by code point, so uppercase "Z" sorts before lowercase "a".
    assertTrue(XString.valueOf("Z").lessThan(XString.valueOf("a")));
    assertTrue(new XString("b").equals(new XUntypedAtomic("b")));
    // Comparing a string with an integer is a type error, not a false result.
    assertThrows(com.ibm.xtq.xml.types.TypeError.class, () -> new XString("1").equals(i(1)));
    // QNames compare by namespace and local name only; the differing prefixes do not matter.
    assertTrue(new XQName("urn:p", "a", "p").equals((XItem) new XQName("urn:p", "a", "q")));
  }
}
