package com.ibm.xylem;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A Xylem type. The defaults here treat a type as a node with child types
 * (getChildTypeCount / getChildType / setChildType): resolving, replacing, duplicating and
 * comparing go through the children of a copy made by clone().
 */
public abstract class Type implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** A function over types, for map. */
    public interface Mapping {
        Type apply(Type t);
    }

    /** Applies the mapping to each type; a new array. */
    public static Type[] map(Mapping mapping, Type[] types) {
        if (types == null) {
            return null;
        }
        Type[] result = new Type[types.length];
        for (int i = 0; i < types.length; i++) {
            result[i] = mapping.apply(types[i]);
        }
        return result;
    }

    /** The Xylem text of this type. */
    public abstract String toString();

    /** The Xylem text of this type as printed in programs (read back by the parser). */
    public String prettyPrint() {
        return toString();
    }

    public void toString(PrettyPrinter printer, int level) {
        printer.print(prettyPrint());
    }

    // ------------------------------------------------------------------ structure

    public int getChildTypeCount() {
        return 0;
    }

    public Type getChildType(int index) {
        return null;
    }

    public void setChildType(int index, Type type) {
    }

    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** A copy of this node sharing the children (this itself for a leaf). */
    protected Type copy() {
        if (getChildTypeCount() == 0) {
            return this;
        }
        try {
            return (Type)clone();
        } catch (CloneNotSupportedException e) {
            throw new XylemError("ERR_SYSTEM", "cannot clone " + this);
        }
    }

    /** This type with everything bound in the environment filled in, or null if something is unbound. */
    public Type resolveType(TypeEnvironment env) {
        Type result = copy();
        for (int i = 0; i < getChildTypeCount(); i++) {
            Type child = getChildType(i).resolveType(env);
            if (child == null) {
                return null;
            }
            result.setChildType(i, child);
        }
        return result;
    }

    /** Like resolveType, leaving unbound type variables in place. */
    public Type resolveTypeAsMuchAsPossible(TypeEnvironment env, Set boundTypeVariables) {
        Type result = copy();
        for (int i = 0; i < getChildTypeCount(); i++) {
            result.setChildType(i, getChildType(i).resolveTypeAsMuchAsPossible(env, boundTypeVariables));
        }
        return result;
    }

    /** This type with the types that are keys of the map replaced by their values. */
    public Type replaceType(Map replacements) {
        Type replacement = (Type)replacements.get(this);
        if (replacement != null) {
            return replacement;
        }
        Type result = copy();
        for (int i = 0; i < getChildTypeCount(); i++) {
            result.setChildType(i, getChildType(i).replaceType(replacements));
        }
        return result;
    }

    /** A copy with fresh type variables; the map records the copies made so far. */
    public Type duplicateType(Map duplicatedTypes) {
        Type duplicate = (Type)duplicatedTypes.get(this);
        if (duplicate != null) {
            return duplicate;
        }
        Type result = copy();
        for (int i = 0; i < getChildTypeCount(); i++) {
            result.setChildType(i, getChildType(i).duplicateType(duplicatedTypes));
        }
        return result;
    }

    /** This type with the type aliases of the module replaced by what they stand for. */
    public Type expandTypeAliases(Module module) {
        Type result = copy();
        for (int i = 0; i < getChildTypeCount(); i++) {
            result.setChildType(i, getChildType(i).expandTypeAliases(module));
        }
        return result;
    }

    /** True when no type variable is left in this type. */
    public boolean isFullySpecified() {
        for (int i = 0; i < getChildTypeCount(); i++) {
            if (!getChildType(i).isFullySpecified()) {
                return false;
            }
        }
        return true;
    }

    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Type o = (Type)other;
        if (o.getChildTypeCount() != getChildTypeCount()) {
            return false;
        }
        for (int i = 0; i < getChildTypeCount(); i++) {
            if (!getChildType(i).equals(o.getChildType(i))) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = getClass().getName().hashCode();
        for (int i = 0; i < getChildTypeCount(); i++) {
            h = 31 * h + getChildType(i).hashCode();
        }
        return h;
    }

    /**
     * The form unification compares: by default the type itself (a named type gives its
     * definition where it has one).
     */
    public Type unifiableForm(TypeEnvironment env) {
        return this;
    }

    /** For unification: true when the other type of the same class has the same head (name, tag). */
    public boolean sameConstructor(Type other) {
        return true;
    }

    /** The stream of this type. */
    public StreamType getStreamType() {
        return new StreamType(this);
    }

    // ------------------------------------------------------------------ code generation

    /** The Java class that represents values of this type. */
    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(Object.class);
    }

    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
        return new ObjectType(getImplementationName(helper));
    }

    /** The name of the implementation class in generated byte code. */
    public String getImplementationName(BCELCodeGenerationHelper helper) {
        return getJavaType().getName();
    }

    /** The name of the implementation type in generated source. */
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        return getJavaType().getName();
    }

    /** A source expression for the default value of this type. */
    public String getDefaultValue() {
        return "null";
    }

    /** A source expression for the null value of this type. */
    public String generateNullValue(DataFlowCodeGenerationHelper helper) {
        return "null";
    }

    /** Appends a parameter value to a generated argument list. */
    public void generateParam(StringBuffer params, DataFlowCodeGenerationHelper helper, String value, Module module) {
        params.append(value);
    }

    /** Declares a variable of this type that will hold a result, initialized to the default. */
    public void appendHolderVariableDeclaration(DataFlowCodeGenerationHelper helper, String name, boolean isMember,
                                               Binding binding, CodeGenerationTracker tracker) {
        helper.append(getImplementationName(helper) + " " + name + " = " + getDefaultValue() + ";\n");
    }

    /** Declares a final variable of this type, assigned once later. */
    public void appendFinalHolderVariableDeclaration(DataFlowCodeGenerationHelper helper, String name, boolean isMember,
                                                    Binding binding, CodeGenerationTracker tracker) {
        helper.append(helper.m_finalKeyword + " " + getImplementationName(helper) + " " + name + ";\n");
    }

    /** Assigns value to a variable declared by appendHolderVariableDeclaration. */
    public void appendHolderVariableAssignment(DataFlowCodeGenerationHelper helper, String name, String value,
                                              boolean isMember, Binding binding, CodeGenerationTracker tracker) {
        helper.append(name + " = " + value + ";\n");
    }
}
