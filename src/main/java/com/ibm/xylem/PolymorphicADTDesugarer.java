/*
 * Each function's types are converted in a fixed order: nested modules first, then its parameter
 * types, return type, signature types and finally its body. Converting the body works bottom-up
 * over the instruction tree. m_module and the two environments are set for the function being
 * converted. convertType and resolveType read them, and they are also handed to instruction
 * methods as this, so they only make sense during desugar. Tuple data types are always added to
 * and looked up in m_program, so one made for a nested module is reused everywhere.
 */
package com.ibm.xylem;

import com.ibm.xylem.instructions.ConstructorInstantiationInstruction;
import com.ibm.xylem.instructions.MatchInstruction;
import com.ibm.xylem.instructions.ParallelForEachInstruction;
import com.ibm.xylem.instructions.TupleInstruction;
import com.ibm.xylem.instructions.TupleMatchInstruction;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.AbstractDataTypeLambda;
import com.ibm.xylem.types.CompoundType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.TupleType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Removes what code generation cannot take from a reduced, type-checked program: tuple types
 * become data types of one constructor (tuple becomes construct, tuple-match becomes match), and
 * instances of generic data types become monomorphic data types. Types of parameters, signatures,
 * bindings and instructions are converted alike; the program is then type-checked again.
 */
public class PolymorphicADTDesugarer {
    /**
     * The root module: tuple data types are registered here and tuple matches resolve their named
     * types here.
     */
    private final Module m_program;

    /**
     * Generic data type instances are resolved against this module, the one whose functions are
     * being converted.
     */
    private Module m_module;

    /**
     * Set for each function before any of its types or instructions are converted; null before the
     * first function.
     */
    private TypeEnvironment m_typeEnvironment;

    private BindingEnvironment m_bindingEnvironment;

    public PolymorphicADTDesugarer(Module program) {
        m_program = program;
    }

    public void desugar() throws TypeCheckException {
        desugar(m_program);
        // The cached types describe the code before conversion, so they are dropped and
        // recomputed; a TypeCheckException from the new check reaches the caller.
        m_program.clearTypeInformation();
        m_program.typeCheckReduced();
    }

    private void desugar(Module module) {
        for (Iterator i = module.getModules().iterator(); i.hasNext();) {
            desugar((Module)i.next());
        }
        // Set after the recursion, because converting a nested module overwrites it.
        m_module = module;
        // The loop walks a snapshot of the function list rather than the module's own list.
        ArrayList functions = new ArrayList(module.getFunctions());
        for (Iterator i = functions.iterator(); i.hasNext();) {
            Function function = (Function)i.next();
            m_typeEnvironment = function.getTypeEnvironment();
            m_bindingEnvironment = function.getBindingEnvironment();
            Binding[] parameters = function.getParameters();
            for (int j = 0; j < parameters.length; j++) {
                parameters[j].setType(convertType(parameters[j].getBindingType()));
            }
            function.setReturnType(convertType(function.getReturnType()));
            FunctionSignature signature = module.getFunctionSignature(function.getName());
            if (signature != null) {
                // The signature gets a new array from Type.map; the old array is not changed.
                signature.m_parameterTypes = Type.map(new Type.Mapping() {
                    public Type apply(Type t) {
                        return convertType(t);
                    }
                }, signature.m_parameterTypes);
                signature.m_returnType = convertType(signature.m_returnType);
            }
            function.setBody(desugar(function.getBody()));
        }
    }

    /**
     * Post-order: children are converted and replaced first, so a tuple's elements are already
     * converted when the tuple becomes a construct. The returned instruction takes the original's
     * place in its parent.
     */
    private Instruction desugar(Instruction instruction) {
        if (instruction instanceof ParallelForEachInstruction) {
            // its body is still a tuple here
            instruction = ((ParallelForEachInstruction)instruction).cloneAndRemoveTupleType(this);
        }
        for (int i = 0; i < instruction.getChildInstructionCount(); i++) {
            Instruction child = instruction.getChildInstruction(i);
            if (child != null) {
                instruction.setChildInstruction(i, desugar(child));
            }
            // The bindings a child introduces are converted after that child.
            IBinding[] bindings = instruction.getChildInstructionBindings(i);
            for (int j = 0; bindings != null && j < bindings.length; j++) {
                // Only Binding has setType; other binding kinds keep their types.
                if (bindings[j] instanceof Binding) {
                    ((Binding)bindings[j]).setType(convertType(bindings[j].getBindingType()));
                }
            }
        }
        for (int i = 0; i < instruction.getTypeParameterCount(); i++) {
            Type t = instruction.getTypeParameter(i);
            if (t != null) {
                instruction.setTypeParameter(i, convertType(t));
            }
        }
        if (instruction instanceof TupleInstruction) {
            Instruction[] elements = new Instruction[instruction.getChildInstructionCount()];
            for (int i = 0; i < elements.length; i++) {
                elements[i] = instruction.getChildInstruction(i);
            }
            // For a tuple of two elements this makes tuple$… with fields f0 and f1. Type parameter
            // 0 of the construct is set to that data type's named type.
            AbstractDataType.Constructor constructor = tupleConstructor((TupleType)resolveType(instruction));
            ConstructorInstantiationInstruction construct = new ConstructorInstantiationInstruction(constructor, elements);
            construct.setTypeParameter(0, constructor.getAbstractDataType().getNamedType());
            return construct;
        }
        if (instruction instanceof TupleMatchInstruction) {
            TupleMatchInstruction tm = (TupleMatchInstruction)instruction;
            Type matched = resolveType(tm.getToMatch());
            // the matched value may already have been converted from a tuple
            AbstractDataType.Constructor constructor = matched instanceof TupleType ? tupleConstructor((TupleType)matched)
                : ((NamedType)matched).resolveNameToADT(m_program).getConstructor(0);
            // One deconstruction case binds the tuple-match's variable names to the constructor's
            // fields in order; no default case.
            return new MatchInstruction(tm.getToMatch(), new MatchInstruction.Match[] {
                new MatchInstruction.DeconstructionMatch(constructor, tm.getVariableNames(), tm.getBody())}, null);
        }
        if (instruction instanceof ConstructorInstantiationInstruction) {
            ((ConstructorInstantiationInstruction)instruction).desugarADTLambdas(m_typeEnvironment, m_bindingEnvironment, this);
        } else if (instruction instanceof MatchInstruction) {
            ((MatchInstruction)instruction).desugarADTLambdas(m_typeEnvironment, m_bindingEnvironment, this);
        }
        return instruction;
    }

    /** The type of the instruction, resolved as far as known. */
    public Type resolveType(Instruction instruction) {
        // Uses the current function's environments; unbound type variables stay in the result.
        return instruction.getType(m_typeEnvironment, m_bindingEnvironment)
                          .resolveTypeAsMuchAsPossible(m_typeEnvironment, new HashSet());
    }

    /**
     * The type with tuple types replaced by their data types and generic data type instances by
     * monomorphic data types.
     */
    public Type convertType(Type type) {
        if (type == null) {
            return null;
        }
        // Resolved first, so a type variable bound to a tuple or generic type is seen as that
        // type; children are then converted on the resolved type.
        type = type.resolveTypeAsMuchAsPossible(m_typeEnvironment, new HashSet());
        for (int i = 0; i < type.getChildTypeCount(); i++) {
            type.setChildType(i, convertType(type.getChildType(i)));
        }
        if (type instanceof TupleType) {
            return tupleConstructor((TupleType)type).getAbstractDataType().getNamedType();
        }
        // A named type with type parameters is an instance of a generic data type.
        if (type instanceof NamedType && ((NamedType)type).getTypeParameters() != null) {
            return ((NamedType)type).resolveNameToADT(m_module).getNamedType();
        }
        return type;
    }

    public Type convertType(TupleType type) {
        // The cast picks the general overload; without it this method would call itself.
        return convertType((Type)type);
    }

    /**
     * The constructor of the data type standing for the tuple type (its elements already
     * converted): tuple$T1$T2... with fields f0, f1, ..., made and added to the program once.
     */
    private AbstractDataType.Constructor tupleConstructor(TupleType type) {
        // Elements are converted in the tuple's own array, so the name is built from converted
        // types, for example a nested tuple's data type name.
        Type[] elements = type.getElementTypes();
        for (int i = 0; i < elements.length; i++) {
            elements[i] = convertType(elements[i]);
        }
        // Identical converted element lists give the same name, so a tuple shape met twice reuses
        // the data type made the first time.
        String name = "tuple$" + AbstractDataTypeLambda.mangle(elements);
        CompoundType existing = m_program.lookupCompoundType(name);
        // If the name belongs to a compound type that is not a data type, a new data type is still
        // made and added.
        if (existing instanceof AbstractDataType) {
            return ((AbstractDataType)existing).getConstructor(0);
        }
        Binding[] fields = new Binding[elements.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new Binding("f" + i, elements[i]);
        }
        AbstractDataType adt = new AbstractDataType(name, new AbstractDataType.Constructor[] {
            new AbstractDataType.Constructor(name, fields)});
        m_program.addAbstractDataType(adt);
        return adt.getConstructor(0);
    }
}
