/*
 * Sorts a stream by one or more sort levels, each made of a key-generator lambda and a comparator
 * lambda held at the same index of two parallel arrays. Later levels are consulted only when all
 * earlier ones tie. Type checking makes each key generator map an element and its int index to a
 * key, and each comparator map two such keys to an int. Execution has three routes that share one
 * plan: an interpreter that sorts element/index pairs, a Java source generator, and a BCEL
 * bytecode generator. The two generators compute primary keys up front, sort boxed original
 * indices with a Collator-based comparator, then gather the elements in sorted order. Children are
 * numbered as the source followed by alternating key generators and comparators.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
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
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.interpreter.Closure;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * This class represents the instruction
 * sort(s,f_1,c_1, ... ,f_n,c_n)
 * which sorts the stream s, using a primary sorting key
 * of f_1(x) and a primary comparator of c_1(x,y),
 * using f_2(x) and c_2(x,y) to resolve ties, etc.
 */
public class SortStreamInstruction extends Instruction {
	/**
	 * Key-generator lambdas, one per sort level, with index 0 as the primary key; the constructor
	 * requires the same length as m_comparators.
	 */
	protected Instruction[] m_keyGenerators;
	/**
	 * Comparator lambdas aligned by index with m_keyGenerators, each returning negative, zero or
	 * positive for two keys of its level.
	 */
	protected Instruction[] m_comparators;
	protected Instruction m_source;

	/**
	 * BCEL type of java.lang.Integer, used in the generated compare method to cast its Object
	 * arguments back to boxed indices.
	 */
	static final ObjectType s_integerBCELType = new ObjectType(Integer.class.getName());

	/**
	 * Leaves all three fields null; read() or setChildInstruction must fill them before any other
	 * method is used.
	 */
	public SortStreamInstruction() {
	}

	/**
	 * Writes the key-generator count and entries, then the comparator count and entries, then the
	 * source; read() relies on exactly this order.
	 */
	public void write(WriteObjectFileHelper s) throws IOException {
		s.writeInt(m_keyGenerators.length);
		for (int i = 0;i<m_keyGenerators.length;i++) {
			s.writeInstruction(m_keyGenerators[i]);
		}
		s.writeInt(m_comparators.length);
		for (int i = 0;i<m_comparators.length;i++) {
			s.writeInstruction(m_comparators[i]);
		}
		s.writeInstruction(m_source);
	}

	/**
	 * Mirrors write(): each count is read before its entries and the source comes last, and the
	 * two counts are not checked against each other here.
	 */
	public void read(ReadObjectFileHelper s, BindingEnvironment e) throws Exception {
		int i = s.readInt();
		m_keyGenerators = new Instruction[i];
		for (int j = 0;j<i;j++) {
			m_keyGenerators[j] = s.readInstruction(e);
		}
		i = s.readInt();
		m_comparators = new Instruction[i];
		for (int j = 0;j<i;j++) {
			m_comparators[j] = s.readInstruction(e);
		}
		m_source = s.readInstruction(e);
	}

	/**
	 * The arrays are stored by reference, so the caller must not reuse them; unequal lengths are
	 * rejected before the instruction can be used.
	 */
	public SortStreamInstruction(Instruction source, Instruction[] keyGenerators, Instruction[] comparators) {
		m_source = source;
		m_keyGenerators = keyGenerators;
		m_comparators = comparators;
		if (m_keyGenerators.length != m_comparators.length) {
			throw new IllegalArgumentException("");
		}
	}

	/**
	 * Unifies the source with a stream of a fresh element type, then ties each level's
	 * key-generator result to its comparator's inputs through a fresh key variable. Because each
	 * level gets its own variable, levels may use different key types; for example, level 0 can
	 * produce int lengths while level 1 produces the strings themselves. Sorting keeps the element
	 * type, so the source's stream type is cached and returned.
	 */
	public Type typeCheck(TypeEnvironment e, BindingEnvironment b, LinkedList errors) throws TypeCheckException {
		doDefaultTypeCheck(e, b, errors);
		TypeVariable elementType = new TypeVariable();
		Type streamType = m_source.typeCheck(e, b, errors);

		e.unify(streamType, elementType.getStreamType(), this);

		for (int i = 0;i<m_comparators.length;i++) {
			TypeVariable sortKeyType = new TypeVariable();

			e.unify(m_keyGenerators[i].typeCheck(e,b, errors),
					new LambdaType(new Type[] {elementType,IntType.s_intType}, sortKeyType,true),
					this);

			e.unify(m_comparators[i].typeCheck(e, b, errors),
					new LambdaType(new Type[] {sortKeyType,sortKeyType}, IntType.s_intType,true),
					this);

		}

		return setCachedType(streamType);

	}

	/**
	 * Sorting does not change the element type, so the result type is the source's type.
	 */
	public Type getType(TypeEnvironment e, BindingEnvironment b) {
		return m_source.getType(e,b);
	}

	/**
	 * Emits Java source text for the sort and returns the name of the local holding the sorted
	 * array. At least one level is required because index 0 is read without a check. Primary keys
	 * are stored in an array, while secondary keys are recomputed inside compare whenever there is
	 * a tie.
	 */
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper h, CodeGenerationTracker e,
											  String preferredName, boolean returnedValueIsWellFormed) {
		TypeEnvironment typeEnv = e.m_typeEnvironment;
		BindingEnvironment bindingEnv = e.m_bindingEnvironment;

		h.append("/* <sort> "+this+"*/\n");

		// The source is generated first and copied into its own local, so the generated loops and
		// comparator can refer to a single array name.
		String sourceAuxName = e.generateConventionally(m_source, h);

		String sourceArray = h.generateNewLocalVariableName();

		Type sourceType = m_source.getType(typeEnv, bindingEnv);

		/*
		 * Now for each of the sort parameters,
		 * generate the key generator name,
		 * and generate a comparator that wraps
		 * the comparator implementation.
		 */

		h.appendAssignment(sourceArray, m_source.getType(typeEnv, bindingEnv), sourceAuxName, e);

		h.append("//AA: keygen1=\n");

		// The primary key generator's expression is used directly, and the primary comparator is
		// bound to a local so the anonymous comparator class can capture it.
		String keyGen0 = e.generateConventionally(m_keyGenerators[0],h);

		h.append("//aa.1: comparator1=\n");

		String comp0AuxName = h.generateNewLocalVariableName();

		h.appendAssignment(comp0AuxName, e.resolveType(m_comparators[0]),
				e.generateConventionally(m_comparators[0],h), e);

		h.append("//aa.2:\n");

		// Slot k holds level k+1, so with three levels the arrays hold levels 1 and 2; with one
		// level they are empty and the loop below does nothing.
		String[] keyGenNames = new String[m_keyGenerators.length-1];
		String[] compNames = new String[m_keyGenerators.length-1];

		for (int i = 1;i<m_keyGenerators.length;i++) {
			h.append("//aa.3: keygens"+(i-1)+" & comparators"+(i-1)+"\n");			
			keyGenNames[i-1] = h.generateNewLocalVariableName();
			h.appendAssignment(keyGenNames[i-1], e.resolveType(m_keyGenerators[i]),
					e.generateConventionally(m_keyGenerators[i],h),e);

			compNames[i-1] = h.generateNewLocalVariableName();
			h.appendAssignment(compNames[i-1], e.resolveType(m_comparators[i]),
					e.generateConventionally(m_comparators[i],h),e);

		}


		String resultArray = h.generateNewLocalVariableName(preferredName);

		h.append(sourceType.getImplementationName(h)+resultArray+";\n");
		// An empty source is returned as it is, which skips key computation and the comparator
		// class.
		h.append("if("+sourceArray+".length == 0) {\n");
		h.append(resultArray+"="+sourceArray+";}\n");
		h.append("else{\n");

		Type keyGenType = m_keyGenerators[0].getType(typeEnv, bindingEnv);
		Type keyType = ((LambdaType)keyGenType.resolveType(typeEnv)).getReturnType();

		String keyArrayName = h.generateNewLocalVariableName();
		// A key that is itself a stream is implemented as an array, so the key array needs a
		// second dimension.
		if (keyType instanceof StreamType) {
			String keyTypeName = ((StreamType)keyType).getElementType().getImplementationName(h);
			h.append("final "+keyTypeName+"[][] " + keyArrayName+" = new "+keyTypeName+"["+sourceArray+".length][];\n");
		} else {
			String keyTypeName = keyType.getImplementationName(h);
			h.append("final "+keyTypeName+"[] " + keyArrayName+" = new "+keyTypeName+"["+sourceArray+".length];\n");
		}

		h.append("for (int i=0;i<"+sourceArray+".length;i++) {\n");
		// Each primary key is computed once, from the element and its original position.
		h.append(keyArrayName + "[i]="+keyGen0+".invoke("+sourceArray+"[i],i);}\n");
		// The boxed indices are sorted instead of the elements, so keyArray[xi] still lines up
		// with position xi of the source.
		h.append("Integer[] indexArray = new Integer["+sourceArray+".length];\n");
		h.append("for (int i=0;i<"+sourceArray+".length;i++) indexArray[i]=new Integer(i);\n");

		h.append("//DD\n");
		// Collator implements Comparator, so an anonymous subclass can be passed to Arrays.sort;
		// only compare(Object,Object) does real work, and the other overrides just fill in
		// Collator's abstract members.
		h.append("java.util.Arrays.sort(indexArray, new java.text.Collator(){\n");
		h.append("public int hashCode(){return 1;}\n");
		h.append("public java.text.CollationKey getCollationKey(String s){return null;}\n");
		h.append("public int compare(String x, String y){return 0;}\n");
		h.append("public int compare(Object x, Object y){\n");
		h.append("\tint xi = ((Integer)x).intValue();\n");
		h.append("\tint yi = ((Integer)y).intValue();\n");

		String elementTypeImpl = ((StreamType)sourceType).getElementType().getImplementationName(h);
		// If the primary comparator returns a nonzero result, that result decides the order;
		// otherwise the secondary levels below are tried in order.
		h.append("int cmp1="+comp0AuxName+".invoke("+keyArrayName+"[xi], "+keyArrayName+" [yi]);\n");
		h.append("\tif (cmp1 != 0) return cmp1;\n");
		h.append("else { \n");

		// Every secondary key is regenerated from the source element and its index on each tie,
		// because there is no array for these levels.
		for (int i = 0;i<m_keyGenerators.length-1;i++) {
			String resolvedTypeName = ((LambdaType)m_keyGenerators[i+1].getType(typeEnv,bindingEnv).resolveType(typeEnv)).getReturnType().getImplementationName(h);
			// each secondary key gets its own locals in the generated block
			h.append(resolvedTypeName +" keysnx"+i+"=" + keyGenNames[i] + ".invoke("+ sourceArray +"[xi], xi);\n");
			h.append(resolvedTypeName + " keysny"+i+"=" + keyGenNames[i] + ".invoke("+ sourceArray +"[yi], yi);\n");
			h.append("int cmpi"+i+" = "+compNames[i]+".invoke(keysnx"+i+", keysny"+i+");\n");
			h.append("if (cmpi"+i+" != 0) return cmpi"+i+";\n");
		}

		// A full tie returns 0, and Arrays.sort on an Object array is stable, so such elements
		// keep their original relative order.
		h.append("return 0;");
		h.append("}}});\n");
		h.append("final "+sourceType.getImplementationName(h)+ " out = new "+elementTypeImpl+"["+sourceArray+".length];\n");
		h.append("for (int i=0;i<"+sourceArray+".length;i++) {\n");
		// Gathers the elements by sorted index; for example, source [c,a,b] with identity keys
		// sorts indexArray to [1,2,0], and out becomes [a,b,c].
		h.append("out[i]=" + sourceArray+"[((Integer)indexArray[i]).intValue()];}\n");
		h.append(resultArray+"=out;\n");
		h.append("}\n");
		h.append("// </sort>\n");
	        return resultArray;
	}

	/**
	 * Emits JVM bytecode for the same plan as the source generator: registers for the source and
	 * every lambda, a key-array fill loop, a boxed-index loop, a generated Collator subclass,
	 * Arrays.sort, and a gather loop. The sorted array is left on the operand stack as the value
	 * of the else branch.
	 */
	public void generateCode(BCELCodeGenerationHelper h, CodeGenerationTracker e, String preferredName,
							 InstructionHandle returnIfNonEmpty, InstructionListBuilder a) {
		TypeEnvironment typeEnv = e.m_typeEnvironment;
		BindingEnvironment bindingEnv = e.m_bindingEnvironment;

		StreamType streamType = ((StreamType)e.resolveType(m_source));

		// All lambdas are evaluated into registers before any loop runs, so their values can later
		// be copied into fields of the comparator instance.
		int streamVar = e.generateConventionallyIntoRegister(m_source, h, a);
		int keyGenVar0 = e.generateConventionallyIntoRegister(m_keyGenerators[0], h, a);
		int compareVar0 = e.generateConventionallyIntoRegister(m_comparators[0], h, a);

		int[] keyGenVars = new int[m_keyGenerators.length-1];
		int[] compVars = new int[m_keyGenerators.length-1];

		for (int i = 1;i<m_keyGenerators.length;i++) {
			keyGenVars[i-1] = e.generateConventionallyIntoRegister(m_keyGenerators[i], h, a);
			compVars[i-1] = e.generateConventionallyIntoRegister(m_comparators[i], h, a);
		}

		a.appendALoad(streamVar);
		a.appendArrayLength();


		// The duplicate copy of the length stays on the stack for the SwitchBuilder test, and the
		// stored copy bounds every loop below.
		int streamLengthRegister = e.allocateRegister();
		a.appendDUP();
		a.appendIStore(streamLengthRegister);

		final SwitchBuilder swb = new SwitchBuilder(a,1);

		swb.startTestFalse();
		a.appendALoad(streamVar);
		swb.endTest();

		swb.startElse();

		LambdaType keyGenType = (LambdaType)(m_keyGenerators[0].getType(typeEnv,bindingEnv).resolveType(typeEnv));
		Type keyType = keyGenType.getReturnType();
		org.apache.bcel.generic.Type keyTypeForRegister = keyType.getImplementationType(h);


		// create the sort key array

		a.appendILoad(streamLengthRegister);
		// The key array has one slot per stream element and the key's implementation type.
		a.appendNewArray(keyType.getImplementationType(h));

		int keyArrayRegister = e.allocateRegister();
		a.appendAStore(keyArrayRegister);

		// fill the key array up.

		int filledIndexInKeyArray = e.allocateRegister();
		a.appendConstant(0);
		a.appendIStore(filledIndexInKeyArray);
		InstructionHandle fillKeyIteBody = a.appendILoad(filledIndexInKeyArray); // target for comp
		a.appendILoad(streamLengthRegister);
		BranchInstruction fillKeyIteCondBranch = a.appendIficmpge();

		a.appendALoad(keyArrayRegister);
		a.appendILoad(filledIndexInKeyArray);
		a.appendALoad(keyGenVar0);
		// Pushes the element at the counter position and then the counter itself, matching the
		// (element, index) signature of invoke.
		a.appendArrayLoad(streamVar,filledIndexInKeyArray,streamType);
		a.appendILoad(filledIndexInKeyArray);
		a.appendInvokeMethod(keyGenType.getImplementationName(h),
					   "invoke",
					   keyType,
					   new Type[]{
						   streamType.getElementType(),
						   IntType.s_intType});

		a.appendArrayStore(keyType);
		a.appendLocalIncrement(filledIndexInKeyArray);
		a.appendGoto(fillKeyIteBody);

		ObjectType integerType = new ObjectType(Integer.class.getName());

		// This load both starts the index array and is the exit target of the key-fill loop.
		InstructionHandle zipperBranchTarget = a.appendILoad(streamLengthRegister);
		a.appendNewArray(integerType);

		fillKeyIteCondBranch.setTarget(zipperBranchTarget);

		// build the index array.

		int indexArrayRegister = e.allocateRegister();
		a.appendAStore(indexArrayRegister);

		a.appendConstant(0);
		// The counter register is reused for the index loop, so it must be reset to zero here.
		a.appendIStore(filledIndexInKeyArray);

		InstructionHandle indexIterBody = a.appendILoad(filledIndexInKeyArray); // target for comp
		a.appendILoad(streamLengthRegister);
		BranchInstruction indexIntoKeyArrayCondBranch = a.appendIficmpge();

		a.appendALoad(indexArrayRegister);
		a.appendILoad(filledIndexInKeyArray);

		// Stack trace with [array, i]: DUP gives [array,i,i]; NEW gives [array,i,i,ref]; DUP_X1
		// gives [array,i,ref,i,ref]; SWAP gives [array,i,ref,ref,i]; the constructor consumes ref
		// and i, leaving [array,i,ref] for the array store.
		a.appendDUP();
		a.appendNew("java.lang.Integer");
		a.appendDUP_X1();
		a.appendSwap();
		a.appendInvokeConstructor("java.lang.Integer", BasicType.INT);

		a.appendArrayStore(integerType);
		a.appendLocalIncrement(filledIndexInKeyArray);
		a.appendGoto(indexIterBody);

		ClassGenerationHelper classGenerationHelper;
		// The inner class is built in separate instruction lists, so the main list stays open and
		// continues at the NOP appended after the class is complete.
		String innerClassName = h.generateInnerClassName();
		classGenerationHelper = h.makeClassGenerationHelper(innerClassName,
															   Collator.class.getName());

		ObjectType c0Type;
		ArrayType keyArrayType;

		// implement Collator.compare

		{
			// make the comparators and key generators fields of the new class.

			InstructionList il = new InstructionList();
			InstructionListBuilder ab = new InstructionListBuilder(h, il, classGenerationHelper);
			MethodGen mg = new MethodGen(1, // public
										 BasicType.INT, // return type
										 // parameter types
										 new org.apache.bcel.generic.Type[] {BasicType.OBJECT,
													 BasicType.OBJECT},
										 null , //names of parameters
										 "compare", // method name
										 innerClassName,  //  This class
										 il,
										 classGenerationHelper.m_cpg );


			LambdaType keyGenerator0Type = ((LambdaType)e.resolveType(m_comparators[0]));
			c0Type = (ObjectType)keyGenerator0Type.getImplementationType(h);

			for (int i = 0;i<m_keyGenerators.length;i++) {
				LambdaType compareLT = (LambdaType)e.resolveType(m_comparators[i]);
				org.apache.bcel.generic.Type ct = compareLT.getImplementationType(h);
				ObjectType ot = (ObjectType)ct;
				LambdaType keygenLT = (LambdaType)e.resolveType(m_keyGenerators[i]);
				org.apache.bcel.generic.Type kt = keygenLT.getImplementationType(h);
				ObjectType ok = (ObjectType)kt;
				// Public fields named m_comparatorN and m_keygenN are declared for every level N;
				// the main code assigns them after creating the instance.
				FieldGen fg = new FieldGen(1,
										   ot,
										   "m_comparator"+i,
										   classGenerationHelper.m_cpg);
				classGenerationHelper.m_cg.addField(fg.getField());
				fg = new FieldGen(1,
								  ok,
								  "m_keygen"+i,
								  classGenerationHelper.m_cpg);
				classGenerationHelper.m_cg.addField(fg.getField());
			}

			keyArrayType = new ArrayType(keyTypeForRegister,1);
			FieldGen fg = new FieldGen(1,
									   keyArrayType,
									   "m_keyArray0",
									   classGenerationHelper.m_cpg);
			classGenerationHelper.m_cg.addField(fg.getField());

			fg = new FieldGen(1,
									   streamType.getImplementationType(h),
									   "m_source",
									   classGenerationHelper.m_cpg);
			classGenerationHelper.m_cg.addField(fg.getField());


			// Local slots in compare: 4 and 6 hold the primary keys two slots apart, 8 and 10 hold
			// secondary keys, 12 and 13 hold the unboxed indices, and 14 holds the current
			// secondary key generator.
			final int x = 3; /* registers: 0 = this, 1 = arg0, 2 = arg1, 3 = key array */

			final int ix = 12;
			final int iy = 13;
			final int xElement = 4;
			final int yElement = 6;

			// The key array is copied from the field into a local once, and both primary lookups
			// then read that local.
			ab.appendALoad(0);
			ab.appendGetField(innerClassName, "m_keyArray0",keyArrayType);
			ab.appendAStore(x);

			// Each Object argument is cast to Integer and unboxed, which gives the original
			// positions to use in the key array and in m_source.
			ab.appendALoad(1);
			ab.appendCast(BasicType.OBJECT,s_integerBCELType);

			ab.appendInvokeMethod(Integer.class.getName(),
								  "intValue",
								  BasicType.INT);

			ab.appendIStore(ix);

			ab.appendALoad(2);


			ab.appendCast(BasicType.OBJECT,s_integerBCELType);
			ab.appendInvokeMethod(Integer.class.getName(),
								  "intValue",
								  BasicType.INT);
			ab.appendIStore(iy);

			// The primary keys come from the precomputed array, so the primary key generator is
			// not called during the sort.
			ab.appendALoad(x);
			ab.appendILoad(ix);
			ab.appendArrayLoad(keyTypeForRegister);
			ab.appendStore(keyTypeForRegister,xElement);

			ab.appendALoad(x);
			ab.appendILoad(iy);
			ab.appendArrayLoad(keyTypeForRegister);
			ab.appendStore(keyTypeForRegister,yElement);

			/* At this stage, we might as well generate code to call the comparator */

			ab.appendALoad(0);
			ab.appendGetField(innerClassName,"m_comparator0",c0Type);


			ab.appendLoad(keyTypeForRegister,xElement);
			ab.appendLoad(keyTypeForRegister,yElement);

			ab.appendInvokeMethod(c0Type.getClassName(),
								  "invoke",
								  keyGenerator0Type.getReturnType(),
								  keyGenerator0Type.getElementTypes());

			// DUP keeps a copy of the result: a nonzero result is returned straight away, while
			// zero jumps past the return to try the next level.
			ab.appendDUP();
			BranchInstruction b = ab.appendIfeq();
			ab.appendReturn(BasicType.INT);
			InstructionHandle nx = ab.appendNOP();

			b.setTarget(nx);

			for (int i = 0;i<m_keyGenerators.length-1;i++) {

				LambdaType compLT = (LambdaType)e.resolveType(m_comparators[i+1]);
				org.apache.bcel.generic.Type compT = compLT.getImplementationType(h);
				ObjectType compT2 = (ObjectType)compT;

				LambdaType keyGenLambdaType = (LambdaType)e.resolveType(m_keyGenerators[i+1]);
				org.apache.bcel.generic.Type keyGenLambdaTypeT = keyGenLambdaType.getImplementationType(h);
				ObjectType keyLamdaType2 = (ObjectType)keyGenLambdaTypeT;

				org.apache.bcel.generic.Type retVal = keyGenLambdaType.getReturnType().getImplementationType(h);

				// Secondary keys are recomputed from m_source at each index and passed the index
				// as well, in the same way as the source-text path.
				ab.appendALoad(0);
				ab.appendGetField(innerClassName,"m_keygen"+(i+1),keyLamdaType2);
				ab.appendAStore(14);

				ab.appendALoad(14);

				ab.appendALoad(0);
				ab.appendGetField(innerClassName,"m_source",streamType);

				ab.appendILoad(ix);

				ab.appendArrayLoad(streamType);
				ab.appendILoad(ix);

				ab.appendInvokeMethod(keyLamdaType2.getClassName(),
									  "invoke",
									  keyGenLambdaType.getReturnType(),
									  keyGenLambdaType.getElementTypes());
				ab.appendStore(retVal,8);

				ab.appendALoad(14);

				ab.appendALoad(0);
				ab.appendGetField(innerClassName,"m_source",streamType);

				ab.appendILoad(iy);
				ab.appendArrayLoad(streamType);
				ab.appendILoad(iy);
				ab.appendInvokeMethod(keyLamdaType2.getClassName(),
									  "invoke",
									  keyGenLambdaType.getReturnType(),
									  keyGenLambdaType.getElementTypes());

				ab.appendStore(retVal,10);

				ab.appendALoad(0);
				ab.appendGetField(innerClassName,"m_comparator"+(i+1),compT2);
				ab.appendLoad(retVal,8);
				ab.appendLoad(retVal,10);
				ab.appendInvokeMethod(compT2.getClassName(),
									  "invoke",
									  compLT.getReturnType(),
									  compLT.getElementTypes());

				ab.appendDUP();
				b = ab.appendIfeq();
				ab.appendReturn(BasicType.INT);
				nx = ab.appendNOP();

				b.setTarget(nx);
			}

			// Reached only when every level compares equal.
			ab.appendConstant(0);
			ab.appendReturn(BasicType.INT);

			classGenerationHelper.addDefaultConstructor(h,null);
			h.addMethodToClass(mg,classGenerationHelper);

		}

		{

			InstructionList il = new InstructionList();
			InstructionListBuilder ab = new InstructionListBuilder(h, il, classGenerationHelper);
			MethodGen mg = new MethodGen(1, // public
										 BasicType.INT, // return type
										 // parameter types
										 BasicType.NO_ARGS,
										 null , //names of parameters
										 "hashCode", // method name
										 innerClassName,  //  This class
										 il,
										 classGenerationHelper.m_cpg );
			// hashCode returns a constant and getCollationKey returns null; only compare is called
			// by Arrays.sort.
			ab.appendConstant(1);
			ab.appendReturn(BasicType.INT);
			h.addMethodToClass(mg,classGenerationHelper);
		}

		{
			ObjectType retT = new ObjectType(CollationKey.class.getName());

			InstructionList il = new InstructionList();
			InstructionListBuilder ab = new InstructionListBuilder(h, il, classGenerationHelper);
			MethodGen mg = new MethodGen(1, // public
										 retT, // return type
										 // parameter types
										 new org.apache.bcel.generic.Type[] {BasicType.STRING},
										 null , //names of parameters
										 "getCollationKey", // method name
										 innerClassName,  //  This class
										 il,
										 classGenerationHelper.m_cpg );
			ab.appendNull();
			ab.appendReturn(retT);
			h.addMethodToClass(mg,classGenerationHelper);
		}

		h.completeClassGeneration(classGenerationHelper);



		// The index-loop exit lands here, after all boxed indices have been stored.
		indexIntoKeyArrayCondBranch.setTarget(a.appendNOP());

		// The index array is pushed before the new comparator instance, and each DUP keeps the
		// instance on the stack for the next field store, so [indexArray, comparator] remains for
		// Arrays.sort.
		a.appendALoad(indexArrayRegister);
		a.appendNewAndInvokeConstructor(innerClassName);

		a.appendDUP();
		a.appendALoad(compareVar0);
		a.appendPutField(c0Type, "m_comparator0", innerClassName);

		for (int i = 1;i<m_keyGenerators.length;i++) {

			LambdaType compLT = (LambdaType)e.resolveType(m_comparators[i]);
			org.apache.bcel.generic.Type compT = compLT.getImplementationType(h);
			ObjectType compT2 = (ObjectType)compT;

			LambdaType keyGenLambdaType = (LambdaType)e.resolveType(m_keyGenerators[i]);
			org.apache.bcel.generic.Type keyGenLambdaTypeT = keyGenLambdaType.getImplementationType(h);
			ObjectType keyLamdaType2 = (ObjectType)keyGenLambdaTypeT;

			a.appendDUP();
			a.appendALoad(compVars[i-1]);
			a.appendPutField(compT2,"m_comparator"+i,innerClassName);
			a.appendDUP();
			a.appendALoad(keyGenVars[i-1]);
			a.appendPutField(keyLamdaType2,"m_keygen"+i,innerClassName);

		}

		a.appendDUP();
		a.appendALoad(keyArrayRegister);
		a.appendPutField(keyArrayType,"m_keyArray0",innerClassName);

		a.appendDUP();
		a.appendALoad(streamVar);
		a.appendPutField(streamType.getImplementationType(h),"m_source",innerClassName);

		a.appendInvokeStatic("java.util.Arrays",
									"sort",
									BasicType.VOID,
									new org.apache.bcel.generic.Type[] {
										new ArrayType(BasicType.OBJECT,1),
										new ObjectType(Comparator.class.getName())});


		// Gather loop: the new array of element type receives source[indexArray[i].intValue()] at
		// each i.
		int compactedRegister = e.allocateRegister();
		a.appendILoad(streamLengthRegister);
		a.appendNewArray(streamType.getElementType().getImplementationType(h));
		a.appendAStore(compactedRegister);

		a.appendConstant(0);
		a.appendIStore(filledIndexInKeyArray);
		InstructionHandle compactBody = a.appendILoad(filledIndexInKeyArray); // target for comp
		a.appendILoad(streamLengthRegister);
		BranchInstruction compactCondBranch = a.appendIficmpge();

		a.appendALoad(compactedRegister);
		a.appendILoad(filledIndexInKeyArray);
		a.appendALoad(streamVar);
		a.appendArrayLoad(indexArrayRegister,filledIndexInKeyArray,integerType);

		a.appendInvokeMethod("java.lang.Integer", "intValue",
					   BasicType.INT);

		a.appendArrayLoad(streamType.getElementType().getImplementationType(h));

		a.appendArrayStore(streamType.getElementType().getImplementationType(h));
		a.appendLocalIncrement(filledIndexInKeyArray);
		a.appendGoto(compactBody);

		compactCondBranch.setTarget(a.appendNOP());

		// The gathered array is left on the stack as the result of the non-empty branch.
		a.appendALoad(compactedRegister);

		swb.endElse();

	}

	/**
	 * Interprets the sort by pairing each element with its original index, building a chain of
	 * comparators, and sorting the pairs with Collections.sort. Keys are recomputed on every
	 * comparison. Collections.sort is stable, so full ties keep their input order.
	 */
	public Object evaluate(Environment env, Function callingFunction, IDebuggerInterceptor d, boolean inTailPosition) {
		/*
		 Each entry of the list being sorted is an Object[] of the form
		 field 0 : element (a_i) -- the element of the original stream.
		 field 1 : original index (new Integer(i))
		 */
		if (null != d)
			d.enter(this,env,callingFunction);

		ListStream inputStream = (ListStream)m_source.evaluate(env, callingFunction, d, false);

		List v = new ArrayList();

		int i = 0;
		for (Iterator it = inputStream.iterator();it.hasNext();) {
			Object o = it.next();
			// Each pair array doubles as the key generator's argument list, so the generator
			// receives (element, index).
			Object[] ob = new Object[] { o, new Integer(i++)};
			v.add(ob);
		}

		Comparator finalComparator = null;

		// Levels are wrapped from last to first so each comparator can hold the next one as its
		// fallback; with two levels, i=1 builds C1 with no fallback, then i=0 builds C0 falling
		// back to C1, and C0 is used for the sort.
		for (i = m_comparators.length-1;i>=0;i--) {
			final Closure keyGenerator = (Closure)m_keyGenerators[i].evaluate(env,callingFunction,d,false);
			final Closure comp = (Closure)m_comparators[i].evaluate(env,callingFunction,d,false);
			finalComparator = (new Comparator() {
					Environment env;
					Closure keyGenerator;
					Closure comparator;
					Comparator fallback;
					// An anonymous class cannot declare a constructor, so setup assigns the
					// captured values and returns this for use in a single expression.
					public Comparator setup(Environment env, Closure keyGen, Closure comp, Comparator fb) {
						this.env = env;
						this.keyGenerator = keyGen;
						this.comparator = comp;
						this.fallback = fb;
						return this;
					}
					public int compare(Object a1, Object b1) {
						Object[] a = (Object[])a1;
						Object[] b = (Object[])b1;

						Object ka = keyGenerator.evaluate(env, a, d);
						Object kb = keyGenerator.evaluate(env, b, d);

						int result = ((Integer)comparator.evaluate(env, new Object[] { ka, kb},d)).intValue();

						// The next level is consulted only on a tie; the last level has no
						// fallback, so its result is final.
						if (result == 0 && fallback != null) {
							result = fallback.compare(a1,b1);
						}

						return result;
					}
				}).setup(env,keyGenerator,comp, finalComparator);
		}

		Collections.sort(v,finalComparator);

		ArrayList outputList = new ArrayList();

		for (Iterator it = v.iterator();it.hasNext();) {
			// Slot 0 of each sorted pair is the original element; the index is dropped.
			Object p = ((Object[])(it.next()))[0];
			outputList.add(p);
		}

		Object result = new ListStream(outputList);

		// The new stream is passed through Debugger.leave together with the interceptor, and its
		// return value is the instruction's result.
		return Debugger.leave(d,this,env,callingFunction,result);
	}

	/**
	 * Deep copy: each child is cloned recursively without type information, and the constructor
	 * checks the lengths again.
	 */
	public Instruction cloneWithoutTypeInformation() {
		Instruction[] newKeyGenerators = new Instruction[m_keyGenerators.length];

		for (int i = 0;i<newKeyGenerators.length;i++)
			newKeyGenerators[i] = m_keyGenerators[i].cloneWithoutTypeInformation();

		Instruction[] newComparators = new Instruction[m_comparators.length];

		for (int i = 0;i<newComparators.length;i++)
			newComparators[i] = m_comparators[i].cloneWithoutTypeInformation();

		return new SortStreamInstruction(m_source.cloneWithoutTypeInformation(), newKeyGenerators, newComparators);
	}

	/**
	 * New arrays with the same child objects, so replacing an entry in the copy does not affect
	 * this instance, but the children themselves are shared.
	 */
	public Instruction cloneShallow() {
		return new SortStreamInstruction(m_source,
										 m_keyGenerators.clone(),
										 m_comparators.clone());
	}

	/**
	 * Reduces every child in place, reports this instruction through contextNode[0], and clears
	 * the stored binding environment.
	 */
	public void generateReducedForm(ReductionHelper h, Instruction[] contextNode,BindingEnvironment env) {
		m_source = h.reduceToBasicInstruction(contextNode,m_source,env);
		for (int i = 0;i<m_keyGenerators.length;i++)
			m_keyGenerators[i] = h.reduceToBasicInstruction(contextNode,m_keyGenerators[i],env);
		for (int i = 0;i<m_comparators.length;i++)
			m_comparators[i] = h.reduceToBasicInstruction(contextNode,m_comparators[i],env);
		contextNode[0] = this;
		m_bindingEnvironment = null;
	}

	public int getChildInstructionCount() {
		// One child for the source plus two per level; two levels give 5, and a null comparator
		// array counts as a single level, giving 3.
		return 1+2*((m_comparators == null) ? 1 : (m_comparators.length));
	}

	public Instruction getChildInstruction(int i) {
		switch (i) {
		case 0: return m_source;
		default:
			i = i-1;
			// After removing the source, even offsets are key generators and odd ones are
			// comparators; for example, child 4 becomes offset 3, which is odd, so the result is
			// m_comparators[1].
			return ((i%2) == 0) ? (m_keyGenerators[i/2]) : (m_comparators[(i-1)/2]);
		}
	}

	/**
	 * Returns the live array, so any change made through it alters this instruction.
	 */
	public Instruction[] getKeyGenerators() {
		return m_keyGenerators;
	}

	public Instruction[] getComparators() {
		return m_comparators;
	}

	public void setChildInstruction(int i, Instruction newInstruction) {
		switch (i) {
		case 0: m_source = newInstruction; return;
		default:
			i = i-1;
			// For a no-arg instance the arrays are created on first use, and
			// getChildInstructionCount then reports one level, so k is 1.
			if (m_keyGenerators == null) {
				int k = (getChildInstructionCount()-1)/2;
				m_keyGenerators = new Instruction[k];
				m_comparators = new Instruction[k];
			}
			if ((i%2) == 0)
				m_keyGenerators[i/2] = newInstruction;
			else
				m_comparators[(i-1)/2] = newInstruction;
		}
	}
	public String innerToString() {
		return "sort";
	}
}
