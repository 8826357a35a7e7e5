/*
 * Checks that Settings.readSettings fills a settings object from an XML stream. A simple child
 * element's text is stored in the matching property. An element that holds elements of its own
 * fills the object returned by the matching getter. An unrecognized element raises XylemError.
 */
package com.ibm.xylem.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.utils.XylemError;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class SettingsTest {
    /** A settings block with a nested block, as Settings allows through a getter. */
    public static class Outer extends Settings {
        /**
         * Starts as "default" so the nested-block test can see that readSettings replaced it with
         * "fast" through setName.
         */
        private String m_name = "default";
        /**
         * Final and never replaced, so readSettings must fill this instance in place, reached
         * through getCodeGeneration; the nested test reads it back through the same getter.
         */
        private final CodeGenerationSettings m_codeGeneration = new CodeGenerationSettings();

        public void setName(String name) {
            m_name = name;
        }

        public CodeGenerationSettings getCodeGeneration() {
            return m_codeGeneration;
        }
    }

    /**
     * Gives readSettings a stream over the UTF-8 bytes of the given XML text.
     */
    private static ByteArrayInputStream xml(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void readSettingsFillsTheCodeGenerationSettings() throws Exception {
        CodeGenerationSettings settings = new CodeGenerationSettings();
        settings.readSettings(xml("<settings><TargetLanguage>1</TargetLanguage>"
                                  + "<MakeAllMethodsStatic>true</MakeAllMethodsStatic></settings>"));
        assertEquals(1, settings.getTargetLanguage());
        assertTrue(settings.isMakeAllMethodsStatic());
        // A flag absent from the document must keep its default of false.
        assertFalse(settings.isObfuscateFunctionNames());
    }

    @Test
    void nestedBlocksFillTheObjectTheirGetterReturns() throws Exception {
        Outer o = new Outer();
        o.readSettings(xml("<settings><Name>fast</Name><CodeGeneration><ObfuscateFunctionNames>true"
                           + "</ObfuscateFunctionNames></CodeGeneration></settings>"));
        // The private field can be read directly because Outer is nested inside this test class.
        assertEquals("fast", o.m_name);
        assertTrue(o.getCodeGeneration().isObfuscateFunctionNames());
    }

    @Test
    void unknownTagIsRejected() {
        XylemError e = assertThrows(XylemError.class, () -> new Outer().readSettings(xml("<settings><Colour>red</Colour></settings>")));
        // The message is also passed as the failure text, so a wrong message shows up in the
        // report.
        assertTrue(e.getMessage().contains("Unrecognized tag Colour"), e.getMessage());
    }
}
