package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

import java.io.Serializable;

/**
 * A data type with named constructors, each with typed fields:
 * (datatype Name (Cons1 field@T ...) (Cons2 ...)). Its values are written Name (a NamedType).
 */
public class AbstractDataType extends ConstructorDataType {
    private static final long serialVersionUID = 1L;

    /** A constructor of the data type: its name, index and fields. */
    public static class Constructor implements Serializable {
        private static final long serialVersionUID = 1L;

        protected final String m_name;

        public Binding[] m_parameters;

        protected int m_index;

        protected AbstractDataType m_adt;

        public Constructor(String name, Binding[] parameters) {
            m_name = name;
            m_parameters = parameters;
        }

        public String getName() {
            return m_name;
        }

        public int getIndex() {
            return m_index;
        }

        public AbstractDataType getAbstractDataType() {
            return m_adt;
        }

        public Type[] getParameterTypes() {
            return Binding.getTypeArrayFromBindingArray(m_parameters);
        }

        /** The index of the field with the binding's name, or -1. */
        public int findBinding(Binding binding) {
            for (int i = 0; i < m_parameters.length; i++) {
                if (m_parameters[i].getName().equals(binding.getName())) {
                    return i;
                }
            }
            return -1;
        }

        /** The name of the field in generated code. */
        public String getConstructorQualifiedFieldName(int index, DataFlowCodeGenerationHelper helper) {
            return "m_" + helper.getSafeName(m_name) + "_" + helper.getSafeName(String.valueOf(m_parameters[index].getName()));
        }

        public String toString() {
            return m_name;
        }
    }

    protected NamedType m_namedType;

    public AbstractDataType(String name, Constructor[] constructors) {
        super(name, constructors);
        for (int i = 0; i < constructors.length; i++) {
            constructors[i].m_index = i;
            constructors[i].m_adt = this;
        }
        m_namedType = new NamedType(name);
    }

    public Constructor getConstructor(int index) {
        return m_constructors[index];
    }

    /** The type of the values of this data type. */
    public NamedType getNamedType() {
        return m_namedType;
    }

    /** The named type with fresh type variables for the type parameters. */
    public Type instantiateNamedType() {
        return m_namedType.duplicateType(new java.util.HashMap());
    }

    /** Prints the declaration. */
    public void toString(PrettyPrinter printer, int level) {
        printer.printFormOpen("datatype", level);
        printer.print(" " + getNamedType().prettyPrint());
        for (int i = 0; i < m_constructors.length; i++) {
            Constructor c = m_constructors[i];
            printer.printFormOpen(c.getName(), level + 1);
            for (int j = 0; j < c.m_parameters.length; j++) {
                printer.print(" " + c.m_parameters[j].getName() + "@" + c.m_parameters[j].getBindingType().prettyPrint());
            }
            printer.printFormClose(level + 1);
        }
        printer.printFormClose(level);
    }

    // ------------------------------------------------------------------ code generation

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return helper.getSafeName(m_name);
    }

    public String getImplementationName(BCELCodeGenerationHelper helper) {
        return helper.getClassName() + "$" + helper.getSafeName(m_name);
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return new ObjectType(getImplementationName(helper));
    }
}
