/*
 * Wraps an expression with a name expression so that generated Java code prints a labelled trace
 * of it to standard error, while the form keeps the wrapped expression's value and type. A static
 * map records which categories are enabled: enable adds a key, makeDebugInstruction returns the
 * bare expression unless its category is enabled at construction time, and generateDebug checks
 * again at generation time. The data-flow generators first produce code for the wrapped
 * expression, then append a braced block that builds a StringBuffer holding the category, the name
 * and, if requested, a rendering of the value. generateStringValue and generateStreamStringValue
 * emit that rendering by recursing over the value's type. The BCEL paths throw
 * UnsupportedOperationException.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;

import java.util.HashMap;
import java.util.LinkedList;

public class DebugInstruction extends BinaryPrimopInstruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction {
    /**
     * The category name, used both as the key suffix in s_settings and as the prefix of the
     * printed line.
     */
    private String m_category;
    private boolean m_printValue;
    
    /**
     * Static and shared by all instances; keys have the form "DEBUG." plus a category, and only
     * the presence of a key is tested.
     */
    private static HashMap s_settings = new HashMap();
    
    public static void enable(String setting) {
         // enable("parse") stores the key "DEBUG.parse"; a category must be enabled before its
         // instructions are built, or makeDebugInstruction never wraps them.
         s_settings.put("DEBUG." + setting, "true");
    }
    
    public static Instruction makeDebugInstruction(Instruction varName, Instruction inner, String level, boolean print) {
	    // When the category is off, the inner expression is returned as is, so a disabled trace
	    // adds nothing to the tree.
	    if( s_settings.get("DEBUG." + level) == null ) {
	        return inner;
	    } else {
	        return new DebugInstruction(varName,inner,level,print);
	    }
    }
    
    private DebugInstruction(Instruction varName, Instruction inner, String level, boolean print) {
        super(varName,inner);
        m_category = level;
        m_printValue = print;
    }
    
    public Instruction cloneWithoutTypeInformation(Instruction op1, Instruction op2) {
        return new DebugInstruction(op1,op2,m_category,m_printValue);
    }
    
    public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckQueue)
            throws TypeCheckException {
        // The default result is replaced below by the wrapped expression's type.
        Type ret = doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckQueue);
        
        Type nameType = m_operand1.typeCheck(typeEnvironment, bindingEnvironment, typeCheckQueue);
        // Constrains the name expression to a stream of char, which generateDebug later passes to
        // new String.
        typeEnvironment.unify(CharType.s_charType.getStreamType(), nameType, this);
        
        Type exprType = m_operand2.typeCheck(typeEnvironment, bindingEnvironment, typeCheckQueue);
        ret = exprType;

        return setCachedType( ret );
    }
    
    
    public Type getType( TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment ) {
        return m_operand2.getType(typeEnvironment, bindingEnvironment);
    }
    
    public Instruction cloneWithoutTypeInformation() {
        return new DebugInstruction(m_operand1,m_operand2,m_category,m_printValue);
    }

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String destinationVariable, boolean inTailPosition) {
        // The wrapped expression's code comes first, so the emitted trace can read the variable
        // named by ret that holds its value.
        String ret = tracker.generateConventionally(m_operand2, helper);
        generateDebug(helper,tracker,ret,false);
        return ret;
    }

    /**
     * Emits Java statements that append a readable form of a value to the StringBuffer named var,
     * where path is a Java expression for the value. Tag types render as "(tag T " followed by the
     * inner value and ")", char streams as a quoted string, other streams as "(stream ", the
     * element type name and space-separated elements, lambdas by their pretty-printed type, and
     * anything else by appending path directly.
     */
    public static void generateStringValue(Type type, String path, String var, DataFlowCodeGenerationHelper helper) {
        if (type instanceof TagType) {
	        helper.append(var + ".append(\"(tag " + ((TagType)type).getTag() + " \");\n");
	        generateStringValue(((TagType)type).getElementType(), path, var, helper);
	        helper.append(var + ".append(')');\n");	            
	    } else if( type.equals(CharType.s_charType.getStreamType())) {
	        helper.append(var + ".append('\"');\n");
	        helper.append(var + ".append(new String(" + path + "));\n");
	        helper.append(var + ".append('\"');\n");
	    } else if( type instanceof StreamType ) {
	        Type baseType = ((StreamType)type).getElementType(); 
	        helper.append(var + ".append(\"(stream " +
	                LiteralInstruction.escape(baseType.getImplementationName(helper)) + "\");\n");
	        // For an int stream at path "v" this emits a loop over v.length whose body appends
	        // v[i].
	        helper.append("for (int i=0;i<" + path + ".length;i++) {\n");
	        helper.append(var + ".append(' ');\n");
	        generateStringValue(baseType, path + "[i]","sb", helper);
	        helper.append("}\n");
	        helper.append(var + ".append(')');\n");
	    } else if (type instanceof LambdaType) {
	        LambdaType lam = (LambdaType)type;
	        helper.append(var + ".append(\"(lambda@" + lam.prettyPrint() + ")\");\n");
	    } else {
	        helper.append(var + ".append(" + path + ");\n");
	    }
    }
    
    /**
     * The same rendering for a stream held in its optimized form: the element array comes from
     * StreamType.generateGetStreamPart and the count from a variable named path plus "_size". For
     * a char stream at path "s" with startAt null, the emitted text builds new String of that
     * array from 0 with length (s_size-0).
     */
    public static void generateStreamStringValue(StreamType type, String path, String var,
            DataFlowCodeGenerationHelper helper, String startAt) {
        String arrayPath = StreamType.generateGetStreamPart(path, type);
        String sizeVariable = path + "_size";
        
        if (startAt == null) {
            startAt = "0";
        }
        
	    if( type.equals(CharType.s_charType.getStreamType())) {
	        helper.append(var + ".append('\"');\n");
	        helper.append(var + ".append(new String(" + arrayPath + "," + startAt + ",(" + sizeVariable + "-" + startAt + ")));\n");
	        helper.append(var + ".append('\"');\n");
	    } else {
	        Type baseType = type.getElementType(); 
	        helper.append(var + ".append(\"(stream " +
	                LiteralInstruction.escape(baseType.getImplementationName(helper)) + "\");\n");
	        helper.append("for (int i=0;i<" + sizeVariable + ";i++) {\n");
	        helper.append(var + ".append(' ');\n");
	        generateStringValue(baseType, arrayPath + "[i]","sb", helper);
	        helper.append("}\n");
	        helper.append(var + ".append(')');\n");
	    }
    }
    
    private void generateDebug(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String symbol, boolean specificSymbol) {
        // Emits nothing unless the category is enabled in s_settings at this point.
        if( s_settings.get("DEBUG." + m_category) == null ) {
            return;
        }

        String name = tracker.generateConventionally(m_operand1,helper);
        // The braces scope the emitted sb, so the trace prints a line such as "cat: name = '...'"
        // without its local leaking into the surrounding generated code.
        helper.append("{ StringBuffer sb = new StringBuffer();\n");
        helper.append("sb.append(\"" + m_category + ": \");\n");
        helper.append("sb.append(new String(" + name + "));\n");
        helper.append("sb.append(\" = '\");\n");
        if (m_printValue) {
            Type exprType = tracker.resolveType(this);
		    // specificSymbol is true on the stream-optimized paths, where symbol names a stream in
		    // its optimized form; the StreamType cast relies on that.
		    if( specificSymbol ) {
		        generateStreamStringValue((StreamType)exprType, symbol, "sb", helper, null);
		   } else {
		        generateStringValue(exprType, symbol, "sb", helper);
		    }
		}
		// Closes the quote opened after " = " whether or not the value was rendered.
		helper.append("sb.append('\\'');\n");
		helper.append("System.err.println(sb.toString()); }\n");
    }

    protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style,
            TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment ) {
        // The stream style is allowed exactly when the wrapped expression supports it, since that
        // expression produces the value.
        if (style instanceof StreamOptimizationStyle) {
            return m_operand2.supportsCodeGenerationOptimization(style,
                    typeEnvironment, bindingEnvironment);
        } else {
            return super.supportsCodeGenerationOptimizationInternal(style, typeEnvironment, bindingEnvironment );
        }
    }
    

    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
            String transformedName, Binding binding, CodeGenerationTracker tracker, boolean inTailPosition, boolean genObjectless) {
        
        TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
        
        // The wrapped expression writes into transformedName on a cloned branch first, and the
        // trace then renders that stream in its optimized form.
        String ret = ((IStreamInADTOptimizationInstruction)m_operand2).
                generateCodeBasedOnDataFlow(helper,transformedName,binding,tracker.cloneBranch(),
                        inTailPosition,genObjectless);
        generateDebug(helper,tracker,transformedName,true);
        return ret;
    }
    
    public boolean canGenerateObjectless(TypeEnvironment typeEnvironment) {
        return ((IStreamInADTOptimizationInstruction)m_operand2).canGenerateObjectless(typeEnvironment);
    }
    
    public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper,
            String destinationArrayVariable, CodeGenerationTracker tracker, boolean inTailPosition) {
       ((IStreamOptimizationInstruction)m_operand2).generateCodeWithStreamOptimization(helper, destinationArrayVariable, tracker.cloneBranch(), inTailPosition );
       // The trace is appended after the wrapped expression has filled the destination array, so
       // it reports that array's contents.
       generateDebug(helper,tracker,destinationArrayVariable,true);
    }
    
    public void generateCodeWithStreamOptimization( BCELCodeGenerationHelper helper, InstructionListBuilder builder,
            int[] variables, CodeGenerationTracker tracker, InstructionHandle connectionPoint ) {
        throw new UnsupportedOperationException();
    }
    
    public void generateCode( BCELCodeGenerationHelper helper, int[] variables, Binding binding,
            CodeGenerationTracker tracker, boolean inTailPosition, InstructionHandle connectionPoint,
            InstructionListBuilder builder ) {
        throw new UnsupportedOperationException();
    }

    
    public String innerToString() {
        // "debug-value" marks a form that also renders the value; plain "debug" prints only the
        // category and name.
        return m_printValue ? "debug-value" : "debug";
    }

    public void toString(PrettyPrinter printer, int indentLevel) {
        // Printed as the form name, then the category, the name expression and the wrapped
        // expression, each one level deeper.
        printer.printFormOpen( innerToString(), indentLevel );
        printer.printIdentifier( m_category, indentLevel + 1 );
        m_operand1.toString(printer, indentLevel + 1 );
        m_operand2.toString(printer, indentLevel + 1);
        printer.printFormClose( indentLevel );
    }

}
