package com.ibm.xylem;

import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.instructions.FunctionCallInstruction;

import java.util.HashMap;

/**
 * The result of instantiating a function at a call site: the function called (possibly a
 * specialization) and the return type in the caller's type environment.
 */
public class FunctionInstantiation {
    public Function m_function;

    public Type m_returnType;

    public FunctionInstantiation(Function function, Type[] argumentTypes, Type returnType, HashMap typeVariableCopies,
                                 TypeEnvironment typeEnvironment, FunctionCallInstruction user,
                                 BindingEnvironment bindingEnvironment) {
        m_function = function;
        m_returnType = returnType;
    }

    /**
     * Appends the parameter declarations of generated source: "final Type name, ..." for the
     * bindings, with their types resolved by the tracker, and registers the names with the tracker.
     */
    public static void generateParamSpecs(DataFlowCodeGenerationHelper helper, StringBuffer params,
                                          CodeGenerationTracker tracker, Type[] types, Binding[] parameters) {
        for (int i = 0; i < parameters.length; i++) {
            if (i > 0) {
                params.append(", ");
            }
            Type t = types[i].resolveType(tracker.m_typeEnvironment);
            String name = Binding.generateVariableName(parameters[i], helper);
            params.append(helper.m_finalKeyword).append(' ')
                  .append((t != null ? t : types[i]).getImplementationName(helper)).append(' ').append(name);
            tracker.registerExtantBinding(parameters[i], name);
        }
    }
}
