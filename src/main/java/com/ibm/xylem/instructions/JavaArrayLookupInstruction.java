/*
 * Reads an element of a Java array that may have several dimensions by applying the indexes one
 * after another, each removing one dimension. The array is parameter 0 and the indexes follow it,
 * as the constructor builds them through prepend and cloneWithoutTypeInformation takes them apart.
 * Type checking requires every index to be int and derives the result type from the array's Java
 * class. getType only returns the cached type, so typeCheck must run first.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.TypeVariable;

import java.lang.reflect.Array;
import java.util.HashSet;
import java.util.LinkedList;

/**
 * An element of a Java array, (lookup-java-array array i j ...): one index per dimension.
 * Its type is the component type when the array's class is known while type checking, else it
 * is inferred from the use.
 */
public class JavaArrayLookupInstruction extends NaryPrimopInstruction
{
    public JavaArrayLookupInstruction()
    {
    }

    public JavaArrayLookupInstruction(Instruction array, Instruction[] indexes)
    {
        super(JavaMethodInvocationInstruction.prepend(array, indexes));
    }

    private static Class component(Class c, int dimensions)
    {
        // Strips one array level per dimension, and a class with fewer levels than indexes yields
        // null. For example, int[][] with 2 gives int, but String[] with 2 gives null.
        for (int i = 0; i < dimensions && c != null; i++)
            c = c.getComponentType();
        return c;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        Type arrayType = m_parameters[0].typeCheck(env, bindings, stack);
        for (int i = 1; i < m_parameters.length; i++)
            env.unify(m_parameters[i].typeCheck(env, bindings, stack), IntType.s_intType, this);
        // The array's type is resolved as far as possible before its Java class is looked up, so a
        // type variable already bound to an array type still counts. With n parameters there are n
        // - 1 dimensions to strip.
        Class c = component(JavaMethodInvocationInstruction.javaClass(arrayType.resolveTypeAsMuchAsPossible(env, new HashSet())), m_parameters.length - 1);
        // When no class is found, a fresh type variable leaves the element type to be decided by
        // the surrounding code.
        return setCachedType(c != null ? JavaMethodInvocationInstruction.xylemType(c) : new TypeVariable());
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] indexes = new Instruction[m_parameters.length - 1];
        for (int i = 0; i < indexes.length; i++)
            indexes[i] = m_parameters[i + 1].cloneWithoutTypeInformation();
        return new JavaArrayLookupInstruction(m_parameters[0].cloneWithoutTypeInformation(), indexes);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Object value = m_parameters[0].evaluate(env, function, debugger, false);
        for (int i = 1; i < m_parameters.length; i++)
            value = Array.get(value, ((Integer) m_parameters[i].evaluate(env, function, debugger, false)).intValue());
        return Debugger.leave(debugger, this, env, function, value);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        StringBuffer sb = new StringBuffer(tracker.generateConventionally(m_parameters[0], helper));
        for (int i = 1; i < m_parameters.length; i++)
            sb.append('[').append(tracker.generateConventionally(m_parameters[i], helper)).append(']');
        return sb.toString();
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The array's Java class must be known statically so that each load can use the array-load
        // opcode for its element type.
        Class c = JavaMethodInvocationInstruction.staticClass(m_parameters[0], tracker);
        tracker.generateConventionally(m_parameters[0], helper, null, builder);
        for (int i = 1; i < m_parameters.length; i++) {
            // Each index removes one level before its load, so the load's type is the element type
            // at that depth. For example, int[][] indexed twice loads an int[] and then an int.
            c = c.getComponentType();
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            // The array reference and the index are on the stack; the array load pops both and
            // pushes the element, which becomes the array for the next index.
            builder.appendArrayLoad(org.apache.bcel.generic.Type.getType(c));
        }
    }

    public String innerToString()
    {
        return "lookup-java-array";
    }
}
