package com.ibm.xylem;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Writes Xylem text: forms open on a new line indented by their level, tokens and identifiers
 * follow after a space, comments run from ';' to the end of the line. The parser reads this text
 * back.
 */
public class PrettyPrinter {
    private final PrintWriter m_writer;

    private final StringWriter m_buffer;

    /** The module signatures met while printing, for dumpModuleSignatures. */
    public List m_moduleSignatures = new ArrayList();

    /** True while nothing has been written on the current line, so no blank lines are made. */
    private boolean m_atLineStart = true;

    /** Prints into a string, returned by toString. */
    public PrettyPrinter() {
        m_buffer = new StringWriter();
        m_writer = new PrintWriter(m_buffer);
    }

    public PrettyPrinter(PrintWriter writer) {
        m_buffer = null;
        m_writer = writer;
    }

    private void indent(int level) {
        newline();
        for (int i = 0; i < level; i++) {
            write("  ");
        }
    }

    public void newline() {
        if (!m_atLineStart) {
            m_writer.println();
            m_atLineStart = true;
        }
    }

    public void space() {
        write(" ");
    }

    private void write(String s) {
        m_writer.print(s);
        m_atLineStart = false;
    }

    public void print(Object o) {
        write(String.valueOf(o));
    }

    public void print(String s) {
        write(s);
    }

    public void println(String s) {
        write(s);
        newline();
    }

    public void printComment(String comment, int level) {
        indent(level);
        write("; " + comment.replace('\n', ' '));
    }

    public void printFormOpen(String form, int level) {
        indent(level);
        write("(" + form);
    }

    /** Opens a form on a line of its own: like printFormOpen, followed by a newline. */
    public void printlnFormOpen(String form, int level) {
        printFormOpen(form, level);
        newline();
    }

    /** Opens a form whose head is an identifier, such as a binding of let*. */
    public void printFormOpenIdentifier(Object identifier, int level) {
        indent(level);
        write("(" + identifier);
    }

    public void printFormClose(int level) {
        write(")");
    }

    public void printToken(String token, int level) {
        write(" " + token);
    }

    public void printIdentifier(Object identifier, int level) {
        write(" " + identifier);
    }

    public void printIdentifier(String identifier, int level) {
        write(" " + identifier);
    }

    /** The text of the module signatures collected while printing. */
    public String dumpModuleSignatures() {
        StringBuffer sb = new StringBuffer();
        for (Iterator i = m_moduleSignatures.iterator(); i.hasNext();) {
            sb.append(i.next()).append('\n');
        }
        return sb.toString();
    }

    public String toString() {
        m_writer.flush();
        return m_buffer != null ? m_buffer.toString() : super.toString();
    }
}
