/*
 * Implements the build-lazy-stream special form, which builds a stream on demand by evaluating a
 * body repeatedly. The body sees one binding per hint, starts from the initial hint values, and
 * each run yields a tuple of an element chunk, an end flag and the next hint values. Type checking
 * fixes that tuple layout, and both the interpreter path and the generated Java use it. The
 * interpreter path wraps the body in a closure handed to a LazyStream. Code generation emits
 * either an anonymous class whose evaluateMore loop pulls chunks, or, under the fixed-index
 * optimization, an inline loop that runs only until one given position is reached.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.ILazyStreamFixedIndexOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.LazyStreamFixedIndexOptimizationStyle;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.LazyStream;
import com.ibm.xylem.optimizers.FindFreeVariables;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Represents the build-lazy-stream special form.
 */
public class BuildLazyStreamInstruction extends Instruction implements ISpecialForm, ILazyStreamFixedIndexOptimizationInstruction {
    /**
     * The initial hints, as basic instruction.
     * 
     * Note that there is one initial hint instruction for each hint in m_hintBindings.
     */
    protected Instruction[] m_initialHints;

    /**
     * The list of hint bindings.
     */
    protected Binding[] m_hintBindings;

    /**
     * The body of the special form.
     */
    protected Instruction m_body;
    
    /**
     * The valuation type of the body.
     */
    protected Type m_tupleType;

    /**
     * The element type of the resulting stream.
     */
    protected Type m_elementType;

    /**
     * No-argument constructor leaves every field null; read fills them from an object file.
     */
    public BuildLazyStreamInstruction() {}

    /**
     * Creates a new instruction of type build-lazy-stream with the given hint bindings, initial hints, and body. Type variables are
     * used for the bindings.
     * 
     * @param initialHints initial hints (as instructions)
     * @param bindings names for the hints
     * @param body body of the form
     */
    public BuildLazyStreamInstruction(Instruction[] initialHints, Object[] bindings, Instruction body) {
        // Each initial hint pairs with the binding at the same index, so the two arrays must have
        // equal length.
        if (initialHints.length != bindings.length) {
            throw new IllegalArgumentException();
        }

        m_initialHints = initialHints;
        m_hintBindings = new Binding[bindings.length];
        for (int i = 0; i < m_hintBindings.length; i++) {
            // Each hint binding starts with a fresh type variable owned by this instruction;
            // typeCheck or typeCheckReduced later sets its real type from the matching initial
            // hint.
            m_hintBindings[i] = new Binding(bindings[i], new TypeVariable(), this);
        }
        
        m_body = body;
    }

    /**
     * @return the body of the special form
     */
    public Instruction getBody() {
        // The body runs in a scope where the hint bindings are visible, unlike the initial hints.
        return m_body;
    }

    /**
     * Sets the body of this special form.
     * 
     * @param body a new body, which must type-check identically to the previous body
     */
    public void setBody(Instruction body) {
        // Nothing re-runs type checking here, so m_tupleType and m_elementType are kept as
        // computed for the old body.
        m_body = body;
    }

    //
    // Methods overriding Instruction
    //

    @Override
    public int getChildInstructionCount() {
        // Children are the body plus one child per initial hint; for example, two hints give a
        // count of 3.
        return 1 + m_initialHints.length;
    }

    /**
     * Index 0 is the body and index i from 1 upward is initial hint i - 1; an index past the hints
     * throws from the array access.
     */
    @Override
    public Instruction getChildInstruction(int i) {
        switch (i) {
        case 0: 
            return m_body;
        default:
            return m_initialHints[i - 1];
        }
    }

    /**
     * Uses the same index layout as getChildInstruction: 0 replaces the body, i from 1 upward
     * replaces hint i - 1.
     */
    @Override
    public void setChildInstruction(int i, Instruction child) {
        switch (i) {
        case 0: 
            m_body = child;
            break;
        default:
            m_initialHints[i - 1] = child;
            break;
        }
    }

    /**
     * Initial hints and body are deep-cloned, and the constructor gives the clone's hint bindings
     * fresh type variables under the same names.
     */
    @Override
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] clonedInitialHints = new Instruction[m_initialHints.length];
        for (int i = 0; i < clonedInitialHints.length; i++) {
            clonedInitialHints[i] = m_initialHints[i].cloneWithoutTypeInformation();
        }

        // The new hint bindings belong to the clone, so its body resolves the hint names to its
        // own bindings rather than this instruction's.
        BuildLazyStreamInstruction clone = new BuildLazyStreamInstruction(clonedInitialHints, Binding.getNames(m_hintBindings), m_body.cloneWithoutTypeInformation());

        // The tuple and element type references are carried over unchanged, so the clone shares
        // these Type objects with the original.
        if (m_tupleType != null) {
            clone.m_tupleType = m_tupleType;
        }
        clone.m_elementType = m_elementType;

        return clone;
    }
    
    /**
     * Shares the original hint instructions through a copy of the array only, so
     * setChildInstruction on the clone leaves this instruction's hints alone.
     */
    @Override
    public Instruction cloneShallow() {
        BuildLazyStreamInstruction clone = new BuildLazyStreamInstruction(m_initialHints.clone(), Binding.getNames(m_hintBindings), m_body.cloneWithoutTypeInformation());

        if (m_tupleType != null) {
            clone.m_tupleType = m_tupleType;
        }
        clone.m_elementType = m_elementType;

        return clone;        
    }    

    @SuppressWarnings("unchecked")
    @Override
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorMessages)
        throws TypeCheckException {
        // Initial hints are checked in the outer environment, while the body is checked in newEnv,
        // which adds the hint bindings.
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errorMessages);

        // The tuple holds the element stream at slot 0, the end flag at slot 1 and hint i at slot
        // 2 + i; for example, two hints give four slots.
        Type[] tupleTypeArguments = new Type[2 + m_initialHints.length];
        
        BindingEnvironment newEnv = new BindingEnvironment(bindingEnvironment);
        for (int i = 0; i < m_initialHints.length; i++) {
            Binding hintBinding = m_hintBindings[i];

            Type type = m_initialHints[i].typeCheck(typeEnvironment, bindingEnvironment, errorMessages);
            tupleTypeArguments[2 + i] = type;
            // Setting the binding type from the hint's type means the value the body returns for
            // each hint must unify with its initial type.
            hintBinding.setType(type);
            
            newEnv.setVariableBinding(m_hintBindings[i]);
        }

        // Element type starts as a fresh variable, and unifying the body's result with the tuple
        // below binds it to the body's chunk element type.
        TypeVariable elementType = new TypeVariable();
        tupleTypeArguments[0] = elementType.getStreamType();
        tupleTypeArguments[1] = BooleanType.s_booleanType;
        m_tupleType = new TupleType(tupleTypeArguments);
        
        m_elementType = elementType;

        Type valuationType = m_tupleType;
        
        Type actualValuationType = m_body.typeCheck(typeEnvironment, newEnv, errorMessages);
        // Unification fails through the type environment when the body does not return a tuple of
        // exactly this shape.
        typeEnvironment.unify(valuationType, actualValuationType, this);

        // The form's own type is a lazy stream over the element type, cached on this instruction.
        return setCachedType(new LazyStreamType(m_elementType));
    }

    @Override
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // Uses only the stored element type, so it is meaningful only after typeCheck or read has
        // set m_elementType.
        return new LazyStreamType(m_elementType);
    }
    
    @Override
    public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        // Hint bindings are bound by this form, so after collecting free bindings from the
        // children they are removed and never reported as free.
        super.accumulateNonLiteralFreeBindings(set, bindingEnvironment);

        for (int i = 0; i < m_hintBindings.length; i++) {
            set.remove(m_hintBindings[i]);
        }
    }
    
    @Override
    public void accumulateFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        super.accumulateFreeBindings(set, bindingEnvironment);

        for (int i = 0; i < m_hintBindings.length; i++) {
            set.remove(m_hintBindings[i]);
        }
    }

    /**
     * Type assigns the basic form. The types of the hints are explicitly inserted.
     */
    @Override
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList errorMessages) {
        // Hints are checked one by one in order, and each hint binding is registered in the passed
        // environment before the body is checked.
        for (int i = 0; i < m_initialHints.length; i++) {
            m_initialHints[i].typeCheckReduced(typeEnvironment, bindingEnvironment, errorMessages);
            m_hintBindings[i].setType(m_initialHints[i].getType(typeEnvironment, bindingEnvironment));
            bindingEnvironment.setVariableBinding(m_hintBindings[i]);
        }
        
        m_body.typeCheckReduced(typeEnvironment, bindingEnvironment, errorMessages);
    }

    @Override
    public void generateCode(BCELCodeGenerationHelper bcelCodeGenerationHelper, CodeGenerationTracker codeGenerationTracker, String destinationVariable,
            InstructionHandle handle, InstructionListBuilder instructionList) {
        // This form has no direct BCEL code path; code is produced only by the data-flow
        // generators below.
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGenerationHelper, CodeGenerationTracker codeGenerationTracker,
        String debuggerReference, boolean parentIsDebugging) {
        TypeEnvironment typeEnvironment = codeGenerationTracker.m_typeEnvironment;
        BindingEnvironment bindingEnvironment = codeGenerationTracker.m_bindingEnvironment;
        
        // Emits the free bindings this form uses before any code that reads them.
        codeGenerationTracker.generateFreeBindings(this, codeGenerationHelper);

        String result = codeGenerationHelper.generateNewLocalVariableName(debuggerReference);
        LazyStreamType lazyStreamType = (LazyStreamType) codeGenerationTracker.resolveType(this);
        Type elementType = lazyStreamType.getElementType();
        // The tuple type is resolved to an ADT whose first constructor gives the field names used
        // for chunk (0), end flag (1) and hints (2 + i).
        AbstractDataType.Constructor constructor = ((NamedType) m_tupleType).resolveNameToADT(typeEnvironment).getConstructor(0);

        String implementationName = lazyStreamType.getImplementationName(codeGenerationHelper);

        // The body is generated against a branch tracker in which each hint binding maps to a
        // member variable of the generated anonymous class rather than a local.
        CodeGenerationTracker newCodeGenerationTracker = codeGenerationTracker.cloneBranch();

        // Non-literal free bindings of the body, minus the hint bindings removed in the loop
        // below, are the values the generated class must capture from the enclosing code.
        Set nonliteralFreeBindings = new HashSet();
        m_body.accumulateNonLiteralFreeBindings(nonliteralFreeBindings, codeGenerationTracker.m_bindingEnvironment);
        
        String[] hintInitialValueNames = new String[m_initialHints.length];
        Type[] bindingTypes = new Type[m_initialHints.length];
        String[] bindingMemberVariableNames = new String[m_initialHints.length];
        
        for (int i = 0; i < m_initialHints.length; i++) {
            // Each initial hint is generated in the outer tracker and stored in a fresh local,
            // which then initializes the matching member variable of the anonymous class.
            hintInitialValueNames[i] = codeGenerationHelper.generateNewLocalVariableName();
            Type bindingType = m_hintBindings[i].getBindingType(typeEnvironment, bindingEnvironment);
            bindingType = bindingType.resolveType(typeEnvironment);
            bindingTypes[i] = bindingType;

            String generatedInitialHintInstruction = codeGenerationTracker.generateConventionally(m_initialHints[i], codeGenerationHelper);
            codeGenerationHelper.appendAssignment(hintInitialValueNames[i], bindingType, generatedInitialHintInstruction, codeGenerationTracker);

            bindingMemberVariableNames[i] = codeGenerationHelper.generateNewMemberVariableName();
            newCodeGenerationTracker.registerExtantBinding(m_hintBindings[i], bindingMemberVariableNames[i]);

            nonliteralFreeBindings.remove(m_hintBindings[i]);
        }

        // The result local holds an instance of an anonymous subclass of the lazy stream
        // implementation class, built inline in the generated code.
        codeGenerationHelper.append("final " + implementationName + " " + result + " = new " + implementationName + "() {\n");

        if (codeGenerationHelper.getSettings().isBufferDiagnostics()) {
            codeGenerationHelper.append("{ System.err.println(\">> instantiating new \" + getClass()); }\n");
        }

        // One member variable per hint carries that hint's current value between calls to
        // evaluateMore.
        for (int i = 0; i < m_initialHints.length; i++) {
            codeGenerationHelper.append(bindingTypes[i].getImplementationName(codeGenerationHelper) 
                + " " + bindingMemberVariableNames[i] + " = " + hintInitialValueNames[i] + ";\n");
        }

        // The generated evaluateMore appends chunks until the stream is complete or holds more
        // than newIndex elements.
        codeGenerationHelper.append("public final void evaluateMore(int newIndex) {\n");

        // Works on locals buffer_stream and buffer_size seeded from m_data and m_length, starting
        // from a one-element array when no data exists yet, and writes them back after the loop.
        codeGenerationHelper.append(elementType.getImplementationName(codeGenerationHelper) + "[] buffer_stream;\n");
        codeGenerationHelper.append("int buffer_size = m_length;\n");
        codeGenerationHelper.append("if (m_data == null) {\n");
        codeGenerationHelper.append("buffer_stream = new " + elementType.getImplementationName(codeGenerationHelper) + "[1];\n");
        codeGenerationHelper.append("} else {\n");
        codeGenerationHelper.append("buffer_stream = m_data;\n");
        codeGenerationHelper.append("}\n");
        
        codeGenerationHelper.append("do {\n");

        // When the body supports the stream-in-ADT optimization it writes its chunk straight into
        // the buffer_ variables and exposes tuple fields as localVarName_field locals instead of
        // an object.
        if (m_body.supportsCodeGenerationOptimization(StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle, typeEnvironment, 
            bindingEnvironment)) {
            IStreamInADTOptimizationInstruction bodySiaDInstruction = (IStreamInADTOptimizationInstruction) m_body;
            String localVarName = bodySiaDInstruction.generateCodeBasedOnDataFlow(codeGenerationHelper, "buffer", constructor.m_parameters[0], newCodeGenerationTracker, true, false);
            codeGenerationHelper.append("if (" + localVarName + "_" + constructor.getConstructorQualifiedFieldName(1, codeGenerationHelper) + ") {\n"
                + "m_complete = true;\n}\n");
            
            // Hint member variables are overwritten with the hint values the body just returned,
            // so the next iteration starts from them.
            for (int bindingIndex = 0; bindingIndex < m_initialHints.length; bindingIndex++) {
                codeGenerationHelper.append(bindingMemberVariableNames[bindingIndex] + " = " 
                    + localVarName + "_" + constructor.getConstructorQualifiedFieldName(2 + bindingIndex, codeGenerationHelper) + ";\n");
            }
        } else {
            // Without the optimization the body yields a tuple object, whose end flag and hint
            // fields are read with a dot and whose chunk is appended to the buffer afterwards.
            String localVarName = m_body.generateCodeBasedOnDataFlow(codeGenerationHelper, newCodeGenerationTracker, null, false);
            codeGenerationHelper.append("if (" + localVarName + "." + constructor.getConstructorQualifiedFieldName(1, codeGenerationHelper) + ") {\n"
                + "m_complete = true;\n}\n");

            for (int bindingIndex = 0; bindingIndex < m_initialHints.length; bindingIndex++) {
                codeGenerationHelper.append(bindingMemberVariableNames[bindingIndex] + " = " 
                    + localVarName + "." + constructor.getConstructorQualifiedFieldName(2 + bindingIndex, codeGenerationHelper) + ";\n");
            }
            StreamType.generateAddMultipleElementsToStream(codeGenerationHelper, "buffer", elementType.getStreamType(), 
                localVarName + "." + constructor.getConstructorQualifiedFieldName(0, codeGenerationHelper), -1);
        }
        
        // For example, with chunks of two elements and newIndex 4 starting empty, buffer_size goes
        // 2, 4, 6 and the loop stops after the third chunk.
        codeGenerationHelper.append("} while (!m_complete && newIndex >= buffer_size);\n");
        codeGenerationHelper.append("m_data = buffer_stream;\n");
        codeGenerationHelper.append("m_length = buffer_size;\n");
        
        codeGenerationHelper.append("}\n"); // end of evaluateMore method
        
        // Closes the anonymous class and adds the captured non-literal free bindings so the
        // generated code can reach them.
        ClosureGenerationUtilities.generateClosureInitSuffix(implementationName, nonliteralFreeBindings, codeGenerationTracker, 
            codeGenerationHelper, true);

        return result;
    }

    @Override
    public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] reducedInstructions, BindingEnvironment bindingEnvironment) {
        // Initial hints are reduced first, in the outer scope, before the hint bindings are added
        // to the environment.
        for (int i = 0; i < m_hintBindings.length; i++) {
            m_initialHints[i] = reductionHelper.reduceToBasicInstruction(reducedInstructions, m_initialHints[i], bindingEnvironment);
        }
        
        // A cloned helper upgrades the hint bindings, so the upgrade applies only while reducing
        // the body and not to the caller's helper.
        ReductionHelper newReductionHelper = (ReductionHelper) reductionHelper.clone();
        for (int i = 0; i < m_hintBindings.length; i++) {
            newReductionHelper.upgradeBinding(m_hintBindings[i]);
            bindingEnvironment.setVariableBinding(m_hintBindings[i]);
        }
        m_body = newReductionHelper.reduce(m_body, bindingEnvironment);
        
        // The reduced form is this same instruction with reduced children; the cached binding
        // environment is cleared after reduction.
        reducedInstructions[0] = this;
        m_bindingEnvironment = null;
    }

    @Override
    public void toString(PrettyPrinter printer, int depth) {
        // Prints the form as the keyword, the parenthesized list of hint names, each initial hint,
        // then the body.
        printer.printFormOpen("build-lazy-stream", depth);

        printer.print(" (");

        for (int i = 0; i < m_hintBindings.length; i++) {
            printer.printIdentifier(m_hintBindings[i].getName(), depth + 2); 
        }
        printer.printFormClose(depth + 1);

        for (int i = 0; i < m_hintBindings.length; i++) {
            m_initialHints[i].toString(printer, depth + 1);
        }

        m_body.toString(printer, depth + 1);

        printer.print(")");
    }

    @Override
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor, boolean isDebugging) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }

        // Free variables of the whole form, which excludes the hint bindings, are looked up now
        // and copied into the closure, so the body later sees these values.
        BindingEnvironment bindingEnvironment = evaluateBindingEnvironment(currentFunction);

        Set freeBindingsSet = FindFreeVariables.findFreeVariables(this);
        Iterator i = freeBindingsSet.iterator();
        int j = 0;
        IBinding[] freeBindings = new IBinding[freeBindingsSet.size()];
        Object[] freeBindingValues = new Object[freeBindingsSet.size()];
    	while (i.hasNext()) {
            IBinding binding = bindingEnvironment.getVariableBinding(i.next());
            freeBindings[j] = binding;
            Object value = environment.lookupBinding(binding);
            freeBindingValues[j++] = value;
        }

        // The closure takes the hint bindings as its parameters, so each body run receives the
        // current hint values as arguments.
        Closure closure = new Closure(freeBindings, freeBindingValues, currentFunction, m_body, m_hintBindings, m_sourceFilename, m_sourceLineNumber);
        
        Object[] evaluatedHints = new Object[m_initialHints.length];
        // Initial hints are evaluated eagerly here in the outer environment with debugging off;
        // only the body evaluation is deferred to the LazyStream.
        for (int hintIndex = 0; hintIndex < evaluatedHints.length; hintIndex++) {
            evaluatedHints[hintIndex] = m_initialHints[hintIndex].evaluate(environment, currentFunction, interceptor, false);
        }
        
        // Debugger.leave reports the exit to the interceptor when there is one and returns the new
        // LazyStream as the value.
        return Debugger.leave(interceptor, this, environment, currentFunction, new LazyStream(closure, environment, interceptor, evaluatedHints));
    }

    /**
     * In addition to default optimization styles, build-lazy-stream supports the lazy stream fixed index optimization.
     */
    @Override
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, 
        TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // Fixed-index access is always supported; every other style falls back to the default
        // rules.
        if (style instanceof LazyStreamFixedIndexOptimizationStyle) {
            return true;
        }
        
        return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
    }
    
    @Override
    public Instruction assignNewNames(Map renaming, INewNameGenerator newNameGenerator) {
        Object[] newHintNames = new Object[m_hintBindings.length];
        Instruction[] newInitialHints = new Instruction[m_hintBindings.length];

        // The initial hints lie outside the hints' scope, so they are renamed first.
        for (int i = 0; i < m_hintBindings.length; i++) {
            newInitialHints[i] = m_initialHints[i].assignNewNames(renaming, newNameGenerator);
        }
        // Each hint gets a new generated name, and the renaming map sends the old name to an
        // identifier with that name so references in the body follow the rename.
        for (int i = 0; i < m_hintBindings.length; i++) {
            Object newName = newNameGenerator.getNewName();
            renaming.put(m_hintBindings[i].getName(), new IdentifierInstruction(newName));
            
            newHintNames[i] = newName;
        }
        
        // Passing the renamed hints and names builds fresh hint bindings, and the body is renamed
        // after the map holds the hint renames.
        BuildLazyStreamInstruction newInstruction = new BuildLazyStreamInstruction(newInitialHints, newHintNames, m_body.assignNewNames(renaming, newNameGenerator));
        
        // The tuple type is carried over only when it is a NamedType, while the element type is
        // always copied.
        if (m_tupleType != null && m_tupleType instanceof NamedType) {
            newInstruction.m_tupleType = m_tupleType;
        }
        newInstruction.m_elementType = m_elementType;

        return newInstruction;
    }

    @Override
    public void read(ReadObjectFileHelper readObjectFileHelper, BindingEnvironment bindingEnvironment) throws Exception {
        // Fields are read in the order write emits them: hint count, hints, bindings, body, then
        // an optional tuple type and an optional element type, each behind a presence flag.
        int hintCount = readObjectFileHelper.readInt();
        m_initialHints = new Instruction[hintCount];

        for (int i = 0; i < hintCount; i++) {
            m_initialHints[i] = readObjectFileHelper.readInstruction(bindingEnvironment);
        }
        m_hintBindings = readObjectFileHelper.readTypeSpecificBindingSet();
        m_body = readObjectFileHelper.readInstruction(bindingEnvironment);
        if (readObjectFileHelper.readBoolean()) {
            m_tupleType = readObjectFileHelper.readType();
        }
        if (readObjectFileHelper.readBoolean()) {
            m_elementType = readObjectFileHelper.readType();
        }
    }

    @Override
    public void write(WriteObjectFileHelper writeObjectFileHelper) throws IOException {
    	int hintCount = m_initialHints.length;
    	writeObjectFileHelper.writeInt(hintCount);
        for (int i = 0; i < hintCount; i++) {
            writeObjectFileHelper.writeInstruction(m_initialHints[i]);
        }
        writeObjectFileHelper.writeTypeSpecificBindingSet(m_hintBindings);
        writeObjectFileHelper.writeInstruction(m_body);
        // A presence flag precedes each type so read can tell a null type from a written one.
        writeObjectFileHelper.writeBoolean(m_tupleType != null);
        if (m_tupleType != null) {
            writeObjectFileHelper.writeType(m_tupleType);
        }
        writeObjectFileHelper.writeBoolean(m_elementType != null);
        if (m_elementType != null) {
            writeObjectFileHelper.writeType(m_elementType);
        }
    }

    /**
     * Type parameters are the tuple type, the element type, then one per hint; for example, three
     * hints give five.
     */
    @Override
    public int getTypeParameterCount() {
        return 2 + m_initialHints.length;
    }

    @Override
    public Type getTypeParameter(int typeParameterIndex) {
        // Index 0 maps to the tuple type, 1 to the element type and k from 2 upward to the type of
        // hint binding k - 2.
        return typeParameterIndex == 0 
            ? m_tupleType 
            : typeParameterIndex == 1 
                ? m_elementType 
                : m_hintBindings[typeParameterIndex - 2].getBindingType();
    }

    @Override
    public void setTypeParameter(int typeParameterIndex, Type type) {
        // Mirrors getTypeParameter's index layout, so a value set at k reads back at k.
        if (typeParameterIndex == 0) {
            m_tupleType = type;
        } else if (typeParameterIndex == 1) {
            m_elementType = type;
        } else {
            m_hintBindings[typeParameterIndex - 2].setType(type);
        }
    }

    //
    // Methods overriding ILazyStreamFixedIndexOptimizationInstruction
    //

    public boolean isChildInstructionBody(int childInstructionIndex) {
        // Only the body, child 0, is evaluated inside the form's scope; the initial hints are not.
        return childInstructionIndex == 0;
    }

    public IBinding[] getChildInstructionBindings(int childInstructionIndex) {
        // Initial hints bind nothing, so they return null, while the body gets the hint bindings.
        if (childInstructionIndex != 0) {
            return null;
        }
        return m_hintBindings;
    }

    public boolean isChildInstructionInTailPosition(int childInstructionIndex) {
        // No child is in tail position, as the body's result is taken apart rather than returned.
        return false;
    }
    
    /**
     * Generates code that reads only element length, counted from zero, by running the body chunk
     * by chunk inline, without building a lazy stream object.
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeGenerationHelper, 
        CodeGenerationTracker codeGenerationTracker, String debuggerReference, int length) {
        TypeEnvironment typeEnvironment = codeGenerationTracker.m_typeEnvironment;
        BindingEnvironment bindingEnvironment = codeGenerationTracker.m_bindingEnvironment;
        
        codeGenerationTracker.generateFreeBindings(this, codeGenerationHelper);

        String result = codeGenerationHelper.generateNewLocalVariableName(debuggerReference);
        String resultStream = codeGenerationHelper.generateNewLocalVariableName();
        LazyStreamType lazyStreamType = (LazyStreamType) codeGenerationTracker.resolveType(this);
        Type elementType = lazyStreamType.getElementType();
        AbstractDataType.Constructor constructor = ((NamedType) m_tupleType).resolveNameToADT(typeEnvironment).getConstructor(0);

        // Result and its completed flag are declared before the block opened below, so they
        // outlive the temporaries declared inside it.
        elementType.appendHolderVariableDeclaration(codeGenerationHelper, result, false, null, codeGenerationTracker);
        codeGenerationHelper.append("final boolean " + result + "__completed;\n");

        codeGenerationHelper.append("{\n");

        CodeGenerationTracker newCodeGenerationTracker = codeGenerationTracker.cloneBranch();

        String[] hintInitialValueNames = new String[m_initialHints.length];
        Type[] bindingTypes = new Type[m_initialHints.length];
        String[] bindingMemberVariableNames = new String[m_initialHints.length];
        
        // Unlike the closure-based generator, hint variables here are plain locals in the block,
        // so no free bindings need capturing.
        for (int i = 0; i < m_initialHints.length; i++) {
            hintInitialValueNames[i] = codeGenerationHelper.generateNewLocalVariableName();
            Type bindingType = m_hintBindings[i].getBindingType(typeEnvironment, bindingEnvironment);
            bindingType = bindingType.resolveType(typeEnvironment);
            bindingTypes[i] = bindingType;

            String generatedInitialHintInstruction = codeGenerationTracker.generateConventionally(m_initialHints[i], codeGenerationHelper);
            codeGenerationHelper.appendAssignment(hintInitialValueNames[i], bindingType, generatedInitialHintInstruction, codeGenerationTracker);

            bindingMemberVariableNames[i] = codeGenerationHelper.generateNewMemberVariableName();
            newCodeGenerationTracker.registerExtantBinding(m_hintBindings[i], bindingMemberVariableNames[i]);
        }
        
        for (int i = 0; i < m_initialHints.length; i++) {
            codeGenerationHelper.append(bindingTypes[i].getImplementationName(codeGenerationHelper) 
                + " " + bindingMemberVariableNames[i] + " = " + hintInitialValueNames[i] + ";\n");
        }

        String index = codeGenerationHelper.generateNewLocalVariableName();
        // Index is a countdown starting at the wanted position; each chunk's length is subtracted
        // until it drops below zero.
        codeGenerationHelper.append("int " + index + " = " + length + ";\n");

        Type streamType = elementType.getStreamType();
        streamType.appendHolderVariableDeclaration(codeGenerationHelper, resultStream, false, null, codeGenerationTracker);

        boolean supportsStreamInADTOptimization = m_body.supportsCodeGenerationOptimization(StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle, typeEnvironment, 
            bindingEnvironment);

        String fieldReferenceSeparator;
        String streamName = null;

        if (supportsStreamInADTOptimization) {
            fieldReferenceSeparator = "_";

            // Generate the stream explicitly as a temporary (in order to be able to release it later)

            streamName = codeGenerationHelper.generateNewLocalVariableName();

            // With the stream-in-ADT path the body writes into this temporary stream, and
            // resultStream points at its backing array.
            StreamType.generateCreateStream(streamName, 0, elementType.getStreamType(), codeGenerationHelper);
            codeGenerationHelper.append(resultStream + " = " + streamName + "_stream;\n");
        } else {
            fieldReferenceSeparator = ".";
            // On the plain path resultStream stays null until the first chunk is assigned inside
            // the loop.
            codeGenerationHelper.append(resultStream + " = null;\n");
        }
        
        String ended = codeGenerationHelper.generateNewLocalVariableName();
        codeGenerationHelper.append("boolean " + ended + " = false;\n");
        codeGenerationHelper.append("do {\n");

        String sourceRootName;
        
        if (supportsStreamInADTOptimization) {
            IStreamInADTOptimizationInstruction bodySiaDInstruction = (IStreamInADTOptimizationInstruction) m_body;
            sourceRootName = bodySiaDInstruction.generateCodeBasedOnDataFlow(codeGenerationHelper, streamName, constructor.m_parameters[0], newCodeGenerationTracker, true, false);
        } else {
            sourceRootName = m_body.generateCodeBasedOnDataFlow(codeGenerationHelper, newCodeGenerationTracker, null, false);
        }
        
        // When the body's tuple raises the end flag, its chunk is still counted, as evaluateMore
        // still appends it, and the loop ends after it.
        codeGenerationHelper.append("if (" + sourceRootName + fieldReferenceSeparator + constructor.getConstructorQualifiedFieldName(1, codeGenerationHelper) + ") {\n"
            + ended + " = true;\n}\n");

        // Hint variables take the values the body returned, feeding the next iteration.
        for (int i = 0; i < m_initialHints.length; i++) {
           codeGenerationHelper.append(bindingMemberVariableNames[i] + " = " 
                    + sourceRootName + fieldReferenceSeparator + constructor.getConstructorQualifiedFieldName(2 + i, codeGenerationHelper) + ";\n");
        }
        
        // Chunk length comes from the temporary stream's size variable on the optimized path, or
        // the chunk array's length otherwise.
        String length2 = supportsStreamInADTOptimization
            ? streamName + "_size" 
            : sourceRootName + fieldReferenceSeparator + constructor.getConstructorQualifiedFieldName(0, codeGenerationHelper) + ".length";

        // For example, length 5 with chunks of 3: after the first chunk index is 2, after the
        // second it is -1 and the loop stops.
        codeGenerationHelper.append(index + " -= " + length2 + ";\n");

        if (!supportsStreamInADTOptimization) {
            // On the plain path resultStream is reassigned to each new chunk, so after the loop it
            // holds the chunk containing the target.
            streamType.appendHolderVariableAssignment(codeGenerationHelper, resultStream, sourceRootName + fieldReferenceSeparator + constructor.getConstructorQualifiedFieldName(0, codeGenerationHelper), false, null, codeGenerationTracker);
        }

        codeGenerationHelper.append("} while (!" + ended + " && " + index + " >= 0);\n");

        if (supportsStreamInADTOptimization) {
            // Releases the temporary stream's last buffer after the loop on the optimized path.
            StreamType.generateReleaseLastBuffer(streamName, elementType.getStreamType(), codeGenerationHelper);
        }

        // The completed flag is true only when the countdown passed below zero. If the body raised
        // its end flag first, the loop ended with the index still non-negative, and the result
        // gets the element type's default value.
        codeGenerationHelper.append(result + "__completed = " + index + " < 0;\n");
        // Guarding against a null resultStream keeps the indexing from running when no chunk array
        // was ever assigned.
        codeGenerationHelper.append("if (" + result + "__completed && " + resultStream + " != null) {\n");

        String index2 = supportsStreamInADTOptimization
            ? streamName + "_size" 
            : resultStream + ".length";
        // Size plus the negative index gives the offset within the last chunk; continuing the
        // example, 3 + (-1) = 2 picks overall element 5.
        elementType.appendHolderVariableAssignment(codeGenerationHelper, result, resultStream + "[" + index2 + " + " + index + "]", false, null, codeGenerationTracker);
        codeGenerationHelper.append("} else { \n");
        elementType.appendHolderVariableAssignment(codeGenerationHelper, result, elementType.getDefaultValue(), false, null, codeGenerationTracker);
        codeGenerationHelper.append("}\n");
        codeGenerationHelper.append("}\n");

        return result;
    }
}
