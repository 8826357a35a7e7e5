/*
 * Wraps one operand whose value is meant to be computed later through a promise. Type checking and
 * getType both give a PromiseType around the operand's type. Generated code declares an anonymous
 * subclass of the promise implementation class whose memoize method returns the operand's value,
 * with free bindings captured through the closure utilities. The interpreter instead evaluates the
 * operand at once and returns its value. Reduction reduces only the operand and keeps this node.
 */
package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.ClosureGenerationUtilities;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.PromiseType;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;

public class DelayInstruction extends Instruction implements ISpecialForm {

    // constructor for deserialization
    public DelayInstruction()
    {

    }

    public DelayInstruction( Instruction operand ) {
        m_operand = operand;
    }

    public void generateReducedForm(ReductionHelper rh, Instruction[] whereToPutYou, BindingEnvironment benv) {
        // The operand is reduced with a clone of the helper, and this same node, not a copy, is
        // placed in slot 0.
        m_operand = ((ReductionHelper)rh.clone()).reduce(m_operand, benv);
        whereToPutYou[0] = this;
    }

    public Instruction getOperand() {
        return m_operand;
    }

    public void setOperand(Instruction operand) {
        m_operand = operand;
    }

    /**
     * The only child instruction, at index 0.
     */
    protected Instruction m_operand;

    public Instruction getChildInstruction(int index) {
        if( index == 0 )
            return m_operand;

        return null;
    }

    public int getChildInstructionCount() {
        return 1;
    }

    public void setChildInstruction(int index, Instruction instr) {
        if( index == 0 )
            m_operand = instr;
    }

    /**
     * No promise object is created here; the operand runs right away, outside tail position.
     */
    public Object evaluate(Environment e, Function f,
            IDebuggerInterceptor dbgIntercept, boolean last) {
        if (null != dbgIntercept) {
            dbgIntercept.enter(this, e, f);
        }

        return Debugger.leave(dbgIntercept, this,
                e,
                f,
                m_operand.evaluate(e, f, dbgIntercept, false));
    }

    /**
     * Equality is identity, so two delays of equal operands are never equal.
     */
    public boolean equals(Object obj) {
        return obj == this;
    }

    public boolean isChildInstructionBody(int index) {
        return true;
    }

    public IBinding[] getChildInstructionBindings(int index) {
        return NO_BINDINGS;
    }

    /**
     * The body is never in tail position, since in generated code it runs inside memoize.
     */
    public boolean isChildInstructionInTailPosition(int index) {
        return false;
    }

    public Type typeCheck( TypeEnvironment te, BindingEnvironment benv, LinkedList checkList ) throws TypeCheckException {
        super.doDefaultTypeCheck(te, benv, checkList);
        return setCachedType(new PromiseType(m_operand.typeCheck(te, benv, checkList)));
    }

    public Type getType( TypeEnvironment te, BindingEnvironment benv ) {
        // A new PromiseType is built on every call rather than read from the cache.
        return new PromiseType(m_operand.getType(te, benv));
    }

    public String generateCodeBasedOnDataFlow(
            DataFlowCodeGenerationHelper dfcgh,
            CodeGenerationTracker cgt,
            String prefix,
            boolean dataflowRequired) {
        // generate free bindings
        cgt.generateFreeBindings( this, dfcgh );

        TypeEnvironment te = cgt.m_typeEnvironment;

        // create name
        String ret = dfcgh.generateNewLocalVariableName(prefix);
        PromiseType thisPromiseType = (PromiseType)getType(te, cgt.m_bindingEnvironment);
        Type bodyType = thisPromiseType.getBodyType();
        String className = thisPromiseType.getImplementationName(dfcgh);
        // The body is generated with a branch of the tracker, because it runs inside the memoize
        // method rather than at the point of construction.
        CodeGenerationTracker childCGT = cgt.cloneBranch();

        // create a new object
        dfcgh.append(
                "final " + className + " " + ret + " = new " + className + "() {\n" +
                "public final " + bodyType.getImplementationName(dfcgh) + " memoize() {\n" );
        
        // generate body
        HashSet bindingsOutsideLambda = new HashSet();

        // Free bindings of the operand are collected before its body is generated, then passed to
        // the closure initialisation that follows.
        m_operand.accumulateNonLiteralFreeBindings(bindingsOutsideLambda, cgt.m_bindingEnvironment);

        String bodyCode = m_operand.generateCodeBasedOnDataFlow(dfcgh, childCGT, null, false);

        dfcgh.append( "return " + bodyCode + ";\n" +
                      "}\n" );

        // and handle the closure init
        ClosureGenerationUtilities.generateClosureInitSuffix( className, bindingsOutsideLambda, cgt, dfcgh, true );

        return ret;
    }

    public Instruction cloneWithoutTypeInformation() {
        return new DelayInstruction(m_operand.cloneWithoutTypeInformation());
    }

    public Instruction cloneShallow() {
        return new DelayInstruction(m_operand);
    }

    public void read( ReadObjectFileHelper orofh, BindingEnvironment benv ) throws Exception {
        m_operand = orofh.readInstruction(benv);
    }

    public void write( WriteObjectFileHelper wofh ) throws IOException {
        wofh.writeInstruction(m_operand);
    }

    /**
     * Ignores this instance's operand and wraps the one given.
     */
    public Instruction cloneWithoutTypeInformation(Instruction operand) {
        return new DelayInstruction(operand);
    }

    public String innerToString() {
        return "delay";
    }
}
