package com.ibm.xylem.types;

import com.ibm.xylem.Program;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;

/**
 * A class declared in a module, named by the compound-type tables; it has no fields of its own
 * here, and generates an empty class.
 */
public class ClassType extends CompoundType {
    private static final long serialVersionUID = 1L;

    public ClassType(String name) {
        super(name);
    }

    public void generateCode(BCELCodeGenerationHelper helper, Program program) {
        helper.completeClassGeneration(helper.makeClassGenerationHelper(helper.getClassName() + "$" + helper.getSafeName(m_name), "java.lang.Object"));
    }

    public void generateCode(DataFlowCodeGenerationHelper helper, Program program) {
        helper.append("public static class " + helper.getSafeName(m_name) + " {\n}\n");
    }
}
