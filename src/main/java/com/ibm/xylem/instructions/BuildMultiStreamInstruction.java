/*
 * Implements the build-multi-stream form, which repeatedly runs a body whose result is a tuple
 * holding a boolean flag, a new value for each hint variable and zero or more streams, feeding the
 * hint values back into the next run. Type checking binds the hint names for the body and
 * constrains the tuple shape, while the interpreter wraps the body in a closure and returns a
 * LazyStream seeded with the evaluated initial hints. Data-flow code generation emits either an
 * eager loop that gathers every stream field until the flag is set, or, through the fixed-index
 * interface, a loop that stops once a requested element index is reached. Reduction, renaming,
 * cloning and object-file reading and writing keep the hint instructions, their bindings and the
 * cached tuple type in step by index.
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
import com.ibm.xylem.res.XylemMsg;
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

public class BuildMultiStreamInstruction extends Instruction implements ISpecialForm, ILazyStreamFixedIndexOptimizationInstruction {
    /**
     * Child 0, evaluated with every hint binding in scope; its result is the tuple described by
     * m_tupleType.
     */
    protected Instruction m_body;
    /**
     * One binding per initial hint at the same index; these are the names the body uses to read
     * the current hint values.
     */
    protected Binding[] m_hintBindings;
    /**
     * Starting values for the hints, evaluated in the surrounding scope, so they cannot see the
     * hint bindings in typeCheck.
     */
    protected Instruction[] m_initialHints;
    /**
     * Body result type cached by typeCheck; the data-flow generators cast it to NamedType and
     * resolve it to an ADT, so it must be set before code generation.
     */
    protected Type m_tupleType;

    public BuildMultiStreamInstruction() {}

    /**
     * Hints and names must pair up one to one; each name becomes a Binding with a fresh
     * TypeVariable and this form as its third argument.
     */
    public BuildMultiStreamInstruction(Instruction[] initialHints, Object[] bindings, Instruction body) {
        if (initialHints.length != bindings.length) {
            throw new IllegalArgumentException();
        }
        m_initialHints = initialHints;
        m_hintBindings = new Binding[bindings.length];
        for (int i = 0; i < m_hintBindings.length; i++) {
            m_hintBindings[i] = new Binding(bindings[i], new TypeVariable(), this);
        }
        m_body = body;
    }

    public Instruction getBody() {
        return m_body;
    }

    public void setBody(Instruction body) {
        m_body = body;
    }

    @Override
    public int getChildInstructionCount() {
        // Child 0 is the body and children 1..n are the hints, so two hints give three children.
        return 1 + m_initialHints.length;
    }

    @Override
    public Instruction getChildInstruction(int which) {
        // Index 0 selects the body; any other index k maps to hint k-1, so an index past the hint
        // count throws from the array access.
        switch (which) {
            case 0:
                return m_body;
            default:
                return m_initialHints[which - 1];
        }
    }

    @Override
    public void setChildInstruction(int which, Instruction i) {
        switch (which) {
            case 0:
                m_body = i;
                break;
            default:
                m_initialHints[which - 1] = i;
                break;
        }
    }

    @Override
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] theClonedHints = new Instruction[m_initialHints.length];
        for (int i = 0; i < theClonedHints.length; i++) {
            theClonedHints[i] = m_initialHints[i].cloneWithoutTypeInformation();
        }
        // Passing only the names makes the constructor create new bindings with fresh type
        // variables; the cached tuple type is still carried across.
        BuildMultiStreamInstruction result = new BuildMultiStreamInstruction(theClonedHints, Binding.getNames(m_hintBindings), m_body
                .cloneWithoutTypeInformation());
        if (m_tupleType != null) {
            result.m_tupleType = m_tupleType;
        }
        return result;
    }

    @Override
    public Instruction cloneShallow() {
        // The hint array is copied but its instructions are shared with this form, while the body
        // is cloned.
        BuildMultiStreamInstruction result = new BuildMultiStreamInstruction(m_initialHints.clone(), Binding
                .getNames(m_hintBindings), m_body.cloneWithoutTypeInformation());
        if (m_tupleType != null) {
            result.m_tupleType = m_tupleType;
        }
        return result;
    }

    @Override
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            LinkedList surroundingFunctionQueue) throws TypeCheckException {
        super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, surroundingFunctionQueue);
        // A child environment holds the hint bindings so they are visible to the body but not to
        // the outer scope.
        BindingEnvironment bindingEnvironmentForBody = new BindingEnvironment(bindingEnvironment);

        Type[] argTypes = new Type[1 + m_initialHints.length];
        argTypes[0] = BooleanType.s_booleanType;
        int i = 1;
        for (int j = 0; j < m_initialHints.length; j++) {
            // Each hint is checked in the outer environment, then its binding takes that type and
            // is added only to the body's environment.
            argTypes[i] = m_initialHints[j].typeCheck(typeEnvironment, bindingEnvironment, surroundingFunctionQueue);
            m_hintBindings[j].setType(argTypes[i]);
            bindingEnvironmentForBody.setVariableBinding(m_hintBindings[j]);
            i++;
        }
        Type bodyType = m_body.typeCheck(typeEnvironment, bindingEnvironmentForBody, surroundingFunctionQueue);
        // If the body type is still an unresolved variable the shape checks are skipped, but the
        // type is cached either way.
        bodyType = bodyType.resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
        if (!(bodyType instanceof TypeVariable)) {
            if (!(bodyType instanceof TupleType)) {
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                        "Body of build-multi-stream should be a tuple but found type " + bodyType.prettyPrint() + " instead"), this);
            }
            Type[] theElementTypes = ((TupleType) bodyType).getElementTypes();
            // With two hints the tuple needs at least three elements: the flag and one value per
            // hint; anything beyond is a stream.
            if (theElementTypes.length < 1 + m_initialHints.length) {
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                        "Body of build-multi-stream should be a tuple that (at least) has a continue hint and a final value for each initial param"),
                        this);
            }
            // Element 0 must be boolean and elements 1..n must match the hint types, so each run
            // returns values of the same types as the initial hints.
            typeEnvironment.unify(BooleanType.s_booleanType, theElementTypes[0], this);
            for (i = 0; i < m_initialHints.length; i++) {
                typeEnvironment.unify(m_hintBindings[i].getBindingType(), theElementTypes[i + 1], this);
            }
            // After the hint loop i equals the hint count, and i++ moves it to the first stream
            // slot; with two hints and a five-element tuple, elements 3 and 4 are each unified
            // with a stream of some element type.
            for (i++; i < theElementTypes.length; i++) {
                typeEnvironment.unify(new TypeVariable().getStreamType(), theElementTypes[i], this);
            }
        }
        m_tupleType = bodyType;
        return setCachedType(bodyType);
    }

    @Override
    public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        return m_tupleType;
    }

    @Override
    public void accumulateNonLiteralFreeBindings(Set result, BindingEnvironment bindingEnvironment) {
        // Hint bindings are introduced by this form, so they are removed from the free set
        // gathered from the children.
        super.accumulateNonLiteralFreeBindings(result, bindingEnvironment);
        for (int i = 0; i < m_hintBindings.length; i++) {
            result.remove(m_hintBindings[i]);
        }
    }

    @Override
    public void accumulateFreeBindings(Set result, BindingEnvironment bindingEnvironment) {
        super.accumulateFreeBindings(result, bindingEnvironment);
        for (int i = 0; i < m_hintBindings.length; i++) {
            result.remove(m_hintBindings[i]);
        }
    }

    @Override
    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
            LinkedList surroundingFunctionQueue) {
        // Unlike typeCheck, bindings are added straight to the given environment, one after each
        // hint is checked, so a later hint is checked with the earlier bindings already set.
        for (int i = 0; i < m_initialHints.length; i++) {
            m_initialHints[i].typeCheckReduced(typeEnvironment, bindingEnvironment, surroundingFunctionQueue);
            m_hintBindings[i].setType(m_initialHints[i].getType(typeEnvironment, bindingEnvironment));
            bindingEnvironment.setVariableBinding(m_hintBindings[i]);
        }
        m_body.typeCheckReduced(typeEnvironment, bindingEnvironment, surroundingFunctionQueue);
    }

    @Override
    public void generateCode(BCELCodeGenerationHelper cgh, CodeGenerationTracker tracker, String destinationVar,
            InstructionHandle tryStart, InstructionListBuilder ilb) {
        // Only the data-flow code generators support this form.
        throw new UnsupportedOperationException();
    }

    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgh, CodeGenerationTracker tracker,
            String destinationVar, boolean needsEvaluation) {
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
        
        // The form's free bindings are generated before any loop code that reads them.
        tracker.generateFreeBindings(this, dfcgh);
        
        String allocatedVar = dfcgh.generateNewLocalVariableName(destinationVar);
        
        // Constructor 0 of the resolved ADT supplies the field layout read below.
        AbstractDataType adt = ((NamedType)m_tupleType).resolveNameToADT(typeEnvironment);
        AbstractDataType.Constructor constructor = adt.getConstructor(0);
        
        String typeName = m_tupleType.getImplementationName(dfcgh);
        
        // Tuple layout: continue flag, one field per hint, then the streams
        int nStreams = constructor.getParameterTypes().length - m_initialHints.length - 1;
        
        // The body is generated against a branch of the tracker so the hint member variables
        // registered here do not leak into the outer tracker.
        CodeGenerationTracker newBranch = tracker.cloneBranch();
        
        HashSet freeMembers = new HashSet();
        m_body.accumulateNonLiteralFreeBindings(freeMembers, tracker.m_bindingEnvironment);
        
        String[] variable = new String[m_initialHints.length];
        Type[] tmapsh = new Type[m_initialHints.length];
        String[] member = new String[m_initialHints.length];
        // Each initial hint is generated conventionally into a local, then copied into a member
        // variable that the branch maps to the hint binding; the loop overwrites these members
        // after each run.
        for (int i = 0; i < m_initialHints.length; i++ ) {
            variable[i] = dfcgh.generateNewLocalVariableName();
            tmapsh[i] = m_hintBindings[i].getBindingType(typeEnvironment, bindingEnvironment).resolveType(typeEnvironment);
            dfcgh.appendAssignment(variable[i], tmapsh[i], tracker.generateConventionally(m_initialHints[i], dfcgh), tracker);
            String memberName = dfcgh.generateNewMemberVariableName();
            newBranch.registerExtantBinding(m_hintBindings[i], member[i] = memberName);
            dfcgh.append(tmapsh[i].getImplementationName(dfcgh) + " " + member[i] + " = " + variable[i] + ";\n");
            freeMembers.remove(m_hintBindings[i]);
        }
        
        // The stream count is what remains of the constructor parameters after the flag and hints,
        // e.g. five parameters with two hints leave 5-2-1 = 2 stream fields, each read at index 1
        // + hint count + i.
        String[] streamVariables = new String[nStreams];
        for (int i = 0; i < streamVariables.length; i++ ) {
            Type elementType = constructor.getParameterTypes()[1 + m_initialHints.length + i];
            String variableName = dfcgh.generateNewLocalVariableName("bm_stream" + i);
            StreamType.generateCreateStream(variableName, 0, (StreamType) elementType, dfcgh);
            streamVariables[i] = variableName;
        }
        
        // The body runs at least once; the only exit is the flag test at the end of each pass.
        dfcgh.append("while (true) {\n");
        
        if (dfcgh.getSettings().isBufferDiagnostics()) {
            dfcgh.append("{ System.err.println(\">> instantiating new \" + getClass()); }\n");
        }
        
		// The body is generated inside the loop with the branch tracker, so each pass reads the
		// hint values left by the previous pass.
		String resultStructure = m_body.generateCodeBasedOnDataFlow(dfcgh, newBranch, null, false);
		// The new hint values are copied out of the result before the flag is tested, so the final
		// tuple carries the values from the last run.
		for (int i = 0; i < m_initialHints.length; i++ ) {
		    dfcgh.append(member[i] + " = " + resultStructure + "." + constructor.getConstructorQualifiedFieldName(1 + i, dfcgh) + ";\n");
		}
		
		// Each stream field of this run is appended to its accumulated stream, with -1 as the last
		// argument.
		for (int i = 0; i < streamVariables.length; i++ ) {
		    Type elementType = constructor.getParameterTypes()[1 + m_initialHints.length + i];
		    StreamType.generateAddMultipleElementsToStream(dfcgh, streamVariables[i], (StreamType) elementType, resultStructure + "." + constructor.getConstructorQualifiedFieldName(1 + m_initialHints.length + i, dfcgh), -1 );
		}
        
        // The flag is tested after the streams are appended, so the output of the run that sets it
        // is kept.
        dfcgh.append("if (" + resultStructure + "." + constructor.getConstructorQualifiedFieldName(0, dfcgh) + ") {\n");
        dfcgh.append("break;\n");
        dfcgh.append("}\n");
        dfcgh.append("}\n");
        
        // After the loop each accumulated stream is compacted before being stored in the result
        // tuple.
        for (int i = 0; i < streamVariables.length; i++ ) {
            Type elementType = constructor.getParameterTypes()[1 + m_initialHints.length + i];
            StreamType.generateCompactStream(streamVariables[i], (StreamType) elementType, dfcgh);
        }
        
        // The result tuple is always built with its flag set to true, the final hint values and
        // the accumulated streams, whatever the flag's meaning inside the loop.
        dfcgh.appendAssignment(allocatedVar, getType(typeEnvironment, tracker.m_bindingEnvironment), "new " + typeName + "(0)", tracker);
        
        dfcgh.append(allocatedVar + "." + constructor.getConstructorQualifiedFieldName(0, dfcgh) + " = true;\n");
        
        for (int i = 0; i < m_initialHints.length; i++ ) {
            dfcgh.append(allocatedVar + "." + constructor.getConstructorQualifiedFieldName(1 + i, dfcgh) + " = " + member[i] + ";\n");
        }
        
        for (int i = 0; i < streamVariables.length; i++ ) {
            dfcgh.append(allocatedVar + "." + constructor.getConstructorQualifiedFieldName(1 + i + m_initialHints.length, dfcgh) + " = " + streamVariables[i] + ";\n");
        }
        
        return allocatedVar;
    }

    @Override
    public void generateReducedForm(ReductionHelper helper, Instruction[] parent, BindingEnvironment reductionBindingEnvironment) {
        // Hints are reduced in the outer binding environment before the hint bindings are added,
        // matching their scope in typeCheck.
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            m_initialHints[i] = helper.reduceToBasicInstruction(parent, m_initialHints[i], reductionBindingEnvironment);
        }
        
        // A cloned helper upgrades the hint bindings so the outer helper is unaffected; the
        // bindings are also set in the reduction environment before the body is reduced.
        ReductionHelper innerHelper = (ReductionHelper) helper.clone();
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            innerHelper.upgradeBinding(m_hintBindings[i]);
            reductionBindingEnvironment.setVariableBinding(m_hintBindings[i]);
        }
        
        m_body = innerHelper.reduce(m_body, reductionBindingEnvironment);
        
        // The form stays in place in its parent after its children are reduced.
        parent[0] = this;
        m_bindingEnvironment = null;
    }

    @Override
    public void toString(PrettyPrinter pp, int indent) {
        // Prints as (build-multi-stream (name ...) hint ... body), with names, hints and body in
        // their stored order.
        pp.printFormOpen("build-multi-stream", indent);
        pp.print(" (");
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            pp.printIdentifier(m_hintBindings[i].getName(), indent + 2);
        }
        pp.printFormClose(indent + 1);
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            m_initialHints[i].toString(pp, indent + 1);
        }
        m_body.toString(pp, indent + 1);
        pp.print(")");
    }

    @Override
    public Object evaluate(Environment environment, Function parent, IDebuggerInterceptor d, boolean penultimate) {
        if (null != d) d.enter(this, environment, parent);

        BindingEnvironment bindingEnvironment = evaluateBindingEnvironment(parent);
        // Free variables of the whole form are looked up now, so the closure captures their
        // current values.
        Set freeVars = FindFreeVariables.findFreeVariables(this);
        Iterator i = freeVars.iterator();
        int j = 0;
        IBinding[] bindings = new IBinding[freeVars.size()];
        Object[] boundValues = new Object[freeVars.size()];
        while (i.hasNext()) {
            IBinding b = bindingEnvironment.getVariableBinding(i.next());
            bindings[j] = b;
            Object result = environment.lookupBinding(b);
            boundValues[j++] = result;
        }
        // The closure takes the hint bindings as its parameters, so the LazyStream can supply new
        // hint values each time it runs the body.
        Closure c = new Closure(bindings, boundValues, parent, m_body, m_hintBindings, m_sourceFilename, m_sourceLineNumber);
        Object[] initialHintValues = new Object[m_initialHints.length];
        // Only the initial hints are evaluated here; the body runs later, when the LazyStream is
        // consumed.
        for (j = 0; j < initialHintValues.length; j++ ) {
            initialHintValues[j] = m_initialHints[j].evaluate(environment, parent, d, false);
        }

        return Debugger.leave( d, this, environment, parent, new LazyStream(c, environment, d, initialHintValues));
    }

    @Override
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
            TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
        // This form provides the fixed-index generator below, so it reports support for that
        // style.
        if (style instanceof LazyStreamFixedIndexOptimizationStyle) {
            return true;
        }
        return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment);
    }

    @Override
    public Instruction assignNewNames(Map targetSize, INewNameGenerator nameGenerator) {
        Object[] names = new Object[m_hintBindings.length];
        Instruction[] initialHints = new Instruction[m_hintBindings.length];
        // Hints are renamed before the hint names enter the map, so a hint never refers to the new
        // names of this form's own bindings.
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            initialHints[i] = m_initialHints[i].assignNewNames(targetSize, nameGenerator);
        }
        for (int i = 0; i < m_hintBindings.length; i++ ) {
            Object newName = nameGenerator.getNewName();
            // Each old hint name maps to an identifier for its new name, so references in the body
            // are rewritten when it is renamed just after.
            targetSize.put(m_hintBindings[i].getName(), new IdentifierInstruction(newName));
            names[i] = newName;
        }
        BuildMultiStreamInstruction result = new BuildMultiStreamInstruction(initialHints, names, m_body.assignNewNames(
                targetSize, nameGenerator));
        // The cached type is carried over only when it is a NamedType.
        if ((m_tupleType != null) && (m_tupleType instanceof NamedType)) {
            result.m_tupleType = m_tupleType;
        }
        return result;
    }

    @Override
    public void read(ReadObjectFileHelper rofh, BindingEnvironment be) throws Exception {
        // Fields are read in the order write emits them: hint count, hints, binding set, body, a
        // presence flag and then the optional tuple type.
        int length = rofh.readInt();
        m_initialHints = new Instruction[length];
        for (int i = 0; i < length; i++ ) {
            m_initialHints[i] = rofh.readInstruction(be);
        }
        m_hintBindings = rofh.readTypeSpecificBindingSet();
        m_body = rofh.readInstruction(be);
        if (rofh.readBoolean()) {
            m_tupleType = rofh.readType();
        }
    }

    @Override
    public void write(WriteObjectFileHelper wofh) throws IOException {
        int length = m_initialHints.length;
        wofh.writeInt(length);
        for (int i = 0; i < length; i++ ) {
            wofh.writeInstruction(m_initialHints[i]);
        }
        wofh.writeTypeSpecificBindingSet(m_hintBindings);
        wofh.writeInstruction(m_body);

        // A presence flag lets a form with no cached tuple type be written and read back.
        wofh.writeBoolean(m_tupleType != null);
        if (m_tupleType != null) {
            wofh.writeType(m_tupleType);
        }
    }

    @Override
    public int getTypeParameterCount() {
        // Parameter 0 is the tuple type; parameters 1..n are the hint binding types, so two hints
        // give three parameters.
        return 1 + m_initialHints.length;
    }

    @Override
    public Type getTypeParameter(int which) {
        if (which == 0) {
            return m_tupleType;
        } else {
            return m_hintBindings[which - 1].getBindingType();
        }
    }

    @Override
    public void setTypeParameter(int which, Type type) {
        if (which == 0) {
            m_tupleType = type;
        } else {
            m_hintBindings[which - 1].setType(type);
        }
    }

    // --- ISpecialForm methods ---

    public boolean isChildInstructionBody(int i) {
        // Only the body sees the hint bindings; the hints are evaluated outside their scope.
        return i == 0;
    }

    /**
     * The body gets a new array holding the hint bindings; hints get null as they bind nothing.
     */
    public IBinding[] getChildInstructionBindings(int i) {
        if (i != 0) {
            return null;
        }
        IBinding[] result = new IBinding[m_hintBindings.length];
        System.arraycopy(m_hintBindings, 0, result, 0, m_hintBindings.length);
        return result;
    }

    public boolean isChildInstructionInTailPosition(int i) {
        // No child is in tail position, since the body runs repeatedly and its result is taken
        // apart.
        return false;
    }

    // --- ILazyStreamFixedIndexOptimizationInstruction methods ---

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgh, CodeGenerationTracker tracker,
            String destinationVar, int pointer) {
        // Generates code that yields only the element at index pointer of the lazy stream, running
        // the body just until the chunk holding that index is produced.
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
        
        tracker.generateFreeBindings(this, dfcgh);
        
        String allocatedVar = dfcgh.generateNewLocalVariableName(destinationVar);
        String outerVarName = dfcgh.generateNewLocalVariableName();
        // The form's resolved type must be a LazyStreamType here; its element type decides the
        // holder variable and the default value.
        LazyStreamType theLST = (LazyStreamType) tracker.resolveType(this);
        Type theElementType = theLST.getElementType();
        AbstractDataType adt = ((NamedType)m_tupleType).resolveNameToADT(typeEnvironment);
        AbstractDataType.Constructor bodyADTConstructor = adt.getConstructor(0);
        
        // The element holder and its completed flag are declared before the block opened below, so
        // they stay visible after it closes.
        theElementType.appendHolderVariableDeclaration(dfcgh, allocatedVar, false, null, tracker);
        dfcgh.append("final boolean " + allocatedVar + "__completed;\n");
        
        dfcgh.append("{\n");
        
        CodeGenerationTracker newBranch = tracker.cloneBranch();
        
        String[] variable = new String[m_initialHints.length];
        Type[] tmapsh = new Type[m_initialHints.length];
        String[] member = new String[m_initialHints.length];
        // Same setup as the eager generator, except the member declarations are emitted in a
        // second loop after all the initial hints have been generated.
        for (int i = 0; i < m_initialHints.length; i++ ) {
            variable[i] = dfcgh.generateNewLocalVariableName();
            tmapsh[i] = m_hintBindings[i].getBindingType(typeEnvironment, bindingEnvironment).resolveType(typeEnvironment);
            dfcgh.appendAssignment(variable[i], tmapsh[i], tracker.generateConventionally(m_initialHints[i], dfcgh), tracker);
            String memberName = dfcgh.generateNewMemberVariableName();
            newBranch.registerExtantBinding(m_hintBindings[i], member[i] = memberName);
        }
        
        for (int i = 0; i < m_initialHints.length; i++ ) {
            dfcgh.append(tmapsh[i].getImplementationName(dfcgh) + " " + member[i] + " = " + variable[i] + ";\n");
        }
        
        String counterVarName = dfcgh.generateNewLocalVariableName();
        // The counter starts at the requested index and is reduced by each chunk's size until it
        // goes negative.
        dfcgh.append("int " + counterVarName + " = " + pointer + ";\n");
        
        Type newStreamType = theElementType.getStreamType();
        
        newStreamType.appendHolderVariableDeclaration(dfcgh, outerVarName, false, null, tracker);
        String accessMode;
        String pointerVar = null;
        // If the body supports the stream-in-ADT style, it writes its chunk into a stream buffer
        // named by pointerVar instead of returning an array field.
        boolean optimized = (m_body.supportsCodeGenerationOptimization(
                StreamInADTOptimizationStyle.s_streamInADTOptimizationStyle, typeEnvironment, bindingEnvironment));
        if (optimized) {
        	// In this mode result fields are read as variables named by joining the result name
        	// and the field name with an underscore.
        	accessMode = "_";
            pointerVar = dfcgh.generateNewLocalVariableName();
            StreamType.generateCreateStream(pointerVar, 0, theElementType.getStreamType(), dfcgh);
            dfcgh.append(outerVarName + " = " + pointerVar + "_stream;\n");
        } else {
            accessMode = ".";
            // Without the buffer, outerVarName holds the last chunk array and starts as null.
            dfcgh.append(outerVarName + " = null;\n");
        }
        dfcgh.append("do {\n");
        String theLoopResult;
        if (optimized) {
            // The body is generated to write into pointerVar's buffer, using the type of
            // constructor parameter 0.
            theLoopResult = ((IStreamInADTOptimizationInstruction) m_body)
                    .generateCodeBasedOnDataFlow(dfcgh, pointerVar, bodyADTConstructor.m_parameters[0], newBranch, true, false);
        } else {
            theLoopResult = m_body.generateCodeBasedOnDataFlow(dfcgh, newBranch, null, false);
        }
        
        // This form reads the body result with field 0 as the chunk, field 1 as the stop flag and
        // fields 2 onward as the hints. The flag is tested after the hints are copied and the
        // chunk counted, so the chunk of the result that sets the flag is still inspected.
        for ( int i=0 ; i < m_initialHints.length ; ++i ) {
            dfcgh.append(member[i] + " = " + theLoopResult + accessMode + bodyADTConstructor.getConstructorQualifiedFieldName( 2+i, dfcgh ) + ";\n");
        }
        
        String sizeExp;
        if (optimized) {
            sizeExp = pointerVar + "_size";
        } else {
            sizeExp = theLoopResult + accessMode + bodyADTConstructor.getConstructorQualifiedFieldName(0, dfcgh) + ".length";
        }
        
        // Subtracting after each run means a negative counter marks that the wanted element lies
        // in the chunk just produced.
        dfcgh.append(counterVarName + " -= " + sizeExp + ";\n");
        
        // The latest chunk array is kept so the element can be read from it after the loop.
        if (!optimized) {
	        newStreamType.appendHolderVariableAssignment(dfcgh, outerVarName,
	                theLoopResult + accessMode + bodyADTConstructor.getConstructorQualifiedFieldName(0, dfcgh), false, null, tracker);
        }
        
        dfcgh.append("if (" + theLoopResult + accessMode + bodyADTConstructor.getConstructorQualifiedFieldName(1, dfcgh) + ") {\n");
        dfcgh.append("break;\n");
        dfcgh.append("}\n");
        
        // The loop stops once the index is reached or the flag is set; e.g. pointer 5 with chunks
        // of four gives 5-4 = 1, then 1-4 = -3, ending after the second chunk.
        dfcgh.append("} while (" + counterVarName + " >= 0);\n");
        
        if (optimized) {
            // The last buffer of the optimized stream is released once no more runs will write to
            // it.
            StreamType.generateReleaseLastBuffer(pointerVar, theElementType.getStreamType(), dfcgh);
        }
        
        // Completed is false when the flag ended the loop before the counter went negative,
        // meaning the stream was shorter than the index.
        dfcgh.append(allocatedVar + "__completed = " + counterVarName + " < 0;\n");
        
        dfcgh.append("if (" + allocatedVar + "__completed && " + outerVarName + " != null) {\n");
        
        String sizePlacePort;
        if (optimized) {
            sizePlacePort = pointerVar + "_size";
        } else {
            sizePlacePort = outerVarName + ".length";
        }
        // The element sits at chunk size plus the negative counter; in the example that is 4 +
        // (-3) = 1, the second element of the second chunk, which is overall index 5.
        theElementType.appendHolderVariableAssignment(dfcgh, allocatedVar, outerVarName + "[" + sizePlacePort + " + "
                + counterVarName + "]", false, null, tracker);
        
        dfcgh.append("} else { \n");
        
        // When the stream ended early or no chunk was kept, the holder gets the element type's
        // default value.
        theElementType.appendHolderVariableAssignment(dfcgh, allocatedVar, theElementType.getDefaultValue(), false, null, tracker);
        
        dfcgh.append("}\n");
        
        dfcgh.append("}\n");
        
        return allocatedVar;
    }
}
