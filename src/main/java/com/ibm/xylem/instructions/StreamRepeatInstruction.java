/*
 * Builds a stream holding one item repeated a given number of times, where the first operand is
 * the item and the second is the count. Type checking requires an int count and gives a stream of
 * the item's type. The interpreter builds a ListStream directly. Data-flow code generation emits
 * Java source that creates an array sized by the count and fills it with the item. The
 * stream-optimized variant fills the enclosing stream binding through StreamType.fillStream. A
 * stream-typed item is rejected with an Error in both source generators, and the BCEL
 * stream-optimized path is not supported.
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
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;

import java.util.LinkedList;

public class StreamRepeatInstruction extends BinaryPrimopInstruction implements IStreamOptimizationInstruction
{
	public StreamRepeatInstruction(Instruction repeatedItem, Instruction repeatCount)
	{
		super(repeatedItem, repeatCount);
	}
	
	public StreamRepeatInstruction()
	{
	}
	
	public Instruction getRepeatedEntry()
	{
		return this.getOperand1();
	}
	
	public Instruction getRepeatCount()
	{
		return this.getOperand2();
	}

	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList unresolvedTypeVariables) throws TypeCheckException
	{
		super.doDefaultTypeCheck(env, bindings, unresolvedTypeVariables);
		
		Type repeatCountType;
		Type repeatEntryType;
		
		// The count is checked first and unified with int; a mismatch makes unify report against
		// this instruction.
		repeatCountType = this.getOperand2().typeCheck(env, bindings, unresolvedTypeVariables);
		env.unify(repeatCountType, IntType.s_intType, this);

		repeatEntryType = this.getOperand1().typeCheck(env, bindings, unresolvedTypeVariables);
		// The result type is the stream form of whatever type the item checks to, e.g. an int item
		// gives a stream of int.
		StreamType retVal = repeatEntryType.getStreamType();
		
		return setCachedType(retVal);
	}

	public Type getType(TypeEnvironment env, BindingEnvironment bindings)
	{
		// Derives the type from the item operand alone, just as typeCheck does.
		return m_operand1.getType(env, bindings).getStreamType();
	}

	public Instruction cloneWithoutTypeInformation(Instruction operand1, Instruction operand2)
	{
		return new StreamRepeatInstruction(operand1, operand2);
	}
	
	public Object evaluate(Environment env, Function container, IDebuggerInterceptor debugger, boolean isTailCall)
	{
		if (null != debugger)
			debugger.enter(this, env, container);
		// The count is evaluated before the item, so any side effects of the count happen first.
		int repeatCount = ((Integer)this.getOperand2().evaluate(env, container, debugger, false)).intValue();
		Object repeatEntry = this.getOperand1().evaluate(env, container, debugger, false);
		ListStream stream = new ListStream();
		// A zero or negative count leaves the stream empty; otherwise the same item object is
		// appended each time, e.g. count 3 and item x give [x, x, x].
		for (int i = 0; i < repeatCount; i++)
			stream.append(repeatEntry);
		return Debugger.leave(debugger, this, env, container, stream);
	}

	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String nameHint, boolean needResult)
	{
		TypeEnvironment env = tracker.m_typeEnvironment;
		// The resolved type of this instruction is a stream, and its element type fixes the Java
		// array type that is created.
		StreamType type = (StreamType)tracker.resolveType(this);
		Type repeatedEntryType = type.getElementType();
		Type repeatedItemUnoptimizedType = this.getOperand1().getType(env, tracker.m_bindingEnvironment);
		
		if(repeatedItemUnoptimizedType instanceof StreamType)
		{
			throw new Error("argument 1 to stream-repeat must be atomic.");
		}
		
		String resultName = helper.generateNewLocalVariableName(nameHint);
			
		String snippetRepeatedEntry = tracker.generateConventionally(this.getOperand1(), helper);
		String snippetRepeatCount = tracker.generateConventionally(this.getOperand2(), helper);
		// reserves a local name that stays unused
		helper.generateNewLocalVariableName();
		// Holds the evaluated count so that the count expression appears only once in the
		// generated code.
		String naturalCount = helper.generateNewLocalVariableName();
		
		boolean isStream = (repeatedItemUnoptimizedType instanceof StreamType);
		helper.appendAssignment(naturalCount, IntType.s_intType, "(" + snippetRepeatCount + ")", tracker);
		helper.appendAssignment(resultName, type, "(new "+repeatedEntryType.getImplementationName(helper)+"["+naturalCount+"])", tracker);
		// The item snippet is passed straight to Arrays.fill, so it is evaluated once and that
		// single value fills every slot.
		helper.append("java.util.Arrays.fill("+resultName+","+snippetRepeatedEntry+");\n");
		return resultName;
	}

	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String scopeBindingName, CodeGenerationTracker tracker, boolean needUniqueLabel)
	{
		StreamType type = (StreamType)tracker.resolveType(this);
		Type repeatedEntryType = type.getElementType();
		Type repeatedItemUnoptimizedType = this.getOperand1().getType(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);
		
		if (repeatedItemUnoptimizedType instanceof StreamType)
		{
			throw new Error("argument 1 to stream-repeat must be atomic.");
		}
		
		String snippetRepeatedEntry = tracker.generateConventionally(this.getOperand1(), helper);
		String snippetRepeatCount = tracker.generateConventionally(this.getOperand2(), helper);
		// reserves a local name that stays unused
		helper.generateNewLocalVariableName();

		String naturalCount = helper.generateNewLocalVariableName();
		
		boolean isStream = (repeatedItemUnoptimizedType instanceof StreamType);
		helper.appendAssignment(naturalCount, IntType.s_intType, "(" + snippetRepeatCount + ")", tracker);
		// Instead of building an array, the item is written count times into the enclosing stream
		// named by scopeBindingName.
		StreamType.fillStream(helper, scopeBindingName, type, snippetRepeatedEntry, naturalCount);
	}
	
	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment env, BindingEnvironment bindings)
	{
		// Matches only the shared singleton style by reference; any other style goes to the
		// superclass.
		if (style == StreamOptimizationStyle.s_streamOptimizationStyle)
			return true;
		return super.supportsCodeGenerationOptimizationInternal(style, env, bindings);
	}

	public String innerToString()
	{
		return "stream-repeat";
	}

	public Instruction cloneWithoutTypeInformation()
	{
		return cloneWithoutTypeInformation(this.getOperand1().cloneWithoutTypeInformation(), this.getOperand2().cloneWithoutTypeInformation());
	}

	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il, int[] ref, CodeGenerationTracker tracker, InstructionHandle continueLabel)
	{
		// The BCEL stream-optimized path is not available for this instruction and always throws.
		throw new UnsupportedOperationException();
	}	
}
