/*
 * Reads fields back in exactly the order the writer stored them, so each read call consumes one
 * written value and callers must keep that order. The module being read and the signature store
 * travel with the helper so instructions and directives can resolve references while reading.
 */
package com.ibm.xylem;

import java.io.ObjectInput;

/**
 * Reads what WriteObjectFileHelper writes. Instructions are made with their no-argument
 * constructor and filled by their read method.
 */
public class ReadObjectFileHelper {
    private final Module m_module;

    private final ObjectInput m_input;

    private final ModuleSignatureStore m_signatureStore;

    public ReadObjectFileHelper(Module module, ObjectInput input, ModuleSignatureStore signatureStore) {
        m_module = module;
        m_input = input;
        m_signatureStore = signatureStore;
    }

    public Module getModule() {
        return m_module;
    }

    public ModuleSignatureStore getModuleSignatureStore() {
        return m_signatureStore;
    }

    public boolean readBoolean() throws Exception {
        return m_input.readBoolean();
    }

    public int readByte() throws Exception {
        // The byte is sign-extended: values run from -128 to 127.
        return m_input.readByte();
    }

    public int readInt() throws Exception {
        return m_input.readInt();
    }

    public String readString() throws Exception {
        // A flag comes first: false means null, otherwise a UTF string follows.
        return m_input.readBoolean() ? m_input.readUTF() : null;
    }

    public Object readObject() throws Exception {
        return m_input.readObject();
    }

    public Object readBindingName() throws Exception {
        return m_input.readObject();
    }

    public Object[] readBindingNames() throws Exception {
        // Arrays are prefixed by their length; a zero length gives an empty array.
        Object[] names = new Object[m_input.readInt()];
        for (int i = 0; i < names.length; i++) {
            names[i] = readBindingName();
        }
        return names;
    }

    public Binding[] readTypeSpecificBindingSet() throws Exception {
        return readTypeSpecificBindingSet(null);
    }

    /** Bindings with their types, introduced by the given form. */
    public Binding[] readTypeSpecificBindingSet(ISpecialForm origin) throws Exception {
        Binding[] bindings = new Binding[m_input.readInt()];
        for (int i = 0; i < bindings.length; i++) {
            // Each entry is a name followed by its type, read in that order.
            Object name = readBindingName();
            bindings[i] = new Binding(name, readType(), origin);
        }
        return bindings;
    }

    public Type readType() throws Exception {
        return (Type)m_input.readObject();
    }

    public Type[] readTypes() throws Exception {
        Type[] types = new Type[m_input.readInt()];
        for (int i = 0; i < types.length; i++) {
            types[i] = readType();
        }
        return types;
    }

    public Instruction readInstruction(BindingEnvironment bindingEnvironment) throws Exception {
        String className = m_input.readUTF();
        // An empty class name marks an absent instruction.
        if (className.length() == 0) {
            return null;
        }
        // Loaded by Class.forName and made through a no-argument constructor; read then fills it
        // from the stream.
        Instruction instruction = (Instruction)Class.forName(className).getDeclaredConstructor().newInstance();
        instruction.read(this, bindingEnvironment);
        return instruction;
    }
}
