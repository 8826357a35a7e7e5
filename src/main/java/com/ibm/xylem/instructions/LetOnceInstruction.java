/*
 * Represents a let whose value is computed once, before the body, and kept in a binding. Data-flow
 * generation registers the value's generated code as an extant binding, and BCEL generation stores
 * the value in a newly allocated register and registers that. Reduction handles the value and the
 * body separately, each with its own clone of the helper. It is not a LetInstruction, so
 * LetInstruction's chain walks stop at it and treat it as a terminal body. It reports no support
 * for any code-generation optimization.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.IImperativeInstruction;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * Let binding whose value is evaluated once and stored before the body runs.
 *  
 *  @ibm-internal
 */
public class LetOnceInstruction extends LetBaseInstruction
	implements IImperativeInstruction
{
    /**
     * Empty constructor for cloning.
     */
    public LetOnceInstruction()
    {
        super();
    }
    
    /**
     * Constructs a new LetOnceInstruction taking an unparsed value and body.
     * 
     * @param value  Unparsed value associated with the name; either a QName
     *               or an Instruction.
     * @param body  Body of the let.
     */
    public LetOnceInstruction(Object name, Instruction value, Instruction body)
    {	
    	super(name, value, body);
    }

    /**
     * @see Instruction#cloneWithoutTypeInformation()
     */
    @Override
    public Instruction cloneWithoutTypeInformation()
    {
    	// The copy is deep and recursive: the value and body are both cloned without type
    	// information, with no chain walk.
    	return new LetOnceInstruction(getName(), m_value.cloneWithoutTypeInformation(), m_body.cloneWithoutTypeInformation());
    }

    /**
     * @see Instruction#cloneWithoutTypeInformation(Object, Instruction, Instruction)
     */
    @Override
    public Instruction cloneWithoutTypeInformation(Object n, Instruction v, Instruction b)
    {
        	return new LetOnceInstruction(n,v,b);
    }

    /**
     * @see Instruction#cloneShallow()
     */
    @Override
    public Instruction cloneShallow()
    {
    	// The copy shares the value and body with this node, so they must be replaced before
    	// either is changed.
    	return new LetOnceInstruction(getName(), m_value, m_body);
    }

    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String activeRegion, boolean outermostBindingEnvironment)
    {
   		// The value is generated first, with a null region and not as the outermost environment.
   		// Its result is registered before the body is generated, so the binding is in the tracker
   		// while the body is generated.
   		tracker.registerExtantBinding(this, m_value.generateCodeBasedOnDataFlow(helper, tracker, null, false));
    	return m_body.generateCodeBasedOnDataFlow(helper, tracker, activeRegion, outermostBindingEnvironment);
    }
    
    /**
     * @see Instruction#generateCode(BCELCodeGenerationHelper, CodeGenerationTracker, String, InstructionHandle, InstructionListBuilder)
     */
    @Override
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String exceptionExit, InstructionHandle continuation, InstructionListBuilder ilb)
    {
    	// The value's code is appended with no exception exit or continuation, so execution falls
    	// through to the store that follows.
    	m_value.generateCode(helper, tracker, null, null, ilb);    			
    	Type type = tracker.resolveType(m_value);
    	org.apache.bcel.generic.Type implType = type.getImplementationType(helper);
    	// A fresh register sized for the implementation type holds the value. The store and
    	// registration must come before the body, whose code can read that register.
    	int reg = tracker.allocateRegister(implType);
    	ilb.appendStore(type, reg);
   		tracker.registerExtantBinding(this, reg, implType);
    	m_body.generateCode(helper, tracker, exceptionExit, continuation, ilb);
    }

  	/**
     * @see Instruction#generateReducedForm(ReductionHelper, Instruction[], BindingEnvironment)
     */
    @Override
    public void generateReducedForm(ReductionHelper helper, Instruction [] returnReducedForm, BindingEnvironment bindingEnv)
    {
		// The value is reduced with a throwaway clone of the helper. The body's helper is cloned
		// from the original, so state from reducing the value does not carry into the body.
		m_value = ((ReductionHelper) helper.clone()).reduce(m_value, bindingEnv);
		ReductionHelper newHelper = (ReductionHelper) helper.clone();     
		newHelper.upgradeBinding(this);
    	// The shared binding environment is updated in place before the body is reduced, so the
    	// body sees this binding.
    	bindingEnv.setVariableBinding(this);
		m_body = newHelper.reduce(m_body, bindingEnv);
		// The node is reduced in place and returned as its own reduced form.
		returnReducedForm[0] = this;
    }

    /**
     * @see Instruction#toString(PrettyPrinter, int)
     */
    @Override
    public void toString(PrettyPrinter pp, int level)
    {
		// Prints a let! form with the name, value and body. Unlike LetInstruction there are no
		// null checks, so a missing value or body throws.
		pp.printFormOpen("let!", level);
    	pp.printIdentifier(getName(), level);
		m_value.toString(pp, level + 1);
		
		m_body.toString(pp, level + 1);
		pp.printFormClose(level);
    }

    /**
	 * @see com.ibm.xylem.instructions.Instruction#getLet()
	 */
	public LetInstruction getLet() {
		// Returns null because this is not a LetInstruction, so callers of getLet never treat it
		// as part of a plain let chain.
		return null;
	}

	/**
	 * @see com.ibm.xylem.instructions.Instruction#isChildInstructionBody(int)
	 */
	public boolean isChildInstructionBody(int childIndex) {
		// see getChildren
		// Value and Body
		return (childIndex == 0) || (childIndex == 1);
	}

	/**
	 * @see Instruction#supportsCodeGenerationOptimization(CodeGenerationOptimizationStyle, TypeEnvironment, BindingEnvironment)
	 * @ibm-internal
	 */
	@Override
	protected boolean supportsCodeGenerationOptimizationInternal(
		CodeGenerationOptimizationStyle cgos,
		TypeEnvironment tempTypeEnv,
		BindingEnvironment tempBindEnv)
	{
		// LetOnceInstructions can't support any optimizations.
		return false;
	}

}
