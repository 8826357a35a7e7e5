/*
 * Converts the value of one operand instruction to a target type held in m_type, and does it in
 * three ways. The first emits BCEL bytecode through an InstructionListBuilder. The second writes
 * Java source text through a DataFlowCodeGenerationHelper and returns the text that names the
 * result. The third computes the value directly in the interpreter. Each way works out the
 * operand's type and the resolved target type. When no conversion is needed it yields the
 * operand's own code or value; otherwise a chain of source/target tests picks the first matching
 * conversion. The conversions cover primitives, strings held as char arrays or StringStreams, XDM
 * cursors, SAX event streams, XSLTObject values, plain Java objects and the parser's parameterType
 * union. The instance methods pass m_operand and getType() to the static helpers, while the
 * constructor, retyping and reading keep m_type and the cached type equal.
 */
package com.ibm.xtq.xslt.xylem.instructions;

import com.ibm.xtq.bcel.generic.ANEWARRAY;
import com.ibm.xtq.bcel.generic.BasicType;
import com.ibm.xtq.bcel.generic.BranchInstruction;
import com.ibm.xtq.bcel.generic.ICONST;
import com.ibm.xtq.bcel.generic.InstructionConstants;
import com.ibm.xtq.bcel.generic.InstructionHandle;
import com.ibm.xtq.bcel.generic.ObjectType;
import com.ibm.xtq.bcel.generic.PUTFIELD;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xml.xdm.XDMCursor_SAXBuildable;
import com.ibm.xtq.xml.xdm.XDMManagerFactory;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeIterator;
import com.ibm.xtq.xml.xdm.ref.XDMCursorNodeList;
import com.ibm.xtq.xslt.runtime.AbstractTranslet;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.RuntimeError;
import com.ibm.xtq.xslt.runtime.RuntimeLibrary;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObject;
import com.ibm.xtq.xslt.runtime.extensions.XSLTObjectType;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.optimizers.VariableDefinitionOptimizer;
import com.ibm.xtq.xslt.xylem.types.CursorType;
import com.ibm.xtq.xslt.xylem.types.QNameType;
import com.ibm.xtq.xslt.xylem.types.SAXEventsLibrary;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.JavaClassWrapper;
import com.ibm.xylem.Logger;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.ClassGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.instructions.ModuleFunctionCallInstruction;
import com.ibm.xylem.instructions.NotInstruction;
import com.ibm.xylem.instructions.PrimitiveToStringInstruction;
import com.ibm.xylem.instructions.UnaryPrimopInstruction;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IConvertible;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.types.BigIntegerType;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.ByteType;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.DecimalType;
import com.ibm.xylem.types.DoubleType;
import com.ibm.xylem.types.FloatType;
import com.ibm.xylem.types.INumericalType;
import com.ibm.xylem.types.IPrimitiveType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.LongType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.ShortType;
import com.ibm.xylem.types.StreamType;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.xml.serializer.SerializationHandler;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An instruction with one operand, kept as m_operand by UnaryPrimopInstruction, and one type
 * parameter, the target type. It answers the stream-optimization interface by handing that work to
 * its operand.
 */
public class CoerceInstruction
    extends UnaryPrimopInstruction
    implements IStreamOptimizationInstruction
{


  //
  // Static Fields
  //

  /**
   * s_logger singleton
   */
  static final Logger s_logger =
    Logger.getInstance(CoerceInstruction.class);

  /**
   * Characters the interpreter uses for a true boolean converted to text; they are wrapped in a
   * new String each time, so the shared array itself is never handed out.
   */
  private static final char[] s_trueCharStream = { 't', 'r', 'u', 'e' };

  /**
   * Counterpart used by the interpreter when the boolean is false.
   */
  private static final char[] s_falseCharStream = { 'f', 'a', 'l', 's', 'e' };

  /**
   * Operand type compared with equals in the data-flow generator, where it selects the two FTD
   * conversions to a SAX event stream and to a char array.
   */
  private static final Type s_ftdRefType = new NamedType("FTD");


  //
  // Fields
  //

  protected Type m_type;


  //
  // Constructor
  //

  /**
   * Initializes a new instance of the CoerceInstruction class
   */
  public CoerceInstruction()
  {
    // m_type stays null until read, setType or setTypeParameter fills it in, and code generation
    // and evaluation resolve it, so it has to be set before either runs.
    super();
  }

  /**
   * Initializes a new instance of the CoerceInstruction class
   */
  public CoerceInstruction(Instruction operand, Type type)
  {
    // The operand becomes m_operand in the superclass; both code generators and evaluate read it
    // from there.
    super(operand);
    // The target type is cached as this instruction's type and kept in m_type as the type
    // parameter. replaceTypeVariables and read later refresh both together.
    setCachedType(type);
    m_type = type;
  }


  //
  // Interface methods
  //

  /**
   * Property  : Type-Parameter-Count
   * Semantics : Returns the number of type parameters an instruction takes
   */
  public int getTypeParameterCount()
  {
    // The target type is the only type parameter, at lexical index 0.
    return 1;
  }

  /**
   * Property  : Type-Parameter
   * Semantics : Returns the type paramter at a given lexical index
   */
  public Type getTypeParameter(int lexical_index)
  {
    // Any index other than 0 gives null.
    if (lexical_index == 0)
      return m_type;
    return null;
  }

  /**
   * Property  : Type-Parameter
   * Semantics : Sets the given type parameter to the given value
   */
  public void setTypeParameter(int lexical_index, Type type)
  {
    // Other indexes are ignored. Only m_type changes here; the cached type set by the constructor
    // keeps its old value.
    if (lexical_index == 0)
      m_type = type;    
  }

  /**
   * Replaces the target type without touching the cached type, the same as setTypeParameter with
   * index 0.
   */
  public void setType(Type t) {
    m_type = t;
  }

  /**
   * Target type as stored and unresolved; the generators resolve it against the type environment
   * before they compare it with anything.
   */
  public Type getType() {
    return m_type;
  }

  /**
   * Property  : Type
   * Semantics : Returns the type of the thing this instruction returns.
   */
  public Type getType(TypeEnvironment te, BindingEnvironment be)
  {
    // The result type is the target type, whatever the operand's type is; neither environment is
    // consulted.
    return m_type;
  }

  /**
   * Method    : Clone-Without-Type-Information
   * Semantics : Returns a clone of this instruction without type 
   * information
   */
  public Instruction cloneWithoutTypeInformation()
  {
    // The operand is cloned recursively and the target type is kept, because the target type
    // defines what this instruction produces.
    return
      new CoerceInstruction(m_operand.cloneWithoutTypeInformation(), m_type);
  }


  //
  // Class-specific methods
  //
  
  /** 
   * Returns true when the operand already has the target type, so no
   * conversion code is needed.
   */
  public static boolean conversionUnnecessary( Instruction i, Type type, 
                                               CodeGenerationTracker cgt )
  {
    // Both types are resolved in the tracker's type environment; the operand's type comes from its
    // own getType with the tracker's binding environment.
    TypeEnvironment te = cgt.m_typeEnvironment;
    Type fullyResolvedOperandType = 
      i.getType( te, cgt.m_bindingEnvironment ).resolveType(te);

    // An operand type that cannot be resolved stops code generation with an unchecked exception.
    if (null == fullyResolvedOperandType)
        throw new RuntimeException();

    // Only the local parameter is reassigned; the caller's Type object is left unchanged.
    type = type.resolveType(cgt.m_typeEnvironment);

    // type is already of correct type
    if ( fullyResolvedOperandType.equals(type) ||
         fullyResolvedOperandType.equals(CursorType.s_cursorType) &&
         type.equals(CursorType.s_cursorType))
      return true;

    // Every other pair, even two different numeric types, goes on to the conversion chains of the
    // callers.
    return false;
  }

  /**
   * Expects the boolean on the operand stack as an int, the way the JVM holds it, and leaves a new
   * char array in its place: four chars for true, five for false. Each array is filled by the same
   * DUP, index, BIPUSH char, CASTORE sequence, so the array reference stays on the stack for the
   * next store and ends up as the result.
   */
  public static void generateBooleanToString( BCELCodeGenerationHelper cgh,
                                               InstructionListBuilder builder,
                                               CodeGenerationTracker cgt )
  {
    // Output either a "true" or "false" string

    SwitchBuilder sb = new SwitchBuilder(builder, 1);
    // startTestTrue consumes the int. The block after it builds the array for true, and the block
    // after startElse builds the array for false.
    sb.startTestTrue();
    {
      // true
      builder.appendConstant(4);
      // A char array of length 4. The DUP before each store keeps a reference, because CASTORE
      // consumes the array, the index and the value.
      builder.appendNewArray(BasicType.CHAR);
      builder.appendDUP();
      builder.appendConstant(0);
      builder.appendBIPush((byte)'t');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(1);
      builder.appendBIPush((byte)'r');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(2);
      builder.appendBIPush((byte)'u');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(3);
      builder.appendBIPush((byte)'e');
      builder.appendCAStore();
    }
    sb.endTest();
    sb.startElse();
    {
      // false
      builder.appendConstant(5);
      // Same pattern with length 5, one store for each of the five letters.
      builder.appendNewArray(BasicType.CHAR);
      builder.appendDUP();
      builder.appendConstant(0);
      builder.appendBIPush((byte)'f');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(1);
      builder.appendBIPush((byte)'a');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(2);
      builder.appendBIPush((byte)'l');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(3);
      builder.appendBIPush((byte)'s');
      builder.appendCAStore();

      builder.appendDUP();
      builder.appendConstant(4);
      builder.appendBIPush((byte)'e');
      builder.appendCAStore();
    }
    // Both branches leave exactly one char[] reference, so the stack depth after the switch does
    // not depend on the value.
    sb.endElse();
  }

  /**
   * Generates bytecode that converts the value of the given instruction
   * to the given type.
   */
  public static void generateCoersion( BCELCodeGenerationHelper cgh,
                                       Instruction i,
                                       Type type, CodeGenerationTracker cgt,
                                       InstructionListBuilder builder )
  {

    // Kept for direct constant-pool access in the parameterType-to-SAX-stream case, where
    // ANEWARRAY and PUTFIELD are built by hand.
    ClassGenerationHelper cgh1 = cgh.m_cgh;

    TypeEnvironment te = cgt.m_typeEnvironment;
    // The operand type is resolved so that the equals tests below compare resolved types, not
    // unresolved names.
    Type o = i.getType(te, cgt.m_bindingEnvironment).resolveType(te);

    // An unresolvable operand type is reported as a static ERR_SYSTEM error that shows the
    // instruction and its unresolved type.
    if (o == null)
      {
        throw new StaticError("ERR_SYSTEM", 
                                           i + " ("+
                                           i.getType(te,cgt.m_bindingEnvironment)+")");
      }

    // The target is resolved the same way; o and t are the two types that every test below
    // compares.
    Type t = type.resolveType(cgt.m_typeEnvironment);

    // Identity coercion: only the operand's code is emitted, and its value stays on the stack
    // untouched.
    if (conversionUnnecessary(i, type, cgt))
    {
      cgt.generateConventionally(i,cgh,null,builder);
      return;
    }

    // The element type of this stream supplies the event class used wherever a one-event SAX
    // stream is built from text.
    StreamType stType = SAXEventsLibrary.getSAXEventStream();
    // java.lang.Object type, reused below as the parameter or return type of several library
    // calls.
    JavaObjectType jot1 = new JavaObjectType("java.lang.Object");
    // Compared with the operand type for values of the parser's parameterType union; the class
    // generated for it is named after the class name, a dollar sign and the safe name of
    // parameterType.
    NamedType nt1 = new NamedType("parameterType");

    // Java object targets are handled completely inside this block, and the method returns at its
    // end.
    if (t instanceof JavaObjectType)
      {
        // An XSLTObject is unwrapped by asking getJavaObject for an instance of the target class.
        // That class is looked up at run time with Class.forName on the target's class name, and
        // the result is then cast to the target.
        if (o.equals(XSLTObjectType.s_xsltObjectType))
          {

            String s1 = ((JavaObjectType) t).getClassName();

            cgt.generateConventionally(i,cgh,null,builder);
            // The class name is pushed as a string constant and turned into a Class at run time,
            // so the bytecode does not depend on the target class being loadable while it is
            // generated.
            builder.appendConstant(s1);
            builder.appendInvokeStatic("java.lang.Class",
                                       "forName", 
                                       new ObjectType("java.lang.Class"),
                                       new ObjectType("java.lang.String"));
            builder.appendInvokeMethod(XSLTObject.class.getName(),
                                       "getJavaObject", 
                                       jot1,
                                       new JavaObjectType("java.lang.Class"));
            // getJavaObject is declared to return Object, so a checkcast to the target is needed
            // before the value can be used as that class.
            builder.appendCast(jot1, t);

          }
       else if (o instanceof JavaObjectType) {
          // Pass everything straight through
          cgt.generateConventionally(i,cgh,null,builder);
       } 
       else
          {
            //
            // A java object that is the target of a method or external
            // function call.
            //
            
            JavaClassWrapper jcw = t.getJavaType();
            // s0 holds the name of the class built with NEW in the branches that construct a
            // wrapper.
            String s0 = null;

            // A char array operand becomes a String: NEW and DUP come before the operand, so the
            // constructor taking the operand type (char[]) finds the new object beneath its
            // argument and leaves one String.
            if (o.equals(CharType.s_charType.getStreamType()))
              {

                s0 = String.class.getName();
                builder.appendNew(s0);
                builder.appendDUP();
                cgt.generateConventionally(i,cgh,null,builder);
                builder.appendInvokeConstructor( s0, o );

              }
           else  if (o.equals(CursorType.s_cursorType))
              {
                // Every cursor-to-Java branch calls cloneXDMCursor first, so the Node or wrapper
                // receives the clone rather than the cursor object the operand produced.
                if (jcw.isSameClass(Node.class))
                  {
                    cgt.generateConventionally(i,cgh,null,builder);
                    builder.appendInvokeInterface(XDMCursor.class.getName(),
                                                  "cloneXDMCursor", 
                                                  CursorType.s_cursorType);
                    
                    builder.appendInvokeInterface( XDMCursor.class.getName(), "getNode", 
                                                   new JavaObjectType( Node.class.getName() ) );

                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {

                    // NodeList targets wrap the cloned cursor in XDMCursorNodeList. As with the
                    // String case, NEW and DUP precede the operand so the constructor call leaves
                    // one wrapper.
                    s0 = XDMCursorNodeList.class.getName();
                    builder.appendNew(s0);
                    builder.appendDUP();
                    cgt.generateConventionally(i, cgh, null, builder);
                    builder.appendInvokeInterface( XDMCursor.class.getName(),
                                                   "cloneXDMCursor", 
                                                   CursorType.s_cursorType);
                    builder.appendInvokeConstructor( s0, CursorType.s_cursorType );
                  } 
                else
                  {
                    // Every other Java class gets an XDMCursorNodeIterator, so a target that is
                    // neither Node nor NodeList still receives an iterator.
                    s0 = XDMCursorNodeIterator.class.getName();
                    
                    builder.appendNew(s0);
                    builder.appendDUP();

                    cgt.generateConventionally(i, cgh, null, builder);
                    builder.appendInvokeInterface( XDMCursor.class.getName(),
                                                   "cloneXDMCursor", 
                                                   CursorType.s_cursorType);
                    builder.appendInvokeConstructor( s0, CursorType.s_cursorType );
                  }
              }
            else if (o.equals(SAXEventsLibrary.getSAXEventStream()))
              {
                // A SAX event stream is first turned into a cursor by
                // NodeSetInstruction.generateNodeset and then handled like a cursor operand,
                // except that no clone is taken.
                if (jcw.isSameClass(Node.class))
                  {
                    NodeSetInstruction.generateNodeset( i, cgh, cgt, builder );
                    builder.appendInvokeInterface( XDMCursor.class.getName(), "getNode", 
                                                          new JavaObjectType( Node.class.getName() ) );
                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {

                    s0 = XDMCursorNodeList.class.getName();
                    
                    builder.appendNew(s0);
                    builder.appendDUP();
                    NodeSetInstruction.generateNodeset( i, cgh, cgt, builder );
                    builder.appendInvokeConstructor( s0, CursorType.s_cursorType );
                  } 
                else
                  {
                    s0 = XDMCursorNodeIterator.class.getName();
                    
                    builder.appendNew(s0);
                    builder.appendDUP();
                    NodeSetInstruction.generateNodeset( i, cgh, cgt, builder );
                    builder.appendInvokeConstructor( s0, CursorType.s_cursorType );
                  }
              }
            else if ((o.equals(BooleanType.s_booleanType))
                     && (jcw.isSameClass(Boolean.class)
                         || jcw.isSameClass(Object.class)))
              {
                // A boolean is boxed only for Boolean or Object targets; for any other class it
                // falls through to the later tests.
                s0 = Boolean.class.getName();
                builder.appendNew(s0);
                builder.appendDUP();
                cgt.generateConventionally( i, cgh, null, builder );
                builder.appendInvokeConstructor( s0, o);
              }
            else if ((o instanceof INumericalType)
                     && (jcw.isSameClass(Double.class)
                         || jcw.isSameClass(Number.class)
                         || jcw.isSameClass(Object.class)))
              {
                // A numeric operand is boxed into a new Double for Double, Number or Object
                // targets, with the same NEW, DUP, operand, constructor order.
                s0 = Double.class.getName();
                builder.appendNew(s0);
                builder.appendDUP();
                cgt.generateConventionally( i, cgh, null, builder );

                builder.appendInvokeConstructor( s0, o);
              }
            else if ((o instanceof INumericalType)
                     && (t instanceof INumericalType))
              {
                // A numeric operand going to a numeric Java target type is converted by appendCast
                // from the operand type to the target.
                cgt.generateConventionally( i, cgh, null, builder );
                builder.appendCast(o, t);
              }
            else
              // Pass the value through unchanged
              {
                // Every other pair keeps the operand's value exactly as it was generated.
                cgt.generateConventionally(i,cgh,null,builder);
              }
          }
        // Every Java object target returns here, so the primitive and stream conversions below
        // never see a JavaObjectType target.
        return;
    }

    // we do not have a boolean type in the CBE
    // convert it to an integer type for primitive targets
    if (o.equals(BooleanType.s_booleanType) && t instanceof IPrimitiveType)
      o = IntType.s_intType;

    // After that remap a boolean source counts as an int. Boolean to int therefore needs no
    // instruction, and boolean to double goes through the int-to-double case: true is pushed as 1
    // and I2D makes it 1.0.
    if (o.equals(IntType.s_intType) && t.equals(BooleanType.s_booleanType))
    {

      // The int is tested once and replaced by a constant, so any nonzero value gives true, not
      // only 1: 5 becomes true and 0 becomes false.
      cgt.generateConventionally(i,cgh,null,builder);
      SwitchBuilder sb = new SwitchBuilder(builder, 1);
      sb.startTestTrue();
      {
        builder.appendConstant(true);
      }
      sb.endTest();
      sb.startElse();
      {
        builder.appendConstant(false);
      }
      sb.endElse();

    }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(BooleanType.s_booleanType))
      {

            // The result is true when the value is neither zero nor NaN
            int t3 = cgt.generateConventionallyIntoRegister(i,cgh,builder);
            
            // The double is kept in a register because it is needed twice, once for the comparison
            // and once for isNaN.
            builder.appendDLoad( t3 );

            // compare with 0.0
            builder.appendConstant( 0. );
            DoubleType.s_doubleType.generateCodeForOperation( builder, 9 );
            
            // The comparison result is tested by IFNE; a nonzero result jumps to the shared false
            // constant.
            BranchInstruction bi1 = builder.appendIfne();

            builder.appendDLoad( t3 );
            
            // function "isNaN"

            builder.appendInvokeStatic( "java.lang.Double",
                                        "isNaN",
                                        BasicType.BOOLEAN,
                                        new BasicType[]{
                                          BasicType.DOUBLE});

            // A NaN value also jumps to the shared false constant.
            BranchInstruction bi2 = builder.appendIfne();

            builder.appendConstant( true );
            // The path that passed both tests pushes true and skips over the false constant with
            // GOTO.
            BranchInstruction bi3= builder.appendGoto();

            InstructionHandle ih1 = builder.appendConstant( false );

            // Both failed tests share one false constant, so their targets can only be set once it
            // exists.
            bi1.setTarget( ih1 );
            bi2.setTarget( ih1 );

            // nop to make  branches work
            InstructionHandle ih2 = builder.appendNOP();

            // GOTO lands on the NOP just past the false constant, so both paths leave one int on
            // the stack at the same point.
            bi3.setTarget( ih2 );

      }
    else if ((o instanceof INumericalType)
             && (t instanceof INumericalType)
             && (o instanceof IPrimitiveType)
             && (t instanceof IPrimitiveType))
      {

        // Int-family and double sources are widened or narrowed with JVM conversion opcodes. A
        // target of the same JVM kind, such as char or int to int, matches no test and adds
        // nothing, because the value already sits on the stack as an int.
        cgt.generateConventionally(i,cgh,null,builder);
        if ( o instanceof CharType ||
             o instanceof ByteType ||
             o instanceof ShortType ||
             o instanceof IntType )
        {
          if ( t instanceof CharType )
          {
            builder.append( InstructionConstants.I2C );
          }
          else if ( t instanceof ByteType )
          {
            builder.append( InstructionConstants.I2B );
          }
          else if ( t instanceof ShortType )
          {
            builder.append( InstructionConstants.      I2S );
          }
          else if ( t instanceof FloatType )
          {
            builder.append( InstructionConstants.I2F );
          }
          else if ( t instanceof LongType )
          {
            builder.append( InstructionConstants.I2L );
          }
          else if ( t instanceof DoubleType )
          {
            builder.append( InstructionConstants.I2D );
          }
        } 
        else if ( o instanceof DoubleType )
        {
          // narrowing
          if ( t instanceof FloatType )
          {
            // Narrowing from double: D2F and D2L exist as single opcodes.
            builder.append( InstructionConstants.D2F );
          }
          else if ( t instanceof LongType )
          {
            builder.append( InstructionConstants.D2L );
          }
          else if ( t instanceof IntType )
          {
            // D2I truncates toward zero, so 7.9 gives 7 and -7.9 gives -7.
            builder.append( InstructionConstants.D2I );
          }
          else if ( t instanceof ShortType )
          {
            // The JVM has no D2S opcode, so the double goes through int: 70000.7 becomes 70000 by
            // D2I and then 4464 by I2S, which wraps modulo 65536.
            builder.append( InstructionConstants.D2I );
            builder.append( InstructionConstants.I2S );
          }
          else if ( t instanceof CharType )
          {
            // char also goes through int; I2C keeps the low 16 bits as an unsigned value.
            builder.append( InstructionConstants.D2I );
            builder.append( InstructionConstants.I2C );
          }
          else if ( t instanceof ByteType )
          {
            // byte keeps the low 8 bits of the int: 300.0 becomes 300 and then 44.
            builder.append( InstructionConstants.D2I );
            builder.append( InstructionConstants.I2B );
          }
         
        } 
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // doubleToCharArray10 takes the double already on the stack and replaces it with its text
        // as a char[].
        cgt.generateConventionally(i,cgh,null,builder);

        // TODO: figure out maximum precision
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), 
               "doubleToCharArray10",
               BCELCodeGenerationHelper.s_charArrayType,
               BasicType.DOUBLE);
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {

        // Builds a one-element event array. After the new array the stack is [arr]. DUP and index
        // 0 make [arr, arr, 0], and the new event and its DUP add [event, event]. The text is
        // pushed on top, PUTFIELD consumes [event, text], and AASTORE consumes [arr, 0, event],
        // leaving [arr].
        builder.appendNewArray(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                   1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        // The event is created through its int constructor with the constant 5, the same argument
        // every text event in this class is built with.
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                                           BasicType.INT );
        builder.appendDUP();
        cgt.generateConventionally(i,cgh,null,builder);

        // TODO: figure out maximum precision
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), 
               "doubleToCharArray10",
               BCELCodeGenerationHelper.s_charArrayType,
               BasicType.DOUBLE);

        // The text field name is made from the safe names of addText and text, the same way in
        // every SAX-stream branch of this method.
        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();

      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(DecimalType.s_decimalType)) // decimal/bigdecimal
      {
        // doubleToDecimal replaces the double with the decimal type's implementation object.
        cgt.generateConventionally(i,cgh,null,builder);

        // invoke static RuntimeLibrary.doubleToDecimal(double)
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(),
               "doubleToDecimal",
               DecimalType.s_bcelType,
               BasicType.DOUBLE );
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(BigIntegerType.s_bigIntegerType))
      {
        // The double is turned into the big-integer type by a runtime library call.
        cgt.generateConventionally(i,cgh,null,builder);

        // invoke static RuntimeLibrary.doubleToBigInteger(double)
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), 
               "doubleToBigInteger",
                  BigIntegerType.s_bcelType,
                  BasicType.DOUBLE );
      }
    else if (o.equals(IntType.s_intType)
             && t.equals(BigIntegerType.s_bigIntegerType))
      {
        // An int is turned into the big-integer type by intToBigInteger, with the same pattern.
        cgt.generateConventionally(i,cgh,null,builder);

        // invoke static RuntimeLibrary.intToBigInteger(int)
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), "intToBigInteger",
               BigIntegerType.s_bcelType,
               BasicType.INT );
      }
    else if (o.equals(DecimalType.s_decimalType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // decimalToCharArray takes the object of the decimal type, as described by
        // DecimalType.s_bcelType, and returns its text.
        cgt.generateConventionally(i,cgh,null,builder);

        // TODO: figure out maximum precision
        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), 
               "decimalToCharArray",
               BCELCodeGenerationHelper.s_charArrayType,
               DecimalType.s_bcelType);
      }
    else if (o.equals(BigIntegerType.s_bigIntegerType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        
        // The big-integer value becomes text through bigIntegerToCharArray.
        cgt.generateConventionally(i,cgh,null,builder);

        builder.appendInvokeStatic(
               RuntimeLibrary.class.getName(), 
               "bigIntegerToCharArray",
               BCELCodeGenerationHelper.s_charArrayType,
               BigIntegerType.s_bcelType);
      }
    else if (o.equals(BooleanType.s_booleanType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // The operand's boolean, an int on the stack, is what generateBooleanToString then tests.
        cgt.generateConventionally(i,cgh,null,builder);
        generateBooleanToString( cgh, builder, cgt );

      }
    else if (o.equals(BooleanType.s_booleanType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // Output either a "true" or "false" string

        builder.appendNewArray(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                   1 );
        // Same one-event layout as the double case, with the boolean text produced between the
        // event's DUP and the PUTFIELD.
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                                           BasicType.INT );
        builder.appendDUP();
        cgt.generateConventionally(i,cgh,null,builder);
        generateBooleanToString( cgh, builder, cgt );

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();

      }
    else if ((o instanceof IPrimitiveType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {

        // Other primitives use the same one-event layout with their text from
        // PrimitiveToStringInstruction.
        builder.appendNewArray(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                   1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                                           BasicType.INT );
        builder.appendDUP();

        // generatePrimitiveToString receives the operand instruction itself; this branch does not
        // generate the operand beforehand.
        PrimitiveToStringInstruction.generatePrimitiveToString( cgh, cgt, i, builder );

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();

      }
    else if ((o instanceof IPrimitiveType)
             && t.equals(CharType.s_charType.getStreamType()))
    {
      // Also given the operand instruction itself, so no separate generateConventionally call
      // comes first.
      PrimitiveToStringInstruction.generatePrimitiveToString( cgh, cgt, i, builder );
    }
    
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(CursorType.s_cursorType))
      {
        // Warning: we are returning void as our result type.
        // This is going to cause typechecking problems, perhaps,
        // if we typecheck post-change.

        builder.appendThrowRuntimeError( "ERR_CONVERT_STRING_NODES",
                                                          null );

      }
    else if ((o instanceof IPrimitiveType)
               && t.equals(CursorType.s_cursorType))
      {
        // Converting any primitive to a node set is refused the same way: the operand is not
        // generated, and only a throw of ERR_CONVERT_ATOMIC_NODES is emitted.
        builder.appendThrowRuntimeError( "ERR_CONVERT_ATOMIC_NODES",
                                                          null );
      }
    else if ((o instanceof CursorType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // generateCursorToCharArray turns the cursor on the stack into its string value as a
        // char[].
        cgt.generateConventionally( i, cgh, null, builder );
        GetStringValueInstruction.generateCursorToCharArray( cgh, cgt, builder );
      }
    else if (o instanceof CursorType && t instanceof DoubleType)
    {
      cgt.generateConventionally( i, cgh, null, builder );

      // cursorToDouble turns the node set into a double through a runtime library call.
      builder.appendInvokeStatic( RuntimeLibrary.class.getName(),
                                                "cursorToDouble",
                                                BasicType.DOUBLE,
                                                CursorType.s_bcelType );
    }
    else if (o.equals(CursorType.s_cursorType)
             && (t.equals(IntType.s_intType)
                 || t.equals(CharType.s_charType)))
    {
      // Int and char targets share cursorToInt; its int result serves for char too, because the
      // JVM holds a char as an int on the stack.
      cgt.generateConventionally( i, cgh, null, builder );

      builder.appendInvokeStatic( RuntimeLibrary.class.getName(),
                                                "cursorToInt",
                                                BasicType.INT,
                                                CursorType.s_bcelType );
    }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t instanceof DoubleType)
      {
        // stringToDouble parses the char[] at run time.
        cgt.generateConventionally(i,cgh,null,builder);
        builder.appendInvokeStatic( RuntimeLibrary.class.getName(), 
                                                  "stringToDouble",
                                                  BasicType.DOUBLE,
                                                  BCELCodeGenerationHelper.s_charArrayType);

      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t instanceof IntType)
      {
        // stringToInt parses the char[] into an int at run time.
        cgt.generateConventionally(i,cgh,null,builder);
        builder.appendInvokeStatic(RuntimeLibrary.class.getName(),
                                                  "stringToInt",
                                                  BasicType.INT,
                                                  BCELCodeGenerationHelper.s_charArrayType);
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(CharType.s_charType))
      {
        // first character of the string, or 0 when it is empty
        int t1 = cgt.generateConventionallyIntoRegister(i,cgh,builder);
        // The array is loaded twice, once for its length and once for element 0, so it is kept in
        // register t1.
        builder.appendALoad( t1 );
        builder.appendArrayLength();

        // The length is compared with 0: an empty array yields char 0, otherwise element 0 is
        // loaded, so "ab" gives 'a'.
        builder.appendConstant( 0 );

        SwitchBuilder sb = new SwitchBuilder(builder, 1);
        sb.startTestIEquals();
        {

          builder.appendConstant( 0 );
        }
        sb.endTest();
        sb.startElse();
        {

          builder.appendALoad( t1 );
          builder.appendConstant( 0 );
          builder.appendArrayLoad( CharType.s_charType );
        }
        sb.endElse();
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t instanceof BooleanType)
      {
        // support boolean(string): true when the string is not empty
        cgt.generateConventionally(i,cgh,null,builder);

        // Only the length matters: "" gives 0, and any non-empty string, even "false", gives 1.
        builder.appendArrayLength();

        builder.appendConstant( 0 );
        SwitchBuilder sb = new SwitchBuilder(builder, 1);
        sb.startTestINotEquals();
        {
          builder.appendConstant( 1 );

        }
        sb.endTest();
        sb.startElse();
        {
          builder.appendConstant( 0 );

        }
        sb.endElse();
      }
    else if (o instanceof CursorType
               && t instanceof BooleanType)
      {
        cgt.generateConventionally(i,cgh,null,builder);
        // isEmpty is true for an empty node set, so after the NOT the result is true exactly when
        // the cursor has at least one node.
        builder.appendInvokeInterface(
                CursorType.s_className,
                "isEmpty",
                BasicType.BOOLEAN);
        NotInstruction.generateNot( cgh, cgt, builder );
      }
    else if (o instanceof CursorType && t.equals(stType) )
    {
        // The cursor's string value goes into one event; it is produced between the event's DUP
        // and PUTFIELD, with the same stack layout as the double case.
        builder.appendNewArray(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                   1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                   ((Type)stType.getElementType()).getImplementationType( cgh ),
                                           BasicType.INT );
        builder.appendDUP();

        cgt.generateConventionally(i,cgh,null,builder);

        GetStringValueInstruction.generateCursorToCharArray( cgh, cgt, builder );

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();
              
    } 
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // A char array needs no conversion before it is stored as the event's text.
        builder.appendNewArray( 
                                ((Type)stType.getElementType())
                                .getImplementationType( cgh ),
                                1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                                              ((Type)stType.getElementType())
                                              .getImplementationType( cgh ),
                                              BasicType.INT );
        builder.appendDUP();
          
        cgt.generateConventionally(i,cgh,null,builder);

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();

      }
    else if (o.equals(SAXEventsLibrary.getSAXEventStream())
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // Name of the generated function that collects the text of a SAX event stream; it is
        // invoked on the generated class itself.
        String s1 = Function.generateFunctionName(cgh,
                                                  "xslt1$processSAXEvents-text");


        // this is pushed before the operand, so it lies under the stream argument when the invoke
        // is emitted. The kind of invoke depends on isMakeAllMethodsStatic.
        builder.appendThis();

        cgt.generateConventionally(i,cgh,null,builder);

        // 184: INVOKESTATIC, 182: INVOKEVIRTUAL
        builder.append
          (builder.getClassGenerationHelper().
           m_if.
           createInvoke(cgh.getClassName(),
                        s1,
                        CharType.
                        s_charType.getStreamType().
                        getImplementationType( cgh ),
                        new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                                                            SAXEventsLibrary.
                                                            getSAXEventStream().
                                                            getImplementationType( cgh ) },
                        cgh.getSettings().
                        isMakeAllMethodsStatic() ?
                        (short) 184 : (short) 182 ));
      }

    else if ((o.equals(SAXEventsLibrary.getSAXEventStream()))
             && (t.equals(DoubleType.s_doubleType)))
      {

        // SAX stream to double reuses the same text function and then parses the resulting char[]
        // with stringToDouble.
        String s1 = Function.generateFunctionName(cgh,
                                                  "xslt1$processSAXEvents-text");


        // load "this"
        builder.appendThis();

        // now the argument
        cgt.generateConventionally(i,cgh,null,builder);
    
        // invoke text function
        builder.append
          (builder.getClassGenerationHelper().
           m_if.
           createInvoke(cgh.getClassName(),
                        s1,
                        CharType.
                        s_charType.getStreamType().
                        getImplementationType( cgh ),
                        new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                                                            SAXEventsLibrary.
                                                            getSAXEventStream().
                                                            getImplementationType( cgh ) },
                        cgh.getSettings().
                        isMakeAllMethodsStatic() ?
                        (short) 184 :
                        (short) 182 ) );
        // The char[] left by the text function is what stringToDouble parses.
        builder.
          appendInvokeStatic( RuntimeLibrary.class.getName(), 
                                              "stringToDouble",
                                              BasicType.DOUBLE,
                                              BCELCodeGenerationHelper.
                                              s_charArrayType);

      }
    else if ((o.equals(SAXEventsLibrary.getSAXEventStream()))
             && (t.equals(IntType.s_intType)
                 || t.equals(CharType.s_charType)))
      {

        String s1 = Function.generateFunctionName(cgh,
                                                  "xslt1$processSAXEvents-text");


        // load "this"
        builder.appendThis();

        // now the argument
        cgt.generateConventionally(i,cgh,null,builder);

        // invoke text function
        builder.append
          (builder.getClassGenerationHelper().
           m_if.
           createInvoke(cgh.getClassName(),
                        s1,
                        CharType.
                        s_charType.getStreamType().
                        getImplementationType( cgh ),
                        new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                                                            SAXEventsLibrary.
                                                            getSAXEventStream().
                                                            getImplementationType( cgh ) },
                        cgh.getSettings().
                        isMakeAllMethodsStatic() ?
                        (short) 184 : (short) 182 ));

        // The text is parsed as a double even for int and char targets, and only then narrowed.
        builder.
          appendInvokeStatic( RuntimeLibrary.class.getName(), 
                                              "stringToDouble",
                                              BasicType.DOUBLE,
                                              BCELCodeGenerationHelper.
                                              s_charArrayType);

        // The double result is cast to int, which also serves char targets.
        builder.appendCast(BasicType.DOUBLE, BasicType.INT );
      }
    else if ((o.equals(SAXEventsLibrary.getSAXEventStream()))
             && (t.equals(BooleanType.s_booleanType)))
      {
        // Any SAX event stream counts as true. The operand's code is not generated, so nothing it
        // would compute or cause runs here.
        builder.appendConstant( true );
      }
    else if (o.equals(XSLTObjectType.s_xsltObjectType))
    {
      // XSLTObject sources call one of its accessors: numeric targets use getNumber followed by a
      // cast from double, char uses getJavaChar, boolean uses getBoolean and text uses getString.
      if (t.equals(DoubleType.s_doubleType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
      } 
      else if (t.equals(FloatType.s_floatType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
        // The double from getNumber is narrowed to float by appendCast; the long, int, short and
        // byte cases below differ only in the target of the cast.
        builder.appendCast(DoubleType.s_doubleType, FloatType.s_floatType);
      }
      else if (t.equals(LongType.s_longType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
        builder.appendCast(DoubleType.s_doubleType, LongType.s_longType);
      }
      else if (t.equals(IntType.s_intType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
        builder.appendCast(DoubleType.s_doubleType, IntType.s_intType);
      }
      else if (t.equals(ShortType.s_shortType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
        builder.appendCast(DoubleType.s_doubleType, ShortType.s_shortType);
      }
      else if (t.equals(ByteType.s_byteType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNumber",
                                                    DoubleType.s_doubleType );
        builder.appendCast(DoubleType.s_doubleType, ByteType.s_byteType);
      }
      else if (t.equals(CharType.s_charType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getJavaChar",
                                                    CharType.s_charType );
      }
      else if (t.equals(BooleanType.s_booleanType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getBoolean",
                                                    BooleanType.s_booleanType );
      }
      else if (t.equals(CharType.s_charType.getStreamType()))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getString",
                                                    JavaObjectType.s_javaStringType );
        // getString gives a java.lang.String, which toCharArray turns into the char[] form of
        // text.
        builder.appendInvokeMethod( String.class.getName(),
                                                    "toCharArray",
                                                    CharType.s_charType.getStreamType() );
      }
      else if (t.equals(CursorType.s_cursorType))
      {
        cgt.generateConventionally( i, cgh, null, builder );
        // getNodeset gives the cursor itself, with no further wrapping.
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                    "getNodeset",
                                                    CursorType.s_cursorType );
      }
      else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // A one-event stream whose text is the object's string, converted by
        // appendStringToCharArray between the DUP and the PUTFIELD.
        builder.appendNewArray( 
                                ((Type)stType.getElementType())
                                .getImplementationType( cgh ),
                                1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                                              ((Type)stType.getElementType())
                                              .getImplementationType( cgh ),
                                              BasicType.INT );
        builder.appendDUP();

        cgt.generateConventionally(i, cgh, null, builder);
        builder.appendInvokeMethod( XSLTObject.class.getName(),
                                                      "getString",
                                                      JavaObjectType.s_javaStringType  );

        builder.appendStringToCharArray();

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();
                  
      }
    }
    else if (o instanceof JavaObjectType &&
             t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // Java object to SAX stream: stringF on the object gives the text, which fills one event
        // as in the other text cases.
        builder.appendNewArray( 
                                ((Type)stType.getElementType())
                                .getImplementationType( cgh ),
                                1 );
        builder.appendDUP();
        builder.appendConstant( 0 );
        builder.appendConstant( 5 );
        builder.appendNewAndInvokeConstructor(
                                              ((Type)stType.getElementType())
                                              .getImplementationType( cgh ),
                                              BasicType.INT );
        builder.appendDUP();
          
        cgt.generateConventionally(i, cgh, null, builder);

        builder.appendInvokeStatic( BasisLibrary.class.getName(),
                                                     "stringF",
                                                      JavaObjectType.s_javaStringType,
                                                      jot1 );
        builder.appendInvokeMethod( String.class.getName(),
                                                     "toCharArray",
                                                     CharType.s_charType.getStreamType());

        builder.appendPutField( 
               BCELCodeGenerationHelper.s_charArrayType,
                                        "m_"+cgh.getSafeName("addText")+
                                        "_"+cgh.getSafeName("text"),
            ((Type)stType.getElementType()) );

        builder.appendAAStore();
      }
    else if (o instanceof JavaObjectType)
    {
        // The object is generated first; the steps below pass it through
        // RuntimeLibrary.convertJavaObject and then through one BasisLibrary function.
        cgt.generateConventionally(i,cgh,null,builder);

        if (t instanceof JavaObjectType)
          // No conversion needed
          return;

      int t0 = cgt.allocateRegister();

      // Storing the object lets the factory be pushed first, because convertJavaObject takes the
      // factory before the object.
      builder.appendAStore( t0 );

      builder.appendThis();

      // getXDMManagerFactory is invoked on this, the class being generated, as an AbstractTranslet
      // method.
      builder.appendInvokeMethod(
                  AbstractTranslet.class.getName(),
                  "getXDMManagerFactory", 
                  new JavaObjectType("com.ibm.xtq.xml.xdm.XDMManagerFactory"));

      builder.appendALoad( t0 );

      // The second parameter type is the operand's own Java class name, so the method descriptor
      // depends on o.
      builder.appendInvokeStatic(RuntimeLibrary.class.getName(),
                                                 "convertJavaObject",
                                                 new ObjectType("java.lang.Object"),
                                                 new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(XDMManagerFactory.class.getName()),
                                                      new ObjectType(o.getJavaType().
                                                                     getName()) });

      // The converted Object is reduced by the BasisLibrary function for the target; for any other
      // target the converted Object itself is left as the result.
      if (t.equals(DoubleType.s_doubleType))
        {

          builder.appendInvokeStatic( BasisLibrary.class.getName(), "numberF",
                                                       DoubleType.s_doubleType,
                                                       jot1 );
        }
      else if (t.equals(BooleanType.s_booleanType))
        {
          builder.appendInvokeStatic( BasisLibrary.class.getName(), "booleanF",
                                                       BooleanType.s_booleanType,
                                                       jot1 );
        }
      else if (t.equals(CharType.s_charType.getStreamType()))
        {
          builder.appendInvokeStatic( BasisLibrary.class.getName(), "stringF",
                                                       JavaObjectType.s_javaStringType,
                                                       jot1 );
          builder.appendInvokeMethod( String.class.getName(), "toCharArray", 
                                                       CharType.s_charType.getStreamType() );
        }
      else if (t.equals(CursorType.s_cursorType)) 
        {
          builder.appendInvokeStatic( BasisLibrary.class.getName(), "nodesetF",
                                                       CursorType.s_cursorType,
                                                       jot1 );
        }
    }
    else if (o.equals(nt1))
    {

      // s0 names the generated parameterType class, s1 its field holding an XSLTObject and s2 its
      // field holding a SAX event stream. Its m_type field decides which of the two fields the
      // emitted code reads.
      String s0 = cgh.getClassName()+"$"+cgh.getSafeName("parameterType");
      String s1 = "m_xsltobject_value";
      String s2 = "m_"+cgh.getSafeName("saxevent-stream")+
                  "_"+cgh.getSafeName("value");

      if (t.equals(
                   CharType.s_charType.getStreamType()))
        {
          cgt.generateConventionally(i,cgh,null,builder);

          // The union object is read twice, once for m_type and once for a value field, so it is
          // stored in a fresh register.
          int t0 = cgt.allocateRegister();

          builder.appendAStore( t0 );

          builder.appendALoad( t0 );

          builder.appendGetField( s0, 
                                              "m_type", BasicType.INT );

          // The test consumes m_type. The block after startTest reads the XSLTObject field and the
          // else block reads the SAX stream field.
          SwitchBuilder sb = new SwitchBuilder(builder, 1);
          // 154: IFNE
          sb.startTest( (short) 154 );
          {

              // XSLTObject branch: its string form, converted to a char[].
              builder.appendALoad( t0 ); 
              builder.appendGetField( s0, 
                                                   s1,
                                                   new ObjectType(XSLTObject.class.getName()));
              builder.appendInvokeMethod( 
                  XSLTObject.class.getName(), 
                  "getString",
                  JavaObjectType.s_javaStringType);

              builder.appendInvokeMethod( String.class.getName(),
                                                          "toCharArray", 
                                                          CharType.s_charType.getStreamType() );
          }
          sb.endTest();
          sb.startElse();
          {

            // SAX branch: this, then the stream field, then the text function, in the same order
            // as the plain SAX-stream case.
            builder.appendThis();
            builder.appendALoad( t0 );
            builder.appendGetField( s0, 
                                                 s2,
                                                 SAXEventsLibrary.getSAXEventStream().
                                                 getImplementationType( cgh ) );
                      
            String s3 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");
            builder.append(
              builder.getClassGenerationHelper().
              m_if.createInvoke(
                  cgh.getClassName(),
                  s3,
                  CharType.s_charType.getStreamType().
                  getImplementationType( cgh ), 
                  new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                 SAXEventsLibrary.getSAXEventStream().getImplementationType( cgh )},
                  cgh.getSettings().
                  isMakeAllMethodsStatic() ?
                  (short) 184 :
                               (short) 182 ));
          }
          sb.endElse();
          }
    else if (t.equals(
                   SAXEventsLibrary.getSAXEventStream()))
    {
      // To a SAX stream: the XSLTObject branch builds a one-event stream from its string, and the
      // other branch passes the stored stream through.
      cgt.generateConventionally(i,cgh,null,builder);

      int t0 = cgt.allocateRegister();

      builder.appendAStore( t0 );

      builder.appendALoad( t0 );

      builder.appendGetField( s0, 
                                          "m_type", 
                                          BasicType.INT );

      SwitchBuilder sb = new SwitchBuilder(builder, 1);
      sb.startTest( (short) 154 );
      {
        
        // Here the event array is built by hand: ICONST 1 and ANEWARRAY make a one-element array
        // of the generated SAXEvent class, whose class entry is added to the constant pool first.
        builder.append(new ICONST(1)); 
        String s3 = cgh.getClassName()+"$SAXEvent";
        int i0 = cgh1.m_cpg.addClass(s3);
        builder.append(new ANEWARRAY(i0)); 

        // Two DUPs leave [arr, arr, arr]. The first copy is the result, the second receives the
        // event by AASTORE, and the third is used to read the event back.
        builder.appendDUP();

        builder.appendDUP();
        builder.append(new ICONST( 0 )); 

        // create new SAXEvent(5)
        builder.appendNew(
                    cgh.getClassName()+"$SAXEvent" );

        builder.appendDUP();
        builder.append(new ICONST( 5 )); 
        builder.appendInvokeConstructor(
                                   cgh.getClassName()+"$SAXEvent",
                                   IntType.s_intType );
        // AASTORE consumes [arr, 0, event] and leaves [arr, arr].
        builder.appendAAStore();

        // ICONST 0 and AALOAD fetch the stored event, leaving [arr, event] ready for the PUTFIELD
        // once the text is pushed.
        builder.append(new ICONST(0)); 
        builder.appendAALoad(); 

        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                             s1,
                                             new ObjectType(XSLTObject.class.getName()));
        builder.appendInvokeMethod( 
                    XSLTObject.class.getName(), 
                    "getString", 
                    JavaObjectType.s_javaStringType );

        builder.appendInvokeMethod( String.class.getName(), "toCharArray", 
                                                     CharType.s_charType.getStreamType() );


        // The field reference is added with descriptor [C, a char array, under the same safe field
        // name used in the other branches.
        i0 = cgh1.m_cpg.addFieldref(
                    cgh.getClassName()+"$SAXEvent",
                                       "m_"+cgh.getSafeName("addText")+
                                       "_"+cgh.getSafeName("text"),
                                       "[C");
                                                    
        // PUTFIELD consumes [event, text] and leaves the array as the result.
        builder.append(new PUTFIELD( i0)); 

      }
      sb.endTest();
      sb.startElse();
      {
        // Other branch: the union's stored SAX stream is the result, unchanged.
        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                            s2,
                                            SAXEventsLibrary.getSAXEventStream().
                                            getImplementationType( cgh ));
      }
      sb.endElse();
    }
    else if (t.equals(BooleanType.s_booleanType))
    {
      // To boolean: the XSLTObject branch calls getBoolean, and the SAX branch yields true without
      // looking at the stream.
      cgt.generateConventionally(i,cgh,null,builder);

      int t0 = cgt.allocateRegister();

      builder.appendAStore( t0 );

      builder.appendALoad( t0 );

      builder.appendGetField( s0, 
                                          "m_type", BasicType.INT );

      SwitchBuilder sb = new SwitchBuilder(builder, 1);
      sb.startTest((short) 154);
      {

        builder.appendALoad( t0 ); 
        builder.appendGetField( s0,
                                             s1,
                                             new ObjectType(XSLTObject.class.getName()));
        builder.appendInvokeMethod( 
                       XSLTObject.class.getName(),
                                   "getBoolean",
                                   BooleanType.s_booleanType);
      }
      sb.endTest();
      sb.startElse();
      {
        builder.appendConstant(true);

      }
      sb.endElse();
    }
    else if (t.equals(DoubleType.s_doubleType))
    {
      // To double: the XSLTObject branch uses getNumber, and the SAX branch collects the stream's
      // text and parses it with stringToDouble.
      cgt.generateConventionally(i,cgh,null,builder);

      int t0 = cgt.allocateRegister();

      builder.appendAStore( t0 );

      builder.appendALoad( t0 );

      builder.appendGetField( s0, 
                                          "m_type", BasicType.INT );

      SwitchBuilder sb = new SwitchBuilder(builder, 1);
      sb.startTest( (short) 154 ); 
      {
        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                             s1,
                                             new ObjectType( XSLTObject.class.getName() ) );
        builder.appendInvokeMethod( 
                       XSLTObject.class.getName(), 
                       "getNumber",
                                       DoubleType.s_doubleType);
      }
      sb.endTest();
      sb.startElse();
      {
        builder.appendThis();

        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                             s2,
                                             SAXEventsLibrary.getSAXEventStream().
                                             getImplementationType( cgh ) );

        String s3 = Function.generateFunctionName(cgh,
                                                  "xslt1$processSAXEvents-text");

        builder.append(
           builder.getClassGenerationHelper().
           m_if.createInvoke(cgh.getClassName(),
                     s3,
                     CharType.
                     s_charType.getStreamType().
                     getImplementationType( cgh ),
                     new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                                        SAXEventsLibrary.
                                        getSAXEventStream().
                                        getImplementationType( cgh ) },
                     cgh.getSettings().
                                 isMakeAllMethodsStatic() ?
                     (short) 184 :
                                 (short) 182 ));

        builder.appendInvokeStatic(
                     RuntimeLibrary.class.getName(), 
                                      "stringToDouble",
                     BasicType.DOUBLE,
                                      BCELCodeGenerationHelper.s_charArrayType);
      }
      sb.endElse();
    }
    else if (t.equals(IntType.s_intType))
    {
      // Like the double case, except that the XSLTObject number is cast to int and the SAX text is
      // parsed with stringToInt.
      cgt.generateConventionally(i,cgh,null,builder);

      int t0 = cgt.allocateRegister();

      builder.appendAStore( t0 );

      builder.appendALoad( t0 );

      builder.appendGetField( s0, 
                                          "m_type", BasicType.INT );

      SwitchBuilder sb = new SwitchBuilder(builder, 1);
      sb.startTest( (short) 154 );
      {

        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                             s1,
                                             new ObjectType(XSLTObject.class.getName()));
        builder.appendInvokeMethod( 
                       XSLTObject.class.getName(), 
                       "getNumber",
                                       DoubleType.s_doubleType);
        builder.appendCast( DoubleType.s_doubleType ,
                              IntType.s_intType );
      }
      sb.endTest();

      sb.startElse();
      {

        builder.appendThis();

        builder.appendALoad( t0 );
        builder.appendGetField( s0, 
                                             s2,
                                             SAXEventsLibrary.getSAXEventStream().
                                             getImplementationType( cgh ) );

        String s3 = Function.generateFunctionName(cgh,
                                                  "xslt1$processSAXEvents-text");

        builder.append(
           builder.getClassGenerationHelper().
           m_if.createInvoke(cgh.getClassName(), 
            s3,
            CharType.
            s_charType.getStreamType().
            getImplementationType( cgh ), 
                     new com.ibm.xtq.bcel.generic.Type[]{ new ObjectType(cgh.getClassName()),
                     SAXEventsLibrary.
                     getSAXEventStream().
                     getImplementationType( cgh ) },
                     cgh.getSettings().
                                 isMakeAllMethodsStatic() ?
                                 (short) 184 :
                                 (short) 182 ));

        builder.appendInvokeStatic(
                     RuntimeLibrary.class.getName(), 
                                      "stringToInt",
                     BasicType.INT,
                                     BCELCodeGenerationHelper.s_charArrayType);
      }
      sb.endElse();
    }
    }
    else
      {
        // Pairs that match no branch are logged at compile time and compile into code that throws
        // CONVERSION_FAILED with both type names when it runs, so code generation itself carries
        // on.
        s_logger.warn( "coersion from "+
                                          o+ " to "+t+" not supported" );
        builder.appendThrowRuntimeError(
                                         "CONVERSION_FAILED", o.toString(),
                                         t.toString());
      }

  }

  /**
   * Source-code counterpart of the bytecode version: it appends Java statements through cgh. It
   * returns the operand's own text when nothing changes, and otherwise usually the name of the new
   * local b.
   */
  public static String generateCoersion( DataFlowCodeGenerationHelper cgh, Instruction i,
                                       Type type, CodeGenerationTracker cgt )
  {
    TypeEnvironment te = cgt.m_typeEnvironment;
    Type o = i.getType(te,cgt.m_bindingEnvironment).resolveType(te);

    // The same ERR_SYSTEM static error as the bytecode path when the operand type cannot be
    // resolved.
    if (o == null)
      {
        throw new StaticError("ERR_SYSTEM", 
                                           i + " ("+
                                           i.getType(te,cgt.m_bindingEnvironment)+")");
      }

    Type t = type.resolveType(cgt.m_typeEnvironment);

    if (conversionUnnecessary(i, type, cgt))
    {
      // Identity coercion returns the operand's text directly, and no new local is created.
      return cgt.generateConventionally(i,cgh);
    }

    // The operand's text is produced once up front and b is reserved, so every branch below refers
    // to a and assigns b. The text a may appear several times in one emitted expression.
    String a = cgt.generateConventionally(i,cgh);
    String b = cgh.generateNewLocalVariableName();

    // Compared with the operand type further down to select the parameterType union conversions.
    NamedType nt1 = new NamedType("parameterType");

    if (t instanceof JavaObjectType)
      {
        if (o.equals(XSLTObjectType.s_xsltObjectType))
          {

            // The target's implementation name both casts the result and names the Class passed to
            // getJavaObject, so the emitted code reads (T) a.getJavaObject(T.class).
            String s1 = t.getImplementationName(cgh);

            cgh.appendAssignment(b, t, 
                                               "("+s1+")"+a+
                                               ".getJavaObject("+s1+".class)", cgt);

            return b;
          }
       else if (o instanceof JavaObjectType) {
          // Pass everything straight through
          return a;
       } 
       else
          {
            //
            // A java object that is the target of a method or external
            // function call.
            //

            JavaClassWrapper jcw = t.getJavaType();

            if (o.equals(CharType.s_charType.getStreamType()))
              {
                // A null char array becomes the empty string rather than being passed to new
                // String; otherwise new String copies the characters.
                cgh.appendAssignment(b, t, a+ " == null ? "+
                                     "\"\" : new String("+a+ ")", cgt);
              }
           else  if (o.equals(CursorType.s_cursorType))
              {
                if (jcw.isSameClass(Node.class))
                  {
                    // Cursor targets get a clone first, as in the bytecode version: Node comes
                    // from getNode, and NodeList and every other class come from the XDMCursor
                    // wrappers.
                    cgh.appendAssignment(b, t, 
                                         a + 
                                         ".cloneXDMCursor().getNode()", cgt);
                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {
                        cgh.appendAssignment(
                                  b, t, 
                                  "new "+XDMCursorNodeList.class.getName()+
                                     "("+a+".cloneXDMCursor()" +")", cgt);
                  } 
                else
                  {
                        cgh.appendAssignment(
                                  b, t, 
                                  "new "+XDMCursorNodeIterator.class.getName()+
                                     "("+a+".cloneXDMCursor()" +")", cgt);
                  }
              }
            else if (o.equals(SAXEventsLibrary.getSAXEventStream()))
              {
                // The SAX events are first played into a new document by convertSAXEvents; d names
                // a cursor over that document.
                String d = convertSAXEvents(a, cgh, cgt);

                if (jcw.isSameClass(Node.class))
                  {
                    cgh.appendAssignment(b, t, d + 
                                         ".getNode()", cgt);
                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {
                    cgh.appendAssignment(
                                  b, t, "new "+XDMCursorNodeList.class.getName()+
                                                "("+d+")", cgt );
                  } 
                else
                  {
                    cgh.appendAssignment(
                                  b, t, "new "+XDMCursorNodeIterator.class.getName()+
                                                "("+d+")", cgt );
                  }
              }
            else if ((o.equals(BooleanType.s_booleanType))
                     && (jcw.isSameClass(Boolean.class)
                         || jcw.isSameClass(Object.class)))
              {
                // The boolean is boxed with the Boolean constructor for Boolean or Object targets.
                cgh.appendAssignment(b, t, 
                                             "new "+Boolean.class.getName()+ "("+a+ ")"
                                             , cgt);
              }
            else if ((o instanceof INumericalType)
                     && (jcw.isSameClass(Double.class)
                         || jcw.isSameClass(Number.class)
                         || jcw.isSameClass(Object.class)))
              {
                // Any numeric operand is boxed as a Double for Double, Number or Object targets.
                cgh.appendAssignment(b, t, 
                                             "new "+Double.class.getName()+ "("+a+ ")"
                                             , cgt);
              }
            else
              // Pass the value through unchanged
              {
                // Anything else is returned as the operand text without assigning b.
                return a;
              }

          }
        // b now holds the converted Java object.
        return b;
    }

    // Now the target type is not a Java object:

    if (o.equals(FloatType.s_floatType)
        && t.equals(BooleanType.s_booleanType))
      {
          // A float is true when it is nonzero and not NaN: 0.0f gives false, NaN gives false, and
          // 0.5f gives true.
          cgh.appendAssignment(b, t, "("+a+" != "+0+")"+
                               " && !Float.isNaN("+a+")", cgt);
      }
    else if (o.equals(FloatType.s_floatType)
             && t.equals(DecimalType.s_decimalType))
      {
        // The float is widened to double and kept exactly, so 0.1f gives the exact binary value of
        // that float rather than 0.1.
        cgh.appendAssignment(b, t, 
                          "new "+"java.math.BigDecimal("+a+")", cgt);
      }
    else if (o.equals(FloatType.s_floatType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // floatToCharArray10 in RuntimeLibrary produces the text as a char[].
        cgh.appendAssignment(b, 
                         CharType.
                         s_charType.getStreamType(),
                         RuntimeLibrary.class.getName()+              
                         ".floatToCharArray10("+a+")", cgt );
      }
    else if (o.equals(BooleanType.s_booleanType)
             && t instanceof IPrimitiveType)
      {
        // Boolean to any primitive uses 1 and 0: true becomes 1, and a double target receives 1.0
        // through Java widening.
        cgh.appendAssignment(b, t, 
                                           a +" ? 1 : 0"                                  , cgt);
      }
    else if (o.equals(BooleanType.s_booleanType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // Fresh char arrays are written out literally, so each conversion yields its own array.
        cgh.appendAssignment(b, 
                         CharType.
                         s_charType.getStreamType(),
                         a+ " ? new char[] { 't', 'r', 'u', 'e' } : "+
                         "new char[] { 'f', 'a', 'l', 's', 'e' }", cgt );
      }
    else if (o.equals(BooleanType.s_booleanType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // One SAXEvent, built by the generated class's SAXEvent inner class. Its addText text
        // field is assigned in a separate statement because the array initializer only constructs
        // the event.
        cgh.appendAssignment(b, 
                         SAXEventsLibrary.
                         getSAXEventStream(),
                         "new "+
                         cgh.getClassName()+".SAXEvent[] { "+
                         "new "+
                         cgh.getClassName()+".SAXEvent(5) }", cgt );
        // The same true/false char arrays as the char-stream case fill the event's text.
        cgh.append(b + "[0].m_addText_text" +
                                         " = "+a+ " ? new char[] { 't', 'r', 'u', 'e' } : "+
                                         "new char[] { 'f', 'a', 'l', 's', 'e' };\n");

      }
    else if (o.equals(DecimalType.s_decimalType)
             && t.equals(IntType.s_intType))
      {
        // intValue drops the fraction of the decimal, so 7.9 gives 7.
        cgh.appendAssignment(b, t, 
                          a+".intValue()"                                  , cgt);

      }
    else if (o.equals(DecimalType.s_decimalType)
             && t.equals(FloatType.s_floatType))
      {
        // floatValue may round the decimal to the nearest float.
        cgh.appendAssignment(b, t, 
                          a+".floatValue()"                                  , cgt);

      }
    else if (o.equals(DecimalType.s_decimalType)
             && t.equals(DoubleType.s_doubleType))
      {
        cgh.appendAssignment(b, t, 
                          a+".doubleValue()"                                  , cgt);

      }
    else if (o.equals(DecimalType.s_decimalType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // decimalToCharArray10 in RuntimeLibrary gives the decimal's text.
        cgh.appendAssignment(b, 
                         CharType.
                         s_charType.getStreamType(),
                         RuntimeLibrary.class.getName()+              
                         ".decimalToCharArray10("+a+")", cgt );
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(DecimalType.s_decimalType)) // decimal/bigdecimal
      {
        // new BigDecimal(double) keeps the exact binary value of a; the int case below uses
        // BigDecimal.valueOf instead.
        cgh.appendAssignment(b, t, 
                          "new "+"java.math.BigDecimal("+a+")", cgt);
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // The double is written as text by doubleToCharArray10.
        cgh.appendAssignment(b, 
                         CharType.
                         s_charType.getStreamType(),
                         RuntimeLibrary.class.getName()+              
                         ".doubleToCharArray10("+a+")", cgt );
      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        cgh.appendAssignment(b, 
                         SAXEventsLibrary.
                         getSAXEventStream(),
                         "new "+
                         cgh.getClassName()+
                         ".SAXEvent[] { "+
                         "new "+
                         cgh.getClassName()+".SAXEvent(5) }", cgt );
        // The event's text is the same doubleToCharArray10 text, assigned after the event array
        // exists.
        cgh.append(b + "[0].m_addText_text" +
                                         " = "+
                                         RuntimeLibrary.class.getName()+
                                         ".doubleToCharArray10("+a+");\n");

      }
    else if (o.equals(DoubleType.s_doubleType)
             && t.equals(BooleanType.s_booleanType))
      {
        // 0.0, -0.0 and NaN give false. NaN is caught only by the isNaN test, because NaN != 0 is
        // true in Java.
        cgh.appendAssignment(b, t, "("+a+" != "+0+")"+
                          " && !Double.isNaN("+a+")", cgt);
      }
    else if (o.equals(IntType.s_intType)
             && t.equals(DecimalType.s_decimalType))
      {
        // BigDecimal.valueOf of an int is exact, so 42 gives 42 with scale 0.
        cgh.appendAssignment(b, t, 
                             "java.math.BigDecimal.valueOf("+a+")"
                             , cgt);
      }
    else if (o.equals(IntType.s_intType)
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        cgh.appendAssignment(b, 
                         SAXEventsLibrary.
                         getSAXEventStream(),
                         "new "+
                         cgh.getClassName()+
                         ".SAXEvent[] { "+
                         "new "+
                         cgh.getClassName()+".SAXEvent(5) }", cgt );
        // Integer.toString gives the decimal text, for example "-12" for -12.
        cgh.append( b + "[0].m_addText_text" +
                                       " = Integer.toString("+a+")"+".toCharArray();\n");
      }
    else if (o.equals(IntType.s_intType)
             && t.equals(CharType.s_charType.getStreamType()))
      {
        // Integer.toString text as a char array, so 42 gives "42".
        cgh.appendAssignment(b, 
                         CharType.
                         s_charType.getStreamType(),
                         "Integer.toString("+a+
                          ")"+".toCharArray()", cgt );

      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(CharType.s_charType))
      {

        // first character of the string, or 0 when it is empty
        cgh.appendAssignment(b, t,
                                 a+".length == 0 ? (char)0 : " +
                                 a+"[0]", cgt );

      }
    else if (o.equals(CharType.s_charType.getStreamType())
               && t.equals(CursorType.s_cursorType))
    {
        // Written as if (true) throw so that Java does not reject the following assignment to b as
        // unreachable; assigning null keeps b declared for the code that names it.
        cgh.append("if (true) throw new com.ibm.xtq.xslt.runtime.RuntimeError("+
                   "com.ibm.xtq.xslt.runtime.res.RuntimeMessageConstants."+
                   "ERR_CONVERT_STRING_NODES, "+
                   "null);\n");
        // Placeholder value that is never reached at run time, because the throw above always
        // happens first.
        cgh.appendAssignment(b, t,"null", cgt );
    }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        cgh.appendAssignment(b, 
                         SAXEventsLibrary.
                         getSAXEventStream(),
                         "new "+
                         cgh.getClassName()+
                         ".SAXEvent[] { "+
                         "new "+
                         cgh.getClassName()+".SAXEvent(5) }", cgt );
        // The char array itself becomes the event's text; only the reference is assigned, not a
        // copy.
        cgh.append(b + "[0].m_addText_text"+
                                             " = "+
                                             a+
                                             ";\n");
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(DoubleType.s_doubleType))
      {
        // b is declared before the try so that it stays in scope after it. Unparsable text,
        // including the empty string, gives NaN.
        cgh.append(t+" "+b+";\n");
        cgh.append("try {\n");
        cgh.append(b + " = Double.parseDouble(new String("+
               a+ "));\n");
        cgh.append("} catch (NumberFormatException nfe) "+
                                "{ "+
                                b + " = Double.NaN; }\n");
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(FloatType.s_floatType))
      {
        // Float parsing follows the double case: bad or empty text gives Float.NaN.
        cgh.append(t+" "+b+";\n");
        cgh.append("try {\n");
        cgh.append(b + " = Float.parseFloat(new String("+
               a+ "));\n");
        cgh.append("} catch (NumberFormatException nfe) "+
                                "{ "+
                                b + " = Float.NaN; }\n");
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(IntType.s_intType))
      {
        cgh.append(t+" "+b+";\n");
        cgh.append("try {\n");
        // For int targets a parse failure prints the stack trace and throws RuntimeException;
        // "7.5" and "" both fail Integer.parseInt.
        cgh.append(b + " = Integer.parseInt(new String("+
               a+ "));\n");
        cgh.append("} catch (NumberFormatException nfe) "+
                                "{ "+
               "nfe.printStackTrace(); "+
               "throw new RuntimeException(); }\n");
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(DecimalType.s_decimalType))
      {
                        String s0 = a;
                        cgh.append(t+" "+b+";\n");
                        cgh.append("try {\n");
                        // String.valueOf(char[]) builds the text. BigDecimal rejects malformed
                        // text, and the catch turns that into a RuntimeException.
                        cgh.append(
                          b + " = new java.math.BigDecimal(String.valueOf("
                          + s0+"));\n");
        cgh.append("} catch (NumberFormatException nfe) "+
               "{ throw new RuntimeException(); }\n");
      }
    else if (o.equals(CharType.s_charType.getStreamType())
             && t.equals(BooleanType.s_booleanType))
      {
        // support boolean(string): true when the string is not empty
        cgh.appendAssignment(b, 
                         BooleanType.s_booleanType,
                         a+".length > 0", cgt);
      }
    else if (o.equals(CursorType.s_cursorType)
             && t.equals(CharType.s_charType.getStreamType()))
    {
        // An empty cursor gives RuntimeLibrary.s_emptyCharStream; otherwise the string value from
        // getStringValueX is returned as a new char array.
        cgh.appendAssignment(b, CharType.s_charType.getStreamType(),
                             a+".isEmpty() ? "+
                             RuntimeLibrary.class.getName() +".s_emptyCharStream : "+
                             a+".getStringValueX().toCharArray()", cgt );
      }
    else if (o.equals(CursorType.s_cursorType)
             && t.equals(FloatType.s_floatType))
      {

        // Cursor to number: d holds the string value, or "" for an empty cursor, and a parse
        // failure gives NaN, so an empty node set converts to NaN.
        String d = cgh.generateNewLocalVariableName();
        cgh.append(t+" "+b+";\n");
        cgh.append("try {\n");
        cgh.appendAssignment(d, JavaObjectType.s_javaStringType,
                             a+".isEmpty() ? \"\" : "+
                             a+".getStringValueX()", cgt);
        cgh.append(
          b + " = Float.parseFloat("+
          d+ ");\n");
        cgh.append("} catch (NumberFormatException nfe) "+
                                "{ "+
                                b + " = Float.NaN; }\n");
      }
    else if (o.equals(CursorType.s_cursorType)
             && t.equals(DoubleType.s_doubleType))
      {
            cgh.append(t+" "+b+";\n");
            cgh.append("try {\n");

        String d = cgh.generateNewLocalVariableName();
        // Same string value as the float case, parsed as a double; an empty or non-numeric node
        // set gives Double.NaN.
        cgh.appendAssignment(d, JavaObjectType.s_javaStringType,
                             a+".isEmpty() ? \"\" : "+
                             a+".getStringValueX()", cgt);
            cgh.append(
               b + " = Double.parseDouble("+
                                             d+ ");\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = Double.NaN; }\n");
          }
        else if (o.equals(CursorType.s_cursorType)
                 && t.equals(IntType.s_intType))
          {
            // For int targets a parse failure gives 0, unlike the string-to-int case above, which
            // throws.
            cgh.append(t+" "+b+";\n");
            cgh.append("try {\n");
        String d = cgh.generateNewLocalVariableName();
        cgh.appendAssignment(d, JavaObjectType.s_javaStringType,
                             a+".isEmpty() ? \"\" : "+
                             a+".getStringValueX()", cgt);

            cgh.append(
              b + " = Integer.parseInt("+
               d+ ");\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = 0; }\n");
          }
        else if (o.equals(CursorType.s_cursorType)
                 && t.equals(CharType.s_charType))
          {
            cgh.append(t+" "+b+";\n");
            cgh.append("try {\n");
        String d = cgh.generateNewLocalVariableName();
        cgh.appendAssignment(d, JavaObjectType.s_javaStringType,
                             a+".isEmpty() ? \"\" : "+
                             a+".getStringValueX()", cgt);

            // Char targets parse the text as a double and cast it: "65" gives the char with code
            // 65, and unparsable text gives char 0.
            cgh.append( b + " = (char)Double.parseDouble("+
               d+ ");\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = 0; }\n");

          }
        else if (o.equals(CursorType.s_cursorType)
                 && t.equals(DecimalType.s_decimalType))
          {
                            // s0 is an expression rather than a variable, so the cursor test and
                            // getStringValueX are written inside the BigDecimal call.
                            String s0 = a+".isEmpty() ? \"\" : "+
                                        a+".getStringValueX()";
                            cgh.append(t+" "+b+";\n");
                            cgh.append("try {\n");
            cgh.append( b +
                                          " = new java.math.BigDecimal(String.valueOf("
               +s0+"));\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ throw new RuntimeException(); }\n");
          }
        else if (o.equals(CursorType.s_cursorType)
                 && t.equals(BooleanType.s_booleanType))
          {
            // A cursor is true when it is not empty.
            cgh.appendAssignment(b, 
                             BooleanType.s_booleanType,
                             "!("+a+").isEmpty()", cgt);
          }
        else if (o.equals(s_ftdRefType) && t.equals(SAXEventsLibrary.getSAXEventStream()))
          {

                     // FTD values become SAX streams through the generated function named by
                     // VariableDefinitionOptimizer; when all methods are made static, __this__ is
                     // passed as the first argument.
                     String s1 = VariableDefinitionOptimizer.getCoerceJavaFunctionName( cgh );

                         cgh.appendAssignment(b, SAXEventsLibrary.getSAXEventStream(),
                                                      s1 + "("+
                              (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                                       a+")", cgt);

          }
        else if (o.equals(s_ftdRefType) && t.equals(CharType.s_charType.getStreamType()))
          {

                     String s1 = VariableDefinitionOptimizer.getCoerceJavaFunctionName( cgh );

                         // The FTD value goes through a SAX event stream held in a temporary,
                         // which the text function then turns into a char[].
                         String saxEventVariableName = cgh.generateNewLocalVariableName();

                         cgh.appendAssignment(saxEventVariableName,
                                              SAXEventsLibrary.getSAXEventStream(),
                                                      s1 + "("+
                              (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                                       a+")", cgt);

                           String s2 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");

                        // The text function is called on the class name, with the same leading
                        // __this__ rule as its other calls.
                        cgh.appendAssignment(b, t,
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       saxEventVariableName +")", cgt);

          }
        else if (o.equals(CursorType.s_cursorType)
                 && t.equals(SAXEventsLibrary.getSAXEventStream()))
          {

                          // The cursor's string value goes into d first, so the event text is
                          // assigned from a plain variable.
                          String d = cgh.generateNewLocalVariableName();
                          cgh.appendAssignment(d, CharType.s_charType.getStreamType(),
                                               a+".isEmpty() ? "+
                                               RuntimeLibrary.class.getName()+".s_emptyCharStream : "+
                                               a+".getStringValueX().toCharArray()", cgt );

                          // One-event stream built like the other text cases, with d as its text.
                          cgh.appendAssignment(b, 
                                           SAXEventsLibrary.
                                           getSAXEventStream(),
                                           "new "+
                                           cgh.getClassName()+
                                           ".SAXEvent[] { "+
                                           "new "+
                                           cgh.getClassName()+".SAXEvent(5) }", cgt );


                        cgh.append( b + "[0].m_addText_text" +
                                       " = "+d+";\n");

          }
        else if (o.equals(QNameType.s_qnameType)
                 && t.equals(CharType.s_charType.getStreamType()))
          {

            // QName text is the prefix, a colon and the local part; an empty prefix gives the
            // local part alone, so prefix xs and local part date give "xs:date".
            cgh.appendAssignment(b, 
                             CharType.
                             s_charType.getStreamType(),
                             "(("+a+".getPrefix().equals(\"\") ? \"\" :"+
                             a+".getPrefix() + \":\") + "+
                             a+".getLocalPart()).toCharArray()" , cgt);

          }
        else if (o.equals(SAXEventsLibrary.getSAXEventStream())
                 && t.equals(CharType.s_charType.getStreamType()))
          {

            String s2 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");
            // The text function is called through the class name, with __this__ first when all
            // methods are made static.
            cgh.appendAssignment(b, t,
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+")", cgt);

          }
        else if (o.equals(SAXEventsLibrary.getSAXEventStream())
                 && t.equals(BooleanType.s_booleanType))
          {

            // Same rule as the bytecode path: true whatever the stream holds, and a is not used in
            // the assignment.
            cgh.appendAssignment(b, t,
                                 "true" , cgt);


          }
        else if (o.equals(SAXEventsLibrary.getSAXEventStream())
                 && t.equals(DoubleType.s_doubleType))
          {
                          // SAX stream to double: the text is collected into d and parsed, and a
                          // failure gives NaN.
                          String d = cgh.generateNewLocalVariableName();
            String s2 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");
            cgh.appendAssignment(d,CharType.s_charType.getStreamType(),
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+")", cgt);

                        cgh.append(t+" "+b+";\n");
                        cgh.append("try {\n");
                        cgh.append(
                          b +
                          " = Double.parseDouble(new String("+
                          d+ "));\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = Double.NaN; }\n");



          }
        else if (o.equals(SAXEventsLibrary.getSAXEventStream())
                 && t.equals(IntType.s_intType))
          {
                          // The int case collects the text the same way; a parse failure gives 0.
                          String d = cgh.generateNewLocalVariableName();
            String s2 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");
            cgh.appendAssignment(d,CharType.s_charType.getStreamType(),
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+")", cgt);

                        cgh.append(t+" "+b+";\n");
            cgh.append("try {\n");
                        cgh.append(b + " = Integer.parseInt(new String("+
                               d+ "));\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = 0; }\n");

          }
        else if (o.equals(SAXEventsLibrary.getSAXEventStream())
                 && t.equals(CharType.s_charType))
          {

                          // The char case parses the text as a double and casts it, so bad text
                          // gives char 0.
                          String d = cgh.generateNewLocalVariableName();
            String s2 = Function.generateFunctionName(cgh,
                                                      "xslt1$processSAXEvents-text");
            cgh.appendAssignment(d,CharType.s_charType.getStreamType(),
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+")", cgt);

                        cgh.append(t+" "+b+";\n");
            cgh.append("try {\n");
                        cgh.append( b + " = (char)Double.parseDouble(new String("+
                                                       d+ "));\n");
            cgh.append("} catch (NumberFormatException nfe) "+
                                          "{ "+
                                          b + " = 0; }\n");


          }
    else if ((o instanceof INumericalType)
               && (t instanceof INumericalType)
               && (o instanceof IPrimitiveType)
               && (t instanceof IPrimitiveType))
      {
        // A Java cast written with the target type's text; for example a double 3.9 cast to int
        // gives 3.
        cgh.appendAssignment(b, t,
                                     "("+t+") " +a, cgt);
      }
    else if ((o instanceof IPrimitiveType)
             && t.equals(BooleanType.s_booleanType))
      {
        // Other primitives are true when nonzero; a long 0 gives false.
        cgh.appendAssignment(b, t
                                           , a +" != 0"                                  , cgt);
      }
    else if (o.equals(XSLTObjectType.s_xsltObjectType))
    {
      if (t.equals(DoubleType.s_doubleType))
      {
        // XSLTObject accessors map onto Java expressions. The integral casts below truncate toward
        // zero, and a NaN number casts to 0.
        cgh.appendAssignment(b, t, a+".getNumber()"             
                                , cgt);
      } 
      else if (t.equals(FloatType.s_floatType))
      {
        cgh.appendAssignment(b, t, "(float)"+a+".getNumber()"             
                                , cgt);
      }
      else if (t.equals(LongType.s_longType))
      {
        cgh.appendAssignment(b, t, "(long)"+a+".getNumber()"             
                                , cgt);
      }
      else if (t.equals(IntType.s_intType))
      {
        cgh.appendAssignment(b, t, "(int)"+a+".getNumber()"             
                                , cgt);
      }
      else if (t.equals(ShortType.s_shortType))
      {
        cgh.appendAssignment(b, t, "(short)"+a+".getNumber()"             
                                , cgt);
      }
      else if (t.equals(ByteType.s_byteType))
      {
        cgh.appendAssignment(b, t, "(byte)"+a+".getNumber()"             
                                , cgt);
      }
      else if (t.equals(CharType.s_charType))
      {
        // getJavaChar gives the char directly, without going through getNumber.
        cgh.appendAssignment(b, t, a+".getJavaChar()"             
                                , cgt);
      }
      else if (t.equals(BooleanType.s_booleanType))
      {
        cgh.appendAssignment(b, t, a+".getBoolean()"             
                                , cgt);
      }
      else if (t.equals(CharType.s_charType.getStreamType()))
      {
        // getString returns a String, so toCharArray is appended to reach the char-array form.
        cgh.appendAssignment(b, t, a+".getString().toCharArray()"             
                                , cgt);
      }
      else if (t.equals(CursorType.s_cursorType))
      {
        // getNodeset is used as the cursor value directly.
        cgh.appendAssignment(b, t, a+".getNodeset()"             
                                , cgt);
      }
      else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
         cgh.appendAssignment(b,
                          SAXEventsLibrary.
                          getSAXEventStream(),
                          "new "+
                          cgh.getClassName()+
                          ".SAXEvent[] { "+
                          "new "+
                          cgh.getClassName()+".SAXEvent(5) }", cgt );
         // The event's text is the object's string as a char array.
         cgh.append( b + "[0].m_addText_text" +
                                       " = "+a+".getString().toCharArray();\n");
      }
    }
    else if (o instanceof JavaObjectType)
    {
      // Wrapper of the operand's Java class, used to choose how the object is boxed before
      // conversion.
      JavaClassWrapper jcw = ((JavaObjectType)o).getJavaType();

      if (t instanceof JavaObjectType)
            // No conversion needed
            return a;

      String s1 = cgh.generateNewLocalVariableName();

      // A primitive boolean source is boxed as Boolean; other primitives are widened to double and
      // boxed as Double; objects go through convertJavaObject with the factory from __this__.
      if (jcw.isSameClass(boolean.class))
      {
        cgh.appendAssignment(s1,
                                 new JavaObjectType("java.lang.Boolean"),
                                 "new Boolean("+a+")" ,
                                 cgt );
      }
      else if (jcw.isPrimitive())
      {
        cgh.appendAssignment(s1,
                                 new JavaObjectType("java.lang.Double"),
                                 "new Double("+"(double)"+a+")", 
                                 cgt);
      }
      else
      {
        cgh.appendAssignment(s1,
                                 new JavaObjectType("java.lang.Object"),
                                 RuntimeLibrary.class.getName()+
                                 ".convertJavaObject(__this__.getXDMManagerFactory()," + a+")",
                                 cgt);
      }

      // The boxed or converted value s1 is then reduced by the BasisLibrary function for the
      // target. Targets not listed return a unchanged, and s1 is then left unused.
      if (t.equals(DoubleType.s_doubleType))
      {
        cgh.appendAssignment(b, t, BasisLibrary.class.getName() +
                                          ".numberF("+s1+")" ,
                                 cgt );
      }
      else if (t.equals(BooleanType.s_booleanType))
      {
        cgh.appendAssignment(b, t, BasisLibrary.class.getName() +
                                          ".booleanF("+s1+")" ,
                                 cgt );
      }
      else if (t.equals(CharType.s_charType.getStreamType()))
      {
        cgh.appendAssignment(b, t, BasisLibrary.class.getName() +
                                          ".stringF("+s1+").toCharArray()" ,
                                 cgt );
      }
      else if (t.equals(CursorType.s_cursorType))
      {
        cgh.appendAssignment(b, t, BasisLibrary.class.getName() +
                                          ".nodesetF("+s1+")" ,
                                 cgt );
      }
      else
      {
        // No conversion needed.
        return a;
      }

    }
    //
    // This bit of code provides the conversion from the parser's
    // parameterType object to whatever the target of the call needs.
    //

    else if (o.equals(nt1))
    {

      if (t.equals(
                   CharType.s_charType.getStreamType()))
        {
          // b is declared first and assigned in either arm: the arm for m_type 0 reads the
          // XSLTObject field, and the other collects the text of the SAX stream field.
          cgh.append(t.getImplementationName(cgh)+" "+b+";\n");

          cgh.append( "if (" +a+
                                        ".m_type == 0" +
                                        "){\n");
          cgh.append(          " "+ b + " = " +a+
                                        ".m_xsltobject_value.getString().toCharArray();\n");
          cgh.append(        "}\n" +
                                        "else{\n");

          String s3 = Function.generateFunctionName(cgh,
                                                    "xslt1$processSAXEvents-text");
          cgh.append(           " "+ b + " = "+cgh.getClassName()+"."+
                                        s3+
                                        "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                        a+
                                        ".m_saxevent$0x2d$stream_value"+
                                        ");\n");
          cgh.append(        "}\n");
          }
    else if (t.equals(
                   SAXEventsLibrary.getSAXEventStream()))
    {

        // With m_type 0 a one-event stream is built from the XSLTObject's string; otherwise the
        // stored SAX stream is used as it is.
        cgh.append(t.getImplementationName(cgh)+" "+b+";\n");

        cgh.append( "if (" +a+".m_type == 0){\n");

        cgh.append(          " "+ b + " = new "+
                             cgh.getClassName()+
                             ".SAXEvent[] { "+
                             "new "+
                             cgh.getClassName()+".SAXEvent(5) };\n");

        cgh.append(          " "+ b + "[0].m_addText_text = " +
                                       a+
                                       ".m_xsltobject_value.getString().toCharArray();\n");


        cgh.append(        "}\n" +
                                      "else{\n");
          cgh.append(          " "+ b + " = "+ a+
                                        ".m_saxevent$0x2d$stream_value"+
                                        ";\n");
          cgh.append(        "}\n");
    }
    else if (t.equals(BooleanType.s_booleanType))
    {
      // With m_type 0 the XSLTObject is asked for its boolean; any SAX stream gives true.
      cgh.append(t.getImplementationName(cgh)+" "+b+";\n");

      cgh.append( "if (" +a+ ".m_type == 0){\n");
      cgh.append(          " "+ b + " = "+a+".m_xsltobject_value.getBoolean();\n");
      cgh.append(        "}\n");

      cgh.append("else{\n");
      cgh.append(          " "+ b + " = "+"true ;\n");
      cgh.append(        "}\n");
    }
    else if (t.equals(DoubleType.s_doubleType))
    {
      cgh.append(t.getImplementationName(cgh)+" "+b+";\n");
      cgh.append( "if (" +a+ ".m_type == 0){\n");
 	  cgh.append(          " "+ b + " = "+a+".m_xsltobject_value.getNumber();\n");
      cgh.append(        "}\n");
      cgh.append("else{\n");

      // d is declared inside the else arm of the emitted code, so it is local to that arm.
      String d = cgh.generateNewLocalVariableName();
      String s2 = Function.generateFunctionName(cgh,
                                                "xslt1$processSAXEvents-text");
      cgh.appendAssignment(d,CharType.s_charType.getStreamType(),
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+
                                       ".m_saxevent$0x2d$stream_value" +")", cgt);
 	  cgh.append("try {\n");
      // The parse sits inside the else arm, so a failure there gives NaN only for SAX-stream
      // values.
      cgh.append(          b + 
                                       " = Double.parseDouble(new String("+
                                       d+ "));\n");
      cgh.append("} catch (NumberFormatException nfe) "+
                                    "{ "+
                                    b + " = Double.NaN; }\n");
 	  cgh.append(  "}\n");
    }
    else if (t.equals(IntType.s_intType))
    {
      cgh.append(t.getImplementationName(cgh)+" "+b+";\n");
      // Mirrors the double case, but casts getNumber to int and turns a parse failure into 0.
      cgh.append( "if (" +a+ ".m_type == "+0+ "){\n");
 	  cgh.append(          " "+ b + " = "+
                             "(int) "+a+".m_xsltobject_value.getNumber();\n");
      cgh.append(        "}\n");
      cgh.append("else{\n");

      String d = cgh.generateNewLocalVariableName();
      String s2 = Function.generateFunctionName(cgh,
                                                "xslt1$processSAXEvents-text");
      cgh.appendAssignment(d,CharType.s_charType.getStreamType(),
                                 cgh.getClassName()+"."+s2+
                                 "("+ (cgh.getSettings().
                                               isMakeAllMethodsStatic() ? "__this__, " : "")+
                                       a+
                                       ".m_saxevent$0x2d$stream_value" +")", cgt);
 	  cgh.append("try {\n");
      cgh.append(          b + " = Integer.parseInt(new String("+
                                       d+ "));\n");
      cgh.append("} catch (NumberFormatException nfe) "+
                                    "{ "+
                                    b + " = 0; }\n");
 	  cgh.append(  "}\n");
    }
    }
    else
      {
        // Unsupported pairs are logged together with the instruction and compile to an assignment
        // of the target type's null value, so the emitted code carries on with that default.
        s_logger.warn( "coersion from "+
                                          o+ " to "+t+" not supported for "+i);
        cgh.appendAssignment(b, t, 
                                 t.generateNullValue(cgh), cgt);

      }

    // b names the converted value for the caller.
    return b;
  }

  /* 
   * Here, we generate the actual code.
   */
  public String generateCodeBasedOnDataFlow
    ( DataFlowCodeGenerationHelper cgh, CodeGenerationTracker cgt,
      String method, boolean useStmts )
  {
        // Both code generators pass the operand and the stored target type to the static
        // converters, which resolve the type themselves.
        Instruction i = m_operand;
        Type t = getType();

        return generateCoersion(cgh, i, t, cgt);
  }

  public void generateCode
    ( BCELCodeGenerationHelper cgh, CodeGenerationTracker cgt,
      String method, InstructionHandle tailHandle,
      InstructionListBuilder builder )
  {
        // The bytecode generator leaves the converted value on the operand stack through the
        // builder.
        Instruction i = m_operand;
        Type t = getType();
        generateCoersion(cgh, i, t, cgt, builder);
  }
  
  /**
   * Only reached past super.equals when that accepts o; o is then cast to CoerceInstruction and
   * the target types are compared.
   */
  public boolean equals(Object o)
  {
    if (!super.equals(o))
      return false;
    return (((CoerceInstruction)o).m_type.equals(m_type));
  }

  protected boolean supportsCodeGenerationOptimizationInternal
    ( CodeGenerationOptimizationStyle style, 
      TypeEnvironment te, 
      BindingEnvironment be )
  {
    // Stream optimization passes the operand's output through with no conversion, so it is offered
    // only when the coercion is an identity and the operand itself supports that style.
    if (style instanceof StreamOptimizationStyle)
      {
        Type t = m_operand.getType(te,be).
            resolveType(te);
        // An operand type that cannot be resolved aborts with an unchecked exception.
        if (t == null) { throw new RuntimeException(); }
        return t.equals
          ( getType().resolveType(te) ) &&
          m_operand.supportsCodeGenerationOptimization
          ( style, te, be );
      }
    else
    {
      // Other optimization styles are decided by the superclass.
      return super.supportsCodeGenerationOptimizationInternal
        ( style, te, be );
    }
  }
 
  /* Stream optimization is delegated to the operand. */
  public void generateCodeWithStreamOptimization
    ( DataFlowCodeGenerationHelper cgh, String name,
      CodeGenerationTracker cgt, boolean createNewTracker )
  {
      ( (IStreamOptimizationInstruction)
        m_operand ).
          generateCodeWithStreamOptimization
          ( cgh, name, cgt, false );

  }

  /**
   * Delegates to the operand with a null tail handle and emits no conversion of its own; the cast
   * throws ClassCastException if the operand does not implement the interface.
   */
  public void generateCodeWithStreamOptimization
    ( BCELCodeGenerationHelper cgh, 
      InstructionListBuilder builder, int[] inRegs, 
      CodeGenerationTracker cgt, InstructionHandle tailHandle )
  {
      ( (IStreamOptimizationInstruction)
        m_operand ).
          generateCodeWithStreamOptimization
          ( cgh, builder, inRegs, cgt, null);

  }

  //
  // Pretty-printing
  //

  public void toString(PrettyPrinter pp, int indent)
  {
    // Prints a coerce form holding the target type and then the operand, each one indent level
    // deeper.
    pp.printFormOpen("coerce", indent);
    pp.printToken(m_type.prettyPrint(), indent + 1);
    m_operand.toString(pp, indent + 1);
    pp.printFormClose(indent);

  }

  //
  // Evaluation
  //

  public static Object evaluateCoersion( Environment e, Instruction i, Type type,
                                         Function f, BindingEnvironment be,
                                         IDebuggerInterceptor debugger )
  {

    // Interpreter counterpart. The operand's type comes from evaluateType on the function, the
    // target is resolved in the function's type environment, and the result is the boxed or stream
    // value of the target type.
    TypeEnvironment te = f.getTypeEnvironment();
    Type o = i.evaluateType(f);

    // An operand whose type cannot be evaluated stops evaluation with an unchecked exception.
    if (o == null)
        throw new RuntimeException();

    Type t = type.resolveType(te);

    // Identity here also covers a SAX stream going to a SAX stream; the operand is then evaluated
    // and returned unchanged.
    if ( o.equals(t) ||
         o.equals(CursorType.s_cursorType) &&
         t.equals(CursorType.s_cursorType) ||
         o.equals(SAXEventsLibrary.getSAXEventStream()) &&
         t.equals(SAXEventsLibrary.getSAXEventStream()) )
      return
        i.evaluate( e, f, debugger, false );

    NamedType nt1 = new NamedType("parameterType");

    if (t instanceof JavaObjectType)
      {
        if (o.equals(XSLTObjectType.s_xsltObjectType))
          {
            // The XSLTObject is asked for an instance of the target's Java class.
            return ((XSLTObject)i.evaluate( e, f, debugger, false))
              .getJavaObject(t.getJavaType());
          }
       else if (o instanceof JavaObjectType) {
         return i.evaluate( e, f, debugger, false );
       } 
       else
          {
            //
            // A java object that is the target of a method or external
            // function call.
            //

            if (o.equals(CharType.s_charType.getStreamType()))
              {
                // The StringStream's toString gives the java.lang.String that is passed to Java.
                return ( (StringStream)
                         i.evaluate( e, f, debugger, false))
                  .toString();
              }
           else  if (o.equals(CursorType.s_cursorType))
              {
                // Unlike the generated code, the interpreter wraps the operand's cursor directly,
                // without calling cloneXDMCursor.
                Object obj = i.evaluate( e, f, debugger, false );
                JavaClassWrapper jcw = t.getJavaType();
                XDMCursor cr = ((CursorStream) obj).getCursor();
                if (jcw.isSameClass(Node.class))
                  {
                    return cr.getNode();

                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {
                    return new XDMCursorNodeList(cr);
                  } 
                else
                  {
                    return new XDMCursorNodeIterator(cr);
                  }
              }
            else if (o.equals(SAXEventsLibrary.getSAXEventStream()))
              {
                // The SAX stream is evaluated into a node set by NodeSetInstruction and then
                // wrapped like a cursor operand.
                Object obj = NodeSetInstruction.evaluateNodeset(
                                          i, e, f, debugger );
                XDMCursor cr = ((CursorStream)obj).getCursor();
                JavaClassWrapper jcw = t.getJavaType();
                                                
                if (jcw.isSameClass(Node.class))
                  {
                    return cr.getNode();

                  } 
                else if (jcw.isSameClass(NodeList.class))
                  {
                    return new XDMCursorNodeList(cr);
                  } 
                else
                  {
                    return new XDMCursorNodeIterator(cr);
                  }
              }
            else
              {
       	    	// The operand value is handed over as it is, unless it is IConvertible. In that
       	    	// case it is asked to convert itself, given the target type t.
       	    	Object obj = i.evaluate(e, f, debugger, false);
                if(obj instanceof IConvertible)
                 obj = ((IConvertible)obj).convert(t);
                // The result is the original value, or whatever IConvertible.convert returned for
                // t.
                return obj;
              }

          }
        }

    // Each numeric source block below returns only for its listed targets; any other target falls
    // through to the numeric-to-numeric step at the end, or to its ERR_SYSTEM error.
    if (o.equals(FloatType.s_floatType))
      {

        // The float operand is evaluated as a Float object.
        Float flt =
          (Float)i.evaluate(e, f, debugger, false);

        if (t.equals(BooleanType.s_booleanType))
          return new Boolean( flt.floatValue() != 0 && !flt.isNaN());
        else if (t.equals(DecimalType.s_decimalType)) // decimal/bigdecimal
          return new BigDecimal(flt.doubleValue());
        else if (t.equals(CharType.s_charType.getStreamType()))
          return new StringStream(RuntimeLibrary.floatToString10(flt));
        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            // Text targets use floatToString10; the SAX stream form wraps that text in one addText
            // event of the module's SAX event library inside a ListStream.
            IStream st = new StringStream(RuntimeLibrary.floatToString10(flt));
                AbstractDataObject ado =
                  new AbstractDataObject
                  ( SAXEventsLibrary.
                    getAddText(f.getTypeEnvironment().getModule()),
                    new Object[]{st});
                    return new ListStream(ado);
          }
      }
    if (o.equals(DoubleType.s_doubleType))
      {
        // Double sources follow the float rules, using doubleToString10 for text.
        Double d = (Double)i.evaluate(e, f, debugger, false);
        if (t.equals(BooleanType.s_booleanType))
          return new Boolean( d.doubleValue() != 0 && !d.isNaN());
        else if (t.equals(DecimalType.s_decimalType)) // decimal/bigdecimal
          return new BigDecimal(d.doubleValue());
        else if (t.equals(CharType.s_charType.getStreamType()))
          return new StringStream(RuntimeLibrary.doubleToString10(d));
        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            IStream st = new StringStream(RuntimeLibrary.doubleToString10(d));
                AbstractDataObject ado =
                  new AbstractDataObject
                  ( SAXEventsLibrary.
                    getAddText(f.getTypeEnvironment().getModule()),
                    new Object[]{st});
                    return new ListStream(ado);
          }

      }

    if (o.equals(IntType.s_intType))
      {
        // Int text is Integer.toString, so 42 gives "42" and -7 gives "-7".
        Integer i0 = (Integer)i.evaluate(e, f, debugger, false);
        if (t.equals(BooleanType.s_booleanType))
          return new Boolean( i0.intValue() != 0 );
        else if (t.equals(DecimalType.s_decimalType))
          return java.math.BigDecimal.valueOf
            (i0.intValue());
        else if (t.equals(CharType.s_charType.getStreamType()))
          return new StringStream(i0.toString());
        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            IStream st = new StringStream(i0.toString());
                AbstractDataObject ado =
                  new AbstractDataObject
                  ( SAXEventsLibrary.
                    getAddText(f.getTypeEnvironment().getModule()),
                    new Object[]{st});
                    return new ListStream(ado);
          }
      }
    if (o.equals(BooleanType.s_booleanType))
      {
        // A boolean source is evaluated as a Boolean object.
        Boolean b =
          (Boolean)i.evaluate(e, f, debugger, false);

        if (t.equals(DecimalType.s_decimalType))
          return java.math.BigDecimal.valueOf
            (b.booleanValue() ? 1 : 0 );
        else if (t instanceof INumericalType)
          {
            // Numeric targets other than decimal receive 1 or 0 converted by createNumericalValue,
            // so true to Double gives 1.0.
            Object obj = createNumericalValue
              (new Integer(b.booleanValue() ? 1 : 0),
               (INumericalType) t); 
            return obj;
          }

           // Reached for every non-numeric target; only the char stream and SAX stream targets
           // return here, and the rest fall through to the end.
           char[] rc = b.booleanValue() ? s_trueCharStream : s_falseCharStream;

        StringStream ss = new StringStream(new String(rc));

        if (t.equals(CharType.s_charType.getStreamType()))
        {
          return ss;
        } else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
        {
          AbstractDataObject ado = 
             new AbstractDataObject( SAXEventsLibrary.
                              getAddText(f.getTypeEnvironment().
                                         getModule()), 
                                     new Object[]{ss});

          return new ListStream(ado);
        }
      }
    if (o.equals(DecimalType.s_decimalType))
      {
        // A decimal source is evaluated as a BigDecimal.
        BigDecimal bd =
          (BigDecimal)i.evaluate(e, f, debugger, false);

        if (t.equals(BooleanType.s_booleanType))
          {
            // The decimal is tested through its double value, so zero gives false.
            Double d1 = new Double(bd.doubleValue());
            return new Boolean( d1.doubleValue() != 0 && !d1.isNaN());
          }
        else if (t.equals(CharType.s_charType.getStreamType()))
          return new StringStream(RuntimeLibrary.decimalToString(bd));
        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            IStream st = new StringStream(RuntimeLibrary.decimalToString(bd));
                AbstractDataObject ado =
                  new AbstractDataObject
                  ( SAXEventsLibrary.
                    getAddText(f.getTypeEnvironment().getModule()),
                    new Object[]{st});
                    return new ListStream(ado);
          }
      }
    if (o.equals(CharType.s_charType.getStreamType()))
      {
        // Text sources are evaluated as an IStream of characters.
        IStream st =
          (IStream)i.evaluate(e, f, debugger, false);

        // The string is true when it is non-empty, as measured by the stream's size.
        if (t.equals(BooleanType.s_booleanType))
          return st.size() > 0 ? Boolean.TRUE : Boolean.FALSE;
        else if (t.equals(CharType.s_charType))
          if (st.size() == 0)
            return new Character('\0');
           else return
                     (Character)st.get(0);
        else if (t instanceof INumericalType)
        {
          // Numeric targets parse the text; createNumericalValue(String) decides which targets
          // give NaN and which throw on bad text.
          Object obj = createNumericalValue(st.toString(), 
                                            (INumericalType) t); 
          return obj;
        }
        else if (t.equals(CursorType.s_cursorType))
            throw
              new RuntimeError
              ( "ERR_CONVERT_STRING_NODES", null);

        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            String str = st.toString();
            // An empty string becomes an empty stream, with no addText event at all.
            if (str.length() == 0)
              return new ListStream();
            IStream st1 = new StringStream(str);

            AbstractDataObject ado = 
                           new AbstractDataObject
                           ( SAXEventsLibrary.
                             getAddText(f.getTypeEnvironment().getModule()),
                             new Object[]{st1});

            return new ListStream(ado);
          }
      }
    else if (o.equals(CursorType.s_cursorType))
      {
        // The cursor is taken out of the CursorStream the operand evaluates to.
        XDMCursor cr =
          (((CursorStream)
            i.evaluate(e, f, debugger, false))
           .getCursor());

        // A non-empty node set is true.
        if (t.equals(BooleanType.s_booleanType))
          return cr.isEmpty() ?
            Boolean.FALSE : Boolean.TRUE;

        // The string value is computed only for non-boolean targets; an empty cursor gives "",
        // which parses to NaN for double targets.
        String str =
          cr.isEmpty() ? "" :
          cr.getStringValueX();


        if (t instanceof INumericalType)
        {
          Object obj = createNumericalValue(str, (INumericalType) t); 
          return obj;
        }
        else if (t.equals(CharType.s_charType.getStreamType()))
            return new StringStream(str);
        else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            IStream st = new StringStream(str);

            AbstractDataObject ado = 
             new AbstractDataObject
             ( SAXEventsLibrary.
               getAddText(f.getTypeEnvironment().getModule()),
               new Object[]{st});

            return new ListStream(ado);
          }
      }
    else if (o.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        // Any SAX stream is true, and the operand is not evaluated at all for a boolean target.
        if (t.equals(BooleanType.s_booleanType))
            return Boolean.TRUE;
        if (t.equals(CursorType.s_cursorType))
            return NodeSetInstruction.evaluateNodeset( i, e, f, debugger );
        else
          {
                                                       
                // Other targets evaluate the module function processSAXEvents-text of xslt1 on the
                // operand to get its text.
                IStream is = (IStream)
                  new ModuleFunctionCallInstruction
                    ("xslt1",
                     "processSAXEvents-text",
                     new Instruction[]{ i } ).evaluate(e, f, debugger, false);


                if (t instanceof INumericalType)
                {
                  Object obj = createNumericalValue(is.toString(), 
                                                    (INumericalType) t); 
                  return obj;
                }
                else if (t.equals(CharType.s_charType.getStreamType()))
                        return new StringStream(is.toString());
        }
      }
    else if (o.equals(QNameType.s_qnameType))
      {
        // A QName source is evaluated as a javax.xml.namespace.QName.
        QName qn = (QName) i.evaluate(e, f, debugger, false);
        if (t.equals(CharType.s_charType.getStreamType()))
          {          

        // An empty prefix adds nothing, so only a QName with a prefix gets the colon.
        String s = qn.getPrefix().equals("") ? "" :
          qn.getPrefix()+":";
                s = s + qn.getLocalPart();

                StringStream stst = new StringStream(s);

                return stst;

          }
      }
    else if (o.equals(XSLTObjectType.s_xsltObjectType))
    {
      // XSLTObject sources are evaluated once, and the matching accessor gives the value; integral
      // targets truncate getNumber by a cast.
      XSLTObject xso = (XSLTObject)i.evaluate(e, f, debugger, false);

      if (t.equals(DoubleType.s_doubleType))
      {
        return new Double(xso.getNumber());
      }
      else if (t.equals(FloatType.s_floatType))
      {
        return new Float((float)xso.getNumber());
      }
      else if (t.equals(LongType.s_longType))
      {
        return new Long((long)xso.getNumber());
      }
      else if (t.equals(IntType.s_intType))
      {
          return new Integer((int)xso.getNumber());
      }
      else if (t.equals(ShortType.s_shortType))
      {
        return new Short((short)xso.getNumber());
      }
      else if (t.equals(ByteType.s_byteType))
      {
        return new Byte((byte)xso.getNumber());
      }
      else if (t.equals(CharType.s_charType))
      {
        return new Character(xso.getJavaChar());
      }
      else if (t.equals(BooleanType.s_booleanType))
      {
        return new Boolean(xso.getBoolean());
      }
      else if (t.equals(CharType.s_charType.getStreamType()))
      {
        return new StringStream(xso.getString());
      }
      else if (t.equals(CursorType.s_cursorType))
      {
        // The node set is wrapped in a CursorStream, the interpreter's form of cursor values.
        return new CursorStream(xso.getNodeset());
      }
      else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
      {
        IStream st = new StringStream(xso.getString());
        AbstractDataObject ado = 
           new AbstractDataObject
           ( SAXEventsLibrary.
             getAddText(f.getTypeEnvironment().getModule()),
             new Object[]{st});

        return new ListStream(ado);
      }
    }
    else if (o instanceof JavaObjectType)
    {
      // A Java object source is evaluated once; Java targets take it as it is.
      Object obj = i.evaluate(e, f, debugger, false);

      if (t instanceof JavaObjectType)
            // No conversion needed
            return obj;
      // The translet is looked up under __this__ in the environment's statics and supplies the XDM
      // manager factory for convertJavaObject.
      AbstractTranslet at = 
        (AbstractTranslet)e.m_statics.get("__this__");
      Object newObj = RuntimeLibrary.
                                 convertJavaObject(
            at.getXDMManagerFactory(), obj );

      if (t.equals(DoubleType.s_doubleType))
      {

        return new Double(BasisLibrary.numberF
                                     (newObj));
      }
      else if (t.equals(BooleanType.s_booleanType))
      {
        return new Boolean(BasisLibrary.booleanF
                                     (newObj));
      }
      else if (t.equals(CharType.s_charType.getStreamType()))
      {
        String s = BasisLibrary.stringF(
                          newObj, null);
        return new StringStream(s);
      }
      else if (t.equals(CursorType.s_cursorType)) 
      {
        XDMCursor cr = BasisLibrary.nodesetF(newObj);
        return new CursorStream(cr);
      }
      else if (t instanceof StreamType) 
      {
        // Other stream targets ask the stream type to build a stream from the converted object; if
        // the result is not an IStream, the object's toString text is used instead.
        Object eo = 
          ((StreamType)t).createStream(newObj);
	if (eo instanceof IStream)
        {
          return eo;
        }
        else
        {  
          return new StringStream(newObj.toString());
        }
      }
    }
    else if (o.equals(nt1))
    {
      // The union value is an AbstractDataObject whose constructor name tells which member is
      // present: xsltobject holds an XSLTObject as its first value, and other members are
      // flattened to text.
      AbstractDataObject ado =
        (AbstractDataObject)i.evaluate(e, f, debugger, false);
      String s = ado.getConstructor().getName();

      if (t.equals(CharType.s_charType.getStreamType()))
        {

          if (s.equals("xsltobject"))
          {
            String s0 = ((XSLTObject)
                           ado.getValues()[0]).getString();
            return new StringStream(s0);
          }
          else
          {

            // Non-XSLTObject members are first passed through xsl-copy-of-uniontype and then
            // processSAXEvents-text, both module functions of xslt1, to get their text.
            Instruction ii =
              new ModuleFunctionCallInstruction
              ("xslt1", "xsl-copy-of-uniontype",
               new Instruction[]{i});

            Object obj =
              new ModuleFunctionCallInstruction
              ("xslt1",
               "processSAXEvents-text",
               new Instruction[]{ii}).evaluate(e, f, debugger, false);

            String s0 = ((IStream)obj).toString();

            return new StringStream(s0);
          }

      }
      else if (t.equals(SAXEventsLibrary.getSAXEventStream()))
          {
            // For a SAX stream target, a non-XSLTObject member's first value is returned directly.
            if (s.equals("xsltobject"))
            {
              StringStream st =
              new StringStream(((XSLTObject)
                           ado.getValues()[0]).getString());

              AbstractDataObject ado2 = 
                 new AbstractDataObject
                 ( SAXEventsLibrary.
                   getAddText(f.getTypeEnvironment().getModule()),
                   new Object[]{st});

              return new ListStream(ado2);
            }
            else  return ado.getValues()[0];

          }
      else if (t.equals(BooleanType.s_booleanType))
          {
            if (s.equals("xsltobject"))
            {
                return
                  new Boolean
                  (((XSLTObject)
                    ado.getValues()[0]).getBoolean());
            }
            else
            {
                // Any non-XSLTObject member counts as true.
                return Boolean.TRUE;
            }
          }
       else if (t.equals(DoubleType.s_doubleType))
         {
            if (s.equals("xsltobject"))
            {
                return
                  new Double
                  (((XSLTObject)
                    ado.getValues()[0]).getNumber());
            }
            else
            { 

                Instruction ii =
                  new ModuleFunctionCallInstruction
                  ("xslt1","xsl-copy-of-uniontype",
                   new Instruction[]{i});

                Object obj =
                  new ModuleFunctionCallInstruction
                  ("xslt1","processSAXEvents-text",
                   new Instruction[]{ii}).evaluate(e, f, debugger, false);

                // The text is converted to a number by BasisLibrary.numberF.
                return new Double(BasisLibrary.numberF(obj.toString()));

            } 
        }
      else if (t.equals(IntType.s_intType))
        {
          if (s.equals("xsltobject"))
            return new Integer((int)
                         ((XSLTObject)
                           ado.getValues()[0]).getNumber());
          else{
             Instruction ii =
               new ModuleFunctionCallInstruction
               ("xslt1","xsl-copy-of-uniontype",new Instruction[]{i});

             Object obj =
               new ModuleFunctionCallInstruction
               ("xslt1","processSAXEvents-text",
                new Instruction[]{ii}).evaluate(e, f, debugger, false);
		// The number is truncated to int by the cast.
		return new Integer((int)BasisLibrary.numberF(obj.toString()));

          }
        }
        else if (t.equals(FloatType.s_floatType))
          {
            if (s.equals("xsltobject"))
              return
                new Float((float)
                          ((XSLTObject)
                           ado.getValues()[0]).getNumber());
            else{
                Instruction ii =
                  new ModuleFunctionCallInstruction
                  ("xslt1","xsl-copy-of-uniontype",new Instruction[]{i});

                Object obj =
                  new ModuleFunctionCallInstruction
                  ("xslt1","processSAXEvents-text",new Instruction[]{ii}).
                  evaluate(e, f, debugger, false);

                  // The float case narrows the numberF result the same way.
                  return new Float((float)BasisLibrary.numberF(obj.toString()));

              }
            } 

      }
    // Final numeric-to-numeric step, also reached by every case above that did not return. Char
    // sources are read as their code point, so 'A' to Double gives 65.0.
    if ((o instanceof INumericalType)
        && (t instanceof INumericalType))
      {
        if (o.equals(CharType.s_charType))
          {
            Character elt = (Character)
              i.evaluate(e, f, debugger, false);

            return createNumericalValue
              (new Long(elt.charValue()), 
               (INumericalType)t);

          }
	else{
                return createNumericalValue
              (((Number)
                i.evaluate(e, f, debugger, false)), 
               (INumericalType)t);
    	}
      }
    else
      {

        // Any other pair is an ERR_SYSTEM runtime error that names the operand, both types and the
        // function.
        throw
          new RuntimeError
          ("ERR_SYSTEM",
           "From "+ i +"@:"+o+": to :"+
           t+": in "+ f );
      }

  }

  /**
   * Generates code that plays the SAX events of the given expression into
   * a new document and returns the name of a variable holding a cursor
   * over it.
   */
  private static String convertSAXEvents( String expr, 
                                          DataFlowCodeGenerationHelper cgh,
                                          CodeGenerationTracker cgt )
  {

     // s0 is the SAX event stream expression, s1 the cursor variable that is returned, s2 a fresh
     // cursor from the DTM manager and s3 the document-building handler.
     String s0 = expr;
     String s1 = cgh.generateNewLocalVariableName();
     String s2 = cgh.generateNewLocalVariableName();

     String s3 = null;

     // The cursor comes from the XDMManagerDTM of __this__'s factory; it receives the built
     // document and is returned once building has finished.
     cgh.appendAssignment(s2, CursorType.s_cursorType, 
                                  "__this__.getXDMManagerFactory().get(com.ibm.xtq.xml.xdm.dtm.XDMManagerDTM.class).getRTFXDMCursor()",cgt);

     s3 = cgh.generateNewLocalVariableName();

       {

          // Here, create a document building SerializationHandler that
          // takes saxevents trampolined from playback-sax-events and
          // passes them on to the new document.

           cgh.
               append("final "+
                          SerializationHandler.class.getName() + " " +
                          s3 + 
                          " = "+
                           RuntimeLibrary.class.getName() +
                          ".getOutputDomBuilder(");


          // The cursor is cast to XDMCursor_SAXBuildable, the type handed to getOutputDomBuilder
          // here.
          cgh.append( "("+ XDMCursor_SAXBuildable.class.getName()+") ");

          cgh.append(s2+");\n");
       }

       String s4 = cgh.generateNewLocalVariableName();

       // s4 is declared through the cursor type's holder declaration before the try, so it can
       // still be read after it.
       CursorType.s_cursorType.
           appendHolderVariableDeclaration(cgh, s4, false, null, cgt);

       String s6 = cgh.generateNewLocalVariableName();
       // The namespace tracker is seeded with __this__'s prefix counter and passed to playback.
       cgh.append("final com.ibm.xtq.xslt.runtime.NamespaceTracker "+s6+
                  " = new com.ibm.xtq.xslt.runtime.NamespaceTracker"+
                  "(__this__.getNSPrefixCounter());\n");

       cgh.append("try {\n");

       // Playback runs between startDocument and endDocument, and flushPending follows so that
       // buffered events reach the document before the cursor is handed out.
       cgh.append(s3+".startDocument();\n");

       // playback-sax-events receives the this variable, the event stream, the handler and the
       // tracker, in that order.
       cgh.append(cgh.getClassName()+"."+
                  Function.generateFunctionName(cgh, "xslt1$playback-sax-events")+
                  "("+ cgh.generateThisVar() + ", "+ s0+
                  ", "+ s3 +
                  ", " + s6+");\n");
       cgh.append(s3+".endDocument();\n");

       cgh.append(s3 + ".flushPending();\n");

       // The cursor is copied to s4 only after building has succeeded.
       cgh.append(s4+" = " + s2+";\n");

       // Any exception during building is printed and replaced by a plain RuntimeException.
       cgh.append("} catch (Exception e) { e.printStackTrace(); throw "+
                  "new RuntimeException(); }\n");

     // s1 is the variable name the caller wraps or reads nodes from.
     cgh.appendAssignment(s1, CursorType.s_cursorType, s4, cgt);

     return s1;
  }

  /**
   * Converts a boxed number to the boxed form of a numeric type through the Number accessor for
   * that type; types not listed give null.
   */
  private static Object createNumericalValue( Number n, INumericalType t )
  {
    if (t.equals(ByteType.s_byteType))
      {
        // byteValue keeps the low 8 bits, so 300 gives 44.
        return new Byte(n.byteValue());
      }
    else if (t.equals(CharType.s_charType))
      {
        // char goes through longValue, so 65.9 gives 65, the code of 'A'.
        return new Character((char)n.longValue());
      }
    else if (t.equals(DoubleType.s_doubleType))
      {
        return new Double(n.doubleValue());
      }
    else if (t.equals(FloatType.s_floatType))
      {
        return new Float(n.floatValue());
      }
    else if (t.equals(IntType.s_intType))
      {
        return new Integer(n.intValue());
      }
    else if (t.equals(LongType.s_longType))
      {
        return new Long(n.longValue());
      }
    else if (t.equals(ShortType.s_shortType))
      {
        return new Short(n.shortValue());
      }
    else if (t.equals(DecimalType.s_decimalType))
      {
        // The decimal is built from the double value, which is exact in binary, so a Double 0.1
        // gives a BigDecimal slightly above 0.1.
        return new BigDecimal(n.doubleValue());
      }
      
    return null;
  }

  /**
   * Parses text into the boxed form of a numeric type. Double and float turn bad text into NaN,
   * while the byte, int, long and short constructors throw NumberFormatException to the caller, so
   * "3.5" or "" to int throws. Types not listed give null.
   */
  private static Object createNumericalValue( String s, INumericalType t )
  {
    if (t.equals(ByteType.s_byteType))
    {
      return new Byte(s);
    }
    else if (t.equals(CharType.s_charType))
    {
      // Char parses the text as a double and casts it: "65" gives the char with code 65, and
      // "65.9" gives the same.
      return new Character((char)Double.parseDouble(s));
    }
    else if (t.equals(DoubleType.s_doubleType))
    {
      try
      {
        // Double parsing also accepts forms such as "1e3" and surrounding whitespace.
        return new Double(s);
      }
      catch (java.lang.NumberFormatException nfe)
      {
        return new Double(Double.NaN);
      }
    }
    else if (t.equals(FloatType.s_floatType))
    {
      try
      {
        return new Float(s);
      }
      catch (java.lang.NumberFormatException nfe)
      {
        return new Float(Float.NaN);
      }
    }
    else if (t.equals(IntType.s_intType))
    {
      // new Integer needs plain integer text; "42" works, but "42.0" throws.
      return new Integer(s);
    }
    else if (t.equals(LongType.s_longType))
    {
      return new Long(s);
    }
    else if (t.equals(ShortType.s_shortType))
    {
      return new Short(s);
    }
    else if (t.equals(DecimalType.s_decimalType))
    {
      try
      {
        // Decimal text is parsed as a double first, so the decimal carries that double's binary
        // value.
        return new BigDecimal(Double.parseDouble(s));
      }
      catch (java.lang.NumberFormatException nfe)
      {
        return new BigDecimal(Double.NaN);
      }
    }
    return null;
  }

  public Object evaluate(Environment e, Function f,
                         IDebuggerInterceptor debugger, boolean needsID)
  {
    // A debugger, when present, is told of entry before evaluation; Debugger.leave reports the
    // result and returns it.
    if (null != debugger)
      debugger.enter(this, e, f);

    BindingEnvironment be = evaluateBindingEnvironment(f);

    // The target passed is the result of evaluateType on this instruction, not m_type directly.
    Object o = evaluateCoersion
      (e, m_operand, evaluateType(f), f, be, debugger);

    return Debugger.leave(debugger, this, e, f, o);

  }

  /**
   * Clones with a replacement operand and the same target type.
   */
  public Instruction cloneWithoutTypeInformation(Instruction i)
  {
    return new CoerceInstruction(i, m_type);
  }

  //
  // Retyping
  //

  public void replaceTypeVariables(Map s)
  {
    // The superclass substitutes inside the operand; the target type is rewritten with the same
    // map and cached again, so both stay equal.
    super.replaceTypeVariables(s);
    m_type = m_type.replaceType(s);
    setCachedType(m_type);
  }


  //
  // Typechecking
  //

  public Type
    typeCheck(TypeEnvironment te, BindingEnvironment be, LinkedList ns)
    throws TypeCheckException
  {
    // Only the default checks and the operand are type checked; the result is the target type
    // whatever the operand's type, and no pairing of operand and target is checked here.
    doDefaultTypeCheck(te, be, ns);
    m_operand.typeCheck(te,be,ns);
    return m_type;

  }


  //
  // Mutation
  //

  /**
   * Method    : Generate-Reduced-Form
   * Semantics : Used by the SystemF reduction rule
   */
  public void
    generateReducedForm(ReductionHelper h, Instruction[] vs, BindingEnvironment be)
  {
    // Reduction is left entirely to the superclass.
    super.generateReducedForm(h, vs, be);
  }


  //
  // Serialization
  //

  public void read(ReadObjectFileHelper h, BindingEnvironment be)
    throws Exception
  {
    // The superclass state is read first and then the target type, in the same order write stores
    // them; the type is cached again after reading.
    super.read(h, be);
    m_type = h.readType();
    setCachedType(m_type);

  }

  public void write(WriteObjectFileHelper h) throws IOException
  {
    // The target type is written after the superclass data, matching the order that read expects.
    super.write(h);
    h.writeType(m_type);
  }


  //
  // Properties
  //

  public void accumulateFunctionsCalled(Set functions)
  {
    // Defers entirely to the superclass.
    super.accumulateFunctionsCalled(functions);
  }
}
