package com.ibm.xylem.codegen;

import org.apache.bcel.Const;
import org.apache.bcel.generic.FieldGen;

import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.FunctionCallInstruction;
import com.ibm.xylem.instructions.IdentifierInstruction;
import com.ibm.xylem.instructions.LiteralInstruction;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The code shared by the closures of lambdas: which values a closure captures and how they are
 * handed to it.
 *
 * A lambda whose body is a function call becomes an instance of a class generated for the
 * call (LambdaFunctionGenerationStyle); it captures the call's arguments that are free in the
 * lambda. Any other lambda becomes an inner class whose invoke method holds the body; its free
 * bindings are copied into fields of the closure.
 */
public final class ClosureGenerationUtilities
{
    private ClosureGenerationUtilities()
    {
    }

    /**
     * The parameters of the called function that receive a captured (free) binding, in the
     * order of the call's arguments. freeBindingsOrder gets the captured bindings in the same
     * order and freeBindingTypes their JVM types, after whatever they already hold.
     */
    public static List determineClosureFunctionCallFreeBindings(FunctionCallInstruction fci, HashSet freeBindings,
                                                               CodeGenerationTracker tracker, BCELCodeGenerationHelper helper,
                                                               ArrayList freeBindingTypes, ArrayList freeBindingsOrder)
    {
        tracker.setBCELHelper(helper);
        ArrayList captured = new ArrayList();
        List result = capturedParameters(fci, freeBindings, tracker.m_typeEnvironment, tracker.m_bindingEnvironment, captured);
        for (Iterator i = captured.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            freeBindingsOrder.add(binding);
            freeBindingTypes.add(tracker.resolveParameterType(binding).getImplementationType(helper));
        }
        return result;
    }

    /**
     * As above, for the generated source.
     */
    public static List determineClosureFunctionCallFreeBindings(FunctionCallInstruction fci, HashSet freeBindings,
                                                               TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment,
                                                               CodeGenerationTracker tracker, DataFlowCodeGenerationHelper helper)
    {
        return capturedParameters(fci, freeBindings, typeEnvironment, bindingEnvironment, new ArrayList());
    }

    private static List capturedParameters(FunctionCallInstruction fci, Set freeBindings, TypeEnvironment typeEnvironment,
                                           BindingEnvironment bindingEnvironment, List captured)
    {
        Function function = typeEnvironment.getModule().getFunction(fci.getFunction());
        ArrayList result = new ArrayList();
        for (int i = 0; i < fci.m_parameters.length; i++) {
            IBinding binding = capturedBinding(fci.m_parameters[i], freeBindings, bindingEnvironment);
            if (binding != null) {
                result.add(function.m_parameters[i]);
                captured.add(binding);
            }
        }
        return result;
    }

    private static IBinding capturedBinding(Instruction argument, Set freeBindings, BindingEnvironment bindingEnvironment)
    {
        if (!(argument instanceof IdentifierInstruction))
            return null;
        IBinding binding = ((IdentifierInstruction) argument).getBinding(bindingEnvironment);
        return freeBindings.contains(binding) ? binding : null;
    }

    /**
     * The constructor arguments of a function-call closure in the generated source: the
     * instance the function is called on, then the captured bindings.
     */
    public static List generateClosureFunctionCallParameters(FunctionCallInstruction fci, HashSet freeBindings,
                                                             CodeGenerationTracker tracker, DataFlowCodeGenerationHelper helper)
    {
        StringBuffer sb = new StringBuffer(helper.generateThisVar());
        for (int i = 0; i < fci.m_parameters.length; i++) {
            IBinding binding = capturedBinding(fci.m_parameters[i], freeBindings, tracker.m_bindingEnvironment);
            if (binding != null)
                sb.append(", ").append(tracker.generateConventionally(binding, helper, false));
        }
        helper.append(sb.toString());
        return capturedParameters(fci, freeBindings, tracker.m_typeEnvironment, tracker.m_bindingEnvironment, new ArrayList());
    }

    /**
     * The constructor call of a function-call closure of class className, whose new instance is
     * on the stack twice: pushes the instance the function is called on (static methods only) and
     * the captured bindings, and calls the constructor. Returns the called function's parameters
     * that receive the captured bindings, in order.
     */
    public static List generateClosureFunctionCallParameters(FunctionCallInstruction fci, HashSet freeBindings,
                                                             CodeGenerationTracker tracker, BCELCodeGenerationHelper helper,
                                                             String className, InstructionListBuilder builder)
    {
        ArrayList types = new ArrayList();
        ArrayList order = new ArrayList();
        if (helper.getSettings().isMakeAllMethodsStatic()) {
            types.add(new org.apache.bcel.generic.ObjectType(helper.getClassName()));
            builder.appendThis();
        }
        List result = determineClosureFunctionCallFreeBindings(fci, freeBindings, tracker, helper, types, order);
        for (Iterator i = order.iterator(); i.hasNext();)
            tracker.generateConventionally((IBinding) i.next(), helper, null, builder);
        builder.appendInvokeConstructor(className, (org.apache.bcel.generic.Type[]) types.toArray(new org.apache.bcel.generic.Type[0]));
        return result;
    }

    /**
     * Ends the anonymous class of a closure in the generated source. Java captures the final
     * variables the body reads, so nothing has to be copied.
     */
    public static void generateClosureInitSuffix(String implementationName, Set freeBindings, CodeGenerationTracker tracker,
                                                 DataFlowCodeGenerationHelper helper, boolean isExpression)
    {
        helper.append(isExpression ? "};\n" : "}\n");
    }

    /**
     * Completes the inner class of a closure (its fields m_&lt;name&gt; for the captured
     * bindings, its constructor) and appends to builder the creation of the closure and the
     * copy of each captured value into its field. Let-bound literals are not captured: the
     * inner tracker generates them as constants.
     */
    public static void generateClosureInitSuffix(HashSet freeBindings, CodeGenerationTracker tracker, BCELCodeGenerationHelper helper,
                                                 InstructionListBuilder invokeBuilder, InstructionListBuilder builder)
    {
        tracker.setBCELHelper(helper);
        ClassGenerationHelper inner = invokeBuilder.getClassGenerationHelper();
        String className = inner.getClassName();
        inner.addDefaultConstructor(helper, null);
        builder.appendNewAndInvokeConstructor(className);
        for (Iterator i = freeBindings.iterator(); i.hasNext();) {
            IBinding binding = (IBinding) i.next();
            if (binding.getLet() != null && binding.getLet().getValue() instanceof LiteralInstruction)
                continue;
            org.apache.bcel.generic.Type type = tracker.resolveParameterType(binding).getImplementationType(helper);
            String field = "m_" + binding.getName();
            inner.m_cg.addField(new FieldGen(Const.ACC_PUBLIC, type, field, inner.m_cpg).getField());
            builder.appendDUP();
            tracker.generateConventionally(binding, helper, null, builder);
            builder.appendPutField(type, field, className);
        }
    }
}
