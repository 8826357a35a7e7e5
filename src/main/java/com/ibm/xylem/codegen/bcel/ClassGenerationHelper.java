package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ClassGen;
import org.apache.bcel.generic.ConstantPoolGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.Type;

/**
 * One class being generated with BCEL: its ClassGen, constant pool and instruction factory.
 */
public class ClassGenerationHelper
{
    public ClassGenerationHelper(String className, String superClassName, int accessFlags)
    {
        m_cg = new ClassGen(className, superClassName, className + ".java", accessFlags, new String[0]);
        m_cpg = m_cg.getConstantPool();
        m_if = new InstructionFactory(m_cg, m_cpg);
    }

    /**
     * Adds a public constructor without parameters that calls the superclass's. A non-null
     * body is run after the superclass constructor, with this in register 0.
     */
    public void addDefaultConstructor(BCELCodeGenerationHelper helper, InstructionList body)
    {
        InstructionList il = new InstructionList();
        il.append(InstructionConstants.ALOAD_0);
        il.append(m_if.createInvoke(m_cg.getSuperclassName(), "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        if (body != null)
            il.append(body);
        il.append(InstructionConstants.RETURN);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.VOID, Type.NO_ARGS, null, "<init>", m_cg.getClassName(), il, m_cpg);
        mg.setMaxStack();
        mg.setMaxLocals();
        m_cg.addMethod(mg.getMethod());
        il.dispose();
    }

    public String getClassName()
    {
        return m_cg.getClassName();
    }

    public final ClassGen m_cg;
    public final ConstantPoolGen m_cpg;
    public final InstructionFactory m_if;
}
