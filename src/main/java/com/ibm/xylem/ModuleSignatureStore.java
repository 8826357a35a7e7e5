package com.ibm.xylem;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The module signatures known by name: registered ones, else read from NAME.cxi in one of the
 * directories of the search path.
 */
public class ModuleSignatureStore {
    private final ArrayList m_searchPath;

    private final HashMap m_signatures = new HashMap();

    /** searchPath holds directories (File or String). */
    public ModuleSignatureStore(ArrayList searchPath) {
        m_searchPath = searchPath;
    }

    public void registerModuleSignature(String name, ModuleSignature signature) {
        m_signatures.put(name, signature);
    }

    /** The signature of the module, or null when none is known or found. */
    public ModuleSignature resolveModuleSignature(String name) {
        ModuleSignature signature = (ModuleSignature)m_signatures.get(name);
        if (signature != null) {
            return signature;
        }
        for (Iterator i = m_searchPath.iterator(); i.hasNext();) {
            Object entry = i.next();
            File file = new File(entry instanceof File ? (File)entry : new File(entry.toString()), name + ".cxi");
            if (file.isFile()) {
                try (ObjectInputStream input = new ObjectInputStream(new FileInputStream(file))) {
                    signature = new ModuleSignature();
                    signature.read(input, this);
                    registerModuleSignature(name, signature);
                    return signature;
                } catch (Exception e) {
                    throw new com.ibm.xylem.utils.XylemError("ERR_SYSTEM", "cannot read " + file + ": " + e);
                }
            }
        }
        return null;
    }
}
