/*
 * Lets Xylem's code generators loop over a cursor-typed value in two back ends: Java source text
 * through the data-flow helper, and bytecode through BCEL. In each back end, the start method
 * evaluates the sequence, clones the cursor, skips the body when the clone is empty and binds the
 * current single node. The end method then advances the clone with nextNode and jumps back while
 * that returns true. For a loop, start must run before end, and end relies on the variable name or
 * BCELLoopState that start returned. The element type is this same type, so an element can itself
 * be looped over the same way.
 */
package com.ibm.xtq.xslt.xylem.types;

import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.JavaObjectType;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.ObjectType;

/**
 * The Xylem type of XDM cursors: generated code holds XDMCursor objects, the interpreter holds
 * each in a CursorStream. It is the Java object type of XDMCursor: a parameter written
 * com.ibm.xtq.xml.xdm.XDMCursor in Xylem text unifies with it. As a collection, a cursor's
 * elements are the cursors of its single nodes; a loop walks a clone, so the cursor itself
 * stays where it is.
 */
public class CursorType extends JavaObjectType implements ICollectionType {
    private static final long serialVersionUID = 1L;

    public static final String s_className = XDMCursor.class.getName();

    /**
     * The BCEL form of XDMCursor, used both as the return type of the invoked cursor methods and
     * as the type of the allocated registers.
     */
    public static final ObjectType s_bcelType = new ObjectType(s_className);

    /**
     * The constructor is private, so code outside this class uses this one instance.
     */
    public static final CursorType s_cursorType = new CursorType();

    private CursorType() {
        super(s_className);
    }

    /**
     * Returns a plain JavaObjectType of the same class name instead of this subclass, so
     * unification sees the cursor type as that Java object type.
     */
    public Type unifiableForm(TypeEnvironment env) {
        return new JavaObjectType(s_className);
    }

    /**
     * Each element is the cursor of one node, so the element type is this cursor type itself.
     */
    public Type getElementType() {
        return s_cursorType;
    }

    public String generateDataFlowLoopStart(DataFlowCodeGenerationHelper helper, Instruction sequence, String itemVariableName,
                                            CodeGenerationTracker tracker) {
        String source = tracker.generateConventionally(sequence, helper);
        String loop = helper.generateNewLocalVariableName();
        // The loop advances a clone, so nextNode moves only the copy and the source cursor keeps
        // its position.
        helper.append(helper.m_finalKeyword + " " + s_className + " " + loop + " = " + source + ".cloneXDMCursor();\n");
        // Without this check, the do-while would run the body once even for an empty cursor.
        helper.append("if (!" + loop + ".isEmpty()) do {\n");
        helper.append(helper.m_finalKeyword + " " + s_className + " " + itemVariableName + " = " + loop + ".singleNode();\n");
        // The clone's variable name is the loop state that generateDataFlowLoopEnd puts into the
        // while condition.
        return loop;
    }

    public void generateDataFlowLoopEnd(DataFlowCodeGenerationHelper helper, String loopState, String itemVariableName,
                                        CodeGenerationTracker tracker) {
        // Closes the do block opened by the start method; a cursor of three nodes runs the body
        // once, then twice more while nextNode returns true.
        helper.append("} while (" + loopState + ".nextNode());\n");
    }

    public BCELLoopState generateLoopStart(BCELCodeGenerationHelper helper, Instruction sequence, CodeGenerationTracker tracker,
                                           InstructionListBuilder builder) {
        BCELLoopState state = new BCELLoopState();
        // Leaves the sequence's cursor on the operand stack, where cloneXDMCursor is invoked on it
        // next.
        tracker.generateConventionally(sequence, helper, null, builder);
        builder.appendInvokeInterface(s_className, "cloneXDMCursor", s_bcelType);
        state.m_sourceVar = tracker.allocateRegister(s_bcelType);
        builder.appendAStore(state.m_sourceVar);
        // An int register counting iterations from 0; generateLoopEnd increments it.
        state.m_indexVar = tracker.allocateRegister();
        state.m_elementVar = tracker.allocateRegister(s_bcelType);
        builder.appendConstant(0);
        builder.appendIStore(state.m_indexVar);
        builder.appendALoad(state.m_sourceVar);
        builder.appendInvokeInterface(s_className, "isEmpty", BasicType.BOOLEAN);
        // Branches out when isEmpty returns true; the target stays open until generateLoopEnd
        // places it.
        state.m_exit = builder.appendIfne();
        // The backward jump of generateLoopEnd lands on this load, so each iteration reads
        // singleNode again.
        state.m_loopStart = builder.appendALoad(state.m_sourceVar);
        builder.appendInvokeInterface(s_className, "singleNode", s_bcelType);
        builder.appendAStore(state.m_elementVar);
        return state;
    }

    public void generateLoopEnd(BCELCodeGenerationHelper helper, BCELLoopState state, CodeGenerationTracker tracker,
                                InstructionListBuilder builder) {
        builder.appendLocalIncrement(state.m_indexVar);
        builder.appendALoad(state.m_sourceVar);
        builder.appendInvokeInterface(s_className, "nextNode", BasicType.BOOLEAN);
        // Jumps back to the loop start while nextNode returns true.
        builder.appendIfne().setTarget(state.m_loopStart);
        // A NOP as the landing point for the empty-cursor branch, so an empty cursor skips both
        // the body and the nextNode test.
        state.m_exit.setTarget(builder.appendNOP());
    }
}
