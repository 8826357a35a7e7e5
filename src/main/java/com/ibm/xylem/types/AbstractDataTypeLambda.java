package com.ibm.xylem.types;

import com.ibm.xylem.Binding;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;

import java.util.HashMap;

/**
 * A data type with type parameters: (datatype (Name ?a ...) (Cons field@?a ...) ...).
 */
public class AbstractDataTypeLambda extends AbstractDataType {
    private static final long serialVersionUID = 1L;

    protected TypeVariable[] m_typeParameters;

    public AbstractDataTypeLambda(String name, TypeVariable[] typeParameters, Constructor[] constructors) {
        super(name, constructors);
        m_typeParameters = typeParameters;
        m_namedType = new NamedType(name, (Type[])typeParameters.clone());
    }

    public TypeVariable[] getTypeParameters() {
        return m_typeParameters;
    }

    /** The data type for the given type arguments: the fields with the parameters replaced. */
    public AbstractDataType applyADT(com.ibm.xylem.Module module, Type[] arguments) {
        HashMap replacements = new HashMap();
        for (int i = 0; i < m_typeParameters.length; i++) {
            replacements.put(m_typeParameters[i], arguments[i]);
        }
        Constructor[] constructors = new Constructor[m_constructors.length];
        for (int i = 0; i < constructors.length; i++) {
            Binding[] fields = m_constructors[i].m_parameters;
            Binding[] newFields = new Binding[fields.length];
            for (int j = 0; j < fields.length; j++) {
                newFields[j] = new Binding(fields[j].getName(), fields[j].getBindingType().replaceType(replacements));
            }
            constructors[i] = new Constructor(m_constructors[i].getName(), newFields);
        }
        AbstractDataType adt = new AbstractDataType(m_name, constructors);
        adt.m_namedType = new NamedType(m_name, (Type[])arguments.clone());
        return adt;
    }
}
