/*
 * Represents a stream of items of one element type that is produced on demand, and generates the
 * Java source that walks such a stream. Equality, hashing, resolution, duplication, replacement
 * and child access all work through the single element type. These methods build new instances
 * rather than changing this one; only setElementType and setChildType mutate it. Implementation
 * names come from a hash of the element type's printed form, and asking for a name also registers
 * the generated class with the helper. generateDataFlowLoopStart opens a loop that pulls more
 * items on demand, and generateDataFlowLoopEnd must follow it to close that loop and release the
 * temporary buffer.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.ObjectType;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.Module;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.codegen.CodeGeneration;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.instructions.IdentifierInstruction;

import java.util.Map;
import java.util.Set;

/**
 * Type of a lazily evaluated stream of items of a given element type.
 */
public class LazyStreamType extends Type implements ICollectionType {
    private static final long serialVersionUID = 7639173986582595677L;

    //-------------------------------------------------------------------------------------------
    // Instance variables
    //-------------------------------------------------------------------------------------------

    /**
     * type of items in this sequence
     */
    protected Type m_elementType;

    /**
     * The element type can be replaced later through setElementType or setChildType, so the field
     * is not final.
     */
    public LazyStreamType(Type elementType) {
        m_elementType = elementType;
    }

    public Type expandTypeAliases(Module module) {
        return new LazyStreamType (m_elementType.expandTypeAliases (module));
    }

    /** allows self-referenced types to be filled in at the end of parsing */
    public void setElementType (Type type) {
        m_elementType = type;
    }

    /** the equals operator */
    public boolean equals (Object other) {
        // Two lazy streams are equal exactly when their element types are equal. hashCode relies
        // on the same single element type.
        return other != null && other instanceof LazyStreamType
        && ((LazyStreamType) other).m_elementType.equals (m_elementType);
    }

    public Type duplicateType (Map duplicatedTypes) {
        // A type already recorded in the map is reused. Otherwise a fresh copy wraps the
        // duplicated element type; this method does not add that copy to the map itself.
        Type duplicate = (Type) duplicatedTypes.get (this);
        if (duplicate != null) return duplicate;
        return new LazyStreamType (m_elementType.duplicateType (duplicatedTypes));
    }

    public Type replaceType (Map replacements) {
        // The whole stream type is looked up first, so a mapping for this stream wins over any
        // mapping for its element type.
        Type replacement = (Type) replacements.get (this);
        if (replacement != null) return replacement;
        return new LazyStreamType (m_elementType.replaceType (replacements));
    }
    /** the toString name */
    public String toString() {
        return "(lazy-stream " + m_elementType.toString() + ")";
    }

    /**
     * method used when generating code for Java code
     */
    protected String generateLazyStreamTypeName (CodeGeneration codeGeneration) {
        StringBuffer typeNameBuffer = new StringBuffer ("lazystream");
        typeNameBuffer.append ("_");
        typeNameBuffer.append (m_elementType.prettyPrint());
        // Element types with the same printed form give the same hash and hence the same class
        // name.
        String typeName = "lazystream" + typeNameBuffer.toString().hashCode();
        // A negative hash such as -42 yields lazystream-42, which this replace turns into the
        // legal identifier lazystream_42.
        return typeName.replace ('-','_');
    }

    /**
     * Data-flow form: registers the type for generation under the hashed name, then qualifies it
     * as a member of PartitionFinal behind the helper's constants prefix.
     */
    public String getImplementationName(DataFlowCodeGenerationHelper codeGenerationHelper) {
        String typeName = generateLazyStreamTypeName (codeGenerationHelper);
        codeGenerationHelper.requestLazyStreamTypeGeneration (typeName, this);
        return codeGenerationHelper.m_constantsClassPrefix + "PartitionFinal." + typeName;
    }
    
    /**
     * Delegates to the BCEL naming below, so each call also asks the helper to generate the class.
     */
    public org.apache.bcel.generic.Type getImplementationType(BCELCodeGenerationHelper helper) {
    	return new ObjectType(getImplementationName(helper));
    }

    public String getImplementationName (BCELCodeGenerationHelper codeGenerationHelper) {
        String typeName = generateLazyStreamTypeName (codeGenerationHelper);
        codeGenerationHelper.requestLazyStreamTypeGeneration (typeName, this);
        // The '$' separator forms the binary name of a class nested inside the class being
        // generated.
        return codeGenerationHelper.getClassName() + "$" + typeName;
    }
    
    /**
     * Returns the java type of a sequence which is java array of m_elementType
     */
    public JavaClassWrapper getJavaType() {
        // At the Java level the stream appears as a one-dimensional array of the element's Java
        // type, for example long[] when the element maps to long.
        return getElementType().getJavaType().newArrayClass (1);
    }

    /**
     * @return the type of the items in this sequence
     */
    public Type getElementType() {
        return m_elementType;
    }

    public Type resolveType(TypeEnvironment env) {
        Type newElementType = m_elementType.resolveType (env);
        // An unresolvable element makes the whole stream unresolvable, which is signalled by null.
        if (newElementType == null) return null;
        else return new LazyStreamType (newElementType);
    }

    public Type resolveTypeAsMuchAsPossible(TypeEnvironment env, Set boundTypeVariables) {
        return new LazyStreamType (m_elementType.resolveTypeAsMuchAsPossible (env, boundTypeVariables));
    }

    public boolean isFullySpecified() {
        return m_elementType.isFullySpecified();
    }

    public String prettyPrint() {
        return "(lazy-stream " + m_elementType.prettyPrint() + ")";
    }

    /**
     * returns a hashcode consistent with equals
     */
    public int hashCode() {
        // Depends only on the element type, consistent with equals.
        return 31 * m_elementType.hashCode();
    }

    public int getChildTypeCount() {
        return 1;
    }

    public Type getChildType (int i) {
       // Only index 0 exists. Other indices give null here and are ignored by setChildType.
       return i == 0 ? m_elementType : null;
    }

    public void setChildType (int i, Type type) {
       if (i == 0) m_elementType = type;
    }

    /**
     * Returns a Java expression which evaluates to the 'empty value' for this type.
     */
    public String getDefaultValue() {
        // The generated default is a null reference, not an empty stream object.
        return "null";
    }

	/**
	 * Closes the while loop opened by generateDataFlowLoopStart, then releases the last buffer of
	 * the temporary stream if one was created. loopStateVariable must be the name that method
	 * returned, because the _temp_stream variable tested here is named after it.
	 */
	public void generateDataFlowLoopEnd(DataFlowCodeGenerationHelper codeGenerationHelper, String loopStateVariable, String itemVariableName, CodeGenerationTracker codeTracker) {
		codeGenerationHelper.append ("}\n");
		// The temporary stream is null when the sequence binding has more than one use, so nothing
		// is released in that case.
		codeGenerationHelper.append ("if (" + loopStateVariable + "_temp_stream != null) {\n");
		StreamType.generateReleaseLastBuffer (loopStateVariable + "_temp", m_elementType.getStreamType(), codeGenerationHelper);
		codeGenerationHelper.append ("}\n");
	}

	/**
	 * The sequence must be an IdentifierInstruction, since it is cast without a check to find its
	 * binding.
	 */
	public String generateDataFlowLoopStart(DataFlowCodeGenerationHelper codeGenerationHelper, Instruction sequence, String itemVariableName, CodeGenerationTracker codeTracker) {            
    	String iterator_var_name = codeGenerationHelper.generateNewLocalVariableName();
    	String input = codeTracker.generateConventionally(sequence, codeGenerationHelper);
    	// When the binding is used exactly once, a fresh temporary stream is created and installed
    	// as the input's m_data. Otherwise the temporary is declared as null, because the loop-end
    	// code refers to it either way.
    	if (codeTracker.getBindingUseCount (((IdentifierInstruction) sequence).getBinding (codeTracker.m_bindingEnvironment)) == 1) {
    		StreamType.generateCreateStream (input + "_temp", 1, m_elementType.getStreamType(), codeGenerationHelper);
    		codeGenerationHelper.append (input + ".m_data = " + input + "_temp_stream;\n");
    	}
    	else codeGenerationHelper.appendAssignment (input + "_temp_stream", m_elementType.getStreamType(), "null", codeTracker);

        codeGenerationHelper.append ("int " + iterator_var_name + " = 0;\n");
        codeGenerationHelper.append ("while (true) {\n");
        // Once the index reaches the number of items evaluated so far, the loop stops if the
        // stream is complete. Otherwise it calls evaluateMore and stops only if that still
        // produced no item at this index.
        codeGenerationHelper.append ("if (" + iterator_var_name + " >= " + input + ".m_length) {\n");
        codeGenerationHelper.append ("if (" + input + ".m_complete) {\n");
        codeGenerationHelper.append ("break;\n");                                              
        codeGenerationHelper.append ("}\n");
        codeGenerationHelper.append (input + ".evaluateMore(" + iterator_var_name + ");\n");
        codeGenerationHelper.append ("if (" + iterator_var_name + " >= " + input + ".m_length) {\n");
        codeGenerationHelper.append ("break;\n");
        codeGenerationHelper.append ("}\n");
        codeGenerationHelper.append ("}\n");
        // Reads the current item and advances the index. For example, with index 2 it reads
        // m_data[2] and leaves the index at 3.
        codeGenerationHelper.appendAssignment (itemVariableName, m_elementType, input + ".m_data[" + iterator_var_name + "++]", codeTracker);
        // Returns the input variable name, which is the base of the _temp_stream name that the
        // loop end tests.
        return input;
	}

	public void generateLoopEnd (BCELCodeGenerationHelper codeGenerationHelper, BCELLoopState state, CodeGenerationTracker codeTracker, InstructionListBuilder ilb) {
	}

	public BCELLoopState generateLoopStart (BCELCodeGenerationHelper codeGenerationHelper, Instruction sequence, CodeGenerationTracker codeTracker, InstructionListBuilder ilb) {
        return null;
	}

}
