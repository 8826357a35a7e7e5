package com.ibm.xylem.codegen;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.instructions.StreamInstruction;

/**
 * Facts about instructions that the code generators use to pick simpler code.
 */
public final class CodeGenerationOptUtils
{
    private CodeGenerationOptUtils()
    {
    }

    /**
     * The number of elements of a stream literal, or -1 when it is not known while generating.
     */
    public static int getStreamLength(Instruction instruction, BindingEnvironment bindingEnvironment)
    {
        if (instruction instanceof StreamInstruction)
            return ((StreamInstruction) instruction).getChildInstructionCount();
        return -1;
    }
}
