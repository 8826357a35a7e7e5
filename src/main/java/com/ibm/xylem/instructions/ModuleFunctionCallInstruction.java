/*
 * Calls a function of a named module, handling it at three stages. Type checking finds the
 * module's signature in the current module or the nearest ancestor that has one, checks the
 * argument count and types the call with fresh copies of the signature's types. Interpretation
 * finds the loaded function through the caller's module chain, binds its parameters in the shared
 * environment, runs its body and then restores the earlier bindings. Both code generators make a
 * new instance of the class named after the module and call on it the method whose name
 * Function.generateFunctionName derives from the function name.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.Const;
import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.FunctionSignature;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Module;
import com.ibm.xylem.ModuleSignature;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Calls a public function of another module, (call-module-function module name args...). The
 * module is one defined in the calling module or in one of its parents, or imported: its
 * signature gives the types. Generated code calls the method of that function in the class
 * generated for the module, named after the module, on a new instance.
 */
public class ModuleFunctionCallInstruction extends NaryPrimopInstruction
{
    public ModuleFunctionCallInstruction()
    {
    }

    public ModuleFunctionCallInstruction(String moduleName, String functionName, Instruction[] arguments)
    {
        super(arguments);
        m_moduleName = moduleName;
        m_functionName = functionName;
    }

    public String getFunctionName()
    {
        return m_functionName;
    }

    private FunctionSignature signature(Module module) throws TypeCheckException
    {
        ModuleSignature ms = null;
        // Going up through getParent, the loop stops at the first module that has a signature
        // under this name, so a nearer definition hides one in an ancestor. Reaching the top
        // without finding one is a type error.
        for (Module m = module; m != null && ms == null; m = m.getParent())
            ms = m.getModuleSignature(m_moduleName);
        if (ms == null)
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Module " + m_moduleName + " is not known"), this);
        FunctionSignature fs = ms.getFunctionSignature(m_functionName);
        if (fs == null)
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM",
                    "Function " + m_functionName + " is not defined in module " + m_moduleName), this);
        return fs;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        FunctionSignature fs = signature(env.getModule());
        Type[] parameterTypes = fs.getParameterTypes();
        // The count is checked before unifying because the loop below indexes parameterTypes by
        // operand position; for example, a two-parameter function called with three operands is
        // rejected here.
        if (parameterTypes.length != m_parameters.length)
            throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "Function " + m_moduleName + ":" + m_functionName
                    + " takes " + parameterTypes.length + " arguments, not " + m_parameters.length), this);
        // fresh type variables for each call of a polymorphic function
        HashMap fresh = new HashMap();
        // One map serves every parameter and the return type, so a type variable that occurs in
        // several of them is replaced consistently. For a signature (a, a) -> a, two int arguments
        // make the result int, while another call site gets variables of its own.
        for (int i = 0; i < m_parameters.length; i++)
            env.unify(m_parameters[i].typeCheck(env, bindings, stack), parameterTypes[i].duplicateType(fresh), this);
        return setCachedType(fs.getReturnType().duplicateType(fresh));
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        // Returns the type cached by typeCheck, so the result is only meaningful after this node
        // has been type-checked.
        return getCachedType();
    }

    public Instruction cloneWithoutTypeInformation()
    {
        Instruction[] arguments = new Instruction[m_parameters.length];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_parameters[i].cloneWithoutTypeInformation();
        return new ModuleFunctionCallInstruction(m_moduleName, m_functionName, arguments);
    }

    /**
     * The function called, in the module defined in the caller's module or one of its parents.
     */
    private Function callee(Function caller)
    {
        // Lookup here goes by loaded modules (getModule), starting at the caller's own module and
        // moving up. The first module that has the function wins; when none has it, the call fails
        // at run time with XylemError.
        for (Module m = caller.getTypeEnvironment().getModule(); m != null; m = m.getParent()) {
            Module module = m.getModule(m_moduleName);
            if (module != null && module.getFunction(m_functionName) != null)
                return module.getFunction(m_functionName);
        }
        throw new XylemError("ERR_SYSTEM", "Function " + m_moduleName + ":" + m_functionName + " is not loaded");
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        Function callee = callee(function);
        Binding[] parameters = callee.m_parameters;
        // All arguments are evaluated in the caller's environment before any parameter is bound.
        // Binding first would let a later argument that reads one of those bindings, as in a
        // recursive call, see the new value instead of the caller's. The loops run over the
        // callee's parameters and rely on typeCheck having matched the counts.
        Object[] arguments = new Object[parameters.length];
        for (int i = 0; i < parameters.length; i++)
            arguments[i] = m_parameters[i].evaluate(env, function, debugger, false);
        Object[] previous = new Object[parameters.length];
        // The values that bind returns are kept so that the finally block can put them back,
        // leaving the environment as the caller had it even when the body throws.
        for (int i = 0; i < parameters.length; i++)
            previous[i] = env.bind(parameters[i], arguments[i]);
        Object result;
        // enterContext runs before the body, while leaveContext runs only after a normal return.
        Debugger.enterContext(debugger, callee);
        try {
            while (true) {
                try {
                    // The body runs with last set to true, so its tail calls can arrive as a
                    // TailCallEvent; an event for a different function is rethrown to an enclosing
                    // handler.
                    result = callee.getBody().evaluate(env, callee, debugger, true);
                    break;
                } catch (FunctionCallInstruction.TailCallEvent tail) {
                    // a self tail call of the callee: its parameters are bound anew, run again
                    if (!callee.equals(tail.f))
                        throw tail;
                }
            }
        } finally {
            for (int i = 0; i < parameters.length; i++)
                env.bind(parameters[i], previous[i]);
        }
        Debugger.leaveContext(debugger, callee, result);
        return Debugger.leave(debugger, this, env, function, result);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Builds source of the form "new M().name(x, y)", creating a fresh instance for every
        // call. The call is assigned to a new local variable, and that variable's name is
        // returned.
        StringBuffer sb = new StringBuffer("new " + m_moduleName + "()." + Function.generateFunctionName(helper, m_functionName) + "(");
        for (int i = 0; i < m_parameters.length; i++)
            sb.append(i == 0 ? "" : ", ").append(tracker.generateConventionally(m_parameters[i], helper));
        String result = helper.generateNewLocalVariableName(prefix);
        helper.appendAssignment(result, tracker.resolveType(this), sb.append(")").toString(), tracker);
        return result;
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        // The new instance is pushed first so that it lies beneath the arguments as the receiver
        // of the virtual call.
        builder.appendNewAndInvokeConstructor(m_moduleName);
        org.apache.bcel.generic.Type[] types = new org.apache.bcel.generic.Type[m_parameters.length];
        for (int i = 0; i < m_parameters.length; i++) {
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            // The parameter types of the invoked method's descriptor come from the argument
            // expressions' implementation types, and the return type comes from this node's
            // resolved type.
            types[i] = tracker.resolveType(m_parameters[i]).getImplementationType(helper);
        }
        builder.append(builder.getClassGenerationHelper().m_if.createInvoke(m_moduleName, Function.generateFunctionName(helper, m_functionName),
                tracker.resolveType(this).getImplementationType(helper), types, Const.INVOKEVIRTUAL));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen("call-module-function", level);
        printer.printIdentifier(m_moduleName, level + 1);
        printer.printIdentifier(m_functionName, level + 1);
        for (int i = 0; i < m_parameters.length; i++)
            m_parameters[i].toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return "call-module-function";
    }

    public boolean equals(Object other)
    {
        // Equality requires the base class's comparison to hold and both the module name and the
        // function name to match.
        return super.equals(other) && m_moduleName.equals(((ModuleFunctionCallInstruction) other).m_moduleName)
               && m_functionName.equals(((ModuleFunctionCallInstruction) other).m_functionName);
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        // The names are written before the operands, and read takes them in the same order, so the
        // two methods must change together.
        helper.writeString(m_moduleName);
        helper.writeString(m_functionName);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_moduleName = helper.readString();
        m_functionName = helper.readString();
        super.read(helper, bindings);
    }

    /**
     * Also used as the Java class name in both code generators.
     */
    protected String m_moduleName;
    protected String m_functionName;
}
