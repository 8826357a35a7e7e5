package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.utils.XylemError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Tracks, while the code of one function is generated, how each binding's value is reached
 * (its GenerationState): not generated yet (a let value, generated where it is first needed),
 * already in a register or variable, or read by a short piece of code. A branch of the
 * generated code (a case, a loop body, a closure) works on a clone made with cloneBranch, so
 * a value generated inside the branch is not taken to exist after it.
 */
public class CodeGenerationTracker
{
    public CodeGenerationTracker(HashMap names, Function function)
    {
        m_names = names;
        m_function = function;
        m_typeEnvironment = function.getTypeEnvironment();
        m_bindingEnvironment = function.getBindingEnvironment();
        m_states = new HashMap();
        m_shared = new Shared();
    }

    private CodeGenerationTracker(CodeGenerationTracker parent)
    {
        m_names = parent.m_names;
        m_function = parent.m_function;
        m_typeEnvironment = parent.m_typeEnvironment;
        m_bindingEnvironment = parent.m_bindingEnvironment;
        m_states = new HashMap(parent.m_states);
        m_shared = parent.m_shared;
        m_bcelHelper = parent.m_bcelHelper;
    }

    /**
     * What all branches of one function share: the registers in use, the uses of each binding
     * and the loops being generated.
     */
    private static final class Shared
    {
        int m_nextRegister;
        HashMap m_dependencies;
        LinkedList m_loops = new LinkedList();
    }

    public CodeGenerationTracker cloneBranch()
    {
        return new CodeGenerationTracker(this);
    }

    public Function getFunction()
    {
        return m_function;
    }

    public Module getCurrentModule()
    {
        return m_typeEnvironment.getModule();
    }

    void setBCELHelper(BCELCodeGenerationHelper helper)
    {
        m_bcelHelper = helper;
    }

    /**
     * The resolved type of an instruction of the function.
     */
    public Type resolveType(Instruction instruction)
    {
        Type t = instruction.getType(m_typeEnvironment, m_bindingEnvironment);
        Type resolved = t == null ? null : t.resolveType(m_typeEnvironment);
        return resolved == null ? t : resolved;
    }

    /**
     * The resolved type of a binding.
     */
    public Type resolveParameterType(IBinding binding)
    {
        Type t = binding.getBindingType();
        Type resolved = t == null ? null : t.resolveType(m_typeEnvironment);
        return resolved == null ? t : resolved;
    }

    // ---- uses of bindings

    private HashMap dependencies()
    {
        if (m_shared.m_dependencies == null) {
            m_shared.m_dependencies = new HashMap();
            m_function.determineDataDependencies(null, m_shared.m_dependencies);
        }
        return m_shared.m_dependencies;
    }

    /**
     * The number of places in the function that read the binding.
     */
    public int getBindingUseCount(IBinding binding)
    {
        ArrayList uses = (ArrayList) dependencies().get(binding);
        return uses == null ? 0 : uses.size();
    }

    public boolean isBindingUsed(IBinding binding)
    {
        return getBindingUseCount(binding) > 0;
    }

    // ---- registers and loops

    /**
     * A register for a value of one slot (an int or a reference).
     */
    public int allocateRegister()
    {
        return m_shared.m_nextRegister++;
    }

    /**
     * A register for a value of the given JVM type (two slots for long and double).
     */
    public int allocateRegister(org.apache.bcel.generic.Type type)
    {
        int register = m_shared.m_nextRegister;
        m_shared.m_nextRegister += Math.max(1, type.getSize());
        return register;
    }

    public void startLoop(Instruction loop)
    {
        m_shared.m_loops.addFirst(loop);
    }

    public void endLoop()
    {
        m_shared.m_loops.removeFirst();
    }

    // ---- states

    public GenerationState getGenerationState(IBinding binding)
    {
        return (GenerationState) m_states.get(binding);
    }

    /**
     * The binding's value is computed by instruction where it is first needed.
     */
    public void registerBinding(IBinding binding, Instruction instruction)
    {
        ConventionalGenerationState state = new ConventionalGenerationState(binding, instruction, -1);
        registerBinding(binding, state);
    }

    public void registerBinding(IBinding binding, GenerationState state)
    {
        if (isPending(state)) {
            ConventionalGenerationState cgs = (ConventionalGenerationState) state;
            cgs.m_numDependencies = getBindingUseCount(binding);
            cgs.m_tracker = this;
        }
        m_states.put(binding, state);
    }

    /**
     * The binding's value is in the named variable (data flow).
     */
    public void registerExtantBinding(IBinding binding, String name)
    {
        m_states.put(binding, new ExtantGenerationState(binding, name));
        m_names.put(binding, name);
    }

    /**
     * The binding's value is in the register, of the given JVM type (BCEL).
     */
    public void registerExtantBinding(IBinding binding, int register, org.apache.bcel.generic.Type type)
    {
        m_states.put(binding, new ExtantGenerationState(binding, register, type));
    }

    /**
     * Whether the state is a value still to be generated (not an extant one).
     */
    private static boolean isPending(GenerationState state)
    {
        return state instanceof ConventionalGenerationState && !(state instanceof ExtantGenerationState);
    }

    private IBinding bindingOf(IdentifierInstruction identifier)
    {
        IBinding binding = identifier.getBinding(m_bindingEnvironment);
        if (binding == null)
            throw new XylemError("ERR_SYSTEM", "unbound identifier " + identifier);
        return binding;
    }

    // ---- data flow: conventional generation returns the expression of the value

    public String generateConventionally(Instruction instruction, DataFlowCodeGenerationHelper helper)
    {
        return generateConventionally(instruction, helper, false);
    }

    public String generateConventionally(Instruction instruction, DataFlowCodeGenerationHelper helper, boolean isOpt)
    {
        if (instruction instanceof IdentifierInstruction)
            return generateConventionally(bindingOf((IdentifierInstruction) instruction), helper, isOpt);
        String value = instruction.generateCodeBasedOnDataFlow(helper, this, null, false);
        if (SIMPLE.matcher(value).matches())
            return value;
        // the value is computed here, once, into a name
        String name = helper.generateNewLocalVariableName();
        helper.append(helper.m_finalKeyword + " " + resolveType(instruction).getImplementationName(helper) + " " + name + " = " + value + ";\n");
        return name;
    }

    /** A name or a literal: needs no variable of its own. */
    private static final java.util.regex.Pattern SIMPLE = java.util.regex.Pattern.compile(
            "[A-Za-z_$][A-Za-z0-9_$]*(\\[[0-9]+\\])?|-?[0-9.]+[LFDlfd]?|'(\\\\u[0-9a-fA-F]{4}|\\\\?.)'|true|false|null");

    public String generateConventionally(IBinding binding, DataFlowCodeGenerationHelper helper, boolean isOpt)
    {
        GenerationState state = getGenerationState(binding);
        if (state instanceof ExtantGenerationState)
            return ((ExtantGenerationState) state).getName();
        if (state instanceof LazyAdditionGenerationState) {
            LazyAdditionGenerationState lazy = (LazyAdditionGenerationState) state;
            helper.append(lazy.getComputation());
            m_states.put(binding, new ExtantGenerationState(binding, lazy.getVariable()));
            return lazy.getVariable();
        }
        if (state instanceof ConventionalGenerationState) {
            Instruction value = ((ConventionalGenerationState) state).getInstruction();
            String expression = value.generateCodeBasedOnDataFlow(helper, this,
                    Binding.generateVariableName(binding, helper), false);
            Type type = resolveType(value);
            String name = helper.generateNewLocalVariableName();
            helper.append(helper.m_finalKeyword + " " + type.getImplementationName(helper) + " " + name + " = " + expression + ";\n");
            registerExtantBinding(binding, name);
            return name;
        }
        throw new XylemError("ERR_SYSTEM", "no code generated for binding " + binding.getName());
    }

    /**
     * Makes sure the free bindings of instruction have their values in variables before the
     * code of a loop, branch or closure uses them.
     */
    public void generateFreeBindings(Instruction instruction, DataFlowCodeGenerationHelper helper)
    {
        HashSet free = new HashSet();
        instruction.accumulateFreeBindings(free, m_bindingEnvironment);
        for (Iterator i = free.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            GenerationState state = getGenerationState(binding);
            if (isPending(state) || state instanceof LazyAdditionGenerationState)
                generateConventionally(binding, helper, false);
        }
    }

    /**
     * Appends the stream computed by instruction to the stream in the variable streamRef.
     */
    public void generateAddToStream(Instruction instruction, String streamRef, StreamType streamType,
                                    DataFlowCodeGenerationHelper helper, boolean isOpt)
    {
        Instruction producer = fusedProducer(instruction, StreamOptimizationStyle.s_streamOptimizationStyle);
        if (producer != null) {
            ((IStreamOptimizationInstruction) producer).generateCodeWithStreamOptimization(helper, streamRef, this, isOpt);
            return;
        }
        String value = generateConventionally(instruction, helper, isOpt);
        StreamType.generateAddMultipleElementsToStream(helper, streamRef, streamType, value, -1);
    }

    /**
     * Appends the stream member of the abstract data type value computed by instruction to the
     * stream streamRef; returns the expression of the value.
     */
    public String generateAddToStreamInADT(Instruction instruction, String streamRef, Binding member,
                                           DataFlowCodeGenerationHelper helper, boolean isNested)
    {
        Instruction producer = fusedProducer(instruction, StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle);
        if (producer == null)
            throw new XylemError("ERR_SYSTEM", "no stream-in-ADT code for " + instruction);
        return ((IStreamInADTOptimizationInstruction) producer).generateCodeBasedOnDataFlow(helper, streamRef, member, this, false, isNested);
    }

    /**
     * The instruction whose code can be generated in place in the given style: instruction
     * itself, or the single-use let value an identifier stands for. Null if there is none.
     */
    private Instruction fusedProducer(Instruction instruction, CodeGenerationOptimizationStyle style)
    {
        if (instruction instanceof IdentifierInstruction) {
            GenerationState state = getGenerationState(bindingOf((IdentifierInstruction) instruction));
            if (!isPending(state))
                return null;
            ConventionalGenerationState cgs = (ConventionalGenerationState) state;
            if (cgs.getNumDependencies() != 1)
                return null;
            return fusedProducer(cgs.getInstruction(), style);
        }
        if (instruction.supportsCodeGenerationOptimization(style, m_typeEnvironment, m_bindingEnvironment))
            return instruction;
        return null;
    }

    // ---- BCEL: conventional generation leaves the value on the stack

    public void generateConventionally(Instruction instruction, BCELCodeGenerationHelper helper,
                                       InstructionHandle tailLabel, InstructionListBuilder builder)
    {
        if (instruction instanceof IdentifierInstruction) {
            generateConventionally(bindingOf((IdentifierInstruction) instruction), helper, tailLabel, builder);
            return;
        }
        instruction.generateCode(helper, this, null, tailLabel, builder);
    }

    public void generateConventionally(IBinding binding, BCELCodeGenerationHelper helper,
                                       InstructionHandle tailLabel, InstructionListBuilder builder)
    {
        m_bcelHelper = helper;
        GenerationState state = getGenerationState(binding);
        if (state instanceof ExtantGenerationState) {
            ExtantGenerationState extant = (ExtantGenerationState) state;
            if (extant.getRegister() < 0)
                throw new XylemError("ERR_SYSTEM", "binding " + binding.getName() + " has no value here");
            builder.appendLoad(extant.getRegisterType(), extant.getRegister());
            return;
        }
        if (state instanceof LazyAdditionGenerationState) {
            builder.append(((LazyAdditionGenerationState) state).getInstructions().copy());
            return;
        }
        if (state instanceof ConventionalGenerationState) {
            ConventionalGenerationState cgs = (ConventionalGenerationState) state;
            Instruction value = cgs.getInstruction();
            org.apache.bcel.generic.Type type = cgs.getRegisterType();
            value.generateCode(helper, this, null, null, builder);
            if (cgs.getNumDependencies() > 1 && cgs.getRegister() < 0) {
                // used again later: keep the value
                int register = allocateRegister(type);
                builder.appendDUP(type);
                builder.appendStore(type, register);
                registerExtantBinding(binding, register, type);
            }
            return;
        }
        throw new XylemError("ERR_SYSTEM", "no code generated for binding " + binding.getName());
    }

    /**
     * Leaves the value of instruction in a register and returns the register; an identifier
     * whose value is in a register already gives that register.
     */
    public int generateConventionallyIntoRegister(Instruction instruction, BCELCodeGenerationHelper helper,
                                                  InstructionListBuilder builder)
    {
        m_bcelHelper = helper;
        IBinding binding = null;
        if (instruction instanceof IdentifierInstruction) {
            binding = bindingOf((IdentifierInstruction) instruction);
            GenerationState state = getGenerationState(binding);
            if (state instanceof ExtantGenerationState && ((ExtantGenerationState) state).getRegister() >= 0)
                return ((ExtantGenerationState) state).getRegister();
        }
        org.apache.bcel.generic.Type type = resolveType(instruction).getImplementationType(helper);
        generateConventionally(instruction, helper, null, builder);
        int register = allocateRegister(type);
        builder.appendStore(type, register);
        if (binding != null)
            registerExtantBinding(binding, register, type);
        return register;
    }

    /**
     * Makes sure the free bindings of instruction (but exclude) have their values in registers
     * before the code of a loop, branch or closure uses them.
     */
    public void generateFreeBindings(Instruction instruction, BCELCodeGenerationHelper helper,
                                     InstructionListBuilder builder, IBinding exclude)
    {
        m_bcelHelper = helper;
        HashSet free = new HashSet();
        instruction.accumulateFreeBindings(free, m_bindingEnvironment);
        for (Iterator i = free.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            if (binding == exclude)
                continue;
            GenerationState state = getGenerationState(binding);
            if (isPending(state)) {
                ConventionalGenerationState cgs = (ConventionalGenerationState) state;
                org.apache.bcel.generic.Type type = cgs.getRegisterType();
                cgs.getInstruction().generateCode(helper, this, null, null, builder);
                int register = allocateRegister(type);
                builder.appendStore(type, register);
                registerExtantBinding(binding, register, type);
            }
        }
    }

    /**
     * Appends the stream computed by instruction to the stream in the registers streamIndexes.
     */
    public void generateAddToStream(Instruction instruction, int[] streamIndexes, InstructionListBuilder builder,
                                    StreamType streamType, BCELCodeGenerationHelper helper, InstructionHandle tailLabel)
    {
        m_bcelHelper = helper;
        Instruction producer = fusedProducer(instruction, StreamOptimizationStyle.s_streamOptimizationStyle);
        if (producer != null) {
            ((IStreamOptimizationInstruction) producer).generateCodeWithStreamOptimization(helper, builder, streamIndexes, this, tailLabel);
            return;
        }
        generateConventionally(instruction, helper, null, builder);
        StreamType.generateAddMultipleElementsToStream(helper, streamIndexes, builder, streamType, this, -1, -1);
    }

    /**
     * Appends the stream member of the abstract data type value computed by instruction to the
     * stream in the registers streamIndexes; the value is left on the stack.
     */
    public void generateAddToStreamInADT(Instruction instruction, int[] streamIndexes, Binding member,
                                         BCELCodeGenerationHelper helper, InstructionHandle tailLabel,
                                         InstructionListBuilder builder)
    {
        m_bcelHelper = helper;
        Instruction producer = fusedProducer(instruction, StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle);
        if (producer == null)
            throw new XylemError("ERR_SYSTEM", "no stream-in-ADT code for " + instruction);
        ((IStreamInADTOptimizationInstruction) producer).generateCode(helper, streamIndexes, member, this, false, tailLabel, builder);
    }

    public final TypeEnvironment m_typeEnvironment;
    public final BindingEnvironment m_bindingEnvironment;

    private final HashMap m_names;
    private final Function m_function;
    private final HashMap m_states;
    private final Shared m_shared;
    BCELCodeGenerationHelper m_bcelHelper;
}
