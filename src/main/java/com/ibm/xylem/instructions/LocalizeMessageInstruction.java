/*
 * Formats a localized message: the interpreter's evaluate, the Java source from
 * generateCodeBasedOnDataFlow and the bytecode from generateCode all end in the static localize.
 * localize looks the key up in the named bundle and fills the pattern with MessageFormat. The
 * operand array holds the bundle at index 0, the key at 1 and the message arguments from 2 on.
 * Type checking, cloning, evaluation and both code generators rely on that layout.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;

import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A message of a resource bundle in the default locale, formatted with arguments,
 * (localize-message bundle key args...): the bundle's base name and the key are character
 * streams, each argument is a character stream or a primitive value ({0}, {1}... in the
 * message). A missing bundle or key gives the key itself.
 */
public class LocalizeMessageInstruction extends NaryPrimopInstruction
{
    public LocalizeMessageInstruction()
    {
    }

    public LocalizeMessageInstruction(Instruction bundle, Instruction key, Instruction[] arguments)
    {
        // A super constructor call must come first, so a static helper packs bundle and key in
        // front of the arguments into the single array it takes; for example, two arguments give
        // an operand array of length 4.
        super(concat(bundle, key, arguments));
    }

    private static Instruction[] concat(Instruction bundle, Instruction key, Instruction[] arguments)
    {
        Instruction[] all = new Instruction[arguments.length + 2];
        all[0] = bundle;
        all[1] = key;
        System.arraycopy(arguments, 0, all, 2, arguments.length);
        return all;
    }

    public Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList stack) throws TypeCheckException
    {
        doDefaultTypeCheck(env, bindings, stack);
        StreamType chars = new StreamType(CharType.s_charType);
        // Bundle and key are unified with the same character-stream type that is cached as the
        // result. The arguments are only type-checked, so any type passes here and reaches
        // localize as an Object.
        env.unify(m_parameters[0].typeCheck(env, bindings, stack), chars, this);
        env.unify(m_parameters[1].typeCheck(env, bindings, stack), chars, this);
        for (int i = 2; i < m_parameters.length; i++)
            m_parameters[i].typeCheck(env, bindings, stack);
        return setCachedType(chars);
    }

    public Type getType(TypeEnvironment env, BindingEnvironment bindings)
    {
        return new StreamType(CharType.s_charType);
    }

    public Instruction cloneWithoutTypeInformation()
    {
        // The argument array is rebuilt from index 2 so that the copy goes through the same
        // constructor and keeps the bundle, key, arguments layout.
        Instruction[] arguments = new Instruction[m_parameters.length - 2];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = m_parameters[i + 2].cloneWithoutTypeInformation();
        return new LocalizeMessageInstruction(m_parameters[0].cloneWithoutTypeInformation(), m_parameters[1].cloneWithoutTypeInformation(), arguments);
    }

    /**
     * The formatted message; generated code calls it too. Character arrays among the
     * arguments are taken as text.
     */
    public static char[] localize(char[] bundle, char[] key, Object[] arguments)
    {
        // Character arrays become Strings so that MessageFormat prints them as text rather than as
        // array objects; boxed numbers and other values pass unchanged. For example, arguments
        // {['a','b'], 3} with the pattern "{0} has {1}" give "ab has 3".
        Object[] args = new Object[arguments.length];
        for (int i = 0; i < args.length; i++)
            args[i] = arguments[i] instanceof char[] ? new String((char[]) arguments[i]) : arguments[i];
        String pattern;
        try {
            // getBundle uses the default locale. A bundle that cannot be found and a key absent
            // from it both raise MissingResourceException, and both fall back to the key, which
            // then serves as the pattern itself.
            pattern = ResourceBundle.getBundle(new String(bundle)).getString(new String(key));
        } catch (MissingResourceException e) {
            pattern = new String(key);
        }
        // A malformed pattern, such as one with an unmatched brace, makes MessageFormat.format
        // throw IllegalArgumentException, which reaches the caller.
        return MessageFormat.format(pattern, args).toCharArray();
    }

    public Object evaluate(Environment env, Function function, IDebuggerInterceptor debugger, boolean last)
    {
        if (debugger != null)
            debugger.enter(this, env, function);
        char[] bundle = ((IStream) m_parameters[0].evaluate(env, function, debugger, false)).toCharArray();
        char[] key = ((IStream) m_parameters[1].evaluate(env, function, debugger, false)).toCharArray();
        Object[] arguments = new Object[m_parameters.length - 2];
        for (int i = 0; i < arguments.length; i++) {
            Object value = m_parameters[i + 2].evaluate(env, function, debugger, false);
            // Stream values are read into char arrays so that localize turns them into Strings;
            // every other value is passed on as it is.
            arguments[i] = value instanceof IStream ? ((IStream) value).toCharArray() : value;
        }
        return Debugger.leave(debugger, this, env, function, new StringStream(new String(localize(bundle, key, arguments))));
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String prefix, boolean dataflowRequired)
    {
        // Emits one Java expression rather than a local variable, e.g.
        // "...LocalizeMessageInstruction.localize(b, k, new Object[] {x, y})". With no arguments
        // the initializer is empty.
        StringBuffer sb = new StringBuffer(LocalizeMessageInstruction.class.getName() + ".localize(");
        sb.append(tracker.generateConventionally(m_parameters[0], helper)).append(", ");
        sb.append(tracker.generateConventionally(m_parameters[1], helper)).append(", new Object[] {");
        for (int i = 2; i < m_parameters.length; i++)
            sb.append(i == 2 ? "" : ", ").append(tracker.generateConventionally(m_parameters[i], helper));
        return sb.append("})").toString();
    }

    public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String targetTupleRef,
                             InstructionHandle target, InstructionListBuilder builder)
    {
        tracker.generateConventionally(m_parameters[0], helper, null, builder);
        tracker.generateConventionally(m_parameters[1], helper, null, builder);
        // Bundle and key are already on the stack; an Object array sized to the operand count
        // minus 2 goes on top. Each pass duplicates the array reference because the array store
        // consumes one copy, then pushes the index and the value.
        builder.appendNewArray(org.apache.bcel.generic.Type.OBJECT, m_parameters.length - 2);
        for (int i = 2; i < m_parameters.length; i++) {
            builder.appendDUP();
            builder.appendConstant(i - 2);
            tracker.generateConventionally(m_parameters[i], helper, null, builder);
            // The value is boxed according to its implementation type so that a primitive can be
            // stored in the Object array.
            builder.appendBox(tracker.resolveType(m_parameters[i]).getImplementationType(helper));
            builder.appendArrayStore(org.apache.bcel.generic.Type.OBJECT);
        }
        // With bundle, key and the filled array on the stack, the static call replaces them with
        // its char[] result.
        builder.appendInvokeStatic(LocalizeMessageInstruction.class.getName(), "localize", BCELCodeGenerationHelper.s_charArrayType,
                new org.apache.bcel.generic.Type[] {BCELCodeGenerationHelper.s_charArrayType, BCELCodeGenerationHelper.s_charArrayType,
                                                    new org.apache.bcel.generic.ArrayType(org.apache.bcel.generic.Type.OBJECT, 1)});
    }

    public String innerToString()
    {
        return "localize-message";
    }
}
