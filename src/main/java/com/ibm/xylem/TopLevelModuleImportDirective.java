package com.ibm.xylem;

/**
 * The import of a module known to the signature store (read back from a compiled module).
 */
public class TopLevelModuleImportDirective extends ModuleImportDirective {
    public TopLevelModuleImportDirective() {
    }

    /** Reads what write stores and finds the signature in the store of the helper. */
    public void read(ReadObjectFileHelper helper) throws Exception {
        m_localName = helper.readString();
        String moduleName = helper.readString();
        if (moduleName != null && helper.getModuleSignatureStore() != null) {
            m_signature = helper.getModuleSignatureStore().resolveModuleSignature(moduleName);
        }
    }
}
