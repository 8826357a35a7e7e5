package com.ibm.xylem;

/**
 * The import of a module defined inside the importing module.
 */
public class LocalModuleImportDirective extends ModuleImportDirective {
    public LocalModuleImportDirective(String localName, ModuleSignature signature) {
        super(localName, signature);
    }
}
