/*
 * Emits one function as an ordinary method, either as JVM bytecode through BCEL or as source text
 * through the data-flow helper. Both paths resolve the return type first, then generate the body
 * between the base class's start and finish calls.
 */
package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;

/**
 * The plain method: parameters in, value out. A self tail call becomes a jump to the start.
 */
public class ConventionalFunctionGenerationStyle extends FunctionGenerationStyle
{
    public ConventionalFunctionGenerationStyle(Function function)
    {
        super(function);
    }

    public String getMethodName(CodeGeneration helper)
    {
        return Function.generateFunctionName(helper, m_function.getName());
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList il)
    {
        Type returnType = m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        MethodGen mg = startMethod(helper, tracker, il, new org.apache.bcel.generic.Type[0], returnType.getImplementationType(helper));
        InstructionListBuilder builder = new InstructionListBuilder(helper, il, helper.getMainClassGenerationHelper(), mg);
        // The NOP gives a handle at the very start of the body; it is passed as the tail label so
        // that a self tail call has a place to jump back to.
        InstructionHandle start = builder.appendNOP();
        m_function.getBody().generateCode(helper, tracker, null, start, builder);
        // The body leaves its value on the stack, so the return instruction for the resolved type
        // follows it.
        builder.appendReturn(returnType);
        finishMethod(helper, mg, il);
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker)
    {
        Type returnType = m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        startFunctionSource(helper, tracker, returnType.getImplementationName(helper), null);
        // what a self tail call gives as its value: never read, the call continues the loop
        returnType.appendFinalHolderVariableDeclaration(helper, "__tailrecurse_result__", false, null, tracker);
        // The true flag generates the body in tail position; the expression it gives back is
        // handed to endFunctionSource as the result.
        String result = m_function.getBody().generateCodeBasedOnDataFlow(helper, tracker, null, true);
        endFunctionSource(helper, tracker, result);
    }
}
