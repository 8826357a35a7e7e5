/*
 * Attaches a named tag to a value's type without changing the value. Type checking wraps the
 * operand's type in a TagType carrying m_tag. Evaluation and both code generators pass straight
 * through to the operand, so the tag adds no work at run time. The tag name travels with the
 * instruction through cloning, printing, equality and serialization; in serialization it is
 * written before the operand and read back in the same order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;

import com.ibm.xylem.types.TagType;

/**
 * Gives a value the tag type (tag name T), (tag name e). A tag exists only in the types: the value
 * itself is unchanged.
 */
public class TagInstruction extends UnaryPrimopInstruction
{
    public TagInstruction()
    {
    }

    public TagInstruction(String tag, Instruction operand)
    {
        super(operand);
        m_tag = tag;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The operand is type checked inside this call and its type becomes the tag's inner type.
        // For example, an int operand with tag "k" gives the tag type k of int.
        return setCachedType(new TagType(m_tag, m_operand.typeCheck(env, bindings, stack)));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // Rebuilt from the operand's current type on each call rather than taken from the cached
        // type.
        return new TagType(m_tag, m_operand.getType(env, bindings));
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new TagInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
    }

    public boolean isStatic(BindingEnvironment bindings)
    {
        return m_operand.isStatic(bindings);
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // The debugger sees the operand's own value as this instruction's value.
        return Debugger.leave(debugger, this, env, function, m_operand.evaluate(env, function, debugger, false));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // No code is emitted for the tag itself; the operand's code is the result.
        return m_operand.generateCodeBasedOnDataFlow(helper, tracker, prefix, dataflowRequired);
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        m_operand.generateCode(helper, tracker, targetTupleRef, target, builder);
    }

    public void toString(PrettyPrinter printer, int level)
    {
        // Prints as (tag name operand), with the name printed as an identifier one level deeper
        // than the form.
        printer.printFormOpen(innerToString(), level);
        printer.printIdentifier(m_tag, level + 1);
        m_operand.toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "tag";
    }

    public boolean equals(Object other)
    {
        // Beyond the inherited comparison, two tags must carry equal names. m_tag must be non-null
        // here.
        return super.equals(other) && m_tag.equals(((TagInstruction) other).m_tag);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The tag is written before the operand, and read must consume them in that same order.
        helper.writeString(m_tag);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_tag = helper.readString();
        super.read(helper, bindings);
    }

    /**
     * Name of the tag, set by the constructor or by read. Subclasses also build their types from
     * it.
     */
    protected String m_tag;
}
