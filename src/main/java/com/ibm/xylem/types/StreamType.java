package com.ibm.xylem.types;

import com.ibm.xylem.Instruction;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.IStream;

/**
 * (stream T): a finite sequence of values of T. The interpreter holds streams as IStreams;
 * generated code holds them as arrays of the element representation.
 */
public class StreamType extends Type implements ICollectionType {
    private static final long serialVersionUID = 1L;

    protected Type m_elementType;

    public StreamType(Type elementType) {
        m_elementType = elementType;
    }

    /** The stream type of the elements: the type itself when it already is a stream type. */
    public static StreamType makeStreamType(Type type) {
        return type instanceof StreamType ? (StreamType)type : new StreamType(type);
    }

    public Type getElementType() {
        return m_elementType;
    }

    public int getChildTypeCount() {
        return 1;
    }

    public Type getChildType(int index) {
        return m_elementType;
    }

    public void setChildType(int index, Type type) {
        m_elementType = type;
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(IStream.class);
    }

    public String toString() {
        return "(stream " + m_elementType.prettyPrint() + ")";
    }
}
