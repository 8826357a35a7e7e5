package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

import com.ibm.xylem.Function;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.StreamType;

/**
 * The method "name$stream" of a function returning a stream: it takes the stream under
 * construction (its buffer and fill count) after the parameters and appends its result to it
 * instead of building a stream of its own; it returns the buffer, compacted to its fill count.
 */
public class StreamOptimizedFunctionGenerationStyle extends FunctionGenerationStyle
{
    public StreamOptimizedFunctionGenerationStyle(Function function)
    {
        super(function);
    }

    public String getMethodName(CodeGeneration helper)
    {
        return Function.generateFunctionName(helper, m_function.getName()) + "$stream";
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList il)
    {
        StreamType streamType = (StreamType) m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        org.apache.bcel.generic.Type implType = streamType.getImplementationType(helper);
        MethodGen mg = startMethod(helper, tracker, il,
                                   new org.apache.bcel.generic.Type[] {implType, org.apache.bcel.generic.Type.INT}, implType);
        int[] slots = new int[2];
        slots[0] = tracker.allocateRegister(implType);
        slots[1] = tracker.allocateRegister(org.apache.bcel.generic.Type.INT);
        InstructionListBuilder builder = new InstructionListBuilder(helper, il, helper.getMainClassGenerationHelper(), mg);
        InstructionHandle start = builder.appendNOP();
        ((IStreamOptimizationInstruction) m_function.getBody()).generateCodeWithStreamOptimization(helper, builder, slots, tracker, start);
        // leaves the compacted stream on the stack
        StreamType.generateCompactStream(slots, builder, streamType, helper, tracker);
        builder.appendReturn(streamType);
        finishMethod(helper, mg, il);
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker)
    {
        StreamType streamType = (StreamType) m_function.getReturnType().resolveType(m_function.getTypeEnvironment());
        startFunctionSource(helper, tracker, streamType.getImplementationName(helper),
                            StreamType.generateStreamParameterList(STREAM, streamType, helper));
        ((IStreamOptimizationInstruction) m_function.getBody()).generateCodeWithStreamOptimization(helper, STREAM, tracker, true);
        StreamType.generateCompactStream(STREAM, streamType, helper);
        endFunctionSource(helper, tracker, STREAM);
    }

    /** The name of the stream under construction in the generated source. */
    static final String STREAM = "__stream__";
}
