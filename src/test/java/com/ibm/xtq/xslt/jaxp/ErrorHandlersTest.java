/*
 * Sends report calls through ConfigurationErrorHandler and RuntimeErrorHandler and records what
 * reaches a JAXP ErrorListener: a level letter, the message, and the locator's system ID, line and
 * column. The tests check how report levels map to listener methods, the message for an unknown
 * level, reports that carry only a cause, and the exception type of configuration reports. They
 * also check that a throwing listener, or a report whose last argument is true, ends in
 * HandledRuntimeException, and that without a listener the messages are printed to System.err.
 */
package com.ibm.xtq.xslt.jaxp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.junit.jupiter.api.Test;

class ErrorHandlersTest
{
    /** Records "level message line:column" and throws on fatal errors when asked to. */
    static class Recorder implements ErrorListener
    {
        final List<String> seen = new ArrayList<>();
        final List<TransformerException> exceptions = new ArrayList<>();
        boolean throwOnFatal;

        public void warning(TransformerException e) { add("W", e); }
        public void error(TransformerException e) { add("E", e); }
        public void fatalError(TransformerException e) throws TransformerException
        {
            add("F", e);
            if (throwOnFatal) throw e;
        }
        void add(String level, TransformerException e)
        {
            exceptions.add(e);
            // Without a locator only the level and message are recorded, as in "E Unrecognized
            // error level: 7".
            seen.add(level + " " + e.getMessage()
                + (e.getLocator() == null ? "" : " " + e.getLocator().getSystemId() + " "
                   + e.getLocator().getLineNumber() + ":" + e.getLocator().getColumnNumber()));
        }
    }

    @Test
    void levelsAndLocationsReachTheListener()
    {
        Recorder r = new Recorder();
        ConfigurationErrorHandler compile = new ConfigurationErrorHandler(r);
        // The expected list shows levels 0, 1 and 2 reaching warning, error and fatalError, while
        // 7 is reported as an error naming the unknown level.
        compile.report(0, "w", new com.ibm.xtq.utils.SourceLocationImpl(null, "s.xsl", 3, 4), null, false);
        // A line and column of 0 arrive at the listener as -1:-1 in the expected list.
        compile.report(1, "e", new com.ibm.xtq.utils.SourceLocationImpl(null, "s.xsl", 0, 0), null, false);
        compile.report(7, "odd", null, null, false);
        RuntimeErrorHandler run = new RuntimeErrorHandler(r);
        run.report(2, "f", new SourceLocationImpl(null, "s.xsl", 5, 6), null, false);
        HandledRuntimeException end = assertThrows(HandledRuntimeException.class,
            () -> run.report(1, null, null, new IllegalStateException("cause"), true));

        assertEquals(List.of("W w s.xsl 3:4", "E e s.xsl -1:-1", "E Unrecognized error level: 7",
                             "F f s.xsl 5:6", "E java.lang.IllegalStateException: cause"), r.seen);
        // Reports from the configuration handler reach the listener as
        // TransformerConfigurationException.
        assertInstanceOf(TransformerConfigurationException.class, r.exceptions.get(0));
        assertEquals("cause", end.getMessage());
    }

    @Test
    void listenerThatThrowsEndsInHandledRuntimeException()
    {
        Recorder r = new Recorder();
        r.throwOnFatal = true;
        HandledRuntimeException e = assertThrows(HandledRuntimeException.class,
            () -> new ConfigurationErrorHandler(r).report(2, "fatal", null, null, false));
        // The exception the listener threw becomes the cause of the HandledRuntimeException, and
        // the recorder still saw it first.
        assertSame(r.exceptions.get(0), e.getCause());
    }

    @Test
    void withoutListenerErrorsGoToSystemErr()
    {
        // System.err is swapped for a buffer and restored in finally, so later tests print
        // normally even if an assertion here fails.
        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try
        {
            new RuntimeErrorHandler(null).report(2, "no listener here", null, null, false);
            assertThrows(HandledRuntimeException.class,
                () -> new ConfigurationErrorHandler(null).report(1, "stop", null, null, true));
        }
        finally
        {
            System.setErr(err);
        }
        String printed = buf.toString();
        // Both the runtime and the configuration message must appear in what was printed.
        assertTrue(printed.contains("no listener here") && printed.contains("stop"), printed);
    }
}
