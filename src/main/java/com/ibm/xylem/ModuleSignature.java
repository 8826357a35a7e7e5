/*
 * Holds what a module exports: function signatures keyed by name, module imports keyed by local
 * name, and the type tables inherited from AbstractTypeStore. Lookups of imported modules search
 * the direct imports first, then recurse into each imported signature. write and read must mirror
 * each other field for field. The stream overloads wrap a raw object stream in the helpers that
 * write and read use.
 */
package com.ibm.xylem;

import com.ibm.xylem.types.AbstractDataType;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * What a module exports: function signatures, its types, and the module imports it passes on.
 */
public class ModuleSignature extends AbstractTypeStore {
    private static final long serialVersionUID = 1L;

    /**
     * A LinkedHashMap keeps declaration order, so write and toString list signatures in the order
     * they were added; adding a second signature with the same function name replaces the first.
     */
    public HashMap m_functionSignatures = new LinkedHashMap();

    protected HashMap m_moduleImportDirectives = new LinkedHashMap();

    public ModuleSignature() {
    }

    public ModuleSignature(String name) {
        m_name = name;
    }

    public void addFunctionSignature(FunctionSignature signature) {
        m_functionSignatures.put(signature.getFunctionName(), signature);
    }

    public FunctionSignature getFunctionSignature(String name) {
        return (FunctionSignature)m_functionSignatures.get(name);
    }

    public boolean containsFunction(String name) {
        return m_functionSignatures.containsKey(name);
    }

    /**
     * A later directive with the same local name replaces the earlier one.
     */
    public void addModuleImportDirective(ModuleImportDirective directive) {
        m_moduleImportDirectives.put(directive.getLocalName(), directive);
    }

    /** The signature of a module imported (directly or further down) under the name. */
    public ModuleSignature getModuleSignature(String name) {
        // The direct imports are checked by key before any nested search, so a direct import wins
        // over a same-named module deeper down.
        ModuleImportDirective directive = (ModuleImportDirective)m_moduleImportDirectives.get(name);
        if (directive != null) {
            return directive.getSignature();
        }
        for (Iterator i = m_moduleImportDirectives.values().iterator(); i.hasNext();) {
            ModuleSignature sig = ((ModuleImportDirective)i.next()).getSignature();
            // Skips an import whose signature is this one, which would otherwise recurse into
            // itself without end.
            if (sig != null && sig != this) {
                ModuleSignature found = sig.getModuleSignature(name);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A copy with its own tables holding the same entries. */
    public ModuleSignature cloneModule() {
        // The tables are new maps and lists, so adding to the copy leaves this signature
        // unchanged, but the signatures, types and directives in them are shared objects.
        ModuleSignature copy = new ModuleSignature(m_name);
        copy.m_functionSignatures = new LinkedHashMap(m_functionSignatures);
        copy.m_moduleImportDirectives = new LinkedHashMap(m_moduleImportDirectives);
        copy.m_adtDefinitions = new java.util.ArrayList(m_adtDefinitions);
        copy.m_adts = new HashMap(m_adts);
        copy.m_classes = new HashMap(m_classes);
        copy.m_compoundTypes = new HashMap(m_compoundTypes);
        copy.m_constructors = new HashMap(m_constructors);
        copy.m_genericADTs = new HashMap(m_genericADTs);
        copy.m_typeAliases = new LinkedHashMap(m_typeAliases);
        copy.m_typeLambdas = new HashMap(m_typeLambdas);
        return copy;
    }

    public void write(WriteObjectFileHelper helper) throws IOException {
        helper.writeString(m_name);
        // The map is copied into a fresh LinkedHashMap, so the stored object holds the current
        // entries in order.
        helper.writeObject(new LinkedHashMap(m_functionSignatures));
        writeTypes(null, helper);
        helper.writeObject(new LinkedHashMap(m_typeAliases));
        helper.writeInt(m_moduleImportDirectives.size());
        for (Iterator i = m_moduleImportDirectives.values().iterator(); i.hasNext();) {
            ((ModuleImportDirective)i.next()).write(helper);
        }
    }

    /**
     * Reads in exactly the order write stores: name, function signatures, types, type aliases,
     * then a directive count and each directive. Aliases are merged into the existing table, while
     * the signature table is replaced outright.
     */
    public void read(ReadObjectFileHelper helper) throws Exception {
        m_name = helper.readString();
        m_functionSignatures = (HashMap)helper.readObject();
        readTypes(null, helper);
        m_typeAliases.putAll((HashMap)helper.readObject());
        int n = helper.readInt();
        for (int i = 0; i < n; i++) {
            // Every directive comes back as a TopLevelModuleImportDirective, whatever subclass was
            // written, since all of them store the same local name and module name.
            TopLevelModuleImportDirective directive = new TopLevelModuleImportDirective();
            directive.read(helper);
            addModuleImportDirective(directive);
        }
    }

    public void write(ObjectOutputStream output) throws IOException {
        write(new WriteObjectFileHelper(null, output));
        // Flushes so the whole signature reaches the underlying stream before the caller goes on.
        output.flush();
    }

    public void read(ObjectInputStream input, ModuleSignatureStore store) throws Exception {
        read(new ReadObjectFileHelper(null, input, store));
    }

    /**
     * Lists only the function signatures and data type names; type aliases and imports are left
     * out.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer("(signature " + m_name);
        for (Iterator i = m_functionSignatures.values().iterator(); i.hasNext();) {
            sb.append("\n  ").append(i.next());
        }
        for (Iterator i = getAbstractDataTypesIterator(); i.hasNext();) {
            sb.append("\n  (datatype ").append(((AbstractDataType)i.next()).getName()).append(')');
        }
        return sb.append(')').toString();
    }
}
