/*
 * Represents the comparison in the instruction tree and carries it through each stage: typeCheck
 * forces every operand that is not a cursor to a character stream, generateReducedForm flattens
 * the operands to basic instructions, evaluate runs the comparison in the interpreter, and both
 * code generators emit a call to the static compare. Because all paths share compare, the
 * interpreter and generated code give the same answer. write and read persist the inequality flag
 * after the operands.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.BinaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.CharType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

/**
 * The general comparison (equal? a b), or (unequal? a b), of cursors and strings (character
 * streams). A cursor stands for the string values of its nodes, a string for itself; the test
 * holds when some value of the one side equals (unequal?: differs from) some value of the other,
 * so an empty cursor makes it false.
 */
public class EqualityInstruction extends BinaryPrimopInstruction
{
  /**
   * False for equal? and true for unequal?; compare keeps a pair of values only when their string
   * equality differs from this flag.
   */
  protected boolean m_testingInequality;

  /**
   * Leaves the flag false and the operands unset, so read can fill them from an object file.
   */
  public EqualityInstruction ()
  {
  }

  public EqualityInstruction (Instruction operand1, Instruction operand2, boolean testingInequality)
  {
    super (operand1, operand2);
    m_testingInequality = testingInequality;
  }

  public boolean isTestingInequality ()
  {
    return m_testingInequality;
  }

  public Type typeCheck (TypeEnvironment env, BindingEnvironment binding, LinkedList queue)
    throws TypeCheckException
  {
    // The default check runs first, then the type of each operand is unified in turn; the result
    // is always boolean.
    super.doDefaultTypeCheck (env, binding, queue);
    unifyOperandType (env, m_operand1.typeCheck (env, binding, queue));
    unifyOperandType (env, m_operand2.typeCheck (env, binding, queue));
    return setCachedType (BooleanType.s_booleanType);
  }

  /** An operand that is no cursor is a string. */
  private void unifyOperandType (TypeEnvironment env, Type type) throws TypeCheckException
  {
    // A type that resolves to the cursor type is left alone; any other type, including one not yet
    // resolved, is unified with a stream of characters, which may throw TypeCheckException.
    if (!CursorType.s_cursorType.equals (type.resolveType (env)))
    {
      env.unify (type, CharType.s_charType.getStreamType (), this);
    }
  }

  public Type getType (TypeEnvironment env, BindingEnvironment binding)
  {
    return BooleanType.s_booleanType;
  }

  public Instruction cloneWithoutTypeInformation ()
  {
    // The operands are cloned as well and the flag is kept, so the copy is a separate tree without
    // type information.
    return new EqualityInstruction (m_operand1.cloneWithoutTypeInformation (),
      m_operand2.cloneWithoutTypeInformation (), m_testingInequality);
  }

  /**
   * Reduced, both operands are identifiers or literals (StringEqualityOptimizer relies on it).
   */
  public void generateReducedForm (ReductionHelper helper, Instruction [] where, BindingEnvironment binding)
  {
    m_operand1 = helper.reduceToBasicInstruction (where, m_operand1, binding);
    m_operand2 = helper.reduceToBasicInstruction (where, m_operand2, binding);
    where [0] = this;
    m_bindingEnvironment = null;
  }

  /**
   * The comparison of two operands, each an XDMCursor or a char[], as generated code and the
   * interpreter make it.
   */
  public static boolean compare (Object operand1, Object operand2, boolean testingInequality)
  {
    // Each operand becomes a list of strings and every pair is tried; e.g. a cursor with values a
    // and b against the string b: equal? fails on a=b but succeeds on b=b, and unequal? succeeds
    // on a against b. With an empty list there are no pairs, so both tests return false.
    ArrayList values1 = values (operand1);
    ArrayList values2 = values (operand2);
    for (int i = 0; i < values1.size (); i++)
    {
      for (int j = 0; j < values2.size (); j++)
      {
        // equals(...) != testingInequality is true when the strings match for equal? and when they
        // differ for unequal?.
        if (values1.get (i).equals (values2.get (j)) != testingInequality)
        {
          return true;
        }
      }
    }
    return false;
  }

  private static ArrayList values (Object operand)
  {
    ArrayList values = new ArrayList ();
    if (operand instanceof char [])
    {
      // A char[] gives one value; its text is copied into a String so that equals compares text
      // and not array identity.
      values.add (new String ((char []) operand));
    }
    else if (!((XDMCursor) operand).isEmpty ())
    {
      // A clone is walked so the operand cursor keeps its own position; the walk starts at the
      // clone's current node and collects each node's string value through getStringValueX.
      XDMCursor cursor = ((XDMCursor) operand).cloneXDMCursor ();
      do
      {
        values.add (cursor.getStringValueX ());
      } while (cursor.nextNode ());
    }
    return values;
  }

  private static Object value (Object interpreted)
  {
    // The interpreter returns a CursorStream for cursor values and another IStream for strings;
    // any other object fails the cast.
    return interpreted instanceof CursorStream ? ((CursorStream) interpreted).getCursor ()
      : ((IStream) interpreted).toCharArray ();
  }

  public Object evaluate (Environment environment, Function currentFunction,
    IDebuggerInterceptor debugger, boolean forTail)
  {
    if (null != debugger) debugger.enter (this, environment, currentFunction);
    // The operands are evaluated left then right, never as tail calls, and compare runs between
    // the debugger's enter and leave.
    Object operand1 = value (m_operand1.evaluate (environment, currentFunction, debugger, false));
    Object operand2 = value (m_operand2.evaluate (environment, currentFunction, debugger, false));
    return Debugger.leave (debugger, this, environment, currentFunction,
      Boolean.valueOf (compare (operand1, operand2, m_testingInequality)));
  }

  public String generateCodeBasedOnDataFlow (DataFlowCodeGenerationHelper helper,
    CodeGenerationTracker context, String name, boolean returnTypeNeedsFullCopy)
  {
    // Emits Java source such as com.ibm.xtq.xslt.xylem.instructions.EqualityInstruction.compare(a,
    // b, false), with the flag written as a literal.
    return EqualityInstruction.class.getName () + ".compare("
      + context.generateConventionally (m_operand1, helper) + ", "
      + context.generateConventionally (m_operand2, helper) + ", " + m_testingInequality + ")";
  }

  public void generateCode (BCELCodeGenerationHelper helper, CodeGenerationTracker context,
    String name, InstructionHandle location, InstructionListBuilder builder)
  {
    context.generateConventionally (m_operand1, helper, null, builder);
    context.generateConventionally (m_operand2, helper, null, builder);
    // Before the call the stack holds operand1, operand2 and the flag, which matches
    // compare(Object, Object, boolean).
    builder.appendConstant (m_testingInequality);
    builder.appendInvokeStatic (EqualityInstruction.class.getName (), "compare", BasicType.BOOLEAN,
      BasicType.OBJECT, BasicType.OBJECT, BasicType.BOOLEAN);
  }

  public String innerToString ()
  {
    return m_testingInequality ? "unequal?" : "equal?";
  }

  public void write (WriteObjectFileHelper helper) throws IOException
  {
    super.write (helper);
    // The flag is written after the operands that super writes, and read must take it back in that
    // same order.
    helper.writeBoolean (m_testingInequality);
  }

  public void read (ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception
  {
    super.read (helper, bindingEnvironment);
    m_testingInequality = helper.readBoolean ();
  }
}
