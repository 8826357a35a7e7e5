/*
 * Describes function types as an array of parameter types, a return type and a purity flag. The
 * child accessors expose the parameters first and the return type last, so generic type walks can
 * read and replace every part by index. For generated code, each signature maps to a helper class
 * named from the hash of its printed form, with purity stripped. Asking for that name also asks
 * the helper to generate the class. In the interpreter a function value is a Closure.
 */
package com.ibm.xylem.types;

import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.interpreter.Closure;

/**
 * (-> T1 ... Tn R): a function value taking T1..Tn and returning R; (->! ...) when impure.
 */
public class LambdaType extends Type {
    private static final long serialVersionUID = 1L;

    protected Type[] m_elementTypes;

    protected Type m_returnType;

    protected boolean m_isPure;

    /**
     * The array is kept, not copied, so later setChildType calls also write into the caller's
     * array.
     */
    public LambdaType(Type[] elementTypes, Type returnType, boolean isPure) {
        m_elementTypes = elementTypes;
        m_returnType = returnType;
        m_isPure = isPure;
    }

    /** The parameter types. */
    public Type[] getElementTypes() {
        return m_elementTypes;
    }

    public Type getReturnType() {
        return m_returnType;
    }

    public void setReturnType(Type returnType) {
        m_returnType = returnType;
    }

    public boolean isPure() {
        return m_isPure;
    }

    /**
     * There is one child per parameter plus one for the return type; for example (-> A B R) has a
     * count of 3.
     */
    public int getChildTypeCount() {
        return m_elementTypes.length + 1;
    }

    public Type getChildType(int index) {
        // Any index at or past the parameter count selects the return type; with two parameters,
        // index 2 (or 5) gives the return type.
        return index < m_elementTypes.length ? m_elementTypes[index] : m_returnType;
    }

    public void setChildType(int index, Type type) {
        if (index < m_elementTypes.length) {
            m_elementTypes[index] = type;
        } else {
            m_returnType = type;
        }
    }

    /**
     * The parameter array is copied so that setChildType on the clone leaves the original alone.
     * The return type is a plain field, so the shallow clone already holds its own reference to
     * it.
     */
    protected Object clone() throws CloneNotSupportedException {
        LambdaType t = (LambdaType)super.clone();
        t.m_elementTypes = java.util.Arrays.copyOf(m_elementTypes, m_elementTypes.length, Type[].class);
        return t;
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(Closure.class);
    }

    /** The hex of the text of the type (purity left out), naming its generated class. */
    private String hex() {
        // Purity is removed from the text before hashing, so (->! A R) and (-> A R) get the same
        // class name.
        return Integer.toHexString(prettyPrint().replace("->!", "->").hashCode());
    }

    /** Generated code represents a function value by an object of a class per lambda type. */
    public String getImplementationName(BCELCodeGenerationHelper helper) {
        // The name is the outer class name plus $lambda_ and the hex, making it a nested class of
        // the generated class. Each call also files a generation request with the helper.
        String name = helper.getClassName() + "$lambda_" + hex();
        helper.requestLambdaTypeGeneration(name, this);
        return name;
    }

    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
        // The data-flow name has no outer-class prefix: it is Lambda_ followed by the same hex.
        String name = "Lambda_" + hex();
        helper.requestLambdaTypeGeneration(name, this);
        return name;
    }

    public String toString() {
        // Pure lambdas open with (-> and impure ones with (->!; for example, parameters A and B
        // returning R print as (-> A B R).
        StringBuffer sb = new StringBuffer(m_isPure ? "(->" : "(->!");
        for (int i = 0; i < m_elementTypes.length; i++) {
            sb.append(' ').append(m_elementTypes[i].prettyPrint());
        }
        return sb.append(' ').append(m_returnType.prettyPrint()).append(')').toString();
    }
}
