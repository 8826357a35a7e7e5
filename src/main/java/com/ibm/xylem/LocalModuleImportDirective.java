package com.ibm.xylem;

/**
 * The import of a module defined inside the importing module.
 */
public class LocalModuleImportDirective extends ModuleImportDirective {
    public LocalModuleImportDirective(String localName, ModuleSignature signature) {
        super(localName, signature);
    }

    /** Prints nothing: the (module ...) definition printed with the importing module implies it. */
    public void toString(PrettyPrinter printer, int level) {
    }
}
