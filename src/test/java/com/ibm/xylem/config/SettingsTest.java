package com.ibm.xylem.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xylem.utils.XylemError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SettingsTest {
    public static class Inner extends Settings {
        private long m_limit;

        public void setLimit(long limit) {
            m_limit = limit;
        }

        public long getLimit() {
            return m_limit;
        }
    }

    public static class Outer extends Settings {
        private String m_name = "default";
        private int m_count;
        private boolean m_enabled;
        private final Inner m_inner = new Inner();

        public void setName(String name) {
            m_name = name;
        }

        public void setCount(int count) {
            m_count = count;
        }

        public void setEnabled(boolean enabled) {
            m_enabled = enabled;
        }

        public Inner getInner() {
            return m_inner;
        }
    }

    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readSettingsFillsFieldsAndNestedSettings() throws Exception {
        Outer o = new Outer();
        o.readSettings(xml("<settings><Name>fast</Name><Count>42</Count><Enabled>true</Enabled>"
                           + "<Inner><Limit>9000000000</Limit></Inner></settings>"));
        assertEquals("fast", o.m_name);
        assertEquals(42, o.m_count);
        assertTrue(o.m_enabled);
        assertEquals(9000000000L, o.getInner().getLimit());
    }

    @Test
    void unknownTagIsRejected() {
        XylemError e = assertThrows(XylemError.class, () -> new Outer().readSettings(xml("<settings><Colour>red</Colour></settings>")));
        assertTrue(e.getMessage().contains("Unrecognized tag Colour"), e.getMessage());
    }
}
