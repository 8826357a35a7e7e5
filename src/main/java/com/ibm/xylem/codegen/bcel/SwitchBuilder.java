/*
 * Emits JVM bytecode for a multi-way branch into a BCEL instruction list, in one of two forms
 * chosen at construction. Style 1 emits a chain of compare-and-branch instructions: each test
 * leaves a branch whose target stays open, each body ends in a GOTO, and endElse points the
 * pending branch at the else block and the GOTO past it. Any other style records integer keys with
 * a NOP label per case and fills in a LOOKUPSWITCH at a placeholder slot once all keys are known.
 * Callers must go through startTest, endTest, startElse and endElse in that order, because endElse
 * reads the else label and the recorded skips.
 */
package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IF_ACMPNE;
import org.apache.bcel.generic.IF_ICMPEQ;
import org.apache.bcel.generic.IF_ICMPNE;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.LOOKUPSWITCH;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Select;
import org.apache.bcel.generic.TABLESWITCH;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SwitchBuilder
{
    public SwitchBuilder(InstructionListBuilder ilb, int switchStyle)
    {
        // Takes the instruction list and class helper from the builder.
        this(ilb.getInstructionList(), ilb.getClassGenerationHelper(), switchStyle);
    }

    public SwitchBuilder(InstructionList il, ClassGenerationHelper cgh, int switchStyle)
    {
        m_il = il;
        m_cgh = cgh;
        // style 1 uses a chain of comparisons, any other style a lookup switch
        if (1 == switchStyle)
            m_bi = null;
        else
        {
            m_elseSkips = new ArrayList();
            m_testsAndLabels = new ArrayList();

            // Placeholder handle; endElse swaps its instruction for the finished LOOKUPSWITCH, so
            // the switch sits before every case body that follows.
            m_switchInsertionPoint = m_il.append(new TABLESWITCH(new int[]{}, new InstructionHandle[]{}, null));
        }
    }

    public void startTestIEquals()
    {
        // The comparison-style tests exist only in the chain form; the lookup form accepts only
        // integer keys.
        if (null == m_testsAndLabels)
            m_il.append(m_bi = new IF_ICMPNE(null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTestINotEquals()
    {
        if (null == m_testsAndLabels)
            m_il.append(m_bi = new IF_ICMPEQ(null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTest(short opcode)
    {
        if (null == m_testsAndLabels)
            m_il.append(m_bi = InstructionFactory.createBranchInstruction(opcode, null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTestAEquals()
    {
        if (null == m_testsAndLabels)
            m_il.append(m_bi = new IF_ACMPNE(null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTestTrue()
    {
        if (null == m_testsAndLabels)
            m_il.append(m_bi = new IFEQ(null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTestFalse()
    {
        if (null == m_testsAndLabels)
            m_il.append(m_bi = new IFNE(null));
        else
            throw new UnsupportedOperationException();
    }

    public void startTest(Object o)
    {
        // Numbers are narrowed with intValue and characters widen to their code point, so both end
        // up as int switch keys.
        if (o instanceof Number)
            startTest(((Number)o).intValue());
        else
            if (o instanceof Character)
                startTest(((Character)o).charValue());
            else
                throw new UnsupportedOperationException();
    }

    public void startTest(int i)
    {
        if (null == m_testsAndLabels)
        {
            // Pushes the key to compare with the value already on the stack; IF_ICMPNE jumps to
            // the else side when they differ.
            m_il.append(new PUSH(m_cgh.m_cpg, i));

            m_il.append(m_bi = new IF_ICMPNE(null));
        }
        else
        {
            // Records the key with a NOP label marking where this case's body starts.
            m_testsAndLabels.add(new Object[]{new Integer(i),
                                        (m_il.append(InstructionConstants.NOP))});
        }
    }

    public void endTest()
    {
        if (null == m_testsAndLabels)
        {
            // Ends the body with a jump past the else block; the target is set in endElse.
            m_il.append(m_elseSkip = new GOTO(null));
        }
        else
        {
            BranchInstruction bi = (new GOTO(null));
            m_elseSkips.add(bi);
            m_il.append(bi);
        }

        // Counts finished tests; endElse uses this count to size the key and target arrays.
        m_testIndex++;
    }

    public void startElse()
    {
        // The NOP label is the target when no test matches, so this must run before endElse.
        m_else = m_il.append(InstructionConstants.NOP);
    }

    public void endElse()
    {
        if (null == m_bi)
        {
            int keys[] = new int[m_testIndex];
            InstructionHandle targets[] = new InstructionHandle[m_testIndex];
            // LOOKUPSWITCH needs ascending keys, so pairs are sorted by key. For example, tests 7
            // then 3 give keys [3, 7] with targets matching their labels.
            Collections.sort(m_testsAndLabels,
                new Comparator()
                {
                    public int compare(Object arg1, Object arg2)
                    {
                        Object[] pair1 = (Object[]) arg1;
                        Object[] pair2 = (Object[]) arg2;
                        return ((Integer)pair1[0]).compareTo((Integer)pair2[0]);
                    }
                }
            );

            for (int i = 0; i < m_testIndex; i++)
                keys[i] = ((Integer)((Object[])m_testsAndLabels.get(i))[0]).intValue();

            Select si = new LOOKUPSWITCH(keys, targets, null);
            m_bi = si;
            for (int i = 0; i < m_testIndex; i++)
                si.setTarget(i, (InstructionHandle)((Object[])(m_testsAndLabels.get(i)))[1]);

            m_switchInsertionPoint.setInstruction(m_bi);
        }

        // In the lookup form this sets the default target; in the chain form it retargets the
        // latest test branch.
        m_bi.setTarget(m_else);

        // Every case body's closing GOTO lands on this NOP, just after the else block.
        InstructionHandle skipStartElse = m_il.append(InstructionConstants.NOP);

        if (null == m_testsAndLabels)
        {
            if (null != m_elseSkip)
                m_elseSkip.setTarget(skipStartElse);
        }
        else
        {
            for (int i = 0; i < m_testIndex; i++)
                ((BranchInstruction)m_elseSkips.get(i)).setTarget(skipStartElse);
        }
    }

    public InstructionList m_il;

    public ClassGenerationHelper m_cgh;

    /**
     * GOTOs closing each case body in the lookup form; null in the chain form.
     */
    protected ArrayList m_elseSkips;
    /**
     * Key and label pairs; null marks the chain form.
     */
    protected ArrayList m_testsAndLabels;
    protected InstructionHandle m_else;
    protected BranchInstruction m_bi;
    protected BranchInstruction m_elseSkip;
    protected InstructionHandle m_switchInsertionPoint;
    protected int m_testIndex = 0;
}
