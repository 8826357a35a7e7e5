package com.ibm.xylem.codegen;

import com.ibm.xylem.Program;
import com.ibm.xylem.Type;
import com.ibm.xylem.types.LazyStreamType;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Generates a program as source text, Java (target language 3) or C++ (the default). The code
 * of the functions is appended one function at a time; the class-level declarations
 * (constants, memo and thread-local members), the recycle method, the static section and the
 * classes of the lazy stream types are written after them. For Java the output is one source
 * file: the class named by getClassName() and, after it, the class &lt;prefix&gt;PartitionFinal
 * with the lazy stream types.
 */
public class DataFlowCodeGenerationHelper extends CodeGenerationHelper
{
    /**
     * A constant array of the generated class: m_identifier names it.
     */
    public static class ConstantEntry
    {
        ConstantEntry(String identifier, String declaration)
        {
            m_identifier = identifier;
            m_declaration = declaration;
        }

        public final String m_identifier;
        final String m_declaration;
    }

    public DataFlowCodeGenerationHelper(String className, CodeGenerationSettings settings)
    {
        setClassName(className);
        setSettings(settings);
        boolean java = isTargetJava();
        m_dot = java ? "." : "->";
        m_finalKeyword = java ? "final" : "const";
    }

    /** The prefix of the names of the classes written after the main class. */
    public String m_constantsClassPrefix = "";

    /** Member access in the target language. */
    public final String m_dot;

    /** The keyword of a variable that is assigned once. */
    public final String m_finalKeyword;

    public boolean isTargetJava()
    {
        return getSettings().getTargetLanguage() == CodeGenerationSettings.TARGET_JAVA;
    }

    public boolean isTargetCPP()
    {
        return !isTargetJava();
    }

    // ---- functions

    public void startFunction(FunctionGenerationStyle fgs)
    {
        m_currentStyle = fgs;
        m_function = new StringBuffer();
    }

    public void endFunction()
    {
        m_functions.add(m_function.toString());
        m_function = null;
        m_currentStyle = null;
    }

    public String getCurrentFunction()
    {
        return m_currentStyle == null ? null : m_currentStyle.getFunction().getName();
    }

    public FunctionGenerationStyle getCurrentFunctionGenerationStyle()
    {
        return m_currentStyle;
    }

    /**
     * Appends code to the function being generated.
     */
    public void append(String code)
    {
        m_function.append(code);
    }

    /**
     * Declares variable with the given value.
     */
    public void appendAssignment(String variable, Type type, String value, CodeGenerationTracker tracker)
    {
        append(type.getImplementationName(this) + " " + variable + " = " + value + ";\n");
    }

    /**
     * Adds a class-level declaration.
     */
    public void appendConstantStatement(String statement)
    {
        m_constantStatements.append(statement);
    }

    /**
     * Adds a statement to the recycle method, which resets the instance for another run.
     */
    public void appendRecycleStatement(String statement)
    {
        m_recycleStatements.append(statement);
    }

    // ---- names

    public String generateNewLocalVariableName()
    {
        return "__v" + (m_localCount++);
    }

    /**
     * A new local variable name that shows the hint (a name or binding name), if any.
     */
    public String generateNewLocalVariableName(Object hint)
    {
        if (hint == null || hint.toString().length() == 0)
            return generateNewLocalVariableName();
        return getSafeName(hint.toString()) + "__" + (m_localCount++);
    }

    public String generateNewMemberVariableName()
    {
        return "m_var" + (m_memberCount++);
    }

    /**
     * The expression of the instance the functions are called on.
     */
    public String generateThisVar()
    {
        return getSettings().isMakeAllMethodsStatic() ? "__this__" : "this";
    }

    /**
     * The member through which a function hands back a value beside its result.
     */
    public String generateThreadLocalVarReference(String name)
    {
        return "m_tl_" + getSafeName(name);
    }

    /**
     * Declares the member of generateThreadLocalVarReference, once.
     */
    public void declareThreadLocalVar(String name, String typeName)
    {
        String member = generateThreadLocalVarReference(name);
        if (m_threadLocals.put(member, typeName) == null)
            appendConstantStatement((isTargetJava() ? "protected " : "") + typeName + " " + member + ";\n");
    }

    // ---- constants

    /**
     * A Java string literal of the text.
     */
    public String generateStringConstant(String text)
    {
        StringBuffer sb = new StringBuffer("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c > 0x7e) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u").append("0000".substring(hex.length())).append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * A static constant of the generated class with the given type and initial value (a
     * string literal initializes a char stream); returns its name. Equal constants share one.
     */
    public String generateConstant(String typeName, String value)
    {
        String key = typeName + "=" + value;
        String name = (String) m_constantNames.get(key);
        if (name != null)
            return name;
        name = "s_const" + m_constantNames.size();
        m_constantNames.put(key, name);
        String init = value.startsWith("\"") && typeName.equals("char[]") ? value + ".toCharArray()" : value;
        appendConstantStatement((isTargetJava() ? "static final " : "static ") + typeName + " " + name + " = " + init + ";\n");
        return isTargetJava() ? getClassName() + "." + name : name;
    }

    /**
     * A constant array holding the given elements.
     */
    public ConstantEntry addConstantElements(String[] elements, Type elementType)
    {
        String typeName = elementType.getImplementationName(this);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < elements.length; i++)
            sb.append(i == 0 ? "" : ", ").append(elements[i]);
        String name = "s_array" + m_constantEntries.size();
        String declaration = isTargetJava()
            ? "static final " + typeName + "[] " + name + " = new " + typeName + "[] { " + sb + " };\n"
            : "static " + m_finalKeyword + " " + typeName + " " + name + "[] = { " + sb + " };\n";
        ConstantEntry entry = new ConstantEntry(name, declaration);
        m_constantEntries.add(entry);
        return entry;
    }

    // ---- output

    /**
     * Writes the start of the class and its class-level declarations.
     */
    public void generateConstantsSection(Writer out) throws IOException
    {
        if (isTargetJava())
            out.write("public class " + getClassName() + " {\n\n");
        else
            out.write("class " + getClassName() + " {\npublic:\n\n");
        generateTypeClasses(out);
        out.write(m_constantStatements.toString());
        for (Iterator i = m_constantEntries.iterator(); i.hasNext();)
            out.write(((ConstantEntry) i.next()).m_declaration);
        out.write("\n");
    }

    /**
     * The nested classes of the requested lambda, promise and slot types.
     */
    private void generateTypeClasses(Writer out) throws IOException
    {
        String nested = isTargetJava() ? "public static abstract class " : "class ";
        for (Iterator i = lambdaTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            com.ibm.xylem.types.LambdaType lt = lambdaTypeGenerationRequestsGet(name);
            Type[] types = lt.getElementTypes();
            StringBuffer params = new StringBuffer();
            for (int k = 0; k < types.length; k++)
                params.append(k == 0 ? "" : ", ").append(types[k].getImplementationName(this)).append(" p").append(k);
            out.write(nested + name + " {\npublic abstract " + lt.getReturnType().getImplementationName(this)
                      + " invoke(" + params + ");\n}\n");
        }
        for (Iterator i = promiseTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            String t = promiseTypeGenerationRequestsGet(name).getBodyType().getImplementationName(this);
            out.write(nested + name + " {\nprivate " + t + " m_value;\nprivate boolean m_done;\n"
                      + "public abstract " + t + " memoize();\n"
                      + "public final " + t + " force() {\nif (!m_done) {\nm_value = memoize();\nm_done = true;\n}\nreturn m_value;\n}\n}\n");
        }
        for (Iterator i = slotTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            String t = slotTypeGenerationRequestsGet(name).getElementType().getImplementationName(this);
            out.write((isTargetJava() ? "public static final class " : "class ") + name + " {\npublic " + t + " m_value;\n"
                      + "public " + name + "(" + t + " value) {\nm_value = value;\n}\n}\n");
        }
    }

    /**
     * Writes the generated functions.
     */
    public void generateMainProgram(Writer out) throws IOException
    {
        for (Iterator i = m_functions.iterator(); i.hasNext();)
            out.write((String) i.next());
    }

    public void generateRecycleMethod(Writer out) throws IOException
    {
        out.write((isTargetJava() ? "public " : "") + "void recycle() {\n" + m_recycleStatements + "}\n");
    }

    /**
     * Ends the class and writes the classes of the requested lazy stream types after it.
     */
    public void generateStaticSection(Writer out) throws IOException
    {
        out.write(isTargetJava() ? "}\n\n" : "};\n\n");
        if (!isTargetJava())
            return;
        out.write("class " + m_constantsClassPrefix + "PartitionFinal {\n");
        for (Iterator i = lazyStreamTypeGenerationRequestsIterator(); i.hasNext();) {
            String name = (String) i.next();
            LazyStreamType lst = lazyStreamTypeGenerationRequestsGet(name);
            String elementType = lst.getElementType().getImplementationName(this);
            out.write("public static abstract class " + name + " {\n"
                      + "public " + elementType + "[] m_data = new " + elementType + "[8];\n"
                      + "public int m_length;\n"
                      + "public boolean m_complete;\n"
                      + "public abstract void evaluateMore(int index);\n"
                      + "}\n");
        }
        out.write("}\n");
    }

    /**
     * Writes what the target language needs beside the class: for C++ the declaration of the
     * base class named baseClass, if any.
     */
    public void generatePostClassSection(String baseClass, Writer out, Program program) throws IOException
    {
        if (isTargetJava() || out == null || baseClass == null)
            return;
        out.write("class " + baseClass + " {\npublic:\nvirtual ~" + baseClass + "() {}\n};\n");
    }

    private FunctionGenerationStyle m_currentStyle;
    private StringBuffer m_function;
    private final ArrayList m_functions = new ArrayList();
    private final StringBuffer m_constantStatements = new StringBuffer();
    private final StringBuffer m_recycleStatements = new StringBuffer();
    private final HashMap m_constantNames = new HashMap();
    private final ArrayList m_constantEntries = new ArrayList();
    private final HashMap m_threadLocals = new HashMap();
    private int m_localCount;
    private int m_memberCount;
}
