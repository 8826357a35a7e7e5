/*
 * Wraps an ObjectOutput so that each piece of a compiled module is written in a fixed layout,
 * which a reader must consume in exactly the same order. Arrays are written as an int count
 * followed by their elements, and strings and instructions carry a marker that tells null apart
 * from a value.
 */
package com.ibm.xylem;

import java.io.IOException;
import java.io.ObjectOutput;

/**
 * Writes a compiled module: primitives and strings, instructions as their class name followed by
 * what their write method stores, types as serialized objects.
 */
public class WriteObjectFileHelper {
    private final Module m_module;

    private final ObjectOutput m_output;

    public WriteObjectFileHelper(Module module, ObjectOutput output) {
        m_module = module;
        m_output = output;
    }

    public Module getModule() {
        return m_module;
    }

    public void writeBoolean(boolean b) throws IOException {
        m_output.writeBoolean(b);
    }

    public void writeByte(int b) throws IOException {
        m_output.writeByte(b);
    }

    public void writeInt(int i) throws IOException {
        m_output.writeInt(i);
    }

    /** A string, or null. */
    public void writeString(String s) throws IOException {
        // The flag comes first because writeUTF cannot take null, and it lets a reader tell null
        // from any string, including the empty one.
        m_output.writeBoolean(s != null);
        if (s != null) {
            m_output.writeUTF(s);
        }
    }

    public void writeObject(Object o) throws IOException {
        m_output.writeObject(o);
    }

    public void writeBindingName(Object name) throws IOException {
        m_output.writeObject(name);
    }

    public void writeBindingNames(Binding[] bindings) throws IOException {
        // The count lets a reader know how many names follow.
        m_output.writeInt(bindings.length);
        for (int i = 0; i < bindings.length; i++) {
            writeBindingName(bindings[i].getName());
        }
    }

    /** Bindings with their types. */
    public void writeTypeSpecificBindingSet(Binding[] bindings) throws IOException {
        // Each binding is written as its name and then its type, interleaved, not as all names
        // followed by all types.
        m_output.writeInt(bindings.length);
        for (int i = 0; i < bindings.length; i++) {
            writeBindingName(bindings[i].getName());
            writeType(bindings[i].getBindingType());
        }
    }

    public void writeType(Type type) throws IOException {
        m_output.writeObject(type);
    }

    public void writeTypes(Type[] types) throws IOException {
        m_output.writeInt(types.length);
        for (int i = 0; i < types.length; i++) {
            writeType(types[i]);
        }
    }

    /** An instruction (or null): its class name, then what its write method stores. */
    public void writeInstruction(Instruction instruction) throws IOException {
        if (instruction == null) {
            // An empty name stands for null, since no real class name is empty.
            m_output.writeUTF("");
            return;
        }
        m_output.writeUTF(instruction.getClass().getName());
        // The write method receives this helper, so nested instructions and types go through the
        // same stream in order.
        instruction.write(this);
    }
}
