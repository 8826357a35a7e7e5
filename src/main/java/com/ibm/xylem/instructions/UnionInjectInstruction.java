/*
 * Builds a value of a union type from one of its members. Type checking ties the operand's type to
 * member m_injectionId of the union given by m_unionType and returns the union type. The
 * interpreter passes the operand's value through unchanged. Neither code generator supports this
 * instruction, so it must be rewritten away before code generation. The union type is exposed as
 * the single type parameter, and the type, member number and size all take part in cloning,
 * printing, equality and serialization.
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

import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.UnionType;

/**
 * Makes a value of a union type from a value of its member number id (of size members),
 * (union-inject type id size e). Unions are rewritten into data types before code generation
 * (PolymorphicADTDesugarer); the interpreter keeps the member value as it is.
 */
public class UnionInjectInstruction extends UnaryPrimopInstruction
{
    public UnionInjectInstruction()
    {
    }

    public UnionInjectInstruction(Type unionType, int injectionId, int unionSize, Instruction operand)
    {
        super(operand);
        m_unionType = unionType;
        m_injectionId = injectionId;
        m_unionSize = unionSize;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        // The operand is checked first, so its own type errors are reported before any error about
        // the union.
        Type member = m_operand.typeCheck(env, bindings, stack);
        // The declared union type may still be a variable. Only when it resolves to a UnionType
        // are the member number and size checked; otherwise the operand's type is left
        // unconstrained and the union type is returned as is.
        Type union = m_unionType.resolveType(env);
        if (union instanceof UnionType) {
            Type[] types = ((UnionType) union).getTypes();
            // The member number must lie in 0 to size-1, and the declared size must equal the
            // union's member count. For a union of three types, id 3 or size 2 both raise the
            // error.
            if (m_injectionId < 0 || m_injectionId >= types.length || types.length != m_unionSize)
                throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                        "no member " + m_injectionId + " of " + m_unionSize + " in " + union.prettyPrint()), this);
            // Unifying with the chosen member makes the operand's type agree with it. For example,
            // member 1 of a union of int and string requires a string operand.
            env.unify(member, types[m_injectionId], this);
        }
        return setCachedType(m_unionType);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return m_unionType;
    }

    public int getTypeParameterCount()
    {
        // The union type is the only type parameter, so the index arguments below are ignored.
        return 1;
    }

    public Type getTypeParameter(int index)
    {
        return m_unionType;
    }

    public void setTypeParameter(int index, Type type)
    {
        m_unionType = type;
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new UnionInjectInstruction(m_unionType, m_injectionId, m_unionSize, m_operand.cloneWithoutTypeInformation());
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        // At run time the member's value stands for the union value unchanged; no member number is
        // attached.
        return Debugger.leave(debugger, this, env, function, m_operand.evaluate(env, function, debugger, false));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Reaching either generator means the instruction was not removed before code generation.
        throw new UnsupportedOperationException("UnionInjectInstruction should be removed by PolymorphicADTDesugarer.");
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        throw new UnsupportedOperationException("UnionInjectInstruction should be removed by PolymorphicADTDesugarer.");
    }

    public void toString(PrettyPrinter printer, int level)
    {
        // Prints as (union-inject type id size operand).
        printer.printFormOpen("union-inject", level);
        printer.printToken(m_unionType.prettyPrint(), level + 1);
        printer.printToken(String.valueOf(m_injectionId), level + 1);
        printer.printToken(String.valueOf(m_unionSize), level + 1);
        m_operand.toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "union-inject";
    }

    public boolean equals(Object other)
    {
        if (!super.equals(other))
            return false;
        // The cast is reached only after the inherited comparison succeeds. The member number,
        // size and union type must then all match.
        UnionInjectInstruction o = (UnionInjectInstruction) other;
        return o.m_injectionId == m_injectionId && o.m_unionSize == m_unionSize && o.m_unionType.equals(m_unionType);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // Fields are written as type, id, size, then the operand, and read takes them back in
        // exactly this order.
        helper.writeType(m_unionType);
        helper.writeInt(m_injectionId);
        helper.writeInt(m_unionSize);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_unionType = helper.readType();
        m_injectionId = helper.readInt();
        m_unionSize = helper.readInt();
        super.read(helper, bindings);
    }

    protected Type m_unionType;
    protected int m_injectionId;
    protected int m_unionSize;
}
