package com.ibm.xylem;

import java.util.Iterator;

/**
 * Links the modules of a program read back from a compiled file: every submodule's signature is
 * registered as an import of the program, so the program's code resolves their types and
 * constructors.
 */
public final class ModuleLinker {
    private ModuleLinker() {
    }

    public static void reflattenModules(Program program) {
        for (Iterator i = program.getModules().iterator(); i.hasNext();) {
            Module module = (Module)i.next();
            if (program.getModuleImportDirective(module.getName()) == null) {
                program.addModuleImportDirective(new LocalModuleImportDirective(module.getName(), module.m_signature));
            }
        }
    }
}
