package com.ibm.xylem;

import java.io.IOException;

/**
 * The import of a module's signature under a local name.
 */
public abstract class ModuleImportDirective {
    protected String m_localName;

    protected ModuleSignature m_signature;

    protected ModuleImportDirective() {
    }

    protected ModuleImportDirective(String localName, ModuleSignature signature) {
        m_localName = localName;
        m_signature = signature;
    }

    public String getLocalName() {
        return m_localName;
    }

    public ModuleSignature getSignature() {
        return m_signature;
    }

    /** Stores the local name and the name of the imported module. */
    public void write(WriteObjectFileHelper helper) throws IOException {
        helper.writeString(m_localName);
        helper.writeString(m_signature != null ? m_signature.getName() : null);
    }

    public void toString(PrettyPrinter printer, int level) {
        printer.printFormOpen("import", level);
        printer.printIdentifier(m_localName, level);
        printer.printFormClose(level);
    }
}
