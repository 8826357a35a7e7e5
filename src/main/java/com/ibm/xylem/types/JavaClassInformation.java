package com.ibm.xylem.types;

import com.ibm.xylem.IObjectFilePersistence;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.WriteObjectFileHelper;

import java.util.Collection;
import java.util.Iterator;

/**
 * An object that contains Java class information: base class names,
 * constructors, methods, static methods and fields.
 */
public final class JavaClassInformation
{

    /**
     * If "true", the class is an interface.
     */
    protected boolean m_isInterface = false;


    /**
     * The JavaClass's base class names.
     */
    protected java.util.HashSet m_baseClassNames = new java.util.HashSet();

    /**
     * Contains all the methods declared in this class keyed by name.
     */
    protected java.util.HashMap m_methods = new java.util.HashMap();

    /**
     * Contains all the fields declared in this class keyed by name.
     */
    protected java.util.HashMap m_fields = new java.util.HashMap();

    /**
     * Contains all the static methods declared in this class keyed by name.
     */
    protected java.util.HashMap m_staticMethods = new java.util.HashMap();

    /**
     * All of the constructors that are defined for this class.
     */
    protected java.util.ArrayList m_constructors = new java.util.ArrayList();

    /**
     * Note whether this is an interface.
     */
    public void setInterface(final boolean isInterface)
    {
        m_isInterface = isInterface;
    }

    /**
     * Return "true" if this class represents a Java interface.
     */
    public boolean isInterface()
    {
        return m_isInterface;
    }

    /**
     * Return a Collection of the methods with the given name.
     */
    public Collection getMethods(final String methodName)
    {
        // Returns null, not an empty collection, when no method has this name. Otherwise it
        // returns the live list.
        return ((Collection) m_methods.get(methodName));
    }

    /**
     * Return a Collection of the static methods with the given name.
     */
    public Collection getStaticMethods(final String methodName)
    {
        // Returns null when no static method has this name.
        return ((Collection) m_staticMethods.get(methodName));
    }

    /**
     * Return the field with the given name.
     */
    public Field getField(final String fieldName)
    {
        // Returns null when no field has this name.
        return ((Field) m_fields.get(fieldName));
    }

    /**
     * Read this instance from the passed-in ObjectHelper.
     */
    public void read(final ReadObjectFileHelper oh)
      throws Exception
    {

        // The read order must match write exactly: interface flag, base names, constructors,
        // instance methods, static methods, fields.
        m_isInterface = oh.readBoolean();
        int count = oh.readInt();
        for (int ii = 0; ii < count; ++ii) {
            m_baseClassNames.add(oh.readString());
        }

        // Constructors are a flat list preceded by one count.
        count = oh.readInt();
        for (int ii = 0; ii < count; ++ii) {
            final Method method = new Method();
            method.read(oh);
            addConstructor(method);
        }
        // Methods come as a count of name groups, each with its own count. The grouping on disk is
        // not relied on, because addMethod regroups by each method's name.
        count = oh.readInt();
        for (int ii = 0; ii < count; ++ii) {
            final int count2 = oh.readInt();
            for (int jj = 0; jj < count2; ++jj) {
                final Method method = new Method();
                method.read(oh);
                addMethod(method);
            }
        }
        // Static methods use the same two-level layout as instance methods.
        count = oh.readInt();
        for (int ii = 0; ii < count; ++ii) {
            final int count2 = oh.readInt();
            for (int jj = 0; jj < count2; ++jj) {
                final Method method = new Method();
                method.read(oh);
                addStaticMethod(method);
            }
        }
        // A field whose name repeats replaces the earlier one through addField.
        count = oh.readInt();
        for (int ii = 0; ii < count; ++ii) {
            final Field field = new Field();
            field.read(oh);
            addField(field);
        }
    }

    /**
     * Write this instance to the passed-in ObjectHelper.
     */
    public void write(final WriteObjectFileHelper oh)
      throws java.io.IOException
    {

        // Mirror of read. Any change to order or count framing here must be made in read too.
        oh.writeBoolean(m_isInterface);
        oh.writeInt(m_baseClassNames.size());
        // HashSet and HashMap iteration order is unspecified, so names, groups and fields may be
        // written in a different order from insertion. Only the constructor list keeps its order.
        for (Iterator i = m_baseClassNames.iterator(); i.hasNext();) {
            oh.writeString((String) i.next());
        }

        oh.writeInt(m_constructors.size());
        for (Iterator i = m_constructors.iterator(); i.hasNext();) {
            ((Method) i.next()).write(oh);
        }

        // One count of name groups, then per group its size and methods. For example, two
        // overloads of one name write 1, 2, method, method.
        oh.writeInt(m_methods.size());
        for (Iterator i = m_methods.values().iterator(); i.hasNext();) {
            java.util.ArrayList methods = (java.util.ArrayList) i.next();
            oh.writeInt(methods.size());
            for (Iterator j = methods.iterator(); j.hasNext();) {
                ((Method) j.next()).write(oh);
            }
        }

        oh.writeInt(m_staticMethods.size());
        for (Iterator i = m_staticMethods.values().iterator(); i.hasNext();) {
            java.util.ArrayList methods = (java.util.ArrayList) i.next();
            oh.writeInt(methods.size());
            for (Iterator j = methods.iterator(); j.hasNext();) {
                ((Method) j.next()).write(oh);
            }
        }

        oh.writeInt(m_fields.size());
        for (Iterator i = m_fields.values().iterator(); i.hasNext();) {
            ((Field) i.next()).write(oh);
        }
    }

    /**
     * Adds a method description to this classes information.
     */
    public void addMethod(final Method method)
    {
        // Methods are grouped by name, so overloads share one list in insertion order.
        java.util.ArrayList methods = (java.util.ArrayList) m_methods.get(method
            .getName());
        if (null == methods) {
            m_methods.put(method.getName(), methods = new java.util.ArrayList());
        }
        methods.add(method);
    }

    /**
     * Adds a constructor description to this classes information.
     */
    public void addConstructor(final Method method)
    {
        // Constructors are kept in insertion order and never merged, so duplicates remain.
        m_constructors.add(method);
    }

    /**
     * Adds a field description to this classes information.
     */
    public void addField(final Field field)
    {
        // A later field with the same name replaces the earlier one.
        m_fields.put(field.getName(), field);
    }

    /**
     * Adds a static method description to this classes information.
     */
    public void addStaticMethod(final Method method)
    {
        java.util.ArrayList methods = (java.util.ArrayList) m_staticMethods
            .get(method.getName());
        if (null == methods) {
            m_staticMethods.put(method.getName(),
                                methods = new java.util.ArrayList());
        }
        methods.add(method);
    }

    /**
     * Add a base class name to this class.
     */
    public void addBaseClassName(final String baseClassName)
    {
        // A base name already present is kept only once.
        m_baseClassNames.add(baseClassName);
    }

    /**
     * Get the classnames of my base classes.
     */
    public java.util.Set getBaseClassNames()
    {
        // Returns the live set, so changes made by the caller alter this object.
        return m_baseClassNames;
    }

    /**
     * Describes a field in a class.
     */
    public static class Field implements IObjectFilePersistence
    {

        protected String m_name;
        protected Type m_returnType;
        protected Object m_constantObject;

        public Field()
        {
        }

        public Field(
            final String name,
            final Type returnType,
            final Object constantObject
        )
        {
            m_name = name;
            m_returnType = returnType;
            m_constantObject = constantObject;
        }

        public String getName()
        {
            return m_name;
        }

        public Type getType()
        {
            return m_returnType;
        }

        public boolean isConstant()
        {
            // A field counts as constant exactly when it carries a non-null constant value.
            return null != m_constantObject;
        }

        public Integer getIntegerObject()
        {
            // Constants that are not Integer give null here even though isConstant is true.
            if (m_constantObject instanceof Integer) {
                return (Integer) m_constantObject;
            } else {
                return null;
            }
        }

        /**
         * Write to an ObjectFile.
         */
        public void write(final WriteObjectFileHelper oh)
          throws java.io.IOException
        {
            // Field order is name, type, constant, and read must follow the same order.
            oh.writeString(m_name);
            oh.writeType(m_returnType);
            oh.writeObject(m_constantObject);
        }

        /**
         * Read from an ObjectFile.
         */
        public void read(final ReadObjectFileHelper oh)
          throws Exception
        {
            m_name = oh.readString();
            m_returnType = oh.readType();
            m_constantObject = oh.readObject();
        }
    }

    /**
     * Describes a particular Java method.
     */
    public static class Method implements IObjectFilePersistence
    {

        protected String m_name;
        protected Type[] m_parameterTypes;
        protected Type m_returnType;

        public Method()
        {
        }

        public Method(
            final String name,
            final Type[] parameterTypes,
            final Type returnType
        )
        {
            m_name = name;
            m_parameterTypes = parameterTypes;
            m_returnType = returnType;
        }

        public String getName()
        {
            return m_name;
        }

        public Type getReturnType()
        {
            return m_returnType;
        }

        public Type[] getParameterTypes()
        {
            return m_parameterTypes;
        }

        /**
         * Write to an ObjectFile.
         */
        public void write(final WriteObjectFileHelper oh)
          throws java.io.IOException
        {
            // Field order is name, parameter types, return type, and read must follow the same
            // order.
            oh.writeString(m_name);
            oh.writeTypes(m_parameterTypes);
            oh.writeType(m_returnType);
        }

        /**
         * Read from an ObjectFile.
         */
        public void read(final ReadObjectFileHelper oh)
          throws Exception
        {
            m_name = oh.readString();
            m_parameterTypes = oh.readTypes();
            m_returnType = oh.readType();
        }

    }
}
