/*
 * Describes the "memory" type as one shared instance that is a primitive long in Java and in
 * bytecode. It folds and compiles operators with the same code as the long type. Only its
 * data-flow implementation name differs: that name depends on the target-language setting and is
 * either bool or an unsigned char pointer cast, never long.
 */
package com.ibm.xylem.types;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;

import java.io.ObjectStreamException;

public final class MemoryType extends PrimitiveNumericalType {
    private static final long serialVersionUID = 1139131785910596501L;
    /**
     * Shared instance. The private constructor and readResolve keep deserialized copies resolved
     * to it.
     */
    public static final MemoryType s_memoryType = new MemoryType();

    // branch opcodes jumping to the 'else' part for the comparison operators
    private static short[] s_branchOpcode = {0,0,0,0,0,
        158,
        155,
        156,
        157,
        154};

    private MemoryType() {}

    /**
     * Bytecode and getJavaType both treat the value as a primitive long.
     */
    public Type getImplementationType(BCELCodeGenerationHelper helper) {
        return BasicType.LONG;
    }

    @Override
    public String getImplementationName(DataFlowCodeGenerationHelper helper) {
  	  // Target-language setting 3 selects the name bool. Every other setting gets the pointer-cast
  	  // text (unsigned char *).
  	  if (helper.getSettings().getTargetLanguage() == 3)
  		  return "bool";
  	  return "(unsigned char *)";
    }
    
    /**
     * never use this
     */
    protected Object clone() throws CloneNotSupportedException {
        return this;
    }

    /**
     * The name of this type.
     */
    public String toString() {
        return "memory";
    }

    public JavaClassWrapper getJavaType() {
        return new JavaClassWrapper(Long.TYPE);
    }

    /**
     * Same folding as the long type. Operands must be Long, results wrap on overflow, and a zero
     * divisor under code 3 or 4 throws ArithmeticException.
     */
    public Object evaluateOperation(Object value1, Object value2, int op1) {
        switch (op1) {
          case 0: return new Long(((Long) value1).longValue() + ((Long) value2).longValue());
          case 1: return new Long(((Long) value1).longValue() - ((Long) value2).longValue());
          case 2: return new Long(((Long) value1).longValue() * ((Long) value2).longValue());
          case 3: return new Long(((Long) value1).longValue() / ((Long) value2).longValue());
          case 4: return new Long(((Long) value1).longValue() % ((Long) value2).longValue());
          case 10: return new Long(((Long) value1).longValue() & ((Long) value2).longValue());
          case 11: return new Long(((Long) value1).longValue() | ((Long) value2).longValue());
          case 12: return new Long(((Long) value1).longValue() ^ ((Long) value2).longValue());
          case 16: return new Long(-((Long) value1).longValue());   
          // Unhandled codes, comparisons among them, fall through to the parent's comparison
          // folding.
          default: return super.evaluateComparisonOperation (value1, value2, op1);
        }
    }

    public void generateCodeForOperation(InstructionListBuilder ilb, int op1) {
        if (op1 >= 5 && op1 <= 9) {
            // LCMP replaces the two longs on the stack with an int of -1, 0 or 1, which the branch
            // opcode for this operator then tests.
            ilb.appendLCmp();
            
            // The test part pushes true and the else part pushes false, leaving one boolean as the
            // comparison result.
            SwitchBuilder switchBuilder = new SwitchBuilder (ilb, 1);
            switchBuilder.startTest (s_branchOpcode[op1]);
            ilb.appendConstant (true);
            switchBuilder.endTest();
            switchBuilder.startElse();
            ilb.appendConstant (false);
            switchBuilder.endElse();
        }
        else super.generateCodeForOperation (ilb, op1);
    }

    /**
        * @return the singleton 'memory'
     */
    private Object readResolve () throws ObjectStreamException {
        // Serialization hook that swaps any deserialized copy for the singleton.
        return s_memoryType;
    }

    /**
     * Returns a Java expression which evaluates to the 'empty value' for this type.
     */
    public String getDefaultValue() {
        // The empty value is the literal 0, whichever implementation name the target language
        // selects.
        return "0";
    }
}
