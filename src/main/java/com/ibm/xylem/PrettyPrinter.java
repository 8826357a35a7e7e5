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
        m_writer.println();
        for (int i = 0; i < level; i++) {
            m_writer.print("  ");
        }
    }

    public void newline() {
        m_writer.println();
    }

    public void space() {
        m_writer.print(' ');
    }

    public void print(Object o) {
        m_writer.print(o);
    }

    public void print(String s) {
        m_writer.print(s);
    }

    public void println(String s) {
        m_writer.println(s);
    }

    public void printComment(String comment, int level) {
        indent(level);
        m_writer.print("; " + comment.replace('\n', ' '));
    }

    public void printFormOpen(String form, int level) {
        indent(level);
        m_writer.print("(" + form);
    }

    /** Opens a form on a line of its own: like printFormOpen, followed by a newline. */
    public void printlnFormOpen(String form, int level) {
        printFormOpen(form, level);
        m_writer.println();
    }

    /** Opens a form whose head is an identifier, such as a binding of let*. */
    public void printFormOpenIdentifier(Object identifier, int level) {
        indent(level);
        m_writer.print("(" + identifier);
    }

    public void printFormClose(int level) {
        m_writer.print(')');
    }

    public void printToken(String token, int level) {
        m_writer.print(" " + token);
    }

    public void printIdentifier(Object identifier, int level) {
        m_writer.print(" " + identifier);
    }

    public void printIdentifier(String identifier, int level) {
        m_writer.print(" " + identifier);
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
