package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;

import java.util.LinkedList;

import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;

/**
 * Takes the tag off a value of the tag type (tag name T), giving T, (untag name e). Like a tag, the
 * value itself is unchanged: only the types differ from TagInstruction.
 */
public class UntagInstruction extends TagInstruction
{
    public UntagInstruction()
    {
    }

    public UntagInstruction(String tag, Instruction operand)
    {
        super(tag, operand);
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        TypeVariable element = new TypeVariable();
        env.unify(m_operand.typeCheck(env, bindings, stack), new TagType(m_tag, element), this);
        return setCachedType(element);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        Type t = m_operand.getType(env, bindings);
        Type resolved = t.resolveType(env);
        if (resolved instanceof TagType)
            return ((TagType) resolved).getElementType();
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return new UntagInstruction(m_tag, m_operand.cloneWithoutTypeInformation());
    }

    public String innerToString()
    {
        return "untag";
    }
}
