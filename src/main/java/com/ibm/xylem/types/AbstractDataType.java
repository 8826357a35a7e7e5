package com.ibm.xylem.types;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.LazyAdditionGenerationState;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.GeneratedDataObject;

import java.io.IOException;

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

    /*
     * Generated code holds a value of the data type in an object of one class for the whole type:
     * the field m_type holds the index of its constructor (set by the constructor of the class,
     * which takes it), and the fields m_<constructor>_<field> the fields of each constructor.
     * The class extends GeneratedDataObject, which compares values field by field.
     */

    private Type fieldType(Constructor c, int i) {
        return c.m_parameters[i].getBindingType();
    }

    /**
     * Declares the class ahead of its use: C++ needs it; Java does not.
     */
    public void generateDeclarationCode(DataFlowCodeGenerationHelper helper) throws IOException {
        if (helper.isTargetCPP()) {
            helper.appendConstantStatement("class " + getImplementationName(helper) + ";\n");
        }
    }

    /**
     * The class of the data type, among the declarations of the generated class.
     */
    public void generateCode(DataFlowCodeGenerationHelper helper) {
        String name = getImplementationName(helper);
        boolean java = helper.isTargetJava();
        StringBuffer sb = new StringBuffer(java ? "public static final class " + name + " extends " + GeneratedDataObject.class.getName() + " {\n" : "class " + name + " {\npublic:\n");
        sb.append(java ? "public final int m_type;\n" : "int m_type;\n");
        for (int k = 0; k < m_constructors.length; k++) {
            Constructor c = m_constructors[k];
            for (int i = 0; i < c.m_parameters.length; i++) {
                sb.append(java ? "public " : "").append(fieldType(c, i).getImplementationName(helper)).append(' ')
                  .append(c.getConstructorQualifiedFieldName(i, helper)).append(";\n");
            }
        }
        sb.append(java ? "public " : "").append(name).append("(int type) {\nm_type = type;\n}\n");
        sb.append(java ? "}\n" : "};\n");
        helper.appendConstantStatement(sb.toString());
    }

    /**
     * The class of the data type, kept with the generated classes.
     */
    public void generateCode(BCELCodeGenerationHelper helper) {
        String className = getImplementationName(helper);
        ClassGenerationHelper cgh = helper.makeClassGenerationHelper(className, GeneratedDataObject.class.getName());
        cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_FINAL, org.apache.bcel.generic.Type.INT, "m_type", cgh.m_cpg).getField());
        for (int k = 0; k < m_constructors.length; k++) {
            Constructor c = m_constructors[k];
            for (int i = 0; i < c.m_parameters.length; i++) {
                cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, fieldType(c, i).getImplementationType(helper),
                                               InstructionListBuilder.constructorFieldName(c, i, helper), cgh.m_cpg).getField());
            }
        }
        InstructionList il = new InstructionList();
        InstructionListBuilder b = new InstructionListBuilder(helper, il, cgh);
        b.appendALoad(0);
        b.appendInvokeConstructor(GeneratedDataObject.class.getName());
        b.appendALoad(0);
        b.appendILoad(1);
        b.appendPutField(org.apache.bcel.generic.Type.INT, "m_type", className);
        b.append(InstructionConstants.RETURN);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, new org.apache.bcel.generic.Type[] {org.apache.bcel.generic.Type.INT},
                                     null, "<init>", className, il, cgh.m_cpg);
        helper.addMethodToClass(mg, cgh);
        if (m_constructors.length == 1)
            generateFieldsConstructor(helper, cgh, m_constructors[0]);
        helper.completeClassGeneration(cgh);
    }

    /**
     * The constructor of a one-constructor type that takes all the fields (ParallelForEach
     * builds its result with it), unless its signature is that of the index constructor.
     */
    private void generateFieldsConstructor(BCELCodeGenerationHelper helper, ClassGenerationHelper cgh, Constructor c) {
        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[c.m_parameters.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = fieldType(c, i).getImplementationType(helper);
        }
        if (types.length == 1 && types[0] == org.apache.bcel.generic.Type.INT) {
            return;
        }
        String className = cgh.getClassName();
        InstructionList il = new InstructionList();
        InstructionListBuilder b = new InstructionListBuilder(helper, il, cgh);
        b.appendALoad(0);
        b.appendConstant(c.getIndex());
        b.appendInvokeConstructor(className, org.apache.bcel.generic.Type.INT);
        int slot = 1;
        for (int i = 0; i < types.length; i++) {
            b.appendALoad(0);
            b.appendLoad(types[i], slot);
            b.appendPutField(c, i, helper);
            slot += types[i].getSize();
        }
        b.append(InstructionConstants.RETURN);
        helper.addMethodToClass(new MethodGen(Const.ACC_PUBLIC, org.apache.bcel.generic.Type.VOID, types, null, "<init>", className, il, cgh.m_cpg), cgh);
    }

    /**
     * A new value made by the constructor from the arguments; returns the variable holding it.
     */
    public String generateConstructorConstructionCode(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, Constructor constructor,
                                                      Instruction[] arguments, NamedType type) {
        String[] values = new String[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            values[i] = tracker.generateConventionally(arguments[i], helper);
        }
        String name = getImplementationName(helper);
        String result = helper.generateNewLocalVariableName();
        helper.append(helper.m_finalKeyword + " " + name + (helper.isTargetJava() ? " " : " *") + result + " = new " + name + "("
                      + constructor.getIndex() + ");\n");
        for (int i = 0; i < values.length; i++) {
            helper.append(result + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper) + " = " + values[i] + ";\n");
        }
        return result;
    }

    /**
     * Leaves a new value made by the constructor from the arguments on the stack.
     */
    public void generateConstructorConstructionCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, Constructor constructor,
                                                    Instruction[] arguments, NamedType type, InstructionListBuilder builder) {
        String className = getImplementationName(helper);
        builder.appendNew(className);
        builder.appendDUP();
        builder.appendConstant(constructor.getIndex());
        builder.appendInvokeConstructor(className, org.apache.bcel.generic.Type.INT);
        for (int i = 0; i < arguments.length; i++) {
            builder.appendDUP();
            tracker.generateConventionally(arguments[i], helper, null, builder);
            builder.appendPutField(constructor, i, helper);
        }
    }

    /**
     * The expression of the index of the constructor that made the value in the variable.
     */
    public String generateConstructorTypeDeconstructionCode(DataFlowCodeGenerationHelper helper, String value) {
        return value + helper.m_dot + "m_type";
    }

    /**
     * Replaces the value on the stack by the index of the constructor that made it.
     */
    public void generateConstructorTypeDeconstructionCode(BCELCodeGenerationHelper helper, InstructionListBuilder builder) {
        builder.appendGetField(getImplementationName(helper), "m_type", org.apache.bcel.generic.Type.INT);
    }

    /**
     * A branch of the tracker in which the bindings stand for the fields of the value in the
     * variable, made by the constructor. A field in streamMember (a stream being appended to
     * elsewhere) is read the same way.
     */
    public CodeGenerationTracker generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper, String value, CodeGenerationTracker tracker,
                                                                       Binding[] bindings, Constructor constructor, Instruction matched,
                                                                       Binding streamMember) {
        CodeGenerationTracker branch = tracker.cloneBranch();
        for (int i = 0; i < bindings.length; i++) {
            branch.registerExtantBinding(bindings[i], value + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper));
        }
        return branch;
    }

    /**
     * Declares the variables named in names with the fields of the value in the variable.
     */
    public void generateConstructorDeconstructionCode(DataFlowCodeGenerationHelper helper, String value, CodeGenerationTracker tracker,
                                                      String[] names, Constructor constructor) {
        for (int i = 0; i < names.length; i++) {
            helper.appendAssignment(names[i], fieldType(constructor, i).resolveTypeAsMuchAsPossible(tracker.m_typeEnvironment, new java.util.HashSet()),
                                    value + helper.m_dot + constructor.getConstructorQualifiedFieldName(i, helper), tracker);
        }
    }

    /**
     * A branch of the tracker in which the bindings stand for the fields of the value in the
     * register, made by the constructor: each is read from the value where it is used.
     */
    public CodeGenerationTracker generateConstructorDeconstructionCode(BCELCodeGenerationHelper helper, int register, CodeGenerationTracker tracker,
                                                                       Binding[] bindings, Constructor constructor, Instruction matched,
                                                                       Binding streamMember, InstructionListBuilder builder) {
        CodeGenerationTracker branch = tracker.cloneBranch();
        for (int i = 0; i < bindings.length; i++) {
            InstructionList il = new InstructionList();
            InstructionListBuilder read = new InstructionListBuilder(helper, il, builder.getClassGenerationHelper());
            read.appendALoad(register);
            read.appendGetField(constructor, i, helper);
            branch.registerBinding(bindings[i], new LazyAdditionGenerationState(bindings[i], il,
                    fieldType(constructor, i).getImplementationType(helper)));
        }
        return branch;
    }
}
