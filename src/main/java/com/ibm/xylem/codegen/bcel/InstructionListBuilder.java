/*
 * Wraps one method's BCEL InstructionList so generated code can be emitted with short calls.
 * Constants go through PUSH, while invokes, fields, casts and arrays go through the
 * InstructionFactory of the ClassGenerationHelper. Every overload taking a Xylem type first maps
 * it to its JVM type through the code generation helper. Most appends return the handle of their
 * first instruction, so earlier branches can jump to the start of a multi-instruction sequence.
 * Forward jumps are appended with no target and get setTarget once the destination exists. The one
 * mutable state is the static-this flag, which only appendThis reads.
 */
package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.Const;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.GOTO;
import org.apache.bcel.generic.IFEQ;
import org.apache.bcel.generic.IFNE;
import org.apache.bcel.generic.IF_ICMPGE;
import org.apache.bcel.generic.IF_ICMPLE;
import org.apache.bcel.generic.IINC;
import org.apache.bcel.generic.Instruction;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.PUSH;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.StreamType;

/**
 * Appends JVM instructions to the instruction list of one method being generated, in the
 * class of a ClassGenerationHelper. Xylem types are turned into their JVM types through the
 * code generation helper. Each append returns the handle of the first instruction appended;
 * the conditional jumps without a target return the branch, whose target is set later.
 */
public class InstructionListBuilder
{
    public InstructionListBuilder(BCELCodeGenerationHelper helper, InstructionList il, ClassGenerationHelper cgh)
    {
        this(helper, il, cgh, null);
    }

    /**
     * The MethodGen is needed only by addExceptionHandler; the three-argument constructor leaves
     * it null, so builders made that way must not register handlers.
     */
    public InstructionListBuilder(BCELCodeGenerationHelper helper, InstructionList il, ClassGenerationHelper cgh, MethodGen mg)
    {
        m_helper = helper;
        m_il = il;
        m_cgh = cgh;
        m_mg = mg;
    }

    public InstructionList getInstructionList()
    {
        return m_il;
    }

    public ClassGenerationHelper getClassGenerationHelper()
    {
        return m_cgh;
    }

    public BCELCodeGenerationHelper getCodeGenerationHelper()
    {
        return m_helper;
    }

    /**
     * The method is not one of the main class (e.g. a closure's invoke): appendThis then reads
     * the main class's instance from its static field.
     */
    public void useStaticThisField()
    {
        // Sets state for the rest of this builder's life; appendThis calls made before this still
        // emitted ALOAD_0.
        m_useStaticThisField = true;
    }

    /**
     * The Xylem type decides its own JVM form through the code generation helper; every overload
     * taking a com.ibm.xylem.Type funnels through here.
     */
    private Type jvm(com.ibm.xylem.Type t)
    {
        return t.getImplementationType(m_helper);
    }

    public InstructionHandle append(Instruction i)
    {
        // The cast selects the InstructionList overload that wraps the branch in a BranchHandle,
        // which BCEL uses to track and retarget branch instructions; a plain append would lose
        // that.
        if (i instanceof BranchInstruction)
            return m_il.append((BranchInstruction) i);
        return m_il.append(i);
    }

    public InstructionHandle append(InstructionList il)
    {
        return m_il.append(il);
    }

    public void addExceptionHandler(InstructionHandle start, InstructionHandle end, InstructionHandle handler, ObjectType exceptionType)
    {
        m_mg.addExceptionHandler(start, end, handler, exceptionType);
    }

    public InstructionHandle appendThis()
    {
        if (m_useStaticThisField) {
            // The owner and field type come from the code generation helper's main class name, not
            // from this builder's ClassGenerationHelper, which can be the closure class being
            // generated.
            String main = m_helper.getClassName();
            return append(m_cgh.m_if.createGetStatic(main, BCELCodeGenerationHelper.STATIC_THIS_FIELD, new ObjectType(main)));
        }
        return append(InstructionConstants.ALOAD_0);
    }

    public InstructionHandle appendNOP()
    {
        return append(InstructionConstants.NOP);
    }

    public InstructionHandle appendNull()
    {
        return append(InstructionConstants.ACONST_NULL);
    }

    public InstructionHandle appendDUP()
    {
        return append(InstructionConstants.DUP);
    }

    /**
     * Duplicates the value of the given type on top of the stack.
     */
    public InstructionHandle appendDUP(Type t)
    {
        // Long and double take two stack slots, so a plain DUP would copy only half of them.
        return append(t.getSize() == 2 ? InstructionConstants.DUP2 : InstructionConstants.DUP);
    }

    public InstructionHandle appendDUP_X1()
    {
        return append(InstructionConstants.DUP_X1);
    }

    public InstructionHandle appendSwap()
    {
        return append(InstructionConstants.SWAP);
    }

    public InstructionHandle appendPop(Type t)
    {
        // Popping a void result emits a NOP, so callers can discard any call's result uniformly
        // and still get a handle back.
        if (t == Type.VOID)
            return appendNOP();
        return append(t.getSize() == 2 ? InstructionConstants.POP2 : InstructionConstants.POP);
    }

    public InstructionHandle appendPop(com.ibm.xylem.Type t)
    {
        return appendPop(jvm(t));
    }

    public InstructionHandle appendConstant(String s)
    {
        // PUSH chooses the instruction for the value (an ICONST, BIPUSH or SIPUSH form, or an LDC
        // entry added to the constant pool). It may expand to more than one instruction, so the
        // list's append returns the first handle.
        return m_il.append(new PUSH(m_cgh.m_cpg, s));
    }

    public InstructionHandle appendConstant(boolean b)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, b));
    }

    public InstructionHandle appendConstant(int i)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, i));
    }

    public InstructionHandle appendConstant(long l)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, l));
    }

    public InstructionHandle appendConstant(double d)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, d));
    }

    public InstructionHandle appendConstant(float f)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, f));
    }

    public InstructionHandle appendConstant(char c)
    {
        return m_il.append(new PUSH(m_cgh.m_cpg, c));
    }

    // ---- locals

    public InstructionHandle appendALoad(int register)
    {
        return append(InstructionFactory.createLoad(Type.OBJECT, register));
    }

    public InstructionHandle appendAStore(int register)
    {
        return append(InstructionFactory.createStore(Type.OBJECT, register));
    }

    public InstructionHandle appendILoad(int register)
    {
        return append(InstructionFactory.createLoad(Type.INT, register));
    }

    public InstructionHandle appendIStore(int register)
    {
        return append(InstructionFactory.createStore(Type.INT, register));
    }

    public InstructionHandle appendLoad(Type t, int register)
    {
        return append(InstructionFactory.createLoad(t, register));
    }

    public InstructionHandle appendLoad(com.ibm.xylem.Type t, int register)
    {
        return appendLoad(jvm(t), register);
    }

    public InstructionHandle appendStore(Type t, int register)
    {
        return append(InstructionFactory.createStore(t, register));
    }

    public InstructionHandle appendStore(com.ibm.xylem.Type t, int register)
    {
        return appendStore(jvm(t), register);
    }

    public InstructionHandle appendLocalIncrement(int register)
    {
        // IINC changes the int local in place, so the operand stack is left unchanged.
        return append(new IINC(register, 1));
    }

    public InstructionHandle appendLocalDecrement(int register)
    {
        return append(new IINC(register, -1));
    }

    // ---- arithmetic and comparison

    public InstructionHandle appendInvokeInterface(String className, String methodName, Type returnType, Type... parameterTypes)
    {
        return append(m_cgh.m_if.createInvoke(className, methodName, returnType, parameterTypes, Const.INVOKEINTERFACE));
    }

    public InstructionHandle appendPop()
    {
        return append(InstructionConstants.POP);
    }

    public InstructionHandle appendINeg()
    {
        return append(InstructionConstants.INEG);
    }

    public InstructionHandle appendIAdd()
    {
        return append(InstructionConstants.IADD);
    }

    /** String on the stack to its char[] (String.toCharArray). */
    public InstructionHandle appendStringToCharArray()
    {
        return appendInvokeMethod("java.lang.String", "toCharArray", new ArrayType(Type.CHAR, 1));
    }

    public InstructionHandle appendISub()
    {
        return append(InstructionConstants.ISUB);
    }

    public InstructionHandle appendLCmp()
    {
        return append(InstructionConstants.LCMP);
    }

    /**
     * The g and l variants differ only on NaN: DCMPG pushes 1 and DCMPL pushes -1. This lets a
     * comparison with NaN fall on the false side of the following branch.
     */
    public InstructionHandle appendDCmpg()
    {
        return append(InstructionConstants.DCMPG);
    }

    public InstructionHandle appendDCmpl()
    {
        return append(InstructionConstants.DCMPL);
    }

    public InstructionHandle appendFCmpg()
    {
        return append(InstructionConstants.FCMPG);
    }

    public InstructionHandle appendFCmpl()
    {
        return append(InstructionConstants.FCMPL);
    }

    // ---- jumps

    public BranchInstruction appendGoto()
    {
        // The target stays null until the caller calls setTarget on the returned instruction;
        // every such branch needs a target before the method is finished.
        GOTO g = new GOTO(null);
        m_il.append(g);
        return g;
    }

    public InstructionHandle appendGoto(InstructionHandle target)
    {
        return m_il.append(new GOTO(target));
    }

    public BranchInstruction appendIfeq()
    {
        IFEQ b = new IFEQ(null);
        m_il.append(b);
        return b;
    }

    public BranchInstruction appendIfne()
    {
        IFNE b = new IFNE(null);
        m_il.append(b);
        return b;
    }

    /**
     * Pops two ints and jumps when the lower one is greater than or equal to the top one; the le
     * variant below works the same way with less than or equal.
     */
    public BranchInstruction appendIficmpge()
    {
        IF_ICMPGE b = new IF_ICMPGE(null);
        m_il.append(b);
        return b;
    }

    public BranchInstruction appendIficmple()
    {
        IF_ICMPLE b = new IF_ICMPLE(null);
        m_il.append(b);
        return b;
    }

    public InstructionHandle appendReturn(Type t)
    {
        return append(InstructionFactory.createReturn(t));
    }

    public InstructionHandle appendReturn(com.ibm.xylem.Type t)
    {
        return appendReturn(jvm(t));
    }

    /**
     * Throws a RuntimeException with the message: for a case the generated code must never
     * reach.
     */
    public InstructionHandle appendThrowRuntimeSystemError(String message)
    {
        // After new, DUP keeps a reference to the exception for ATHROW, since the constructor call
        // consumes the other copy with the message. The returned handle is the NEW, so a branch to
        // it runs the whole sequence.
        InstructionHandle start = appendNew("java.lang.RuntimeException");
        appendDUP();
        appendConstant(message);
        appendInvokeConstructor("java.lang.RuntimeException", Type.STRING);
        append(InstructionConstants.ATHROW);
        return start;
    }

    // ---- objects, fields and calls

    public InstructionHandle appendNew(String className)
    {
        return append(m_cgh.m_if.createNew(className));
    }

    /**
     * new, dup and the call of the constructor without parameters.
     */
    public InstructionHandle appendNewAndInvokeConstructor(String className)
    {
        InstructionHandle start = appendNew(className);
        // invokespecial <init> consumes the reference it initializes; without the DUP nothing
        // would be left on the stack for the caller.
        appendDUP();
        appendInvokeConstructor(className);
        return start;
    }

    public InstructionHandle appendInvokeConstructor(String className, Type... parameterTypes)
    {
        return append(m_cgh.m_if.createInvoke(className, "<init>", Type.VOID, parameterTypes, Const.INVOKESPECIAL));
    }

    public InstructionHandle appendInvokeConstructor(String className, com.ibm.xylem.Type[] parameterTypes)
    {
        // An empty array maps to the constructor without parameters.
        Type[] types = new Type[parameterTypes.length];
        for (int i = 0; i < types.length; i++)
            types[i] = jvm(parameterTypes[i]);
        return appendInvokeConstructor(className, types);
    }

    public InstructionHandle appendInvokeMethod(String className, String methodName, Type returnType, Type... parameterTypes)
    {
        return append(m_cgh.m_if.createInvoke(className, methodName, returnType, parameterTypes, Const.INVOKEVIRTUAL));
    }

    public InstructionHandle appendInvokeMethod(String className, String methodName, com.ibm.xylem.Type returnType, com.ibm.xylem.Type[] parameterTypes)
    {
        Type[] types = new Type[parameterTypes.length];
        for (int i = 0; i < types.length; i++)
            types[i] = jvm(parameterTypes[i]);
        return appendInvokeMethod(className, methodName, jvm(returnType), types);
    }

    public InstructionHandle appendInvokeStatic(String className, String methodName, Type returnType, Type... parameterTypes)
    {
        return append(m_cgh.m_if.createInvoke(className, methodName, returnType, parameterTypes, Const.INVOKESTATIC));
    }

    public InstructionHandle appendCast(ObjectType from, ObjectType to)
    {
        return append(m_cgh.m_if.createCast(from, to));
    }

    public InstructionHandle appendGetField(String className, String fieldName, Type type)
    {
        return append(m_cgh.m_if.createGetField(className, fieldName, type));
    }

    public InstructionHandle appendGetField(String className, String fieldName, com.ibm.xylem.Type type)
    {
        return appendGetField(className, fieldName, jvm(type));
    }

    public InstructionHandle appendPutField(Type type, String fieldName, String className)
    {
        return append(m_cgh.m_if.createPutField(className, fieldName, type));
    }

    public InstructionHandle appendPutField(com.ibm.xylem.Type type, String fieldName, String className)
    {
        return appendPutField(jvm(type), fieldName, className);
    }

    /**
     * Reads field index of the abstract data type object on the stack, built by constructor.
     */
    public InstructionHandle appendGetField(AbstractDataType.Constructor constructor, int index, BCELCodeGenerationHelper helper)
    {
        // Owner class and field type both come from the constructor: the data type's
        // implementation class and the JVM form of that parameter's declared type. The passed
        // helper names the class and field, while this builder's own helper maps the type.
        return appendGetField(constructor.getAbstractDataType().getImplementationName(helper),
                              constructorFieldName(constructor, index, helper),
                              jvm(constructor.getParameterTypes()[index]));
    }

    /**
     * Sets field index of the abstract data type object (object and value on the stack).
     */
    public InstructionHandle appendPutField(AbstractDataType.Constructor constructor, int index, BCELCodeGenerationHelper helper)
    {
        return appendPutField(jvm(constructor.getParameterTypes()[index]),
                              constructorFieldName(constructor, index, helper),
                              constructor.getAbstractDataType().getImplementationName(helper));
    }

    /**
     * The field holding parameter index of a constructor: "m_" + constructor + "_" + parameter,
     * the same name as in the generated source.
     */
    public static String constructorFieldName(AbstractDataType.Constructor constructor, int index, BCELCodeGenerationHelper helper)
    {
        // Both parts go through getSafeName before joining. For a constructor "cons" and parameter
        // "head" that getSafeName leaves unchanged, the field is "m_cons_head".
        return "m_" + helper.getSafeName(constructor.getName()) + "_"
               + helper.getSafeName(String.valueOf(constructor.m_parameters[index].getName()));
    }

    // ---- arrays

    public InstructionHandle appendArrayLength()
    {
        return append(InstructionConstants.ARRAYLENGTH);
    }

    /**
     * A new array of the element type; its length is on the stack.
     */
    public InstructionHandle appendNewArray(Type elementType)
    {
        // A single dimension: createNewArray emits NEWARRAY for basic element types and ANEWARRAY
        // for reference types, consuming the int length on the stack.
        return append(m_cgh.m_if.createNewArray(elementType, (short) 1));
    }

    public InstructionHandle appendNewArray(com.ibm.xylem.Type elementType)
    {
        return appendNewArray(jvm(elementType));
    }

    public InstructionHandle appendNewArray(Type elementType, int length)
    {
        // The length constant is pushed first and its handle returned, so a jump to the result
        // lands before the array creation.
        InstructionHandle start = appendConstant(length);
        appendNewArray(elementType);
        return start;
    }

    public InstructionHandle appendArrayLoad(Type elementType)
    {
        return append(InstructionFactory.createArrayLoad(elementType));
    }

    public InstructionHandle appendArrayLoad(com.ibm.xylem.Type elementType)
    {
        return appendArrayLoad(jvm(elementType));
    }

    /**
     * Loads an element of a stream (array and index on the stack).
     */
    public InstructionHandle appendArrayLoad(StreamType streamType)
    {
        // The stream's element type is passed on as a Xylem type, so it is mapped to its JVM type
        // by the overload above.
        return appendArrayLoad(streamType.getElementType());
    }

    /**
     * Loads element indexRegister of the array in arrayRegister.
     */
    public InstructionHandle appendArrayLoad(int arrayRegister, int indexRegister, Type elementType)
    {
        // Pushes array then index, the order the array load instructions expect.
        InstructionHandle start = appendALoad(arrayRegister);
        appendILoad(indexRegister);
        appendArrayLoad(elementType);
        return start;
    }

    /**
     * Loads element indexRegister of the stream in arrayRegister.
     */
    public InstructionHandle appendArrayLoad(int arrayRegister, int indexRegister, StreamType streamType)
    {
        return appendArrayLoad(arrayRegister, indexRegister, jvm(streamType.getElementType()));
    }

    public InstructionHandle appendArrayStore(Type elementType)
    {
        return append(InstructionFactory.createArrayStore(elementType));
    }

    public InstructionHandle appendArrayStore(com.ibm.xylem.Type elementType)
    {
        return appendArrayStore(jvm(elementType));
    }

    /**
     * System.arraycopy(src, srcPos, dest, destPos, length), its arguments on the stack.
     */
    public InstructionHandle appendSystemArrayCopy()
    {
        // Pops all five arguments and pushes nothing.
        return appendInvokeStatic("java.lang.System", "arraycopy", Type.VOID,
                                  new Type[] {Type.OBJECT, Type.INT, Type.OBJECT, Type.INT, Type.INT});
    }

    // ---- boxing, for values kept as objects

    /**
     * Turns the value of the given type on the stack into an object.
     */
    public InstructionHandle appendBox(Type t)
    {
        // Reference values are already objects, and void has nothing to box, so both emit only a
        // NOP.
        if (!(t instanceof BasicType) || t == Type.VOID)
            return appendNOP();
        String box = boxClass(t);
        // For int, for example, this is Integer.valueOf(int) returning an Integer.
        return appendInvokeStatic(box, "valueOf", new ObjectType(box), new Type[] {t});
    }

    /**
     * Turns the object on the stack into a value of the given type; null gives the type's
     * default value.
     */
    public InstructionHandle appendUnbox(Type t)
    {
        if (!(t instanceof BasicType)) {
            // Object needs no cast. Other reference types get a CHECKCAST, which lets null through
            // unchanged, so only basic types get the null default.
            if (t.equals(Type.OBJECT))
                return appendNOP();
            return append(m_cgh.m_if.createCheckCast((org.apache.bcel.generic.ReferenceType) t));
        }
        String box = boxClass(t);
        // Stack [obj] becomes [obj, obj]. IFNONNULL consumes one copy. On null, the POP drops the
        // remaining null and the type's zero is pushed: 0L, 0.0d, 0.0f, or int 0 for int, boolean,
        // char, byte and short.
        InstructionHandle start = appendDUP();
        BranchInstruction nonNull = new org.apache.bcel.generic.IFNONNULL(null);
        m_il.append(nonNull);
        append(InstructionConstants.POP);
        if (t == Type.LONG)
            appendConstant(0L);
        else if (t == Type.DOUBLE)
            appendConstant(0.0d);
        else if (t == Type.FLOAT)
            appendConstant(0.0f);
        else
            appendConstant(0);
        // Skips the unboxing path after pushing the default, landing on the join NOP below.
        BranchInstruction end = appendGoto();
        nonNull.setTarget(append(m_cgh.m_if.createCheckCast(new ObjectType(box))));
        // BCEL prints basic types by their Java keyword, so for int this calls Integer.intValue
        // and for double Double.doubleValue.
        appendInvokeMethod(box, t.toString() + "Value", t);
        // The NOP is the join point of both paths, which each leave one value of type t on the
        // stack.
        end.setTarget(appendNOP());
        return start;
    }

    private static String boxClass(Type t)
    {
        switch (t.getType()) {
            case Const.T_BOOLEAN: return "java.lang.Boolean";
            case Const.T_CHAR: return "java.lang.Character";
            case Const.T_BYTE: return "java.lang.Byte";
            case Const.T_SHORT: return "java.lang.Short";
            case Const.T_LONG: return "java.lang.Long";
            case Const.T_FLOAT: return "java.lang.Float";
            case Const.T_DOUBLE: return "java.lang.Double";
            // Int, and any basic type not listed, maps to Integer.
            default: return "java.lang.Integer";
        }
    }

    /**
     * Maps Xylem types to JVM types; separate from any helper passed to individual methods.
     */
    private final BCELCodeGenerationHelper m_helper;
    private final InstructionList m_il;
    private final ClassGenerationHelper m_cgh;
    /**
     * Null when the three-argument constructor was used.
     */
    private final MethodGen m_mg;
    private boolean m_useStaticThisField;
}
