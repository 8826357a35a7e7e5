/*
 * Represents a sequence of expressions run in order, where the last expression supplies both the
 * result and the type of the whole form. Type checking, interpretation, reduction and each code
 * generator walk m_parameters from first to last, treating every earlier child only for its
 * effects. Each code generator gives every child its own cloned branch of the tracker, and only
 * the last child receives the caller's connection point, tail flag or stream target. The array
 * constructor rejects an empty list, which is what lets the methods below index
 * m_parameters.length-1 without a check.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * <code>BeginInstruction</code> represents the scheme <code>begin</code>
 * operation. This allows multiple expressions to be grouped together, the
 * result of the last expression is the return value.
 * </p>
 * 
 */
public class BeginInstruction extends NaryPrimopInstruction implements ISpecialForm, IStreamOptimizationInstruction {
    
    
    /**
     * Creates a new instance of <code>BeginInstruction</code>.
     */
    public BeginInstruction() {}
    
    /**
     * Creates a new instance of <code>BeginInstruction</code>
     * that passes the specified arguments to
     * <code>com.ibm.xylem.instructions.NaryPrimopInstruction(Instruction[])</code>.
     * 
     * @param parameters
     *            The expressions that make up the begin value.
     */
    public BeginInstruction(Instruction[] parameters) {
        super(parameters);
        // The check runs on what the superclass stored, so the List and two-argument constructors,
        // which delegate here, get it too; an empty begin would leave no last expression for
        // typeCheck, getType and the generators to use.
        if( m_parameters.length == 0 ) {
            throw new IllegalArgumentException( "(begin) must have at least one argument");
        }
    }
    
    /**
     * Creates a new instance of <code>BeginInstruction</code>
     * that passes the specified arguments to
     * <code>com.ibm.xylem.instructions.NaryPrimopInstruction(Instruction[])</code>.
     * 
     * @param parameters
     *            The expressions that make up the begin value.
     */
    public BeginInstruction(List parameters) {
        // toArray with a zero-length Instruction array yields an Instruction[] sized to the list;
        // an empty list then fails the length check above.
        this((Instruction[])parameters.toArray(new Instruction[0]));
    }
    
    /**
     * Creates a new instance of <code>BeginInstruction</code>
     * from two expressions.
     * 
     * @param p1
     *            The first expression.
     * @param p2
     *            The second expression, whose value is returned.
     */
    public BeginInstruction(Instruction p1, Instruction p2) {
        // p2 is placed last, so (begin p1 p2) evaluates p1 for effect and yields p2.
        this(new Instruction[] { p1, p2 });
    }

    public Type typeCheck(TypeEnvironment environment, BindingEnvironment bindingEnvironment, LinkedList typeCheckQueue)
            throws TypeCheckException {
        // Its returned type is overwritten below; the form's type always comes from the last
        // child.
        Type ret = doDefaultTypeCheck(environment, bindingEnvironment, typeCheckQueue);

        // Earlier children are checked so their own errors surface, but their types place no
        // constraint on the result.
        for( int i=0;i<m_parameters.length-1;i++ ) {
            m_parameters[i].typeCheck( environment, bindingEnvironment, typeCheckQueue );
        }
        
        // For (begin a b c) the result is the type of c.
        ret = m_parameters[m_parameters.length-1].typeCheck( environment, bindingEnvironment, typeCheckQueue );
        
        return setCachedType( ret );
    }
    
    public Type getType(TypeEnvironment environment, BindingEnvironment bindingEnvironment) {
    	// Delegates straight to the last child rather than reading a cached value.
    	return m_parameters[m_parameters.length-1].getType(environment, bindingEnvironment);
    }
    
    public Instruction cloneWithoutTypeInformation() {
        Instruction[] newParams = new Instruction[m_parameters.length];
        for( int i=0;i<m_parameters.length;i++ ) {
            newParams[i] = m_parameters[i].cloneWithoutTypeInformation();
        }
        
        // Rebuilding through the array constructor reapplies the non-empty check to the copy.
        return new BeginInstruction(newParams);
    }

    public Instruction cloneShallow () {
        // The array is copied but the children are shared; a separate array matters because
        // generateReducedForm replaces entries of m_parameters in place, and those writes must not
        // reach the original.
        Instruction [] newParameters = m_parameters.clone();
        return new BeginInstruction(newParameters);
    }
    
    public Instruction cloneReduced() {
        Instruction[] newParams = new Instruction[m_parameters.length];
        for( int i=0;i<m_parameters.length;i++ ) {
            newParams[i] = m_parameters[i].cloneReduced();
        }
        
        return new BeginInstruction(newParams);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker,
            String variableToSetTo, boolean inTailPosition ) {
        // Free bindings are emitted once, before any child, so every child branch can see them.
        tracker.generateFreeBindings(this, helper);
        
        String ret = null;
        for( int i=0;i<m_parameters.length;i++ ) {
            CodeGenerationTracker tempTracker = tracker.cloneBranch();
            // Only the last child may be in tail position, and only when the begin itself is; the
            // returned name is the last child's, since each iteration overwrites ret.
            ret = m_parameters[i].generateCodeBasedOnDataFlow(helper, tempTracker, null,inTailPosition && i==m_parameters.length-1 );
        }
        
        return ret;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String variableToSetTo,
            InstructionHandle connectionPoint, InstructionListBuilder builder ) {
        tracker.generateFreeBindings(this, helper, builder, null );
        for( int i=0;i<m_parameters.length;i++ ) {
            CodeGenerationTracker tempTracker = tracker.cloneBranch();
            // The last child's value is what the begin leaves behind, so only it is wired to the
            // caller's connection point.
            if( i == m_parameters.length-1 ) {
                m_parameters[i].generateCode(helper,tempTracker,null,connectionPoint, builder );
            } else {
                // An earlier child has no continuation and its value is left on the operand stack,
                // which is why a pop sized by its resolved type must follow.
                m_parameters[i].generateCode(helper,tempTracker,null,null,builder);
                // Discard the unused value of a non-final expression
                builder.appendPop(tempTracker.resolveType(m_parameters[i]));
            }
        }
    }
    
    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
            TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment ) {
        // Only the last child's value flows out, so the stream style is possible exactly when that
        // child supports it; other styles fall back to the superclass.
        if (style instanceof StreamOptimizationStyle) {
            return m_parameters[m_parameters.length-1].supportsCodeGenerationOptimization(style,
                    typeEnvironment, bindingEnvironment);
        } else {
            return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment );
        }
    }
    
    public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper,
            InstructionListBuilder builder, int[] variables, CodeGenerationTracker tracker, InstructionHandle connectionPoint) {
        tracker.generateFreeBindings(this, helper, builder, null );
        for( int i=0;i<m_parameters.length;i++ ) {
            CodeGenerationTracker tempTracker = tracker.cloneBranch();
            // The cast relies on the check above having approved the last child for the stream
            // style before this method is chosen.
            if (i == m_parameters.length-1) {
                ((IStreamOptimizationInstruction)m_parameters[i]).generateCodeWithStreamOptimization(helper,builder,variables, tempTracker, connectionPoint);
            } else {
                m_parameters[i].generateCode(helper,tempTracker,null,null,builder);
                // Discard the unused value of a non-final expression
                builder.appendPop(tempTracker.resolveType(m_parameters[i]));
            }
        }
    }
    
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper,
            String destinationArrayVariable,CodeGenerationTracker tracker,boolean inTailPos) {
        tracker.generateFreeBindings(this, helper);
        for( int i=0;i<m_parameters.length;i++ ) {
            CodeGenerationTracker tempTracker = tracker.cloneBranch();
            if (i == m_parameters.length-1) {
                ((IStreamOptimizationInstruction)m_parameters[i]).generateCodeWithStreamOptimization(helper,destinationArrayVariable,tempTracker,inTailPos);
            } else {
                // Earlier children are generated conventionally for effect and are never in tail
                // position.
                m_parameters[i].generateCodeBasedOnDataFlow(helper,tempTracker,null,false);
            }
        }
    }
    
    public void generateReducedForm(ReductionHelper reduceHelper, Instruction[] pRef,
            BindingEnvironment reducedEnvironment) {
        int numParams = m_parameters.length;
        for( int i=0;i<numParams;i++ ) {
            // Each child is reduced with its own clone of the helper, so state gathered while
            // reducing one child does not carry into the next.
            ReductionHelper tempReduceHelper = (ReductionHelper)reduceHelper.clone();
            m_parameters[i] = tempReduceHelper.reduce(m_parameters[i], reducedEnvironment);
        }

        // The begin reports itself as its reduced form, with the reduced children now in its own
        // array, and drops its binding environment.
        pRef[0] = this;
        this.m_bindingEnvironment = null;
    }
    
    public Object evaluate(Environment environment, Function currentFunction, IDebuggerInterceptor interceptor,
            boolean inTailPos) {
        if (null != interceptor) {
            interceptor.enter(this, environment, currentFunction);
        }
        Object ret = null;
        for( int i=0;i<m_parameters.length;i++ ) {
            // Every child, the last included, is evaluated with inTailPos false; ret ends up
            // holding the last child's value.
            ret = m_parameters[i].evaluate(environment, currentFunction, interceptor, false);
        }
        
        // The value goes back through Debugger.leave, matching the enter call made above when an
        // interceptor is present.
        return Debugger.leave(interceptor, this, environment, currentFunction, ret);
    }

    public String innerToString() {
        return "begin";
    }

    /**
     * Each child is a body, none introduces bindings, and only the last sits in tail position,
     * consistent with the generators above.
     */
    public boolean isChildInstructionBody (int i) {
        return true;
    }

    public IBinding [] getChildInstructionBindings (int i) {
        return NO_BINDINGS;
    }

    public boolean isChildInstructionInTailPosition (int index) {
        return index == m_parameters.length - 1;
    }

    public void typeCheckReduced(TypeEnvironment typeEnvironment ,
            BindingEnvironment bindingEnvironment, LinkedList typeCheckQueue) {
        // Unlike typeCheck, this walks every child the same way and yields no type.
        for (int i=0;i<m_parameters.length;i++) {
            m_parameters[i].typeCheckReduced(typeEnvironment, bindingEnvironment, typeCheckQueue);
        }
    }
}
