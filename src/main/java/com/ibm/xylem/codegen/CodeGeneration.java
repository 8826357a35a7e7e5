package com.ibm.xylem.codegen;

/**
 * What every code generator offers the functions and instructions it generates code for:
 * its settings, safe (or obfuscated) names and the queue of functions still to generate.
 *
 * @see com.ibm.xylem.codegen.CodeGenerationHelper
 */
public interface CodeGeneration
{
    /**
     * Get the settings that control behavior.
     */
    CodeGenerationSettings getSettings();

    /**
     * Gets the short name ("f0", "f1", ...) that stands for the given name when function names
     * are obfuscated.
     */
    String getObfuscatedFunctionName(String unsafeName);

    /**
     * Records a request to generate code for the given FunctionGenerationStyle.
     */
    void requestFunctionGeneration(FunctionGenerationStyle fgs);
}
