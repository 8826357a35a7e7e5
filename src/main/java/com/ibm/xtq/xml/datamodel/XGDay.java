/*
 * Holds the day number of an xs:gDay. parse keeps only the day field from the Xerces DayDV result.
 * equals accepts only another gDay, and toString writes the ---DD form.
 */
package com.ibm.xtq.xml.datamodel;

import com.ibm.xtq.xml.types.Type;
import com.ibm.xtq.xml.types.TypeError;

import org.apache.xerces.impl.dv.InvalidDatatypeValueException;
import org.apache.xerces.impl.dv.xs.DayDV;
import org.apache.xerces.impl.dv.xs.TypeValidator;

/**
 * An xs:gDay item (primitive id 15).
 */
public class XGDay extends XItemBase {
	private static TypeValidator m_validator = new DayDV();

	private final int m_day;

	public XGDay(int day) {
		m_day = day;
		m_type = Type.GDAY;
	}

	public static XGDay parse(String s) {
		try {
			// Only the day is kept, so a timezone in the parsed text is not stored in the item.
			return new XGDay(new DateTimeBase(m_validator.getActualValue(s, null)).getDay());
		} catch (InvalidDatatypeValueException e) {
			throw new DynamicError(e.toString());
		}
	}

	public int getPrimitiveId() {
		return 15;
	}

	public int getDay() {
		return m_day;
	}

	public XGDay toGDay() {
		return this;
	}

	public boolean equals(XItem other) throws TypeError {
		// Comparing with any other primitive type is a TypeError, not false.
		if (other.getPrimitiveId() != 15) throw new TypeError();
		return m_day == other.toGDay().getDay();
	}

	public String toString() {
		// A single-digit day is zero-padded, so 5 gives "---05".
		return "---" + CastLibrary.convertTo2CharString(m_day);
	}
}
