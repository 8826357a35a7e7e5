package com.ibm.xylem.codegen;

import com.ibm.xylem.config.Settings;

/**
 * The settings that steer both code generators. Each setting is a get/set (or is/set) pair,
 * so a settings file read with {@link Settings#readSettings} can set it by its name, e.g.
 * <code>&lt;settings&gt;&lt;MakeAllMethodsStatic&gt;true&lt;/MakeAllMethodsStatic&gt;&lt;/settings&gt;</code>.
 */
public class CodeGenerationSettings extends Settings
{
    /** Target language of the data-flow generator: C++ source. */
    public static final int TARGET_CPP = 1;

    /** Target language of the data-flow generator: Java source. */
    public static final int TARGET_JAVA = 3;

    private int m_targetLanguage = TARGET_CPP;
    private boolean m_bcelAutoSplitFunctions = true;
    private boolean m_orderSafeSplit = true;
    private boolean m_bufferDiagnostics = false;
    private boolean m_makeAllMethodsStatic = false;
    private boolean m_obfuscateFunctionNames = false;

    public CodeGenerationSettings()
    {
    }

    public int getTargetLanguage()
    {
        return m_targetLanguage;
    }

    public void setTargetLanguage(int targetLanguage)
    {
        m_targetLanguage = targetLanguage;
    }

    /**
     * Whether a function too large for one JVM method is split and generated again.
     */
    public boolean getBCELAutoSplitFunctions()
    {
        return m_bcelAutoSplitFunctions;
    }

    public void setBCELAutoSplitFunctions(boolean autoSplit)
    {
        m_bcelAutoSplitFunctions = autoSplit;
    }

    /**
     * Whether an automatic split keeps the evaluation order of the split function.
     */
    public boolean getOrderSafeSplit()
    {
        return m_orderSafeSplit;
    }

    public void setOrderSafeSplit(boolean orderSafeSplit)
    {
        m_orderSafeSplit = orderSafeSplit;
    }

    /**
     * Whether generated lazy streams keep diagnostics about their buffers.
     */
    public boolean isBufferDiagnostics()
    {
        return m_bufferDiagnostics;
    }

    public void setBufferDiagnostics(boolean bufferDiagnostics)
    {
        m_bufferDiagnostics = bufferDiagnostics;
    }

    /**
     * Whether functions become static methods that take the instance as their first parameter.
     */
    public boolean isMakeAllMethodsStatic()
    {
        return m_makeAllMethodsStatic;
    }

    public void setMakeAllMethodsStatic(boolean makeAllMethodsStatic)
    {
        m_makeAllMethodsStatic = makeAllMethodsStatic;
    }

    public boolean isObfuscateFunctionNames()
    {
        return m_obfuscateFunctionNames;
    }

    public void setObfuscateFunctionNames(boolean obfuscateFunctionNames)
    {
        m_obfuscateFunctionNames = obfuscateFunctionNames;
    }
}
