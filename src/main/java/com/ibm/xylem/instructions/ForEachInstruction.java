package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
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
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.CharArrayWriterStream;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * An instruction which evaluates a source stream, and evaluates the body
 * for each element, returning the results as a stream.
 */

public class ForEachInstruction
   extends Instruction
   implements IStreamOptimizationInstruction, ISpecialForm
{
	// Implementation parameters
	protected Instruction m_source;
	protected Instruction m_body;
	protected Binding m_binding;
    protected Binding m_indexBinding = null;
    protected Type m_collectionType;
	
	public ForEachInstruction()
    {
    }
    
    public ForEachInstruction(Instruction source, Object var, Instruction body)
    {
        // null index signals build an instruction with no index var.
        this(source, var, null, body);
    }
    
    /**
     * @param indexVar - if null then build an instruction with no index 
     * variable associated.  
     */
    public ForEachInstruction(Instruction source, 
                              Object var, 
                              Object indexVar,
                              Instruction body)
    {
        m_source     = source;
        m_binding = new Binding(var, new TypeVariable(), this);
        if (indexVar != null)
        {
            m_indexBinding = new Binding(indexVar, IntType.s_intType, this);
        }
        m_body       = body;
    }
    
    public ForEachInstruction(Instruction source,
                              Object var,
                              Instruction body,
                              ICollectionType collectionType)
    {
        // null index signals build an instruction with no index var.
        this(source, var, null, body, collectionType);
    }
    
    /**
     * @param indexVar - if null then build an instruction with no index 
     * variable associated.
     */
    public ForEachInstruction(Instruction source,
			                  Object var,
                              Object indexVar,
			                  Instruction body,
			                  ICollectionType collectionType)
    {
        m_source     = source;
        // The collection type must be non-null. Its element type fixes the loop variable's type,
        // which makes overriddenCollectionType true.
        m_binding = new Binding(var, collectionType.getElementType(), this);
        if (indexVar != null)
        {
            m_indexBinding = new Binding(indexVar, IntType.s_intType, this);
        }
        m_body       = body;
        
        // The collection type must be a Type as well as an ICollectionType, or this cast fails.
        m_collectionType = (Type) collectionType;
    }
    
    public void setCollectionType(Type type)
    {
        m_collectionType = type;
    }
    
    public Binding getVarBinding()
    {
    	return m_binding;
    }

    public Object getIndexVar()
    {
        return m_indexBinding == null ? null : m_indexBinding.getName();
    }
    
    public IBinding getIndexBinding()
    {
        return m_indexBinding;
    }
    
    public void setIndexVar(Object oSym)
    {
        if (oSym == null)
        {
            m_indexBinding = null;
        }
        else
        {
            // A new Binding object is created each time. Any previous index binding object is
            // dropped from this instruction.
            m_indexBinding = new Binding(oSym, IntType.s_intType, this);        
        }
    }
    
    public Instruction getSource()
    {
        return m_source;
    }
    
    public Object getVarName()
    {
        return m_binding.getName();
    }
    
    public Instruction getBody()
    {
        return m_body;
    }

    /*
     * Replaces the body of this instruction.
     */
    public void setBody(Instruction newBody)
    {
        m_body = newBody;
    }
    
    public int getChildInstructionCount()
    {
        return 2;
    }
    
    public Instruction getChildInstruction(int index)
    {
        // Child 0 is the source and child 1 is the body. Any other index yields null here and is
        // ignored by setChildInstruction.
        switch (index)
        {
            case 0:
                return m_source;
            case 1:
                return m_body;
            default:
                return null;
        }
    }
    
    public void setChildInstruction(int index, Instruction renamedInstr)
    {
        switch (index)
        {
            case 0:
                m_source = renamedInstr;
                break;
            case 1:
                m_body = renamedInstr;
                break;
        }
    }
    
    public Instruction cloneWithoutTypeInformation()
    {
        // An element type that is still a type variable means no collection type was given, so the
        // copy is built without one. Otherwise the collection type is passed along, and the copy's
        // element type is derived from it again.
        if (m_binding.getBindingType() instanceof TypeVariable)
        {
            return new ForEachInstruction(m_source.cloneWithoutTypeInformation(),
                                          m_binding.getName(),
                                          m_indexBinding == null ? null : m_indexBinding.getName(),
                                          m_body.cloneWithoutTypeInformation());
        }
        else
        {
        	return new ForEachInstruction(m_source.cloneWithoutTypeInformation(),
                                          m_binding.getName(),
                                          m_indexBinding == null ? null : m_indexBinding.getName(),
                                          m_body.cloneWithoutTypeInformation(),
                                          (ICollectionType) m_collectionType);
        }
    }
    
    public Instruction cloneShallow()
    {
        // The children are shared with the original. The bindings, however, are new Binding
        // objects with the same names.
        if (m_binding.getBindingType() instanceof TypeVariable)
        {
            return new ForEachInstruction(m_source,
                                          m_binding.getName(),
                                          m_indexBinding == null ? null : m_indexBinding.getName(),
                                          m_body);
        }
        else
        {
            return new ForEachInstruction(m_source,
                                          m_binding.getName(),
                                          m_indexBinding == null ? null : m_indexBinding.getName(),
                                          m_body,
                                          (ICollectionType) m_collectionType);
        }
    }
    
    public Type getCollectionType()
    {
        return m_collectionType;
    }
    
    void setVarType(Type type)
    {
    	m_binding.setType(type);
	}
    
    Type getVarType()
    {
    	return m_binding.getBindingType();
    }

    
    /**
     * Determines whether the collection type was overridden within the syntax.
     * @return true if the collection type was overridden, false otherwise.
     */
	public boolean overriddenCollectionType()
	{
		// The result is true only when the loop variable's type is no longer a type variable.
		return !(getVarType() instanceof TypeVariable);
	}

    public Type typeCheck(TypeEnvironment typeEnvironment, 
                          BindingEnvironment bindingEnvironment,
                          LinkedList warnings)
        throws TypeCheckException
    {
        super.doDefaultTypeCheck(typeEnvironment, 
	                             bindingEnvironment,
	                             warnings);

        // With no explicit collection type, the element type is still a type variable, and the
        // source is assumed to be a stream of that variable. This runs on every type check, so the
        // default is rebuilt each time.
        if (getVarType() instanceof TypeVariable)
        {
        	m_collectionType = new StreamType(getVarType());
        }
        
        // The index binding is always int. It is added to the environment used for the body only.
        BindingEnvironment bodyBindingEnvironment = bindingEnvironment;
        if (m_indexBinding != null)
        {
            m_indexBinding.setTypeEnvironment(typeEnvironment);
            bodyBindingEnvironment = new BindingEnvironment(bindingEnvironment,
                                                    m_indexBinding);
        }
        
        // the collection type has been set before reaching here either by
        // default or overridden
        typeEnvironment.unify(m_collectionType,  
                              m_source.typeCheck(typeEnvironment, bindingEnvironment, warnings),
                              this);

        // Extend the binding with the var-body type
       	BindingEnvironment newBindingEnvironment = new BindingEnvironment(bodyBindingEnvironment);

        // Unify the type of the body with a stream.
        m_binding.setTypeEnvironment(typeEnvironment);
        newBindingEnvironment.setVariableBinding(m_binding);
        Type type = m_body.typeCheck(typeEnvironment, newBindingEnvironment, warnings);
        // The body must itself yield a stream. Its stream type is the type of the whole foreach,
        // and each iteration's output is appended to one result stream.
        typeEnvironment.unify(type, new TypeVariable().getStreamType(), this);

        // The cached type is read later by evaluate to choose the result container.
        return setCachedType(type);
    }
    
    /**
     * Return the type of the processed stream for the instruction
     * @param bindingEnvironment - the bindings infuencing the instruction 
     * @param typeEnvironment - the type information for the bindings
     * @return the type of the body
     */
	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) 
	{
		// This agrees with typeCheck: the type of the foreach is the type of its body.
		return m_body.getType(typeEnvironment, bindingEnvironment);
	}

    public void accumulateNonLiteralFreeBindings(Set bindings, 
                                                 BindingEnvironment bindingEnvironment)
    {
        super.accumulateNonLiteralFreeBindings(bindings, bindingEnvironment);
        // The loop variable and the index are bound by this instruction, so they are not free.
        // Only these exact binding objects are removed.
        bindings.remove(m_binding);
        if (m_indexBinding != null)
            bindings.remove(m_indexBinding);
    }
    
    public void accumulateFreeBindings(Set freeBindings, BindingEnvironment bindingEnvironment)
    {
        super.accumulateFreeBindings(freeBindings, bindingEnvironment);
        freeBindings.remove(m_binding);
        if (m_indexBinding != null)
            freeBindings.remove(m_indexBinding);
    }

    public void typeCheckReduced(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList warnings) {
    	// The collection type may not have been computed yet; compute it
    	// from the source if needed.
    	if (m_collectionType == null)
    		m_collectionType = m_source.getType(typeEnvironment, bindingEnvironment);
    	// After reduction the collection type may still be null; it is then taken from the
    	// source's type. Anything that is not a collection type cannot supply an element type for
    	// the loop variable.
    	if (!(m_collectionType instanceof ICollectionType))
    		throw new XylemError("ERR_SYSTEM", "source is not a collection in foreach " + this);
    	setVarType(((ICollectionType)m_collectionType).getElementType());
		// Unlike typeCheck, this adds the loop bindings to the caller's environment directly
		// instead of to a child environment.
		bindingEnvironment.setVariableBinding(m_binding);
	    if (m_indexBinding != null)
	    	bindingEnvironment.setVariableBinding(m_indexBinding);
		m_body.typeCheckReduced(typeEnvironment, bindingEnvironment, warnings);
    }
    
	public void generateCode(BCELCodeGenerationHelper codeHelper, CodeGenerationTracker codeTracker, String destination, InstructionHandle contextInstructionHandle, InstructionListBuilder instructionListBuilder) 
	{
		BindingEnvironment bindingEnvironment = codeTracker.m_bindingEnvironment;
		// Code generation requires that reduction has already turned the source into an
		// identifier. Any other source instruction fails this cast with a ClassCastException.
		IdentifierInstruction sourceInstruction = (IdentifierInstruction)m_source;

		// Generate code to move free bindings from the associated code to a field. 
		codeTracker.generateFreeBindings(this, codeHelper, instructionListBuilder, sourceInstruction.getBinding(bindingEnvironment));

		// Determine what binding indexes will be used
		boolean hasIndex = m_indexBinding != null && codeTracker.isBindingUsed(m_indexBinding);
        
        // Containers for optimization information
        int[] streamOptimizationIndexes = null;
		// The resolved type of a foreach must be a stream type, since results are accumulated into
		// a stream.
		StreamType currentStreamType = (StreamType)codeTracker.resolveType(this);
		
		// Generate the code to create the container stream.
		streamOptimizationIndexes = StreamType.generateCreateStream(instructionListBuilder,
			                                                        32,
			                                                        currentStreamType,
			                                                        codeHelper,
			                                                        codeTracker);

        // Generate code for the loop
        ICollectionType cType = (ICollectionType)m_collectionType;
        ICollectionType.BCELLoopState loopState = cType.generateLoopStart(codeHelper, m_source, codeTracker, instructionListBuilder);

        // Tell the tracker that the loop has been setup
        codeTracker.startLoop(this);

        // Create a branch tracker for codegen'ing the loop
        CodeGenerationTracker branchTracker = codeTracker.cloneBranch();

        // register the index variable
        if (hasIndex)
        {
        	// The collection type supplies the index variable in its loop state. This instruction
        	// only maps the binding onto it.
        	branchTracker.registerExtantBinding(m_indexBinding, loopState.m_indexVar, BasicType.INT);
        }

        // Register the new binding
        org.apache.bcel.generic.Type implementationType = cType.getElementType().getImplementationType(codeHelper);
        // The element variable is typed with the implementation type of the collection's element
        // type.
        branchTracker.registerExtantBinding(m_binding, loopState.m_elementVar, implementationType);

        // Generate the body, adding its results to the stream.
        branchTracker.generateAddToStream(m_body, 
                                          streamOptimizationIndexes, 
                                          instructionListBuilder, 
                                          (StreamType)codeTracker.resolveType(this), 
                                          codeHelper,
                                          null);

        // Tell the tracker that the loop has been terminated
        codeTracker.endLoop();

        // Generate the ending of the loop
        cType.generateLoopEnd(codeHelper, loopState, codeTracker, instructionListBuilder);

        // Compact the stream.
        StreamType.generateCompactStream(streamOptimizationIndexes, instructionListBuilder, currentStreamType, codeHelper, codeTracker);
	}

	/**
	 * Generate the code based on data flow based optimization.
	 */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper codeHelper, 
                                              CodeGenerationTracker codeTracker,
                                              String destination,
                                              boolean inCustomWrapper)
	{
		TypeEnvironment typeEnvironment = codeTracker.m_typeEnvironment;

		// Generate code to move free bindings from the associated code to a field.
		codeTracker.generateFreeBindings(this, codeHelper);

        // Generate the creation of a stream to accumulate into.
        String streamName = codeHelper.generateNewLocalVariableName(destination);
        Type dataType = codeTracker.resolveType(this);
        StreamType.generateCreateStream(streamName, 128, (StreamType) dataType, codeHelper);

		// Determine what binding indexes will be used
		boolean hasIndex = m_indexBinding != null && 
	                       codeTracker.isBindingUsed(m_indexBinding);
		String indexVariableName = null;
        if (hasIndex)
        {
        	indexVariableName = codeHelper.generateNewLocalVariableName();
        	// The index starts at 0 and is incremented after the body, so the body sees zero-based
        	// positions, as in evaluate.
        	codeHelper.append("int " + indexVariableName + " = 0;\n");
        }

        // Generate code for the loop
        String elementVariableName = codeHelper.generateNewLocalVariableName(m_binding.getName());
        ICollectionType cType = ((ICollectionType)m_collectionType);
        String loopState = cType.generateDataFlowLoopStart(codeHelper, m_source, elementVariableName, codeTracker);

        // Tell the tracker that the loop has been setup
        codeTracker.startLoop(this);

        // Create a branch tracker for codegen'ing the loop
        CodeGenerationTracker branchTracker = codeTracker.cloneBranch();

        if (hasIndex)
        	branchTracker.registerExtantBinding(m_indexBinding, indexVariableName);

        // Register the new binding
        branchTracker.registerExtantBinding(m_binding, elementVariableName);

        // Generate the code that accumulates into the type.
        branchTracker.generateAddToStream(m_body, streamName, (StreamType)dataType, codeHelper, false);
        
        // increment the index variable if needed.
        if (hasIndex)
        {
        	codeHelper.append("++" + indexVariableName + ";\n");
        }

        // Tell the tracker that the loop has been terminated
        codeTracker.endLoop();

        // Generate the ending of the loop
        cType.generateDataFlowLoopEnd(codeHelper, loopState, elementVariableName, codeTracker);

        // Make a compact stream.
        StreamType.generateCompactStream(streamName, (StreamType) dataType, codeHelper);

		// The name of the local holding the compacted result stream is returned for the caller to
		// use.
		return streamName;
	}

	public void generateReducedForm(ReductionHelper reductionHelper, Instruction[] targetInstruction, BindingEnvironment bindingEnvironment) 
	{
		// Reduce the source
		Instruction reducedSource = reductionHelper.reduceToBasicInstruction(targetInstruction, m_source, bindingEnvironment);
		// Reduction rewrites this instance in place rather than building a copy. The source, body
		// and bindings are replaced on this object, and this same object is stored as the new
		// target.
		ForEachInstruction newForEach = this;
		newForEach.m_source = reducedSource;
		
		// Reduce the body
		ReductionHelper bindingSpecificReductionHelper = (ReductionHelper)reductionHelper.clone();
		// The reducer is cloned so that upgrading the loop bindings affects only the reduction of
		// the body. The caller's reducer, and with it the reduction of the source, is left
		// untouched.
		bindingSpecificReductionHelper.upgradeBinding(m_binding);
		bindingEnvironment.setVariableBinding(newForEach.m_binding);
		if (m_indexBinding != null)
		{
			bindingSpecificReductionHelper.upgradeBinding(m_indexBinding);
			bindingEnvironment.setVariableBinding(newForEach.m_indexBinding);
		}
		newForEach.m_body = bindingSpecificReductionHelper.reduce(m_body, bindingEnvironment);
		
		// The new target
		targetInstruction[0] = newForEach;

		// Make sure we don't hold on to a stale binding
		m_bindingEnvironment = null;
	}
	
	public void toString(PrettyPrinter pp, int depth)
	{
		pp.newline();
		// The printed form is "foreach" or "foreach-c". An explicit collection type is appended
		// after "@". The fields are printed in the order variable, source, optional index, body.
		String prefix = m_indexBinding == null ? "foreach" : "foreach-c";
		if( getVarType() instanceof TypeVariable )
			 pp.printFormOpen(prefix, depth);
		else pp.printFormOpen(prefix + "@" + m_collectionType.prettyPrint(), depth);
		pp.printIdentifier(m_binding.getName(), depth+1);
		m_source.toString(pp, depth+1);
		if (m_indexBinding != null)
		    pp.printIdentifier(m_indexBinding.getName(), depth+1);
		m_body.toString(pp, depth+1);
		pp.print(")");
	}

	// evaluate
	public void evaluate(IAppendableStream stream, Environment environment, Function function, IDebuggerInterceptor debugger)
	{
		// Debugger support for callbacks
		if (null != debugger)
			debugger.enter(this, environment, function);

		// Get the source stream
		IStream source = (IStream)m_source.evaluate(environment, function, debugger, false);

		// Iterate over the source
		int index = 0;
		Iterator iterator = source.iterator();
		// The previous values of the loop bindings are saved here and restored after the loop.
		// This lets an enclosing evaluation that shares these bindings see its own values again.
		// On an empty source the saved values are simply put back.
		Object oldBinding = environment.lookupBinding(m_binding);
		Object oldIndex = null;
		if (m_indexBinding != null)
		    oldIndex = environment.lookupBinding(m_indexBinding);
		while (iterator.hasNext())
		{
			// Bind the variable
			environment.bind(m_binding, iterator.next());
			if (m_indexBinding != null)
			{
			    // The index is zero-based and counts only elements actually produced by the
			    // iterator. For a three-element source the body sees 0, 1 and 2.
			    environment.bind(m_indexBinding, new Integer(index));
			    ++index;
			}

			// Evaluate the body
			m_body.evaluate(stream, environment, function, debugger);
		}
		// Restoring happens only when the loop finishes normally.
		environment.bind(m_binding, oldBinding);
        if (m_indexBinding != null)
        {
            environment.bind(m_indexBinding, oldIndex);
        }
		// Debugger support for callbacks
		Debugger.leave(debugger, this, environment, function, null);
	}

	// evaluate
	public Object evaluate(Environment environment, Function function, IDebuggerInterceptor debugger, boolean charCompatible)
	{
		// Debugger support for callbacks
		if (null != debugger)
			debugger.enter(this, environment, function);

		// Get the source stream
		IStream source = (IStream)m_source.evaluate(environment, function, debugger, false);

		// Prepare the return stream
		IAppendableStream returnValue = null;
		// The cached type set by typeCheck picks the result container. A stream of chars collects
		// into a character writer, and every other type collects into a list. Before type checking
		// the cached type cannot match, so a list is used.
		if (CharType.s_charType.getStreamType().equals(getCachedType()))
			returnValue = new CharArrayWriterStream();
		else
			returnValue = new ListStream();
			
		// Iterate over the source
		Iterator iterator = source.iterator();
		int index = 0;
		Object oldBinding = environment.lookupBinding(m_binding);
		Object oldIndex = null;
		if (m_indexBinding != null)
		    oldIndex = environment.lookupBinding(m_indexBinding);
		while (iterator.hasNext())
		{
			environment.bind(m_binding, iterator.next());
            if (m_indexBinding != null)
            {
                environment.bind(m_indexBinding, new Integer(index));
                ++index;
            }
			m_body.evaluate(returnValue, environment, function, debugger);
		}
		environment.bind(m_binding, oldBinding);
        if (m_indexBinding != null)
        {
            environment.bind(m_indexBinding, oldIndex);
        }
		// Debugger support for callbacks
		return Debugger.leave(debugger, this, environment, function, returnValue);
	}
	
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle optimizationStyle,
            TypeEnvironment typeEnvironment,
            BindingEnvironment bindingEnvironment)
    {
        // The loop body always writes into a stream, so the stream style can be accepted for any
        // foreach.
        if(optimizationStyle instanceof StreamOptimizationStyle)
		{
			// Stream optimization is always supported.
			return true;
		}
        return super.supportsCodeGenerationOptimizationInternal(optimizationStyle, typeEnvironment,bindingEnvironment);
    }

	/**
	 * This variant appends to a stream owned by the caller. It neither creates nor compacts a
	 * stream.
	 */
	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper codeHelper, 
                                                   String streamName, 
                                                   CodeGenerationTracker codeTracker, 
                                                   boolean inCustomWrapper)
	{
		// Generate code to move free bindings from the associated code to a field.
		codeTracker.generateFreeBindings(this, codeHelper);

        // Determine what binding indexes will be used
		boolean hasIndex = m_indexBinding != null && 
	                       codeTracker.isBindingUsed(m_indexBinding);
		String indexVariableName = null;
        if (hasIndex)
        {
        	indexVariableName = codeHelper.generateNewLocalVariableName();
        	codeHelper.append("int " + indexVariableName + " = 0;\n");
        }

        // Generate code for the loop
        String elementVariableName = codeHelper.generateNewLocalVariableName(m_binding.getName());
        ICollectionType cType = ((ICollectionType)m_collectionType);
        String loopState = cType.generateDataFlowLoopStart(codeHelper, m_source, elementVariableName, codeTracker);

        // Tell the tracker that the loop has been setup
        codeTracker.startLoop(this);

        // Create a branch tracker for codegen'ing the loop
        CodeGenerationTracker branchTracker = codeTracker.cloneBranch();

        if (hasIndex)
        	branchTracker.registerExtantBinding(m_indexBinding, indexVariableName);

        // Register the new binding
        branchTracker.registerExtantBinding(m_binding, elementVariableName);

        // Generate the code that accumulates into the type.
        branchTracker.generateAddToStream(m_body, streamName, (StreamType)codeTracker.resolveType(this), codeHelper, false);
        
        // increment the index variable if needed.
        if (hasIndex)
        {
        	codeHelper.append("++" + indexVariableName + ";\n");
        }

        // Tell the tracker that the loop has been terminated
        codeTracker.endLoop();

        // Generate the ending of the loop
        cType.generateDataFlowLoopEnd(codeHelper, loopState, elementVariableName, codeTracker);
	}

	/**
	 * This variant appends through the caller's stream optimization indexes. Creating and
	 * compacting the stream is left to the caller.
	 */
	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper codeHelper, 
                                                   InstructionListBuilder instructionListBuilder,
                                                   int[] streamOptimizationIndexes,
                                                   CodeGenerationTracker codeTracker,
                                                   InstructionHandle containingInstructionHandle)
	{	
		BindingEnvironment bindingEnvironment = codeTracker.m_bindingEnvironment;
		IdentifierInstruction sourceInstruction = (IdentifierInstruction)m_source;

		// Generate code to move free bindings from the associated code to a
		// field.
		codeTracker.generateFreeBindings(this, codeHelper, instructionListBuilder, sourceInstruction.getBinding(bindingEnvironment));

		// Determine what binding indexes will be used
		boolean hasIndex = m_indexBinding != null
			&& codeTracker.isBindingUsed(m_indexBinding);

		// Generate code for the loop
		ICollectionType cType = (ICollectionType) m_collectionType;
		ICollectionType.BCELLoopState loopState = cType
			.generateLoopStart(codeHelper,
				m_source,
				codeTracker,
				instructionListBuilder);

		// Tell the tracker that the loop has been setup
		codeTracker.startLoop(this);

		// Create a branch tracker for codegen'ing the loop
		CodeGenerationTracker branchTracker = codeTracker.cloneBranch();

		// register the index variable
		if (hasIndex) {
			branchTracker.registerExtantBinding(m_indexBinding, loopState.m_indexVar, BasicType.INT);
		}

		// Register the new binding
		org.apache.bcel.generic.Type implementationType = cType.getElementType()
			.getImplementationType(codeHelper);
		branchTracker.registerExtantBinding(m_binding, loopState.m_elementVar, implementationType);

		// Generate the body, adding its results to the stream.
		branchTracker.generateAddToStream(m_body, streamOptimizationIndexes, instructionListBuilder, 
                                          (StreamType) codeTracker.resolveType(this), codeHelper, null);

		// Tell the tracker that the loop has been terminated
		codeTracker.endLoop();

		// Generate the ending of the loop
		cType.generateLoopEnd(codeHelper, loopState, codeTracker, instructionListBuilder);
	}


	public Instruction assignNewNames(Map renamingMap, INewNameGenerator newNameGenerator)
	{
		// The source lies outside the element's scope, so it is renamed before the new names are made
		Instruction newSource = m_source.assignNewNames(renamingMap, newNameGenerator);

		// Determine the new names
		Object newVariableName = newNameGenerator.getNewName();

		// Update the table for that instruction
		Instruction identifier = new IdentifierInstruction(newVariableName); 
		// The new names go into the renaming map before the body is renamed. Every later renaming
		// through this map therefore resolves the old names to the new identifiers.
		renamingMap.put(m_binding.getName(), identifier);

		// Rename the index variable, if any
                Object newIndexName = null;
		if (m_indexBinding != null)
                {
                    newIndexName = newNameGenerator.getNewName();
                    Instruction indexIdentifier = new IdentifierInstruction(newIndexName);
                    renamingMap.put(m_indexBinding.getName(), indexIdentifier);
        		}

		// Create the new instruction
		if( getVarType() instanceof TypeVariable )
		{
			return new ForEachInstruction(newSource,
		                                  newVariableName,
		                                  newIndexName,
		                                  m_body.assignNewNames(renamingMap, newNameGenerator));
		}
		else
		{
			return new ForEachInstruction(newSource,
                                          newVariableName,
                                          newIndexName,
                                          m_body.assignNewNames(renamingMap, newNameGenerator),
                                          (ICollectionType) m_collectionType);
		}
	}

	/**
	 * @param source The source to set.
	 */
	public void setSource(Instruction source) 
	{
		m_source = source;
	}
    
    /**
     * The fields are read in the order write stores them: source, variable name, index flag,
     * optional index name, body, collection type. Any change to this order must be made in both
     * methods.
     */
    public void read(ReadObjectFileHelper reader, BindingEnvironment env)
        throws Exception
    {
        m_source = reader.readInstruction(env);
        m_binding = new Binding(reader.readBindingName(),
                                new TypeVariable(), this);       
        boolean hasIndexBinding = reader.readBoolean();
        if(hasIndexBinding)
        {
            m_indexBinding = new Binding(reader.readBindingName(),
                                         IntType.s_intType, this);                    
        }            
        m_body = reader.readInstruction(env);
        m_collectionType = reader.readType();
        if (m_collectionType instanceof ICollectionType)
        {
            // The loop variable gets a fixed element type only when the stored type is a
            // collection type. Otherwise it remains a type variable, as in the constructor without
            // a collection type.
            m_binding.setType(((ICollectionType)m_collectionType).getElementType());
        }        
    }

    public void write(WriteObjectFileHelper writer) throws IOException
    {
        writer.writeInstruction(m_source);
        writer.writeBindingName(m_binding.getName());
        boolean hasIndexBinding = (m_indexBinding != null);
        writer.writeBoolean(hasIndexBinding);
        if(hasIndexBinding)
            writer.writeBindingName(m_indexBinding.getName());
        writer.writeInstruction(m_body);        
        writer.writeType(m_collectionType);
    }    


    public int getTypeParameterCount()
    {
        // Without a collection type there are no type parameters. Otherwise the collection type is
        // parameter 0.
        return m_collectionType == null ? 0 : 1;
    }
    
    public Type getTypeParameter(int index)
    {
        return index == 0 ? m_collectionType : null;
    }
    
    public void setTypeParameter(int index, Type type)
    {
        if (index == 0)
        {
            m_collectionType = type;
        }
    }    
    
    public boolean isChildInstructionBody(int childInstructionIndex)
    {
        // Only the body lies within the scope of the loop bindings. The source is evaluated
        // outside them.
        return childInstructionIndex == 1;
    }

    public IBinding[] getChildInstructionBindings(int childInstructionIndex)
    {
        if (childInstructionIndex != 1)         
            return null;
        
        // The loop variable comes first, followed by the index when there is one.
        if(m_indexBinding == null)
            return new IBinding[] {m_binding};
        
        return new IBinding[] {m_binding, m_indexBinding};
    }    
    
    public boolean isChildInstructionInTailPosition(int childInstructionIndex) 
    {
        // The body runs once per element and its results are accumulated, so it is never in tail
        // position.
        return false;
    }
}
