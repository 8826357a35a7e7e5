/*
 * Represents a let binding, where further lets nested as bodies form a chain, and almost every
 * method walks that chain in a loop instead of recursing on each link. The code-generation methods
 * register each link's name and value with the CodeGenerationTracker, emit no code for the let
 * itself, and then generate only the terminal non-let body. Reduction, renaming, cloning and
 * polymorphic instantiation also work through the values link by link and finish on the terminal
 * body. The public fields at the end hold mutable state for optimizers that work on let chains.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalBasedOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.optimizers.partialeval.LetChainManager;

import java.util.Map;
import java.util.Set;

public final class LetInstruction extends LetBaseInstruction
	implements IStreamOptimizationInstruction, IStreamInADTOptimizationInstruction
{
	/**
	 * Empty constructor for cloning.
	 */
	public LetInstruction()
	{
	}

	/**
	 * Constructs a new LetInstruction taking an unparsed value and body.
	 * 
	 * @param value  Object wrapping the unparsed value associated with
	 *               the name. Object is either a QName or an Instruction.
	 * @param body  Body of the let.
	 */
	public LetInstruction(Object name, Instruction value, Instruction body)
	{
		super(name, value, body);
	}

	/**
	 * @see Instruction#cloneWithoutTypeInformation()
	 */
	@Override
	public Instruction cloneWithoutTypeInformation()
	{
		// Delegates to the static helper so that the chain-walking copy logic is kept in one
		// place.
		return cloneWithoutTypeInformation2(this);
	}

	/**
	 * @private
	 */
	public static Instruction cloneWithoutTypeInformation2(LetInstruction let)
	{
		LetInstruction orig, result;
		orig = let;
		// The head is copied shallowly so that the caller's tree is not modified. Each later link
		// is copied as the loop reaches it, before any of its fields are replaced.
		result = (LetInstruction)orig.cloneShallow();
		LetInstruction	resultLet = result;
		resultLet.m_value = resultLet.m_value.cloneWithoutTypeInformation();
		// Replaces each nested let body with a fresh shallow copy and then descends into it. Only
		// the values are deep-copied here, so the loop uses no stack depth for each link of a long
		// chain.
		while (resultLet.getBody() instanceof LetInstruction) {
			resultLet.setBody(resultLet.getBody().cloneShallow());
			resultLet = (LetInstruction)resultLet.getBody();
			resultLet.setValue(resultLet.getValue().cloneWithoutTypeInformation());
		}
		// Only the terminal non-let body is cloned recursively, because the loop has already
		// copied every link.
		resultLet.setBody(resultLet.getBody().cloneWithoutTypeInformation());
		return result;
	}

	/**
	 * @see Instruction#cloneWithoutTypeInformation(Object, Instruction, Instruction)
	 */
	@Override
	public Instruction cloneWithoutTypeInformation(Object n, Instruction v, Instruction b)
	{
		// Builds a let from parts that the caller has already cloned; the arguments are not copied
		// again.
		return new LetInstruction(n, v, b);
	}

	/**
	 * @see Instruction#cloneShallow()
	 */
	@Override
	public Instruction cloneShallow()
	{
		// The copy shares its value and body with the original, so a caller must replace them
		// before changing either one.
		return new LetInstruction(getName(), m_value, m_body);
	}

	/**
	 * @see Instruction#innerToString()
	 */
	@Override
	public String innerToString()
	{
		return "Let " + getName();
	}

	/**
	 * @see Instruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, CodeGenerationTracker, String, boolean)
	 */
	@Override
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String activeRegion, boolean outermostBindingEnvironment)
	{
		LetInstruction let = this;
		while (true) {
			// Registers every link, including the last, before moving on. The loop breaks only
			// after registering the link whose body is not a let.
			tracker.registerBinding(let, let.m_value);
			if (!(let.m_body instanceof LetInstruction)) {
				break;
			}
			let =(LetInstruction)let.m_body;
		}
		// The terminal body is generated with a null active region, whatever region this call
		// received.
		return let.m_body.generateCodeBasedOnDataFlow(helper, tracker, null, outermostBindingEnvironment);
	}	

    /**
     * @see Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
     */
    @Override
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String exceptionExit, InstructionHandle continuation, InstructionListBuilder ilb)
    {
    	LetInstruction let = this;
    	// The loop stops before the last link, so that link is registered separately on the next
    	// line. Without that step the innermost binding would be missing when the body is
    	// generated.
    	while (let.m_body instanceof LetInstruction) {
    		tracker.registerBinding(let, let.m_value);
    		let =(LetInstruction)let.m_body;
    	}
		tracker.registerBinding(let, let.m_value);   	
    	let.m_body.generateCode(helper, tracker, exceptionExit, continuation, ilb);    	
    }

    /**
     * Registers the bindings of the whole let chain and returns the terminal body.
     */
    public Instruction skipLetCodegen(CodeGenerationTracker tracker) {
    	// The caller gets the terminal body back and must generate it; this method only fills the
    	// tracker.
    	LetInstruction let = this;
    	while (true) {
			tracker.registerBinding(let, let.m_value);
			if (!(let.m_body instanceof LetInstruction)) {
				break;
			}
			let =(LetInstruction)let.m_body;
		}
    	return let.m_body;
    }

	/**
	 * @see IStreamInADTOptimizationInstruction#generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper, String, Binding, CodeGenerationTracker, boolean, boolean)
	 */	
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String activeRegion, Binding dependencyBinding,
    	                                      CodeGenerationTracker tracker, boolean calledFromStreamOptimization, boolean stillNeedsMethodCall)
	{
    	LetInstruction let = this;
    	while (let.m_body instanceof LetInstruction) {
    		tracker.registerBinding(let, let.m_value);
    		let =(LetInstruction)let.m_body;
    	}
		tracker.registerBinding(let, let.m_value);
    	// Precondition: the terminal body must implement IStreamInADTOptimizationInstruction, or
    	// this cast throws ClassCastException.
    	return ((IStreamInADTOptimizationInstruction)let.m_body).generateCodeBasedOnDataFlow(helper, activeRegion, dependencyBinding,  
    				tracker, calledFromStreamOptimization, stillNeedsMethodCall);
	}
    
    /**
     * @see IStreamInADTOptimizationInstruction#generateCode(BCELCodeGenerationHelper, int[], Binding, CodeGenerationTracker, boolean, InstructionHandle, InstructionListBuilder)
     */	
    public void generateCode(BCELCodeGenerationHelper helper, int intLocals[], Binding framePointerBinding,
    	                     CodeGenerationTracker tracker, boolean stillNeedsMethodCall,
    	                     InstructionHandle exitPoint, InstructionListBuilder ilb)
    {
    	LetInstruction let = this;
    	while (let.m_body instanceof LetInstruction) {
    		tracker.registerBinding(let, let.m_value);
    		let =(LetInstruction)let.m_body;
    	}
		tracker.registerBinding(let, let.m_value);    	
    	((IStreamInADTOptimizationInstruction)let.m_body).generateCode(helper, intLocals, framePointerBinding, tracker, stillNeedsMethodCall, exitPoint, ilb);    	
    }

    /**
     * @see IStreamOptimizationInstruction#generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper, String, CodeGenerationTracker, boolean)
     */
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String activeRegion, CodeGenerationTracker tracker, boolean skipIteration)
    {    	
    	LetInstruction let = this;
    	while (let.m_body instanceof LetInstruction) {
    		tracker.registerBinding(let, let.m_value);
    		let = (LetInstruction)let.m_body;
    	}
		tracker.registerBinding(let, let.m_value);   	
    	((IStreamOptimizationInstruction)let.m_body).generateCodeWithStreamOptimization(helper, activeRegion, tracker, skipIteration);    	
    	
    }

	/**
	 * @see IStreamOptimizationInstruction#generateCodeWithStreamOptimization(BCELCodeGenerationHelper, InstructionListBuilder, int[], CodeGenerationTracker, InstructionHandle)
	 */
	public void generateCodeWithStreamOptimization(
		BCELCodeGenerationHelper helper,
		InstructionListBuilder ilb,
		int[] index,
		CodeGenerationTracker tracker,
		InstructionHandle ifIt)
	{    	
    	LetInstruction let = this;
    	while (let.m_body instanceof LetInstruction) {
    		tracker.registerBinding(let, let.m_value);
    		let = (LetInstruction)let.m_body;
    	}
		tracker.registerBinding(let, let.m_value);   	
    	((IStreamOptimizationInstruction)let.m_body).generateCodeWithStreamOptimization(helper, ilb, index, tracker, ifIt);    	
	}
   
    /**
     * @see Instruction#generateReducedForm(ReductionHelper, Instruction[], BindingEnvironment)
     */
    @Override
    public void generateReducedForm(ReductionHelper helper, Instruction [] returnReducedForm, BindingEnvironment bindingEnvironment)
    {
		LetInstruction let = this;
		while (true) {
	    	IBinding iterationBinding 	= null;
    		// For each link, asks the helper whether it already holds a binding for an equal
    		// value. For let x = f(a) in let y = f(a) in e, y reuses that binding whenever the
    		// lookup finds one for f(a).
    		IBinding extantBinding 		= helper.lookupSubexpression(let.m_value);
    
        	if (extantBinding != null) {  	
        		iterationBinding =  extantBinding;
        	}
    		Instruction 	    oldBody = let.m_body;
    	    LetInstruction  currentLet = let;
        	
            // Register binding before continuing.
        	if ( iterationBinding == null ) {
    			// Only when no binding exists is the value reduced, through the helper, to an
    			// identifier named after this link.
    			iterationBinding =  helper.reduceToIdentifier
    			(returnReducedForm, let.m_value, let.getName(), bindingEnvironment, let); 
    		}      			
        	// The mapping is recorded for every link, whether it was reused or new, before the
        	// walk continues, so later links and the body can resolve this name.
        	helper.registerConvertedBinding(currentLet, iterationBinding);
        	
    		if (!(oldBody instanceof LetInstruction)) {
    			// The terminal body is reduced with the same helper and environment and writes
    			// into returnReducedForm. The loop itself never sets that array for the let links.
    			oldBody.generateReducedForm(helper, returnReducedForm, bindingEnvironment);    	
    	        return;
    		}
		    let = (LetInstruction)oldBody;	    		      	    		     	    
       	} 	
    }

    /**
     * @see Instruction#supportsCodeGenerationOptimization(CodeGenerationOptimizationStyle, TypeEnvironment, BindingEnvironment)
     * @ibm-internal
     */
    @Override
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle cgos, TypeEnvironment tempTypeEnv, BindingEnvironment tempBindEnv)
    {

		Instruction currentInstruction = this;
		// For these three styles the chain adds nothing of its own: the answer depends only on the
		// terminal body. Every other style falls back to the base class.
		if (cgos instanceof StreamOptimizationStyle || cgos instanceof StreamInADTOptimizationStyle || cgos instanceof ConventionalBasedOptimizationStyle) {
			while (currentInstruction instanceof LetInstruction) {
				currentInstruction = ((LetInstruction)currentInstruction).m_body;
			}
			
			return currentInstruction.supportsCodeGenerationOptimization(cgos, tempTypeEnv, tempBindEnv);
		}
		
		return super.supportsCodeGenerationOptimizationInternal(cgos, tempTypeEnv, tempBindEnv);		
    }
    
	/**
	 * @see IStreamInADTOptimizationInstruction#canGenerateObjectless(TypeEnvironment)
	 */
	public boolean canGenerateObjectless(TypeEnvironment tempTypeEnv)
	{
		// First we find the terminal body
		Instruction currentInstruction = m_body;
		// The walk starts from m_body, so the head's value is never examined and only the terminal
		// body decides.
		while (currentInstruction instanceof LetInstruction) {
			currentInstruction = ((LetInstruction)currentInstruction).m_body;
		}
		
		// Then we test to see if it's an IStreamInADTOptimizationInstruction and that it can generate
		// objectless code.
		if (currentInstruction instanceof IStreamInADTOptimizationInstruction) {
			IStreamInADTOptimizationInstruction instr = (IStreamInADTOptimizationInstruction)currentInstruction;
			return instr.canGenerateObjectless(tempTypeEnv);
		}
		
		// A terminal body that lacks the interface can never be generated objectless.
		return false;
	}

    /**
     * @see Instruction#toString(PrettyPrinter, int)
     */	
    @Override
    public void toString(PrettyPrinter pp, int level)
    {
		Instruction body = m_body;
		// When the body is itself a let, the whole chain is printed as one let* form. For a chain
		// a, b with body e, a single binding list (a value)(b value) is followed by e.
		if ((body != null) && (body.getClass() == LetInstruction.class)) {
	    	pp.printFormOpen("let*", level);
	    	pp.print(" (");
	    	Instruction current=this;
	    	// Each link prints its variable and its value at deeper levels. A missing value prints
	    	// a marker token instead of throwing, so incomplete trees can still be printed.
	    	while((current!=null) && (current.getClass()==LetInstruction.class)){
	    		LetInstruction l = (LetInstruction)current;
		    	pp.printFormOpenIdentifier(l.getVariable(), level + 2);
		    	if (l.m_value != null) {
		    	    l.m_value.toString(pp, level + 3);
		    	}
		    	else {
		    		pp.printToken("!!null-value!!", level+3);
		    	}
			    current = l.getBody();
	    	    pp.printFormClose(level+2);    		
	    	}
	    	pp.printFormClose(level);    		
	    	// Leaves body pointing at the first non-let node, so the shared code below prints the
	    	// terminal body and not the head's direct body.
	    	body = current;	    	
		}
		else {
	    	pp.printFormOpen("let", level);
	    	pp.printIdentifier(getVariable(), level);
	    	if (m_value != null) {
	    	    m_value.toString(pp, level + 1);
	    	}
	    	else {
	    		pp.printToken("!!null-value!!", level+1);
	    	}
		}    	
    	if (body != null) {
    	    body.toString(pp, level + 1);
    	}
    	else {
    		pp.printToken("!!null-body!!", level+1);
    	}    	
    	pp.printFormClose(level);
    }	
 
    //remove this instruction from the instruction tree. 
    public Instruction optimizeOut() {
    	// Clears both children so that this node no longer holds the subtree. The caller must put
    	// the returned body where this let was.
    	m_value = null;
    	Instruction body = m_body;
    	m_body = null;
    	return body;
    }
    
    /**
     * This method does not use a cache so it might be an expensive call for heavily nested lets.
     * 
     * @see com.ibm.xylem.instructions.LetBaseInstruction#isStatic(com.ibm.xylem.BindingEnvironment)
     */
    @Override
    public boolean isStatic(BindingEnvironment be)
    {
    	LetInstruction li = this;
    	while (li.m_body instanceof LetInstruction)
    	{
    		li = (LetInstruction) li.m_body;
    	}
    	
    	// Only the terminal body decides; no link's value is considered.
    	return li.m_body.isStatic(be);
    }
    
    /**
     * @see com.ibm.xylem.instructions.LetBaseInstruction#assignNewNames(java.util.Map, com.ibm.xylem.INewNameGenerator)
     */
    @Override
    public Instruction assignNewNames(Map map, INewNameGenerator newNameGenerator)
    {
        LetInstruction orig = this;
        LetInstruction newLetInstruction = new LetInstruction(/* name: */ "", /* value: */ null, /* body: */ null); 
        LetInstruction lastLet = newLetInstruction; 
        while (true) {
            // Each value is renamed before its own name is added to the map, so a value sees only
            // the new names of earlier links. For let x=v1 in let y=v2 in b, v1 is renamed with
            // neither x nor y mapped, v2 sees x as n1, and b sees both.
            lastLet.setValue(orig.m_value.assignNewNames(map, newNameGenerator));
            
            // Create a new name for the binding.
            Object newBindingName = newNameGenerator.getNewName();

            // Map the old name to the new one.
            map.put(orig.getName(), new IdentifierInstruction(newBindingName));
            
            lastLet.setName(newBindingName);
            if (!(orig.m_body instanceof LetInstruction)) {
            	break;
            }
            orig = (LetInstruction) orig.m_body; 
            LetInstruction nextLetInstruction = new LetInstruction(/* name: */ "", /* value: */ null, /* body: */ null);
            lastLet.setBody(nextLetInstruction);
            lastLet = nextLetInstruction;
        }
        lastLet.setBody(orig.m_body.assignNewNames(map, newNameGenerator));
        return newLetInstruction;
    }
    
    /**
     * @see com.ibm.xylem.instructions.Instruction#cloneReduced()
     */
    @Override
    public Instruction cloneReduced()
    {
        LetInstruction orig = this;
        // Has the same chain-building shape as assignNewNames, but keeps each original variable
        // and clones each value in reduced form.
        LetInstruction newLetInstruction = new LetInstruction(/* name: */ "", /* value: */ null, /* body: */ null); 
        LetInstruction lastLet = newLetInstruction; 
        while (true) {
            lastLet.setValue(orig.m_value.cloneReduced());
            lastLet.setVariable(orig.getVariable());
            if (!(orig.m_body instanceof LetInstruction)) {
                break;
            }
            orig = (LetInstruction) orig.m_body; 
            LetInstruction nextLetInstruction = new LetInstruction(/* name: */ "", /* value: */ null, /* body: */ null);
            lastLet.setBody(nextLetInstruction);
            lastLet = nextLetInstruction;
        }
        // Only the terminal body is cloned recursively, after the loop has copied every link.
        lastLet.setBody(orig.m_body.cloneReduced());
        return newLetInstruction;
    }

    /**
     * @see com.ibm.xylem.instructions.Instruction#getLet()
     */
    public LetInstruction getLet()
	{
		// Returns itself, whereas LetOnceInstruction returns null, so callers of getLet can tell a
		// plain let apart from other let kinds.
		return (this);
	}
    
    /**
     * Visits every link's value in chain order and then the terminal body, once each, all with the
     * same sets and environments.
     */
    @Override
    public void instantiateReducedPolymorphicFunctions(Set toBeInstantiated, TypeEnvironment tempTypeEnv, BindingEnvironment tempBindEnv, Set toBeBoxed, Set calls) {
    	LetInstruction current = this;
    	while (true) {
    		current.getValue().instantiateReducedPolymorphicFunctions(toBeInstantiated, tempTypeEnv, tempBindEnv, toBeBoxed, calls);
    		Instruction body = current.getBody();
    		if (!(body instanceof LetInstruction))
    			break;
    		current = (LetInstruction)body;
    	}
    	current.getBody().instantiateReducedPolymorphicFunctions(toBeInstantiated, tempTypeEnv, tempBindEnv, toBeBoxed, calls);
    }

	/**
	 * Only child index 1, the body, counts as a body here; the value at index 0 does not, unlike
	 * in LetOnceInstruction.
	 */
	public boolean isChildInstructionBody(int childIndex) {
		// see getChildren
		return (childIndex == 1);
	}

    /**
     * State kept for optimizers working on let chains.
     */
    public boolean m_inUse = false;
    /**
     * Like m_inUse, this starts at its default in every copy from cloneShallow, cloneReduced and
     * assignNewNames, because those copies are built through the constructor.
     */
    public LetInstruction m_parent = null;

	/**
	 * This is also not carried into copies. Any optimizer that relies on it must set it again on a
	 * cloned chain.
	 */
	public LetChainManager m_lcm = null;

}
