/*
 * Builds, for BCEL and for generated source, a variant of a function whose body produces an
 * abstract data type value with a stream member, so that the body appends that member's elements
 * to a caller-supplied stream. Both generators run the body through
 * IStreamInADTOptimizationInstruction, compact the filled stream, and then either store it into
 * the value's member or return it while moving the other members into thread-local variables. Both
 * resolve the value's layout through constructor(), so the same member position is used in each.
 */
package com.ibm.xylem.codegen;

import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;

import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;

/**
 * The method "name_member" of a function returning an abstract data type value with a stream
 * member: it takes the stream under construction after the parameters and appends the
 * member's elements to it. It returns the value, its member set to the (compacted) stream; the
 * objectless variant "name_member$objectless" returns the stream and leaves the other members
 * in thread-local variables named &lt;type&gt;_&lt;constructor&gt;_&lt;member&gt;.
 */
public class StreamInADTOptimizedFunctionGenerationStyle extends FunctionGenerationStyle
{
    public StreamInADTOptimizedFunctionGenerationStyle(Function function, Binding member, boolean objectless)
    {
        super(function);
        m_member = member;
        m_objectless = objectless;
    }

    /**
     * The suffixes keep the plain, stream-member and objectless variants of one function apart,
     * for example "/rest" versus "/rest$objectless".
     */
    public String getSignature()
    {
        return super.getSignature() + "/" + m_member.getName() + (m_objectless ? "$objectless" : "");
    }

    public String getMethodName(CodeGeneration helper)
    {
        // Any helper that is not a BCELCodeGenerationHelper is cast to
        // DataFlowCodeGenerationHelper, so only these two kinds may be passed.
        String member = helper instanceof BCELCodeGenerationHelper
                ? Binding.generateVariableName(m_member, (BCELCodeGenerationHelper) helper)
                : Binding.generateVariableName(m_member, (DataFlowCodeGenerationHelper) helper);
        return Function.generateFunctionName(helper, m_function.getName()) + "_" + member + (m_objectless ? "$objectless" : "");
    }

    /**
     * Only the first constructor of the returned type is consulted; the return type must resolve
     * to a NamedType naming an abstract data type.
     */
    private AbstractDataType.Constructor constructor()
    {
        TypeEnvironment te = m_function.getTypeEnvironment();
        NamedType type = (NamedType) m_function.getReturnType().resolveType(te);
        return type.resolveNameToADT(te).m_constructors[0];
    }

    public void generateFunction(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, InstructionList il)
    {
        TypeEnvironment te = m_function.getTypeEnvironment();
        Type valueType = m_function.getReturnType().resolveType(te);
        StreamType streamType = (StreamType) m_member.getBindingType().resolveType(te);
        org.apache.bcel.generic.Type streamImpl = streamType.getImplementationType(helper);
        // The two extra parameters are the stream buffer and its fill count; the declared return
        // is the bare stream when objectless, otherwise the whole value.
        MethodGen mg = startMethod(helper, tracker, il, new org.apache.bcel.generic.Type[] {streamImpl, org.apache.bcel.generic.Type.INT},
                                   m_objectless ? streamImpl : valueType.getImplementationType(helper));
        // The slots carry the stream and its count both into the body and into the final
        // compaction, which reads the filled length from the second slot.
        int[] slots = new int[] {tracker.allocateRegister(streamImpl), tracker.allocateRegister(org.apache.bcel.generic.Type.INT)};
        InstructionListBuilder builder = new InstructionListBuilder(helper, il, helper.getMainClassGenerationHelper(), mg);
        // The NOP gives the body a fixed handle at the method's start to use as a branch target.
        InstructionHandle start = builder.appendNOP();
        ((IStreamInADTOptimizationInstruction) m_function.getBody()).generateCode(helper, slots, m_member, tracker, false, start, builder);
        AbstractDataType.Constructor constructor = constructor();
        int position = constructor.findBinding(m_member);
        // After the body, the value is on the stack.
        if (m_objectless) {
            AbstractDataType adt = constructor.getAbstractDataType();
            // For parameters (head, rest) of constructor P of type Pair with member rest at
            // position 1, only head is saved, into "Pair_P_head"; position 1 is skipped.
            for (int i = 0; i < constructor.m_parameters.length; i++) {
                if (i == position)
                    continue;
                org.apache.bcel.generic.Type type = constructor.getParameterTypes()[i].getImplementationType(helper);
                String name = adt.getName() + "_" + constructor.getName() + "_" + constructor.m_parameters[i].getName();
                helper.allocateThreadLocalVariable(name, type, true);
                // DUP keeps the value under the field read so later iterations and the final pop
                // still find it.
                builder.appendDUP();
                builder.appendGetField(constructor, i, helper);
                helper.generateThreadLocalVarStartPut(builder);
                helper.generateThreadLocalVarFinishPut(builder, name);
            }
            // The value itself is dropped, since only the stream is returned.
            builder.appendPop(valueType);
            // leaves the compacted stream on the stack
            StreamType.generateCompactStream(slots, builder, streamType, helper, tracker);
            builder.appendReturn(streamType);
        } else {
            // DUP keeps a copy of the value for the return after putfield consumes one copy
            // together with the compacted stream.
            builder.appendDUP();
            StreamType.generateCompactStream(slots, builder, streamType, helper, tracker);
            builder.appendPutField(constructor, position, helper);
            builder.appendReturn(valueType);
        }
        finishMethod(helper, mg, il);
    }

    public void generateFunctionBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker)
    {
        TypeEnvironment te = m_function.getTypeEnvironment();
        Type valueType = m_function.getReturnType().resolveType(te);
        StreamType streamType = (StreamType) m_member.getBindingType().resolveType(te);
        String stream = StreamOptimizedFunctionGenerationStyle.STREAM;
        startFunctionSource(helper, tracker, m_objectless ? streamType.getImplementationName(helper) : valueType.getImplementationName(helper),
                            StreamType.generateStreamParameterList(stream, streamType, helper));
        // The body returns the source expression or variable naming the value, and it has already
        // appended the member's elements to the stream variable.
        String value = ((IStreamInADTOptimizationInstruction) m_function.getBody())
                .generateCodeBasedOnDataFlow(helper, stream, m_member, tracker, false, false);
        // Compaction happens here before either branch, unlike the BCEL path, so both the field
        // assignment and the return see the compacted stream.
        StreamType.generateCompactStream(stream, streamType, helper);
        AbstractDataType.Constructor constructor = constructor();
        int position = constructor.findBinding(m_member);
        if (m_objectless) {
            for (int i = 0; i < constructor.m_parameters.length; i++) {
                if (i == position)
                    continue;
                String field = constructor.getConstructorQualifiedFieldName(i, helper);
                helper.declareThreadLocalVar(field, constructor.getParameterTypes()[i].getImplementationName(helper));
                // Each thread-local gets the matching field of the value, using the same qualified
                // field name for both.
                helper.append(helper.generateThreadLocalVarReference(field) + " = " + value + helper.m_dot + field + ";\n");
            }
            endFunctionSource(helper, tracker, stream);
        } else {
            helper.append(value + helper.m_dot + constructor.getConstructorQualifiedFieldName(position, helper) + " = " + stream + ";\n");
            endFunctionSource(helper, tracker, value);
        }
    }

    /**
     * The constructor parameter holding the stream; its position in the constructor decides which
     * field is skipped or assigned.
     */
    private final Binding m_member;
    /**
     * When true, the method returns the stream instead of the value and the other members go
     * through thread-local variables.
     */
    private final boolean m_objectless;
}
