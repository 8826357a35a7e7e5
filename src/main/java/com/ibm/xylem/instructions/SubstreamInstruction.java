/*
 * Takes a slice of a stream from a start position, either for a given length or, when no length
 * instruction is present, through to the end. The zeroBased flag decides whether start counts from
 * 0 or from 1, and every path converts a one-based start by subtracting one. Generated Java source
 * and BCEL bytecode copy the slice with System.arraycopy into a new array, or add the slice
 * straight to an enclosing stream in the stream-optimized variants. The interpreter walks the
 * source stream and collects the matching items into a ListStream. read and write serialise
 * source, start, a length-present flag, the optional length and then the flag, and the two must
 * keep that order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

public class SubstreamInstruction extends Instruction implements IStreamOptimizationInstruction 
{
	public SubstreamInstruction()
	{
	}
	
	/**
	 * The length may be null, which means the slice runs to the end of the source; source and
	 * start are always required.
	 */
	public SubstreamInstruction(Instruction source, Instruction start, Instruction length, boolean zeroBased)
	{
		m_source = source;
		m_start = start;
		m_length = length;
		m_zeroBased = zeroBased;
	}

	public int getChildInstructionCount()
	{
		return (m_length == null) ? 2 : 3;
	}

	/**
	 * When a length exists it takes index 0 and source and start shift to 1 and 2, e.g. with a
	 * length present index 2 becomes 1 after the decrement and returns m_start; without a length,
	 * source is 0 and start is 1.
	 */
	public Instruction getChildInstruction(int index)
	{
		if (m_length != null)
		{
			if (index == 0)
				return m_length;
			index--;
		}
		switch (index)
		{
			case 0:
				return m_source;
			case 1:
				return m_start;
			default:
				return null;
		}
	}

	/**
	 * Uses the same index layout as getChildInstruction; indexes past the last child are ignored.
	 */
	public void setChildInstruction(int index, Instruction child)
	{
		if (m_length != null)
		{
			if (index == 0)
			{
				m_length = child;
				return;
			}
			index--;
		}
		switch (index)
		{
			case 0:
		    {
		        m_source = child;
		        break;
		    }
			case 1:
		    {
		        m_start = child;
				break;
		    }
		}
	}

	public Instruction cloneWithoutTypeInformation()
	{
		return new SubstreamInstruction(
			m_source.cloneWithoutTypeInformation(),
			m_start.cloneWithoutTypeInformation(),
			(m_length == null) ? null : m_length.cloneWithoutTypeInformation(),
			m_zeroBased);
	}
	
	public Instruction cloneShallow()
	{
		return new SubstreamInstruction(
			m_source,
			m_start,
			(m_length == null) ? null : m_length,
			m_zeroBased);
	}
	
	public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList unresolvedTypeVariables) throws TypeCheckException
	{
		super.doDefaultTypeCheck(env, bindings, unresolvedTypeVariables);
		Type t;
		if (m_length != null)
			env.unify(m_length.typeCheck(env, bindings, unresolvedTypeVariables), IntType.s_intType, this);
		TypeVariable inner = new TypeVariable();
		// The source must unify with a stream of a fresh type variable, so any element type is
		// accepted, and the source's type is cached as the result.
		env.unify(
			t = setCachedType(m_source.typeCheck(env, bindings, unresolvedTypeVariables)), 
			inner.getStreamType(), 
			this);
		env.unify(m_start.typeCheck(env, bindings, unresolvedTypeVariables), IntType.s_intType, this);
		return t;
	}
	
	public Type getType(TypeEnvironment env, BindingEnvironment bindings)
	{
		return m_source.getType(env, bindings);
	}
	
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String nameHint, boolean needName)
	{
		String srcArray = tracker.generateConventionally(m_source, helper);
		StreamType srcStream = (StreamType)tracker.resolveType(m_source);
		// A one-based start becomes "(x - 1)" in the generated text, e.g. a one-based start of 2
		// copies from array index 1.
		String start = "(" + tracker.generateConventionally(m_start, helper) + (m_zeroBased ? ")" : " - 1)");
		// Without a length the rest of the array is copied, e.g. a 5-element source with one-based
		// start 2 gives length 5 - (2 - 1) = 4.
		String length = (m_length == null) ? (srcArray + ".length - " + start) : tracker.generateConventionally(m_length, helper);
		String dstArray = helper.generateNewLocalVariableName(nameHint);
		helper.appendAssignment(dstArray, srcStream, "new " + srcStream.getElementType().getImplementationName(helper) + "[" + length + "]", tracker);
		helper.append("System.arraycopy(");
		helper.append(srcArray);
		helper.append(", ");
		helper.append(start);
		helper.append(", ");
		helper.append(dstArray);
		helper.append(", 0, ");
		helper.append(length);
		helper.append(");\n");
		return dstArray;
	}

	public void generateCode(
		BCELCodeGenerationHelper helper, 
		CodeGenerationTracker tracker, 
		String nameHint, 
		InstructionHandle continueLabel, 
		InstructionListBuilder bil)
	{
		StreamType srcStream = (StreamType)tracker.resolveType(m_source);
		int srcArray = tracker.generateConventionallyIntoRegister(m_source, helper, bil);
		int start = tracker.generateConventionallyIntoRegister(m_start, helper, bil);
		// Converts a one-based start by decrementing its register in place, so every later load of
		// that register sees the zero-based index.
		if (!m_zeroBased)
			bil.appendLocalDecrement(start);
		int length;
		if (m_length == null)
		{
			bil.appendALoad(srcArray); // s
			bil.appendArrayLength(); // size
			bil.appendILoad(start); // size start
			bil.appendISub(); // length
			length = tracker.allocateRegister();
			bil.appendIStore(length);
		}
		else
			length = tracker.generateConventionallyIntoRegister(m_length, helper, bil);
		bil.appendILoad(length); // length
		bil.appendNewArray(srcStream.getElementType()); // dstArray
		// The new array is duplicated so one copy is stored for the arraycopy argument and the
		// other stays on the operand stack; since arraycopy returns nothing, that copy is the
		// value left by this instruction.
		int dstArray = tracker.allocateRegister();
		bil.appendDUP();  // dstArray dstArray
		bil.appendAStore(dstArray); // dstArray
		bil.appendALoad(srcArray); // dstArray s
		bil.appendILoad(start); // dstArray s start
		bil.appendALoad(dstArray); // ... dstArray
		bil.appendConstant(0); // ... dstArray 0
		bil.appendILoad(length); // ... dstArray 0 length
		bil.appendSystemArrayCopy();
	}

	public void generateReducedForm(ReductionHelper helper, Instruction[] container, BindingEnvironment bindings)
	{
		// Each child is reduced in turn with the same container, and container[0] is then set back
		// to this instruction so the substream remains the result.
		m_source = helper.reduceToBasicInstruction(container, m_source, bindings);
		m_start = helper.reduceToBasicInstruction(container, m_start, bindings);
		if (m_length != null)
			m_length = helper.reduceToBasicInstruction(container, m_length, bindings);
		container[0] = this;
		m_bindingEnvironment = null;
	}

	public Object evaluate(Environment env, Function container, IDebuggerInterceptor debugger, boolean isTailCall)
	{
		if (null != debugger)
			debugger.enter(this, env, container);
		IStream stream = (IStream)m_source.evaluate(env, container, debugger, false);
		int start = ((Integer)m_start.evaluate(env, container, debugger, false)).intValue();
		// without a length the rest of the stream is taken
		int length = (m_length == null) ? 0 : ((Integer)m_length.evaluate(env, container, debugger, false)).intValue();
		ArrayList arrayList = new ArrayList();
		int i = 0;
		for (Iterator it = stream.iterator(); it.hasNext(); )
		{
			Object o = it.next();
			// Items before the zero-based start are counted and skipped; a start past the end of
			// the stream yields an empty result.
			if (i < start - (m_zeroBased ? 0 : 1))
			{
				++i;
			}
			else
			{
				// Collects length items from the start, e.g. one-based start 2 and length 2 on [a,
				// b, c, d] gives offset 1 and keeps indexes 1 and 2, i.e. [b, c]; iteration still
				// runs to the end of the source.
				if (m_length == null || i < start - (m_zeroBased ? 0 : 1) + length)
					arrayList.add(o);
				++i;
			}
		}
		return Debugger.leave(debugger, this, env, container, new ListStream(arrayList));
	}
	
	public String innerToString()
	{ 
		return m_zeroBased ? "substream" : "substream-1"; 
	}

	protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment env, BindingEnvironment bindings)
	{
		// Accepts any StreamOptimizationStyle instance, subclasses included, before falling back
		// to the superclass.
		if (style instanceof StreamOptimizationStyle)
			return true;
		return super.supportsCodeGenerationOptimizationInternal(style, env, bindings);
	}

	public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String scopeBindingName, CodeGenerationTracker genTracker, boolean needName)
	{
		String srcArray = genTracker.generateConventionally(m_source, helper);
		StreamType type = (StreamType)genTracker.resolveType(m_source);
		String start = "(" + genTracker.generateConventionally(m_start, helper) + (m_zeroBased ? ")" : " - 1)");
		String length = (m_length == null) ? (srcArray + ".length - " + start) : genTracker.generateConventionally(m_length, helper);
		// Adds the slice directly to the enclosing stream named by scopeBindingName instead of
		// creating a new array.
		StreamType.generateAddMultipleElementsToStream(helper, scopeBindingName, type, srcArray, length, start, -1);
	}

	public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder il, int[] ref, CodeGenerationTracker tracker, InstructionHandle continueLabel)
	{
		StreamType srcStream = (StreamType)tracker.resolveType(m_source);
		int srcArray = tracker.generateConventionallyIntoRegister(m_source, helper, il);
		int start = tracker.generateConventionallyIntoRegister(m_start, helper, il);
		if (!m_zeroBased)
			il.appendLocalDecrement(start);
		int length;
		if (m_length == null)
		{
			il.appendALoad(srcArray);
			il.appendArrayLength();
			il.appendILoad(start);
			il.appendISub();
			length = tracker.allocateRegister();
			il.appendIStore(length);
		}
		else
			length = tracker.generateConventionallyIntoRegister(m_length, helper, il);
		// Uses the same zero-based start and default length rules as generateCode, then adds the
		// slice to the stream referenced by ref.
		StreamType.generateAddMultipleElementsToStream(helper, ref, il, srcStream, tracker, srcArray, start, length, -1);
	}

	public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
	{
		m_source = helper.readInstruction(bindings);
		m_start = helper.readInstruction(bindings);
		// The flag written by write tells whether a length instruction follows; the read order
		// must match the write order exactly.
		boolean hasLength = helper.readBoolean();
		if (hasLength)
			m_length = helper.readInstruction(bindings);
		m_zeroBased = helper.readBoolean();
	}

	public void write(WriteObjectFileHelper helper) throws IOException
	{
		helper.writeInstruction(m_source);
		helper.writeInstruction(m_start);
		helper.writeBoolean(m_length != null);
		if (m_length != null)
			helper.writeInstruction(m_length);
		helper.writeBoolean(m_zeroBased);
	}
	
	public void toString(PrettyPrinter printer, int indentLevel)
	{
		// Prints source, start and then the optional length, which is not the same order as the
		// child indexes.
		printer.printFormOpen(innerToString(), indentLevel);
		m_source.toString(printer, indentLevel + 1);
		m_start.toString(printer, indentLevel + 1);
		if (m_length != null)
			m_length.toString(printer, indentLevel + 1);
		printer.printFormClose(indentLevel);
	}
	
	protected Instruction            m_source;
	protected Instruction            m_start;
	protected Instruction            m_length;
	protected boolean                m_zeroBased;
}
