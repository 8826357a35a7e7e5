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
        m_namedType = new NamedType(name, typeParameters);
    }

    public TypeVariable[] getTypeParameters() {
        return m_typeParameters;
    }

    /**
     * The monomorphic data type for the type arguments: Name$args, with constructors Cons$args
     * whose fields have the parameters replaced; made once and added to the module.
     */
    public AbstractDataType applyADT(com.ibm.xylem.Module module, Type[] arguments) {
        String suffix = "$" + mangle(arguments);
        if (module != null) {
            CompoundType existing = module.lookupCompoundType(m_name + suffix);
            if (existing instanceof AbstractDataType) {
                return (AbstractDataType)existing;
            }
        }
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
            constructors[i] = new Constructor(m_constructors[i].getName() + suffix, newFields);
        }
        AbstractDataType adt = new AbstractDataType(m_name + suffix, constructors);
        if (module != null) {
            // added before its fields are made monomorphic, which may refer to it again
            module.addAbstractDataType(adt);
            for (int i = 0; i < constructors.length; i++) {
                Binding[] fields = constructors[i].m_parameters;
                for (int j = 0; j < fields.length; j++) {
                    fields[j].setType(monomorphic(fields[j].getBindingType(), module));
                }
            }
        }
        return adt;
    }

    /** The type with the instances of generic data types replaced by the monomorphic data types. */
    private static Type monomorphic(Type type, com.ibm.xylem.Module module) {
        if (type.getChildTypeCount() == 0) {
            return type;
        }
        type = type.replaceType(new HashMap()); // a copy
        for (int i = 0; i < type.getChildTypeCount(); i++) {
            type.setChildType(i, monomorphic(type.getChildType(i), module));
        }
        if (type instanceof NamedType && module.getGenericADT(((NamedType)type).getName()) != null) {
            return ((NamedType)type).resolveNameToADT(module).getNamedType();
        }
        return type;
    }

    /** The types as a name part: their text with the characters a name cannot hold made '_', joined by '$'. */
    public static String mangle(Type[] types) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < types.length; i++) {
            if (i > 0) {
                sb.append('$');
            }
            String text = types[i].prettyPrint();
            for (int j = 0; j < text.length(); j++) {
                char c = text.charAt(j);
                sb.append(Character.isJavaIdentifierPart(c) ? c : '_');
            }
        }
        return sb.toString();
    }
}
