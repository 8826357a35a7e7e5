package com.ibm.xtq.xslt.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.StreamInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

/**
 * Turns a cursor into its string value as a character stream. An empty cursor always yields an
 * empty stream and its string value is never requested. The stream-optimized forms append the
 * characters straight into a caller's growing char buffer instead of building a separate array.
 */
public class GetStringValueInstruction extends UnaryPrimopInstruction
  implements IStreamOptimizationInstruction
{
  public GetStringValueInstruction (Instruction cursor)
  {
    super (cursor);
  }
  
  public GetStringValueInstruction ()
  {
    // With no operand, the cursor is whatever the identifier "__context__" is bound to.
    this (new IdentifierInstruction ("__context__"));
  }
  
  public Instruction cloneWithoutTypeInformation ()
  {
    return new GetStringValueInstruction
      (m_operand.cloneWithoutTypeInformation ());
  }
  
  public Type typeCheck
    (TypeEnvironment env, 
     BindingEnvironment binding,
     LinkedList queue) throws TypeCheckException
  {
    super.doDefaultTypeCheck (env, binding, queue);
    // The operand must unify with the cursor type. The result is always a char stream, which is
    // why getType can answer without consulting either environment.
    env.unify
      (m_operand.typeCheck (env, binding, queue), 
       CursorType.s_cursorType, this);
    return setCachedType (CharType.s_charType.getStreamType ());
  }

  public Type getType 
    (TypeEnvironment env, 
     BindingEnvironment bindingEnv)
  {
    return CharType.s_charType.getStreamType ();
  }

  public String generateCodeBasedOnDataFlow
    (DataFlowCodeGenerationHelper helper,
     CodeGenerationTracker context, 
     String name, boolean returnTypeNeedsFullCopy)
  {
    TypeEnvironment typeEnv = context.m_typeEnvironment;
    String newname = helper.generateNewLocalVariableName (name);
    String srcname = context.generateConventionally (m_operand, helper);
    // Emits a Java ternary that picks the shared empty char stream for an empty cursor and
    // otherwise the char array of getStringValueX().
    helper.appendAssignment 
      (newname 
       , getType (typeEnv, context.m_bindingEnvironment)
       , srcname + ".isEmpty() ? " + RuntimeLibrary.class.getName () 
       + ".s_emptyCharStream : "
       + srcname + ".getStringValueX().toCharArray()",
       context);
    return newname;
  }

  public void generateCode
    (BCELCodeGenerationHelper helper, 
     CodeGenerationTracker context, 
     String name, InstructionHandle location, 
     InstructionListBuilder builder)
  {
    context.generateConventionally (m_operand, helper, null, builder);
    GetStringValueInstruction.generateCursorToCharArray
      (helper, context, builder);
  }

  public static void generateCursorToCharArray
    (BCELCodeGenerationHelper helper, 
     CodeGenerationTracker context, 
     InstructionListBuilder builder)
  {
    // DUP keeps a copy of the cursor beneath the isEmpty result, so the else branch still has a
    // cursor to call getStringValueX on.
    builder.appendDUP ();
    builder.appendInvokeInterface
      (CursorType.s_className, "isEmpty", BasicType.BOOLEAN);
    
    // An empty cursor yields an empty character stream instead of
    // asking the cursor for its string value.
    
    SwitchBuilder switchy = new SwitchBuilder (builder, 1);
    switchy.startTestTrue ();
    // The true branch drops the duplicated cursor before pushing the empty constant, so both
    // branches leave exactly one char array on the stack.
    builder.appendPop ();
    StreamInstruction.insertCharStreamConstant 
      ("", helper, builder);
    switchy.endTest ();
    switchy.startElse ();
    builder.appendInvokeInterface
      (CursorType.s_className, "getStringValueX", BasicType.STRING);
    builder.appendStringToCharArray ();
    switchy.endElse ();
  }

  /**
   * To append the characters of this cursor into a growing string or character
   * stream, we make a series of assumptions:
   * - Cursor.copyStringValue will append into a character array and return
   *   the number of characters appended.
   * - The cursor will return a negative number if it overflows the array.
   * - The cursor will return the total number of characters in its string
   *   representation.
   */
  public void generateCodeWithStreamOptimization
    (BCELCodeGenerationHelper helper,
     InstructionListBuilder builder,
     int[] streamRegisters,
     CodeGenerationTracker context,
     InstructionHandle location)
    {
      // Compute the cursor's value.
      int cursorRegister = context.generateConventionallyIntoRegister
        (m_operand, helper, builder);
      
      // If the cursor is the empty sequence, then we don't do anything and 
      // just continue. Otherwise, we need to append its value to the 
      // target string.
      builder.appendALoad (cursorRegister);
      builder.appendInvokeInterface
        (CursorType.s_className, 
         "isEmpty", 
         BasicType.BOOLEAN);
      // The true branch is empty: an empty cursor leaves the buffer and size registers untouched.
      SwitchBuilder switchy = new SwitchBuilder (builder, 1);
      switchy.startTestTrue ();
      switchy.endTest ();
      switchy.startElse ();
      
      // Allocate a register to store the new size in.
      int newSizeRegister = context.allocateRegister ();
      ArrayType charArrayType = BCELCodeGenerationHelper.s_charArrayType;
      
      // Append the cursor value into the stream.
      builder.appendALoad (cursorRegister);
      // Arguments are (buffer, offset = current size, room = buffer length minus size). For a
      // buffer of length 16 holding 10 chars, that is offset 10 and room 6.
      builder.appendALoad (streamRegisters [0]);
      builder.appendILoad (streamRegisters [1]);
      builder.appendALoad (streamRegisters [0]);
      builder.appendArrayLength ();
      builder.appendILoad (streamRegisters [1]);
      builder.appendISub ();
      builder.appendInvokeInterface
        (CursorType.s_className,
         "copyStringValue",
         BasicType.INT,
         new org.apache.bcel.generic.Type [] {charArrayType, BasicType.INT, BasicType.INT});
      
      // Store the new size.
      builder.appendDUP ();
      // One copy of the result is stored and the other is compared against zero.
      builder.appendIStore (newSizeRegister);
      
      // Check now to see if a negative number was returned. If so, we need
      // to grow the string larger.
      builder.appendConstant (0);
      // Jumps past the grow path when the result is zero or more, meaning every character fit in
      // the room given.
      BranchInstruction grow = builder.appendIficmpge ();
      
      // The stream is too small. Remember that the new size will
      // be the negative of what is returned.
      builder.appendILoad (newSizeRegister);
      builder.appendINeg ();
      StreamType.generateGrowStream
        (streamRegisters, helper, CharType.s_charType.getStreamType (), 
        builder);
      // Offset and room are recomputed from the registers because the grow step works through the
      // same registers as the buffer.
      builder.appendALoad (cursorRegister);
      builder.appendALoad (streamRegisters [0]);
      builder.appendILoad (streamRegisters [1]);
      builder.appendALoad (streamRegisters [0]);
      builder.appendArrayLength ();
      builder.appendILoad (streamRegisters [1]);
      builder.appendISub ();
      builder.appendInvokeInterface
        (CursorType.s_className,
         "copyStringValue",
         BasicType.INT,
         new org.apache.bcel.generic.Type [] {charArrayType, BasicType.INT, BasicType.INT});
      
      // We have the new size; write it into the register.
      builder.appendIStore (newSizeRegister);
      
      // Advance the stream size by the number of characters copied.
      grow.setTarget
        (builder.appendILoad (streamRegisters [1]));
      builder.appendILoad (newSizeRegister);
      builder.appendIAdd ();
      builder.appendIStore (streamRegisters [1]);
      
      switchy.endElse ();
    }
  
  public String innerToString ()
  {
    return "get-string-value";
  }
  
  public Instruction cloneWithoutTypeInformation (Instruction newOperands)
  {
    return new GetStringValueInstruction (newOperands);
  }

  /**
   * Get the string value of the given cursor.
   */
  public Object evaluate
    (Environment environment, Function currentFunction, 
     IDebuggerInterceptor debugger, boolean forTail)
  {
    if (null != debugger) debugger.enter (this, environment, currentFunction);
    XDMCursor cursor = 
      ((CursorStream)
        m_operand.evaluate (environment, currentFunction, debugger, false))
        .getCursor ();
    // An empty cursor gives the empty character stream, and anything else its string value, both
    // as a StringStream.
    return Debugger.leave
      (debugger, this, environment, currentFunction, cursor.isEmpty ()
      ? new StringStream ("")
      : new StringStream (cursor.getStringValueX ()));
  }

  /**
   * We support stream code generation optimizations.
   */
  protected boolean supportsCodeGenerationOptimizationInternal
    (CodeGenerationOptimizationStyle style, 
     TypeEnvironment typeEnv, 
     BindingEnvironment bindingEnv)
  {
    // Stream optimization is always accepted. Every other style defers to the superclass.
    if (style instanceof StreamOptimizationStyle)
    {
      return true;
    }
    else
    {
      return super.supportsCodeGenerationOptimizationInternal 
        (style, typeEnv, bindingEnv);
    }
  }
  
  public void generateCodeWithStreamOptimization
    (DataFlowCodeGenerationHelper helper, 
     String streamName,
     CodeGenerationTracker context, 
     boolean returnTypeNeedsFullCopy)
  {
    // Source-code twin of the bytecode version. It expects locals named streamName + "_stream" and
    // streamName + "_size" to exist in the generated code.
    String cursor = context.generateConventionally (m_operand, helper);
    helper.append ("if (!" + cursor + ".isEmpty() ) {\n");
    String newSizeName = helper.generateNewLocalVariableName ();
    helper.append
    (
      "int " + newSizeName + " = " +
        cursor +
        ".copyStringValue(" +
        streamName +
        "_stream, " +
        streamName +
        "_size, " +
        streamName +
        "_stream.length - " +
        streamName +
        "_size);\n"
    );
    helper.append ("if (" + newSizeName + " < 0) {\n");
    StreamType.generateGrowStream
    (
      helper,
      streamName,
      CharType.s_charType.getStreamType (),
      "-(" + newSizeName + ")"
    );
    // As in the bytecode form, the second copy's result is used without another sign check.
    helper.append
    (
      newSizeName + " = " +
        cursor +
        ".copyStringValue(" +
        streamName +
        "_stream, " +
        streamName +
        "_size, " +
        streamName +
        "_stream.length - " +
        streamName +
        "_size);\n"
    );
    helper.append ("}\n");
    helper.append (streamName + "_size += " + newSizeName + ";\n");
    helper.append ("}\n");
  }

}
