/*
 * Wraps a cursor-valued operand so that generated code works on a clone of the cursor rather than
 * on the cursor itself. Both code generators emit a cloneXDMCursor call on the operand's result,
 * while evaluate passes the operand's value through unchanged. Typing, type checking and reduction
 * all delegate to the single child. Equality is identity, so two guards over equal operands never
 * compare equal.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xslt.xylem.types.CursorType;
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
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.util.LinkedList;

public class CloneGuardInstruction extends Instruction implements ISpecialForm {

    /**
     * The only child, at index 0; code generation treats its value as a cursor.
     */
    protected Instruction m_operand;

    public CloneGuardInstruction(Instruction operand) {
        m_operand = operand;
    }  

    /**
     * No-argument form for creation by class; m_operand stays null until it is set.
     */
    public CloneGuardInstruction() {}
        
    @Override
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String currentBoxName, boolean isBody) {
        // The operand's code is emitted first and gives the variable that holds its cursor. The
        // clone goes into a new final local, and that local's name is returned for the caller to
        // use.
        String argVariableName = m_operand.generateCodeBasedOnDataFlow(helper, tracker, currentBoxName, isBody);
        String localVariable = helper.generateNewLocalVariableName();
        helper.append("final " + CursorType.s_cursorType + " " + localVariable + " = (" + argVariableName + ").cloneXDMCursor();\n");
        return localVariable;
    }

    @Override
    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String currentBoxName, InstructionHandle labelTarget, InstructionListBuilder ilBuilder) {
        // Leaves the operand's cursor on the operand stack, where the interface call replaces it
        // with its clone.
        m_operand.generateCode(helper, tracker, null, null, ilBuilder);
        ilBuilder.appendInvokeInterface(CursorType.s_className, "cloneXDMCursor", CursorType.s_bcelType);
    }

    /**
     * Cloning keeps the cursor type, so the guard's type is the operand's type.
     */
    public Type getType(TypeEnvironment tenv, BindingEnvironment env) {
        return m_operand.getType(tenv, env);
    }
    
    public Instruction cloneWithoutTypeInformation() {
        return new CloneGuardInstruction(m_operand.cloneWithoutTypeInformation());
    }

    /**
     * Shares the operand instruction rather than copying it.
     */
    public Instruction cloneShallow() {
        return new CloneGuardInstruction(m_operand);
    }

    public void generateReducedForm(final ReductionHelper rh, Instruction[] _this, BindingEnvironment environment) {
        // Reduce the operand
        final ReductionHelper newReductionHelper = (ReductionHelper) rh.clone();
        m_operand = newReductionHelper.reduce(m_operand, environment);
        _this[0] = this;
    }
    
    public String innerToString() {
        return "cloneGuard";
    }

    @Override
    public Type typeCheck(TypeEnvironment tenv, BindingEnvironment env, LinkedList checkStack) throws TypeCheckException {
        super.doDefaultTypeCheck(tenv, env, checkStack);
        // The operand is checked in a fresh child binding environment, and its type is cached as
        // this instruction's type.
        return setCachedType(m_operand.typeCheck(tenv, new BindingEnvironment(env), checkStack));
    }

    public Instruction getOperand() {
        return m_operand;
    }
    
    public Instruction getChildInstruction(int i) {
        return i== 0 ? m_operand : null;
    }

    public int getChildInstructionCount() {
        return 1;
    }
    
    public void setChildInstruction(int i, Instruction instr) {
        if (i == 0) {
            m_operand = instr;
        }
    }
    
    @Override
    public Object evaluate(Environment env, Function currentFunction, IDebuggerInterceptor interceptor, boolean evaluateAtomically) {
        if (null != interceptor)
            interceptor.enter(this, env, currentFunction);

        // No clone is made here: the operand's value is returned as is, between the debugger's
        // enter and leave hooks.
        Object o = m_operand.evaluate(env, currentFunction, interceptor, evaluateAtomically);
        
        return Debugger.leave(interceptor, this, env, currentFunction, o);
    }
    
    @Override
    public boolean equals(Object o) {
        return o == this;
    }
    /**
     * The single child counts as a body in tail position and binds no variables.
     */
    public boolean isChildInstructionBody(int i) {
        return true;
    }
    public IBinding[] getChildInstructionBindings(int i) {
        return NO_BINDINGS;
    }
    public boolean isChildInstructionInTailPosition(int i) {
        return true;
    }    
}
