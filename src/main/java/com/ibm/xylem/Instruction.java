package com.ibm.xylem;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * A node of the Xylem intermediate representation. The defaults here walk the children
 * (getChildInstructionCount / getChildInstruction / setChildInstruction); each instruction
 * class overrides what its form needs.
 */
public abstract class Instruction implements IChildInstructionBindings, Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    protected static final Logger s_logger = Logger.getInstance(Instruction.class);

    /** The binding environment this instruction was type checked in; null before, or once reduced. */
    public BindingEnvironment m_bindingEnvironment;

    public boolean m_hasBeenTypechecked = false;

    /** Where the instruction was read from, for messages. */
    public URL m_sourceFilename;

    public int m_sourceLineNumber = -1;

    /** False until expandTypeAliases has run over this instruction. */
    public boolean typeAliasesExpanded = false;

    private Type m_cachedType;

    // ------------------------------------------------------------------ type checking

    public abstract Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                   LinkedList stack) throws TypeCheckException;

    /** The type of this (already checked) instruction in the given environments. */
    public abstract Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment);

    /**
     * The part of type checking every instruction shares: remembers the binding environment and
     * marks the instruction checked. Returns the type cached so far (null on a first check).
     */
    public Type doDefaultTypeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                   LinkedList stack) {
        m_bindingEnvironment = bindingEnvironment;
        m_hasBeenTypechecked = true;
        return m_cachedType;
    }

    /** Type checks every child in the same binding environment. */
    public void typeCheckChildren(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                  LinkedList stack) throws TypeCheckException {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.typeCheck(typeEnvironment, bindingEnvironment, stack);
            }
        }
    }

    /**
     * Type checking of reduced code, whose bindings are already unique: records the environment
     * and goes through the children.
     */
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                 LinkedList stack) {
        m_bindingEnvironment = bindingEnvironment;
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.typeCheckReduced(typeEnvironment, bindingEnvironment, stack);
            }
        }
    }

    public Type setCachedType(Type type) {
        m_cachedType = type;
        return type;
    }

    public Type getCachedType() {
        return m_cachedType;
    }

    public BindingEnvironment getBindingEnvironment() {
        return m_bindingEnvironment;
    }

    /** The binding environment to evaluate in: the one of the type check, else the function's. */
    public BindingEnvironment evaluateBindingEnvironment(Function function) {
        return m_bindingEnvironment != null ? m_bindingEnvironment : function.getBindingEnvironment();
    }

    /** This instruction's type, resolved in the function's type environment. */
    public Type evaluateType(Function function) {
        TypeEnvironment te = function.getTypeEnvironment();
        Type t = getType(te, evaluateBindingEnvironment(function));
        Type resolved = t.resolveType(te);
        return resolved != null ? resolved : t;
    }

    /** Forgets what type checking recorded, here and below. */
    public void clearTypeInformation() {
        m_bindingEnvironment = null;
        m_hasBeenTypechecked = false;
        m_cachedType = null;
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.clearTypeInformation();
            }
        }
    }

    /** Replaces the named types that are aliases by what they stand for, here and below. */
    public void expandTypeAliases(Module module) {
        for (int i = 0; i < getTypeParameterCount(); i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, t.expandTypeAliases(module));
            }
        }
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.expandTypeAliases(module);
            }
        }
        typeAliasesExpanded = true;
    }

    /** Resolves the cached and the explicit types as far as the type environment knows them. */
    public void standardizeTypes(Set visited, TypeEnvironment typeEnvironment) {
        if (m_cachedType != null) {
            m_cachedType = m_cachedType.resolveTypeAsMuchAsPossible(typeEnvironment, visited);
        }
        for (int i = 0; i < getTypeParameterCount(); i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, t.resolveTypeAsMuchAsPossible(typeEnvironment, visited));
            }
        }
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.standardizeTypes(visited, typeEnvironment);
            }
        }
    }

    /** Replaces type variables (keys of the map) in the explicit types, here and below. */
    public void replaceTypeVariables(Map mapping) {
        for (int i = 0; i < getTypeParameterCount(); i++) {
            Type t = getTypeParameter(i);
            if (t != null) {
                setTypeParameter(i, t.replaceType(mapping));
            }
        }
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.replaceTypeVariables(mapping);
            }
        }
    }

    public void instantiateReducedPolymorphicFunctions(Set toBeInstantiated, TypeEnvironment typeEnvironment,
                                                       BindingEnvironment bindingEnvironment, Set toBeBoxed, Set calls) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.instantiateReducedPolymorphicFunctions(toBeInstantiated, typeEnvironment, bindingEnvironment, toBeBoxed, calls);
            }
        }
    }

    // ------------------------------------------------------------------ explicit types

    /** The number of types written in the instruction itself (such as a declared element type). */
    public int getTypeParameterCount() {
        return 0;
    }

    public Type getTypeParameter(int index) {
        return null;
    }

    public void setTypeParameter(int index, Type type) {
    }

    // ------------------------------------------------------------------ children

    public int getChildInstructionCount() {
        return 0;
    }

    public Instruction getChildInstruction(int index) {
        return null;
    }

    public void setChildInstruction(int index, Instruction instruction) {
    }

    /** True when the child is evaluated in a scope of its own (see ISpecialForm). */
    public boolean isChildInstructionBody(int index) {
        return false;
    }

    public IBinding[] getChildInstructionBindings(int index) {
        return NO_BINDINGS;
    }

    public boolean isChildInstructionInTailPosition(int index) {
        return false;
    }

    // ------------------------------------------------------------------ bindings

    public void accumulateFreeBindings(Set freeBindings, BindingEnvironment bindingEnvironment) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateFreeBindings(freeBindings, bindingEnvironment);
            }
        }
    }

    public void accumulateNonLiteralFreeBindings(Set freeBindings, BindingEnvironment bindingEnvironment) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateNonLiteralFreeBindings(freeBindings, bindingEnvironment);
            }
        }
    }

    /** Adds the names of the functions called here and below. */
    public void accumulateFunctionsCalled(Set functionsCalled) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.accumulateFunctionsCalled(functionsCalled);
            }
        }
    }

    /** Collects the names referred to here and below. */
    public void determineDataDependencies(Set names) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.determineDataDependencies(names);
            }
        }
    }

    /**
     * Records, per binding (of targetBindings, or all when null), the uses found here and below as
     * BindingDependencyInfo lists in dependencies.
     */
    public void determineDataDependencies(Binding[] targetBindings, HashMap dependencies, Instruction parent,
                                          int whichChild, BindingEnvironment bindingEnvironment) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.determineDataDependencies(targetBindings, dependencies, this, i, bindingEnvironment);
            }
        }
    }

    /** Renames references: the map goes from old name to new name. Children are replaced in place. */
    public Instruction replaceBindings(Map bindingMap) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                setChildInstruction(i, child.replaceBindings(bindingMap));
            }
        }
        return this;
    }

    /**
     * Gives the bindings made here and below new names from the generator; the map goes from name
     * to the instruction that replaces a reference. Children are replaced in place.
     */
    public Instruction assignNewNames(Map bindingMap, INewNameGenerator generator) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                setChildInstruction(i, child.assignNewNames(bindingMap, generator));
            }
        }
        return this;
    }

    private static int s_newNameCounter = 0;

    private static final INewNameGenerator s_newNameGenerator = new INewNameGenerator() {
        public Object getNewName() {
            synchronized (Instruction.class) {
                return "__n" + (s_newNameCounter++);
            }
        }
    };

    /** assignNewNames with fresh names of the form __nN. */
    public Instruction assignNewNames(Map bindingMap) {
        return assignNewNames(bindingMap, s_newNameGenerator);
    }

    /** Replaces references to aliases (name to name) here and below. */
    public Instruction removeAliases(HashMap aliases) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                setChildInstruction(i, child.removeAliases(aliases));
            }
        }
        return this;
    }

    /** True when the value is known without running the program (no free variable, no effect). */
    public boolean isStatic(BindingEnvironment bindingEnvironment) {
        return false;
    }

    // ------------------------------------------------------------------ cloning

    public abstract Instruction cloneWithoutTypeInformation();

    /** A copy of this node that shares the children. */
    public Instruction cloneShallow() {
        try {
            return (Instruction)super.clone();
        } catch (CloneNotSupportedException e) {
            throw new XylemError("ERR_SYSTEM", "cannot clone " + getClass().getName());
        }
    }

    /** A deep copy of reduced code: this node copied, each child cloned the same way. */
    public Instruction cloneReduced() {
        Instruction copy = cloneShallow();
        for (int i = 0; i < copy.getChildInstructionCount(); i++) {
            Instruction child = copy.getChildInstruction(i);
            if (child != null) {
                copy.setChildInstruction(i, child.cloneReduced());
            }
        }
        return copy;
    }

    // ------------------------------------------------------------------ reduction

    /**
     * Puts the reduced (basic) form of this instruction into whereToPutYou[0]. By default the
     * children are reduced in place and this instruction stays.
     */
    public void generateReducedForm(ReductionHelper helper, Instruction[] whereToPutYou,
                                    BindingEnvironment bindingEnvironment) {
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                setChildInstruction(i, helper.reduce(child, bindingEnvironment));
            }
        }
        m_bindingEnvironment = null;
        whereToPutYou[0] = this;
    }

    // ------------------------------------------------------------------ interpretation

    /**
     * Interprets this instruction. last is true when it is in tail position of the function body.
     */
    public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean last) {
        throw new XylemError("ERR_SYSTEM", "no interpretation for " + innerToString());
    }

    /** Interprets a stream-valued instruction by appending its elements to output. */
    public void evaluate(IAppendableStream output, Environment environment, Function function,
                         IDebuggerInterceptor debugger) {
        Object value = evaluate(environment, function, debugger, false);
        if (value instanceof IStream) {
            for (Iterator i = ((IStream)value).iterator(); i.hasNext();) {
                output.append(i.next());
            }
        } else {
            output.append(value);
        }
    }

    // ------------------------------------------------------------------ code generation

    public abstract String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
                                                       String prefix, boolean dataflowRequired);

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder) {
        throw new XylemError("ERR_SYSTEM", "no byte code generation for " + innerToString());
    }

    /** Whether this instruction can be generated in the given optimized style. */
    public boolean supportsCodeGenerationOptimization(CodeGenerationOptimizationStyle style,
                                                            TypeEnvironment typeEnvironment,
                                                            BindingEnvironment bindingEnvironment) {
        return supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
                                                                 TypeEnvironment typeEnvironment,
                                                                 BindingEnvironment bindingEnvironment) {
        return false;
    }

    /** An estimate of the byte code this instruction and its children take. */
    public int accumulateByteCodeSize() {
        int size = 1;
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                size += child.accumulateByteCodeSize();
            }
        }
        return size;
    }

    /** Counts the descendents off the threshold; returns what is left (negative once exceeded). */
    protected int doesDescendentCountExceedThresholdHelper(int threshold) {
        for (int i = 0; i < getChildInstructionCount() && threshold >= 0; i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                threshold = child.doesDescendentCountExceedThresholdHelper(threshold - 1);
            }
        }
        return threshold;
    }

    // ------------------------------------------------------------------ persistence

    /** Writes the children: their count, then each. */
    public void write(WriteObjectFileHelper helper) throws IOException {
        int n = getChildInstructionCount();
        helper.writeInt(n);
        for (int i = 0; i < n; i++) {
            helper.writeInstruction(getChildInstruction(i));
        }
    }

    /** Reads what write stores. */
    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
        int n = helper.readInt();
        for (int i = 0; i < n; i++) {
            setChildInstruction(i, helper.readInstruction(bindingEnvironment));
        }
    }

    // ------------------------------------------------------------------ source and printing

    public void setSourceFilename(URL url) {
        m_sourceFilename = url;
    }

    public void setSourceLineNumber(int line) {
        m_sourceLineNumber = line;
    }

    /** The form name this instruction prints under. */
    public String innerToString() {
        String name = getClass().getName();
        return name.substring(name.lastIndexOf('.') + 1);
    }

    /** Prints (form child...) in Xylem text. */
    public void toString(PrettyPrinter pp, int level) {
        pp.printFormOpen(innerToString(), level);
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            if (child != null) {
                child.toString(pp, level + 1);
            }
        }
        pp.printFormClose(level);
    }

    public String toString() {
        PrettyPrinter pp = new PrettyPrinter();
        toString(pp, 0);
        return pp.toString().trim();
    }

    /** Structural equality: the same class and equal children. */
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.getClass() != getClass()) {
            return false;
        }
        Instruction o = (Instruction)other;
        int n = getChildInstructionCount();
        if (n != o.getChildInstructionCount()) {
            return false;
        }
        for (int i = 0; i < n; i++) {
            Instruction a = getChildInstruction(i);
            Instruction b = o.getChildInstruction(i);
            if (a == null ? b != null : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public int hashCode() {
        int h = getClass().getName().hashCode();
        for (int i = 0; i < getChildInstructionCount(); i++) {
            Instruction child = getChildInstruction(i);
            h = 31 * h + (child == null ? 0 : child.hashCode());
        }
        return h;
    }
}
