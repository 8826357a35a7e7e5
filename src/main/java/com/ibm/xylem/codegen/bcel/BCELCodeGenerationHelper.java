package com.ibm.xylem.codegen.bcel;

import org.apache.bcel.Const;
import org.apache.bcel.classfile.JavaClass;
import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.FieldGen;
import org.apache.bcel.generic.InstructionConstants;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.InstructionList;
import org.apache.bcel.generic.MethodGen;
import org.apache.bcel.generic.ObjectType;
import org.apache.bcel.generic.Type;

import com.ibm.xylem.codegen.CodeGenerationHelper;
import com.ibm.xylem.codegen.CodeGenerationSettings;
import com.ibm.xylem.codegen.FunctionGenerationStyle;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.LazyStreamType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Generates a program as JVM classes with BCEL: the main class (one method per generated
 * function, the constants in static fields built by the class initializer, the thread-local
 * variables), the inner classes that closures and sorts need, and the classes of the requested
 * lambda and lazy stream types. After finish(), getGeneratedClasses() holds them all.
 */
public class BCELCodeGenerationHelper extends CodeGenerationHelper
{
    /** The JVM type of a stream of characters. */
    public static final ArrayType s_charArrayType = new ArrayType(BasicType.CHAR, 1);

    /** The largest method body the JVM takes, in bytes. */
    public static final int MAX_METHOD_SIZE = 65535;

    /** The static field of the main class that holds the instance closures call back into. */
    public static final String STATIC_THIS_FIELD = "s_this";

    /**
     * Thrown when a generated method is too large for the JVM; size is its size in bytes.
     */
    public static class BCELFunctionSizeException extends RuntimeException
    {
        private static final long serialVersionUID = 1L;

        public BCELFunctionSizeException(int size)
        {
            super("generated method too large: " + size + " bytes");
            this.size = size;
        }

        public final int size;
    }

    public BCELCodeGenerationHelper(String className, CodeGenerationSettings settings)
    {
        setClassName(className);
        setSettings(settings);
        m_main = new ClassGenerationHelper(className, "java.lang.Object", Const.ACC_PUBLIC | Const.ACC_SUPER);
        m_main.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, new ObjectType(className),
                                          STATIC_THIS_FIELD, m_main.m_cpg).getField());
        m_clinit = new InstructionList();
    }

    public ClassGenerationHelper getMainClassGenerationHelper()
    {
        return m_main;
    }

    public void startFunction(FunctionGenerationStyle fgs)
    {
        m_currentStyle = fgs;
    }

    public void endFunction()
    {
        m_currentStyle = null;
    }

    /**
     * The name of the function being generated, or null between functions.
     */
    public String getCurrentFunction()
    {
        return m_currentStyle == null ? null : m_currentStyle.getFunction().getName();
    }

    public FunctionGenerationStyle getCurrentFunctionGenerationStyle()
    {
        return m_currentStyle;
    }

    /**
     * Records that a function had to be split to fit in a method.
     */
    public void setAutoSplitterInvoked(boolean invoked)
    {
        // nothing in the build reads it (only the excluded XSLTLinker asks)
    }

    public String generateNewMemberVariableName()
    {
        return "m_var" + (m_memberCount++);
    }

    public String generateInnerClassName()
    {
        return getClassName() + "$inner" + (m_innerCount++);
    }

    public ClassGenerationHelper makeClassGenerationHelper(String className, String superClassName)
    {
        return new ClassGenerationHelper(className, superClassName, Const.ACC_PUBLIC | Const.ACC_SUPER);
    }

    /**
     * Sizes the method (stack and locals) and adds it to the class.
     */
    public void addMethodToClass(MethodGen mg, ClassGenerationHelper cgh)
    {
        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
    }

    /**
     * Ends the generation of an inner class and keeps it with the generated classes.
     */
    public void completeClassGeneration(ClassGenerationHelper cgh)
    {
        m_classes.add(cgh.m_cg.getJavaClass());
    }

    // ---- constants: static fields of the main class, built once by its class initializer

    /**
     * If a constant is already held under key, appends the read of it to builder and returns
     * true; otherwise returns false and the caller builds it between startConstantGeneration
     * and finishConstantGeneration.
     */
    public boolean insertConstant(String key, Type type, InstructionListBuilder builder)
    {
        String field = (String) m_constants.get(key);
        if (field == null)
            return false;
        builder.append(builder.getClassGenerationHelper().m_if.createGetStatic(getClassName(), field, type));
        return true;
    }

    /**
     * Returns the builder of the class initializer, where the code computing the constant is
     * appended.
     */
    public InstructionListBuilder startConstantGeneration()
    {
        return new InstructionListBuilder(this, m_clinit, m_main);
    }

    /**
     * The constant's value, left on the class initializer's stack, goes to a new static field;
     * builder gets the read of that field.
     */
    public void finishConstantGeneration(String key, Type type, InstructionListBuilder builder)
    {
        String field = "s_const" + m_constants.size();
        m_main.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, type, field, m_main.m_cpg).getField());
        m_clinit.append(m_main.m_if.createPutStatic(getClassName(), field, type));
        m_constants.put(key, field);
        builder.append(builder.getClassGenerationHelper().m_if.createGetStatic(getClassName(), field, type));
    }

    // ---- thread-local variables: a static java.lang.ThreadLocal field per variable

    /**
     * Declares a thread-local variable of the given JVM type (once per name). Unset, it reads as
     * the type's default value (0, false or null).
     */
    public void allocateThreadLocalVariable(String name, Type type, boolean isStatic)
    {
        if (m_threadLocals.containsKey(name))
            return;
        m_threadLocals.put(name, type);
        String field = threadLocalField(name);
        m_main.m_cg.addField(new FieldGen(Const.ACC_PUBLIC | Const.ACC_STATIC, THREAD_LOCAL, field, m_main.m_cpg).getField());
        m_clinit.append(m_main.m_if.createNew(THREAD_LOCAL));
        m_clinit.append(InstructionConstants.DUP);
        m_clinit.append(m_main.m_if.createInvoke(THREAD_LOCAL.getClassName(), "<init>", Type.VOID, Type.NO_ARGS, Const.INVOKESPECIAL));
        m_clinit.append(m_main.m_if.createPutStatic(getClassName(), field, THREAD_LOCAL));
    }

    /**
     * Appends the read of the thread-local variable; returns the first instruction of the read.
     */
    public InstructionHandle generateThreadLocalVarGet(InstructionListBuilder builder, String name)
    {
        Type type = (Type) m_threadLocals.get(name);
        InstructionHandle start = builder.append(builder.getClassGenerationHelper().m_if.createGetStatic(getClassName(), threadLocalField(name), THREAD_LOCAL));
        builder.appendInvokeMethod(THREAD_LOCAL.getClassName(), "get", Type.OBJECT);
        builder.appendUnbox(type);
        return start;
    }

    /**
     * Marks the start of a store to a thread-local variable: the value is computed after it
     * and stored by generateThreadLocalVarFinishPut.
     */
    public void generateThreadLocalVarStartPut(InstructionListBuilder builder)
    {
    }

    /**
     * Stores the value on the stack into the thread-local variable.
     */
    public void generateThreadLocalVarFinishPut(InstructionListBuilder builder, String name)
    {
        Type type = (Type) m_threadLocals.get(name);
        builder.appendBox(type);
        builder.append(builder.getClassGenerationHelper().m_if.createGetStatic(getClassName(), threadLocalField(name), THREAD_LOCAL));
        builder.appendSwap();
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(THREAD_LOCAL.getClassName(), "set", Type.VOID,
                                                                            new Type[] {Type.OBJECT}, Const.INVOKEVIRTUAL));
    }

    private String threadLocalField(String name)
    {
        return "tl_" + getSafeName(name);
    }

    // ---- completion

    /**
     * Completes the main class (constructor, class initializer) and the classes of the
     * requested lambda and lazy stream types.
     */
    public void finish()
    {
        // the constructor publishes the instance for the closures' static this
        InstructionList ctorBody = new InstructionList();
        ctorBody.append(InstructionConstants.ALOAD_0);
        ctorBody.append(m_main.m_if.createPutStatic(getClassName(), STATIC_THIS_FIELD, new ObjectType(getClassName())));
        m_main.addDefaultConstructor(this, ctorBody);

        if (!m_clinit.isEmpty()) {
            m_clinit.append(InstructionConstants.RETURN);
            MethodGen mg = new MethodGen(Const.ACC_STATIC, Type.VOID, Type.NO_ARGS, null, "<clinit>", getClassName(), m_clinit, m_main.m_cpg);
            mg.setMaxStack();
            mg.setMaxLocals();
            m_main.m_cg.addMethod(mg.getMethod());
        }

        for (Iterator i = lambdaTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            generateLambdaTypeClass(name, lambdaTypeGenerationRequestsGet(name));
        }
        for (Iterator i = slotTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            generateSlotTypeClass(name, slotTypeGenerationRequestsGet(name).getElementType().getImplementationType(this));
        }
        for (Iterator i = promiseTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            generatePromiseTypeClass(name, promiseTypeGenerationRequestsGet(name).getBodyType().getImplementationType(this));
        }
        for (Iterator i = lazyStreamTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            generateLazyStreamTypeClass(getClassName() + "$" + name, lazyStreamTypeGenerationRequestsGet(name));
        }
        m_classes.add(0, m_main.m_cg.getJavaClass());
    }

    /**
     * The abstract class implementing a lambda type: an abstract invoke method.
     */
    private void generateLambdaTypeClass(String className, LambdaType lt)
    {
        ClassGenerationHelper cgh = makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.setAccessFlags(Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT);
        com.ibm.xylem.Type[] elementTypes = lt.getElementTypes();
        Type[] types = new Type[elementTypes.length];
        for (int i = 0; i < types.length; i++)
            types[i] = elementTypes[i].getImplementationType(this);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, lt.getReturnType().getImplementationType(this),
                                     types, null, "invoke", className, null, cgh.m_cpg);
        cgh.m_cg.addMethod(mg.getMethod());
        cgh.addDefaultConstructor(this, null);
        completeClassGeneration(cgh);
    }

    /**
     * The class of a slot: the field m_value, set by the constructor.
     */
    private void generateSlotTypeClass(String className, Type elementType)
    {
        ClassGenerationHelper cgh = makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, elementType, "m_value", cgh.m_cpg).getField());
        InstructionList il = new InstructionList();
        InstructionListBuilder b = new InstructionListBuilder(this, il, cgh);
        b.appendALoad(0);
        b.appendInvokeConstructor("java.lang.Object");
        b.appendALoad(0);
        b.appendLoad(elementType, 1);
        b.appendPutField(elementType, "m_value", className);
        b.append(InstructionConstants.RETURN);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC, Type.VOID, new Type[] {elementType}, null, "<init>", className, il, cgh.m_cpg);
        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        completeClassGeneration(cgh);
    }

    /**
     * The abstract class of a promise: memoize() computes the value, force() computes it once.
     */
    private void generatePromiseTypeClass(String className, Type bodyType)
    {
        ClassGenerationHelper cgh = makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.setAccessFlags(Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT);
        cgh.m_cg.addField(new FieldGen(Const.ACC_PRIVATE, bodyType, "m_value", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(Const.ACC_PRIVATE, Type.BOOLEAN, "m_done", cgh.m_cpg).getField());
        cgh.m_cg.addMethod(new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, bodyType, Type.NO_ARGS, null, "memoize",
                                         className, null, cgh.m_cpg).getMethod());
        InstructionList il = new InstructionList();
        InstructionListBuilder b = new InstructionListBuilder(this, il, cgh);
        b.appendALoad(0);
        b.appendGetField(className, "m_done", Type.BOOLEAN);
        org.apache.bcel.generic.BranchInstruction done = b.appendIfne();
        b.appendALoad(0);
        b.appendDUP();
        b.appendInvokeMethod(className, "memoize", bodyType);
        b.appendPutField(bodyType, "m_value", className);
        b.appendALoad(0);
        b.appendConstant(true);
        b.appendPutField(Type.BOOLEAN, "m_done", className);
        done.setTarget(b.appendALoad(0));
        b.appendGetField(className, "m_value", bodyType);
        b.appendReturn(bodyType);
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_FINAL, bodyType, Type.NO_ARGS, null, "force", className, il, cgh.m_cpg);
        mg.setMaxStack();
        mg.setMaxLocals();
        cgh.m_cg.addMethod(mg.getMethod());
        cgh.addDefaultConstructor(this, null);
        completeClassGeneration(cgh);
    }

    /**
     * The abstract class of a lazy stream: the elements computed so far (m_data, m_length),
     * whether all are (m_complete), and evaluateMore(index) computing up to an index.
     */
    private void generateLazyStreamTypeClass(String className, LazyStreamType lst)
    {
        ClassGenerationHelper cgh = makeClassGenerationHelper(className, "java.lang.Object");
        cgh.m_cg.setAccessFlags(Const.ACC_PUBLIC | Const.ACC_SUPER | Const.ACC_ABSTRACT);
        Type elementType = lst.getElementType().getImplementationType(this);
        cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, new ArrayType(elementType, 1), "m_data", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, Type.INT, "m_length", cgh.m_cpg).getField());
        cgh.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, Type.BOOLEAN, "m_complete", cgh.m_cpg).getField());
        MethodGen mg = new MethodGen(Const.ACC_PUBLIC | Const.ACC_ABSTRACT, Type.VOID, new Type[] {Type.INT}, null,
                                     "evaluateMore", className, null, cgh.m_cpg);
        cgh.m_cg.addMethod(mg.getMethod());
        cgh.addDefaultConstructor(this, null);
        completeClassGeneration(cgh);
    }

    /**
     * The generated classes, the main class first; complete after finish().
     */
    public List getGeneratedClasses()
    {
        return m_classes;
    }

    private static final ObjectType THREAD_LOCAL = new ObjectType("java.lang.ThreadLocal");

    private final ClassGenerationHelper m_main;
    private final InstructionList m_clinit;
    private final HashMap m_constants = new HashMap();
    private final HashMap m_threadLocals = new HashMap();
    private final ArrayList m_classes = new ArrayList();
    private FunctionGenerationStyle m_currentStyle;
    private int m_memberCount;
    private int m_innerCount;
}
