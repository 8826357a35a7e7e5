/*
 * Keeps type definitions in maps keyed by name. One map, m_compoundTypes, answers lookups for both
 * data types and classes, and another holds the constructors of plain and generic data types
 * alike. The add methods keep these maps in step, and clearADTs removes what addAbstractDataType
 * entered. m_adtDefinitions records the order in which data types were first added, and both the
 * iterator and writeTypes follow it. writeTypes and readTypes share one fixed order (a count and
 * that many data types, then classes, generic data types and type lambdas), and readTypes rebuilds
 * the maps through the same add methods.
 */
package com.ibm.xylem;

import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.ClassType;
import com.ibm.xylem.types.CompoundType;
import com.ibm.xylem.types.TypeLambda;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The type tables of a module or a module signature: data types (with their constructors),
 * classes, generic data types, type aliases and type lambdas, by name.
 */
public abstract class AbstractTypeStore implements ITypeStore, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * An empty name; matchesName accepts an empty argument in any case.
     */
    protected String m_name = "";

    /** The names of the data types, in the order they were added. */
    protected ArrayList m_adtDefinitions = new ArrayList();

    /**
     * Data types by name; these are the names listed in m_adtDefinitions.
     */
    protected HashMap m_adts = new HashMap();

    protected HashMap m_classes = new HashMap();

    /** Data types and classes by name. */
    protected HashMap m_compoundTypes = new HashMap();

    /** Constructors of the data types by name. */
    protected HashMap m_constructors = new HashMap();

    /**
     * Generic data types as AbstractDataTypeLambda objects, found through getGenericADT rather
     * than lookupCompoundType.
     */
    protected HashMap m_genericADTs = new HashMap();

    /**
     * A LinkedHashMap, so the alias names and values come back in the order they were added.
     */
    protected HashMap m_typeAliases = new LinkedHashMap();

    protected HashMap m_typeLambdas = new HashMap();

    public String getName() {
        return m_name;
    }

    public void setName(String name) {
        m_name = name;
    }

    /** True when the name is null, empty or this store's name. */
    public boolean matchesName(String name) {
        // For example, with the name M, matchesName("") and matchesName("M") are true and
        // matchesName("N") is false.
        return name == null || name.length() == 0 || name.equals(m_name);
    }

    public void addAbstractDataType(AbstractDataType adt) {
        // Adding a name again replaces the maps' entries but keeps its first place in the order
        // list, with no duplicate.
        if (!m_adts.containsKey(adt.getName())) {
            m_adtDefinitions.add(adt.getName());
        }
        m_adts.put(adt.getName(), adt);
        m_compoundTypes.put(adt.getName(), adt);
        // Constructor names share one map, so a constructor with a name already present replaces
        // the earlier one.
        for (int i = 0; i < adt.m_constructors.length; i++) {
            m_constructors.put(adt.m_constructors[i].getName(), adt.m_constructors[i]);
        }
    }

    public void addClass(ClassType classType) {
        // A class with the name of a data type replaces that type in m_compoundTypes.
        m_classes.put(classType.getName(), classType);
        m_compoundTypes.put(classType.getName(), classType);
    }

    public void addGenericAbstractDataType(String name, TypeVariable[] typeParameters,
                                           AbstractDataType.Constructor[] constructors) {
        AbstractDataTypeLambda lambda = new AbstractDataTypeLambda(name, typeParameters, constructors);
        m_genericADTs.put(name, lambda);
        // These constructors go into the same map as those of plain data types, so getConstructor
        // finds both.
        for (int i = 0; i < constructors.length; i++) {
            m_constructors.put(constructors[i].getName(), constructors[i]);
        }
    }

    public void addTypeAlias(String name, Type type) {
        m_typeAliases.put(name, type);
    }

    public void addTypeLambda(String name, TypeLambda typeLambda) {
        m_typeLambdas.put(name, typeLambda);
    }

    /** Forgets the (non-generic) data types and their constructors. */
    public void clearADTs() {
        // Runs before m_adts is cleared, because the names of the types and constructors to remove
        // come from it; classes and generic data types stay.
        for (Iterator i = m_adts.values().iterator(); i.hasNext();) {
            AbstractDataType adt = (AbstractDataType)i.next();
            m_compoundTypes.remove(adt.getName());
            for (int j = 0; j < adt.m_constructors.length; j++) {
                m_constructors.remove(adt.m_constructors[j].getName());
            }
        }
        m_adts.clear();
        m_adtDefinitions.clear();
    }

    /** The data types in the order they were added. */
    public Iterator getAbstractDataTypesIterator() {
        // Looks each recorded name up in m_adts and returns an iterator over this fresh list.
        ArrayList list = new ArrayList();
        for (Iterator i = m_adtDefinitions.iterator(); i.hasNext();) {
            list.add(m_adts.get(i.next()));
        }
        return list.iterator();
    }

    public AbstractDataType.Constructor getConstructor(String name) {
        return (AbstractDataType.Constructor)m_constructors.get(name);
    }

    public AbstractDataTypeLambda getGenericADT(String name) {
        return (AbstractDataTypeLambda)m_genericADTs.get(name);
    }

    public AbstractDataType instantiateGenericADT(AbstractDataTypeLambda lambda, Type[] parameters) {
        // A null lambda gives null; a Module passes itself to applyADT, any other store passes
        // null.
        return lambda == null ? null : lambda.applyADT(this instanceof Module ? (Module)this : null, parameters);
    }

    public CompoundType lookupCompoundType(String name) {
        return (CompoundType)m_compoundTypes.get(name);
    }

    public Type lookupTypeAlias(String name) {
        return (Type)m_typeAliases.get(name);
    }

    public TypeLambda lookupTypeLambda(String name) {
        return (TypeLambda)m_typeLambdas.get(name);
    }

    public Collection getTypeAliasNames() {
        // The key set is a view of the map, so it shows aliases added later.
        return m_typeAliases.keySet();
    }

    public Collection getTypeAliases() {
        return m_typeAliases.values();
    }

    /** Writes the data types, classes, generic data types and type lambdas. */
    public void writeTypes(Module module, WriteObjectFileHelper helper) throws IOException {
        // Writing the count first tells readTypes how many data type objects follow.
        helper.writeInt(m_adtDefinitions.size());
        for (Iterator i = getAbstractDataTypesIterator(); i.hasNext();) {
            helper.writeObject(i.next());
        }
        // Copied into an ArrayList, which is the type readTypes casts the object to.
        helper.writeObject(new ArrayList(m_classes.values()));
        helper.writeObject(new ArrayList(m_genericADTs.values()));
        // Copied into a HashMap, which readTypes casts to and merges with putAll.
        helper.writeObject(new HashMap(m_typeLambdas));
    }

    public void readTypes(Module module, ReadObjectFileHelper helper) throws Exception {
        // Reads must follow the exact order of writeTypes, or the casts below fail.
        int n = helper.readInt();
        for (int i = 0; i < n; i++) {
            // Going through addAbstractDataType rebuilds the order list, m_compoundTypes and the
            // constructors, not only m_adts.
            addAbstractDataType((AbstractDataType)helper.readObject());
        }
        for (Iterator i = ((ArrayList)helper.readObject()).iterator(); i.hasNext();) {
            addClass((ClassType)i.next());
        }
        for (Iterator i = ((ArrayList)helper.readObject()).iterator(); i.hasNext();) {
            AbstractDataTypeLambda lambda = (AbstractDataTypeLambda)i.next();
            // A new lambda is built from the read lambda's name, parameters and constructors,
            // which also registers its constructors.
            addGenericAbstractDataType(lambda.getName(), lambda.getTypeParameters(), lambda.m_constructors);
        }
        // Merges into the existing type lambdas, and a read lambda replaces any lambda with the
        // same name.
        m_typeLambdas.putAll((HashMap)helper.readObject());
    }
}
