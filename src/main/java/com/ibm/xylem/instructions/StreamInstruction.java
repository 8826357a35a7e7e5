package com.ibm.xylem.instructions;

import org.apache.bcel.generic.ArrayType;
import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.InstructionFactory;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.IMatchDestructable;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptUtils;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.CharArrayWriterStream;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.StringStream;
import com.ibm.xylem.interpreter.TagStream;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.CharType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TagType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 
 * <font color="#0000ff">
 * <code>(stream <i>elementType</i> <i>element-instruction</i>* )</code>
 * </font>
 * <p>
 * <b>Precondition:</b><br>
 * The type of each <code><i>element-instruction</i></code> must be <code><i>elementType</i></code>.
 * <p>
 * <b>Evaluation:</b><br>
 * All <code><i>element-instruction</i></code>s are evaluated, their results are appended and
 * this is the result value.
 * <p>
 */

public final class StreamInstruction extends Instruction
   implements IStreamOptimizationInstruction, IMatchDestructable {
   /*
    * Stores element type.
    */
   protected Type         m_elementType;

   /*
    * Stores elements comprising stream.
    */
   protected Instruction[]  m_elements;
   /**
    * Content of a stream of char literals, kept as a string. While it is set,
    * m_elements is null.
    */
   protected String m_string;

   public static final int s_runs = 2;

   /* stream type of char */
   private StreamType       s_charStreamType = CharType.s_charType.getStreamType();
   /** default implementation type of arrays of char */
   static final ArrayType   s_charArrayType =
      BCELCodeGenerationHelper.s_charArrayType;
   /**
    * Empty constructor for reading in the instruction.
    */
   public
   StreamInstruction () { }


   /**
    * construct new StreamInstruction
    *
    * @param elementType a <code>Type</code> value
    * @param elements an array of <code>Instruction</code>s
    */
   public
   StreamInstruction (Type elementType, Instruction[] elements) {
      // Only this constructor rejects a stream element type. The List constructor takes the type
      // as given.
      if(elementType instanceof StreamType) {
         throw new XylemError("ERR_SYSTEM", "can't stream a stream type");  //$NON-NLS-1$
      }
      m_elementType = elementType;
      setElements(elements);
      // Collapses an all-char-literal array into string form. An empty array with char element
      // type becomes the empty string, with m_elements null.
      getStringContent();
   }


   /**
    * construct new StreamInstruction
    *
    * @param elementType a <code>Type</code> value
    * @param elementList a <code>List</code> value
    */
   public
   StreamInstruction (Type elementType, List elementList) {
      m_elementType = elementType;
      // The array is sized exactly, so toArray fills this same array in place rather than
      // returning a new one.
      setElements(new Instruction[elementList.size()]);
      elementList.toArray(m_elements);
      getStringContent();
   }



   /**
    * construct new Stream Instruction with one element
    *
    * @param elementType a <code>Type</code> value
    * @param element an <code>Instruction</code> value
    */
   public
   StreamInstruction (Type elementType, Instruction element) {
      this(elementType, new Instruction[] { element });
   }

   /**
    * construct new Empty StreamInstruction
    *
    * @param elementType a <code>Type</code> value
    */
   public
   StreamInstruction (Type elementType) {
      this(elementType, new Instruction[0]);
   }



   /**
    * Construct StringStream from java.lang.String
    *
    * @param string a <code>String</code> value
    */
   public
   StreamInstruction (String string) {
      // String form is signalled only by m_string being non-null. A null here would leave both
      // fields null and match neither form.
      if (string == null) throw new IllegalArgumentException();
      m_string = string;
      m_elementType = CharType.s_charType;
   }

   /**
    * get the children instructions of stream instruction
    *
    * @return an array of <code>Instruction</code>s
    */
   public Instruction[]
   getElements() {
      return m_elements;
   }
   
   public Type
   getElementType() {
      return m_elementType;
   }
   
   /**
    * whether the stream is stored as a string
    *
    * @return true iff the stream is stored as a string
    */
   public boolean
   isStoredAsString() {
      return m_elements == null;
   }

   /**
    * whether the stream is a string
    *
    * @return true iff the stream is stored as a string
    */
   public boolean
   isString() {
      // May switch the instruction from element form to string form. Code that needs m_elements
      // afterwards has to call convertStringToArray again.
      getStringContent(); //will convert it if it's a string
      return m_elements == null;
   }
   
   public void
   setElementType(Type elementType) {
      m_elementType = elementType;
   }


   /**
    * accumulateFunctionsCalled
    *
    * @param functions a <code>Set</code> value
    */
   public void
   accumulateFunctionsCalled(Set functions) {
      // String form has no children, so there are no calls or bindings to collect.
      if (m_string != null) return;
      super.accumulateFunctionsCalled(functions);
   }


   /**
    * accumulateFreeBindings
    *
    * @param freeBindings a <code>Set</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    */
   public void
   accumulateFreeBindings(Set freeBindings,
                          BindingEnvironment bindingEnvironment) {
      if (m_string != null) return;
      super.accumulateFreeBindings(freeBindings, bindingEnvironment);
   }


   /**
    * accumulateNonLiteralFreeBindings
    *
    * @param freeBindings a <code>Set</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    */
   public void
   accumulateNonLiteralFreeBindings(Set freeBindings,
                                    BindingEnvironment bindingEnvironment) {
      if (m_string != null) return;
      super.accumulateNonLiteralFreeBindings(freeBindings, bindingEnvironment);
   }


   /**
    * typeCheck
    *
    * @param typeEnvironment a <code>TypeEnvironment</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @param errors a <code>LinkedList</code> value
    * @return a <code>Type</code> value
    * @exception TypeCheckException
    */
   public Type
   typeCheck(TypeEnvironment typeEnvironment,
             BindingEnvironment bindingEnvironment, LinkedList errors)
      throws TypeCheckException {
      super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errors);

      // try to unify each element

      if (m_elements != null) {
         // Element types are unified only while this stream's element type is still an unresolved
         // variable. Once it is fixed, children are type-checked but not unified here.
         Type myEltType = m_elementType.resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
         boolean bPropagateElementType = (myEltType instanceof TypeVariable);
         for (int i = 0; i < m_elements.length; i++) {
            Type elementType =
            m_elements[i].typeCheck(typeEnvironment, bindingEnvironment, errors);

            if (bPropagateElementType) {
               elementType = elementType.resolveTypeAsMuchAsPossible(typeEnvironment, new HashSet());
               if (!(elementType instanceof TypeVariable)) {
                  // A child that is a stream is spliced in by codegen, so its element type, not
                  // the stream type, is unified.
                  if (elementType instanceof StreamType) {
                     typeEnvironment.unify(myEltType, ((StreamType) elementType).getElementType(), this);
                  } else {
                     typeEnvironment.unify(myEltType, elementType, this);
                  }
               }
            }
         }
      }

      // return stream type based on element type
      return
         setCachedType(m_elementType.getStreamType());
   }


   /**
    * getType
    *
    * @param typeEnvironment a <code>TypeEnvironment</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @return a <code>Type</code> value
    */
   public Type
   getType(TypeEnvironment typeEnvironment,
           BindingEnvironment bindingEnvironment) {
      // The result comes from the element type alone and does not look at children.
      return m_elementType.getStreamType();
   }


   /**
    * get child instruction count
    *
    * @return an <code>int</code> value
    */
   public int
   getChildInstructionCount() {
      // In string form each char counts as one child.
      return (m_elements == null) ? m_string.length() : m_elements.length;
   }


   /**
    * getChildInstruction
    *
    * @param i an <code>int</code> value
    * @return an <code>Instruction</code> value
    */
   public Instruction
   getChildInstruction(int i) {
      if (m_elements == null){
         // Each call builds a new literal, so changes to the returned instruction do not reach
         // m_string.
         return LiteralInstruction.charLiteral(m_string.charAt(i));
      }
      return m_elements[i];
   }


   /**
    * setChildInstruction
    *
    * @param i an <code>int</code> value
    * @param instruction an <code>Instruction</code> value
    */
   public void
   setChildInstruction(int i, Instruction instruction) {
      // Writing a child forces array form first.
      if (m_elements == null) convertStringToArray();
      m_elements[i] = instruction;
   }


   /**
    * get type parameter of stream instruction
    *
    * @return an <code>int</code> value
    */
   public int
   getTypeParameterCount() {
      return 1;
   }


   /**
    * getTypeParameter
    *
    * @param i an <code>int</code> value
    * @return a <code>Type</code> value
    */
   public Type
   getTypeParameter(int i) {
      // Only index 0 exists. Other indexes give null here and are ignored by setTypeParameter.
      return i == 0 ? m_elementType : null;
   }


   /**
    * setTypeParameter
    *
    * @param i an <code>int</code> value
    * @param type a <code>Type</code> value
    */
   public void
   setTypeParameter(int i, Type type) {
      if (i == 0) {
         m_elementType = type;
      }
   }

   /**
    * Create children elements array based on string.
    */
   protected void convertStringToArray() {
      // Each char becomes a fresh literal, type-checked on its own. Failures are only printed, so
      // conversion always completes.
      if (m_elements == null) {
         m_elements = new Instruction[m_string.length()];
         for (int i = 0; i < m_string.length(); i++) {
            LiteralInstruction ins = LiteralInstruction.charLiteral(m_string.charAt(i));
            try{
                ins.typeCheck(null, m_bindingEnvironment, new LinkedList());
            } catch (TypeCheckException e){
                e.printStackTrace();
            }
            m_elements[i] = ins;
         }
         // Clearing m_string keeps exactly one of the two forms set.
         m_string = null;
      }
   }

   /**
    * cloneWithoutTypeInformation
    *
    * @return an <code>Instruction</code> value
    */
   public Instruction
   cloneWithoutTypeInformation() {
      if (m_string != null) {
         return new StreamInstruction(m_string);
      }
      Instruction[] ins = new Instruction[m_elements.length];
      for (int i = 0; i < m_elements.length; i++) {
         ins[i] = m_elements[i].cloneWithoutTypeInformation();
      }
      return new StreamInstruction(m_elementType, ins);
   }


   /**
    * cloneShallow
    *
    * @return an <code>Instruction</code> value
    */
   public Instruction
   cloneShallow() {
      if (m_string != null) {
         return new StreamInstruction(m_string);
      }
      // The array is copied, but the element instructions are shared with the original.
      Instruction[] ins = m_elements.clone();
      return new StreamInstruction(m_elementType, ins);
   }

   public String generateEscapedStringValue() {
      return LiteralInstruction.escape(getStringContent());
   }

   /**
    * Make the stream into a constant.
    */
   protected String makeConstant(DataFlowCodeGenerationHelper cgh, CodeGenerationTracker tracker) {
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      Instruction[] elements = m_elements;
      int length = elements.length;
      
      // are all elements literals
      boolean areAllLiterals = true;
      for(int i = 0; i < length; i++)
         if(!(elements[0 + i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            break;
         }

      if (areAllLiterals && elementType.equals(CharType.s_charType)){
         // getStringContent switches this instruction to string form. Only the local copy of the
         // array is read after this point.
         return cgh.generateConstant(tracker.resolveType(this).getImplementationName(cgh), cgh.generateStringConstant(getStringContent()));
      }
         
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < length; i++) {
         if (i != 0) {
            sb.append(", ");
         }
         sb.append(tracker.generateConventionally(elements[0 + i], cgh));
      }
      // Non-C++ targets get a Java array initializer. C++ supports only empty constant streams,
      // and any other length throws.
      if (!cgh.isTargetCPP()) {
         return cgh.generateConstant(tracker.resolveType(this).getImplementationName(cgh), "new " + elementType.getImplementationName(cgh) + "[] { " + sb + " }");
      }
      if (length != 0) {
         throw new XylemError("ERR_SYSTEM", "Alex, please add c++ codegen for non-empty constant streams.");
      }
      return cgh.generateConstant(tracker.resolveType(this).getImplementationName(cgh), "NEW_ARRAY(" + elementType.getImplementationName(cgh) + ", 0);");
   }

   /**
    * Make the stream into a constant.
    */
   protected void makeConstant(BCELCodeGenerationHelper cgh, 
                               CodeGenerationTracker tracker,
                               InstructionListBuilder builder) {
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      Instruction[] elements = m_elements;
      int length = elements.length;
      
      // are all elements literals
      boolean areAllLiterals = true;
      for(int i = 0; i < length; i++)
         if(!(elements[0 + i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            break;
         }

      // char streams of literals are expected to be stored as strings already
      if (areAllLiterals && elementType.equals(CharType.s_charType)){
         throw new XylemError("ERR_SYSTEM", "Should not reach here");
      }

      insertStreamConstant(elements, elementType, cgh, tracker, builder);
   }

   /**
    * Make a range of the elements into a constant.
    */
   protected DataFlowCodeGenerationHelper.ConstantEntry makeConstant3(Instruction[] elements,
                                      int startIndex, int length,
                                      DataFlowCodeGenerationHelper cgh, 
                                      CodeGenerationTracker tracker) {
      m_elementType.resolveType(tracker.m_typeEnvironment);
      String[] elementNames = new String[length];
      Type firstElementType = null;
      for (int i=0;i<length;i++) {
         Instruction element = elements[startIndex + i];
         elementNames[i] = tracker.generateConventionally(element, cgh);
         // Each pass overwrites the value. It ends as the type of the element at startIndex +
         // length - 1, and stays null when length is 0.
         firstElementType =
            element.getType(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);
      }

      return cgh.addConstantElements(elementNames, firstElementType);
   }



   /**
    * charStreamLiteral returns a StreamInstruction holding the passed
    * string
    *
    * @param string a <code>String</code> value
    * @return a <code>StreamInstruction</code> value
    */
   public static StreamInstruction
   charStreamLiteral(String string) {
      return new StreamInstruction(string);
   }


   /**
    * isStatic
    *
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @return a <code>boolean</code> value
    */
   public boolean
   isStatic(BindingEnvironment bindingEnvironment) {
      // String form and an empty array both count as static.
      if (m_elements == null) {
         return true;
      }
      for (int i = 0; i < m_elements.length; i++) {
         if (!(m_elements[i] instanceof LiteralInstruction)) {
            return false;
         }
      }
      return true;
   }

   /**
    * Insert char stream constant.
    */
   public static final void insertCharStreamConstant(String string,
                                               BCELCodeGenerationHelper cgh,
                                               InstructionListBuilder builder) {
      // The prefix keeps char-array keys apart from the type-prefixed keys of other stream
      // constants. Equal strings share one constant.
      String key = "char[]/"+string;
      // When an existing constant for the key was emitted, nothing further is generated.
      if (cgh.insertConstant(key, s_charArrayType, builder)){
         return;
      }
      InstructionListBuilder clinit = cgh.startConstantGeneration();
      int count = string.length();
      // A chunk of 21000 chars encodes to at most 63000 bytes in modified UTF-8, at 3 bytes per
      // char. That is below the 65535-byte class-file limit on one string constant.
      if (count < 21000) {
         clinit.appendConstant(string);
         clinit.append(clinit.getClassGenerationHelper().m_if.createInvoke("java.lang.String",
                                                                           "toCharArray",
                                                                           s_charArrayType,
                                                                           BasicType.NO_ARGS,
                                                                           (short) 182)); // invokevirtual
      }
      else {
         // long strings are built in chunks
         clinit.appendNewAndInvokeConstructor(StringBuffer.class.getName());
         // Chunks are [i, i+21000). For 50000 chars they are [0, 21000), [21000, 42000) and
         // [42000, 50000).
         for (int i = 0; i < count;) {
            int nextCount = Math.min(count, i + 21000);
            clinit.appendConstant(string.substring(i, nextCount));
            clinit.appendInvokeMethod("java.lang.StringBuffer", "append", BasicType.STRINGBUFFER, BasicType.STRING);
            i = nextCount;
         }
         // toString is invoked through Object, and virtual dispatch reaches the StringBuffer
         // implementation.
         clinit.append(clinit.getClassGenerationHelper()
                       .m_if.createInvoke("java.lang.Object", "toString", 
                                          BasicType.STRING, 
                                          BasicType.NO_ARGS, 
                                          (short) 182)); // invokevirtual

         clinit.append(clinit.getClassGenerationHelper().m_if.createInvoke("java.lang.String",
                                                                           "toCharArray",
                                                                           s_charArrayType,
                                                                           BasicType.NO_ARGS,
                                                                           (short) 182)); // invokevirtual
      }

      cgh.finishConstantGeneration(key, s_charArrayType, builder);
   }

   /**
    * Insert regular stream constant.
    */
   public static final void insertStreamConstant(Instruction[] elements,
                                                 Type elementType,
                                                 BCELCodeGenerationHelper cgh,
                                                 CodeGenerationTracker tracker,
                                                 InstructionListBuilder builder) {
      insertStreamConstant(elements, elementType, cgh, tracker, builder, 0, elements.length);
   }

   /**
    * Insert regular stream constant.
    */
   public static final void insertStreamConstant(Instruction[] elements,
                                                 Type elementType,
                                                 BCELCodeGenerationHelper cgh,
                                                 CodeGenerationTracker tracker,
                                                 InstructionListBuilder builder,
                                                 int startIndex, int length) {
      // Precondition: every element in the range is a literal holding a Character. Other values
      // fail the casts.
      if (elementType.equals(CharType.s_charType)) {
         StringBuffer string = new StringBuffer();
         for (int i=0;i<length;i++){
            char c = ((Character)((LiteralInstruction)elements[startIndex + i]).getValue()).charValue();
            string.append(c);
         }
         insertCharStreamConstant(string.toString(), cgh, builder);
         return;
      }
      StringBuffer sb = new StringBuffer();
      sb.append(elementType.prettyPrint());
      for (int i=0;i<length;i++){
         sb.append("\n");
         sb.append(elements[startIndex + i].toString());
      }
      // The key is the element type's printed form followed by each element on its own line, so
      // streams with equal content share one constant.
      String key = sb.toString();
      org.apache.bcel.generic.Type implType = elementType.getImplementationType(cgh); 
      ArrayType type = new ArrayType(implType, 1);

      if (cgh.insertConstant(key, type, builder)){
         return;
      }
      InstructionListBuilder clinit = cgh.startConstantGeneration();
      //array
      clinit.appendNewArray(implType, length);
      //all items in the array
      for (int i=0;i<length;i++){
         // xastore needs arrayref, index and value on the stack. The DUP keeps the array reference
         // for the next store and as the final result.
         clinit.appendDUP();
         clinit.appendConstant(i);
         elements[startIndex + i].generateCode(cgh, tracker, null, null,
                                 clinit);

         clinit.append(InstructionFactory.createArrayStore(implType));
      }

      cgh.finishConstantGeneration(key, type, builder);
   }

   /**
    * generateCode
    *
    * @param cgh a <code>BCELCodeGenerationHelper</code> value
    * @param tracker a <code>CodeGenerationTracker</code> value
    * @param targetLabel a <code>String</code> value
    * @param target an <code>InstructionHandle</code> value
    * @param builder a <code>InstructionListBuilder</code> value
    */
   public void
   generateCode(BCELCodeGenerationHelper cgh,
                CodeGenerationTracker tracker, String targetLabel,
                InstructionHandle target, InstructionListBuilder builder) {

      // special case for String
      if (isString()) {
         insertCharStreamConstant(m_string, cgh, builder);
         return;
      }
      // we can see if the stream can be made a constant
      TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
      // isString() above may have left nothing to convert. Codegen below indexes m_elements, so
      // the array form must exist here.
      convertStringToArray();
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      StreamType streamType =
         (StreamType)tracker.resolveType(this);

      
      // check to see if all elements are literals or of the same type
      boolean areAllLiterals = true;
      int elementCount = m_elements.length;
      int[] constantCount = new int[elementCount];
      int[] matchingTypeLengths = new int[elementCount];
      int constantIndex = 0;
      // number of elements whose resolved type equals the element type
      int matchingTypes = 0;
      int matchingTypeIndex = 0;
      
      // constantCount[k] counts the literals in the run that starts at k, where k is 0 or the
      // index just after a non-literal, so only run starts hold a nonzero count. Example: [L, L,
      // X, L, L, L] gives constantCount[0] = 2 and constantCount[3] = 3. matchingTypeLengths works
      // the same way for runs of elements whose resolved type equals the element type.
      for(int i = 0; i < elementCount; i++) {
         if(!(m_elements[i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            constantIndex = i + 1;
         } else {
            constantCount[constantIndex]++;
         }
         if (elementType.equals(tracker.resolveType(m_elements[i]))){
            matchingTypes++;
            matchingTypeLengths[matchingTypeIndex]++;
         }
         else{
            matchingTypeIndex = i + 1;
         }
      }
      
      if(areAllLiterals) {
        makeConstant(cgh, tracker, builder);
        return;
      }
      
      // With fewer than 5 elements, all of the element type, a plain array of exact length is
      // built directly and no growable stream is created.
      if (matchingTypes == elementCount && matchingTypes < 5) {
         // all the same - bring them together at once.
         builder.appendNewArray(elementType.getImplementationType(cgh), m_elements.length);
         for(int i = 0; i < m_elements.length; i++) {
            Instruction ins = m_elements[i];
            Type elType = ins.getType(typeEnvironment, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);
            builder.appendDUP();
            builder.appendConstant(i);
            tracker.generateConventionally(ins, cgh, null, builder);
            builder.append(InstructionFactory.createArrayStore(elementType.getImplementationType(cgh)));
         }
      
      
      } else {
         // create the new stream
         int[] slots = StreamType.generateCreateStream(builder, 
                                                       matchingTypes == elementCount? matchingTypes : elementCount*32,
                                                       streamType, cgh, tracker);

         for(int i = 0; i < elementCount;) {
            Instruction ins = m_elements[i];
            Type insType = ins.getType(typeEnvironment, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

            if (insType.equals(elementType)){
               // Only runs of more than two literals become a shared constant array that is added
               // in bulk. Shorter runs and single elements are added one at a time. Mid-run
               // indexes have a count of 0, so they never take this branch.
               if(constantCount[i] > 2) { 
                  if(constantCount[i] > 0) {  
                     StreamInstruction.insertStreamConstant(m_elements, elementType, cgh, tracker, builder, i, constantCount[i]);
                     StreamType.generateAddMultipleElementsToStream(cgh, slots, builder, elementType.getStreamType(), tracker, -1, constantCount[i]);
                  }
                  // continue bypasses the i++ at the bottom, so the whole run is stepped over
                  // here.
                  i+=constantCount[i];
                  continue; //skip the run of literals
               }
               else{
                  // make room for only 1 insertion
                  StreamType.generateGrowIfNeeded(cgh, slots, builder, streamType,  1);
                  StreamType.generateStartAddElementToStream(cgh, slots, builder, streamType, tracker);

                  tracker.generateConventionally(m_elements[i], cgh, null, builder);
                  StreamType.generateFinishAddElementToStream(cgh, slots, builder, streamType, tracker);
               }
            }
            else if (insType instanceof StreamType && ((StreamType)insType).getElementType().equals(elementType)){
               // An element that is itself a stream of the same element type is spliced in whole.
               tracker.generateAddToStream(m_elements[i], slots, builder, streamType, cgh, null);
            }
            else{
               throw new XylemError("ERR_SYSTEM", "type error StreamType=" + insType + " eltType=" + elementType + " at " + this);
            }

            i++;
         }         
         // Runs once, after every element has been appended.
         StreamType.generateCompactStream(slots, builder, streamType, cgh, tracker);
      }
   }

   /**
    * generateCodeBasedOnDataFlow
    *
    * @param cgh a <code>DataFlowCodeGenerationHelper</code> value
    * @param tracker a <code>CodeGenerationTracker</code> value
    * @param targetName a <code>String</code> value
    * @param appendReturn a <code>boolean</code> value
    * @return the name of the generated value
    */
   public String
   generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper cgh,
                               CodeGenerationTracker tracker, String targetName,
                               boolean appendReturn) {

      // special case for String
      if (isString()) {
         return cgh.generateConstant(tracker.resolveType(this).getImplementationName(cgh), cgh.generateStringConstant(m_string));
      }
      // we can see if the stream can be made a constant
      TypeEnvironment typeEnvironment = tracker.m_typeEnvironment;
      convertStringToArray();
      String oldTargetName = cgh.generateNewLocalVariableName(targetName);
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      StreamType streamType =
         (StreamType)tracker.resolveType(this);

      
      // check to see if all elements are literals or of the same type
      boolean areAllLiterals = true;
      int elementCount = m_elements.length;
      int[] constantCount = new int[elementCount];
      int[] matchingTypeLengths = new int[elementCount];
      int constantIndex = 0;
      // number of elements whose resolved type equals the element type
      int matchingTypes = 0;

      
      int matchingTypeIndex = 0;
      
      for(int i = 0; i < elementCount; i++) {
         if(!(m_elements[i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            constantIndex = i + 1;
         } else {
            constantCount[constantIndex]++;
         }
         Type possibleType = tracker.resolveType(m_elements[i]);
         if (elementType.equals(possibleType)){
            matchingTypes++;
            matchingTypeLengths[matchingTypeIndex]++;
         }
         else{
            matchingTypeIndex = i + 1;
         }
      }
      
      if(areAllLiterals) {
        return makeConstant(cgh, tracker);
      }
      
      
      if (matchingTypes == elementCount && matchingTypes < 5 ) {
         // all the same - bring them together at once.
         String elementTypeName = elementType.getImplementationName(cgh);
         // An array element type needs the outer dimension first, e.g. char[] with 3 elements
         // gives "new char[3][]".
         if (elementTypeName.endsWith("[]"))
         {
            cgh.appendAssignment(oldTargetName,
                    getType(typeEnvironment, tracker.m_bindingEnvironment),
                    "new " + elementTypeName.substring(0, elementTypeName.length() - 2) + "[" + m_elements.length + "][]", tracker);
         }
         else {
            if (cgh.isTargetCPP()) {
               cgh.appendAssignment(oldTargetName, getType(typeEnvironment, tracker.m_bindingEnvironment), 
                     "NEW_ARRAY(" + elementTypeName + ", " + m_elements.length + ")", tracker);
            }
            else {
               cgh.appendAssignment(oldTargetName, getType(typeEnvironment, tracker.m_bindingEnvironment), 
                     "new " + elementTypeName + "[" + m_elements.length + "]", tracker);
            }
         }
         for(int i = 0; i < m_elements.length; i++) {
            Instruction ins = m_elements[i];
            Type elType = ins.getType(typeEnvironment, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);
            String result = tracker.generateConventionally(ins, cgh);
            cgh.append(oldTargetName + "[" + i + "] = " + result + ";\n");
         }
      } else {
         // create the new stream
         StreamType.generateCreateStream(oldTargetName,
                 matchingTypes == elementCount? matchingTypes : elementCount*32,
                 streamType, cgh);
                        
         // length of the literal run skipped just before
         int skipped = 0;
         for(int i = 0; i < elementCount;) {
            Instruction ins = m_elements[i];
            Type insType = ins.getType(typeEnvironment, tracker.m_bindingEnvironment).resolveType(tracker.m_typeEnvironment);

            if (insType.equals(elementType)){
               if(constantCount[i] > 2) { 
                  DataFlowCodeGenerationHelper.ConstantEntry ce = makeConstant3(m_elements, i, constantCount[i], cgh, tracker);
            
                  StreamType.generateAddMultipleElementsToStream(cgh, oldTargetName,
                        streamType, cgh.isTargetJava() ? cgh.getClassName() + "." + ce.m_identifier : ce.m_identifier, Integer.toString(constantCount[i]), -1);
                  skipped = constantCount[i];
                  i+=constantCount[i];
                  continue; //skip the run of literals
               }               
               else{
                  // The batch covers the matching-type run that contains i. When a literal run of
                  // length skipped was just consumed, that run began skipped slots earlier, so
                  // both the index and the length are shifted back. Example: [L, L, L, X, Y] all
                  // of the element type gives matchingTypeLengths[0] = 5; after the constant at 0,
                  // skipped = 3 and i = 3, so the batch is 5 - 3 = 2 (X, Y).
                  String[] insResults = new String[matchingTypeLengths[i-skipped]-skipped];
                  for (int j=0;j<insResults.length;j++){
                     // A matching run that starts with a non-literal takes in any later literal
                     // run as well. For [X, L, L, L, Y] all five elements form one batch at i = 0
                     // and no constant is made.
                     insResults[j] = tracker.generateConventionally(m_elements[i+j], cgh);
                  }
                  StreamType.generateAddElementToStream(
                     cgh, oldTargetName, streamType, insResults, matchingTypes == elementCount);

                  // The loop's own i++ finishes the step past the batch, so only length - 1 is
                  // added here.
                  i+=(insResults.length - 1);
                  skipped = 0;
               }
            }
            else if (insType instanceof StreamType && ((StreamType)insType).getElementType().equals(elementType)) {
               tracker.generateAddToStream(m_elements[i], oldTargetName, streamType, cgh, false);
               skipped = 0;
            }
            else {
               throw new XylemError("ERR_SYSTEM", "type error StreamType=" + insType + " eltType=" + elementType + " at " + this);
            }

            i++;
         }         
         StreamType.generateCompactStream(oldTargetName, streamType, cgh);
      }
      return oldTargetName;
   }
   
      
   
   /**
    * generateCode with stream optimizations
    *
    * @param cgh a <code>BCELCodeGenerationHelper</code> value
    * @param tracker a <code>CodeGenerationTracker</code> value
    */
   public void
   generateCodeWithStreamOptimization(BCELCodeGenerationHelper cgh, InstructionListBuilder il, int[] slots,
                                      CodeGenerationTracker tracker, InstructionHandle h) {
      // special case for String
      if (isString()) {
         // An empty string appends nothing and emits no constant.
         int length = m_string.length();
         if (0 < length) {
            insertCharStreamConstant(m_string, cgh, il);
            // Appends into the caller's stream in slots instead of creating a new one.
            StreamType.generateAddMultipleElementsToStream(
               cgh, slots, il, s_charStreamType, tracker, -1, -1, -1, length);
         }
         
         return;
      }
      convertStringToArray();
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      StreamType streamType =
               (StreamType)tracker.resolveType(this);
      
      // check to see if all elements are literals or of the same type
      boolean areAllLiterals = true;
      int elementCount = m_elements.length;
      int[] constantCount = new int[elementCount];
      int[] matchingTypeLengths = new int[elementCount];
      int constantIndex = 0;
      int matchingTypes = 0;
      int matchingTypeIndex = 0;
      
      for(int i = 0; i < elementCount; i++) {
         if(!(m_elements[i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            constantIndex = i + 1;
         } else {
            constantCount[constantIndex]++;
         }
         if (tracker.resolveType(m_elements[i]).equals(elementType)){
            matchingTypes++;
            matchingTypeLengths[matchingTypeIndex]++;
         }
         else{
            matchingTypeIndex = i + 1;
         }
      }

      for(int i = 0; i < elementCount; i++) {
         Instruction ins = m_elements[i];
         Type insType = tracker.resolveType(ins);
         if (insType == null) {
            throw new RuntimeException();
         }
      
         if (insType.equals(elementType)){
            if(constantCount[i] > 2) { 
               if(constantCount[i] > 0) {  
                  StreamInstruction.insertStreamConstant(m_elements, elementType, cgh, tracker, il, i, constantCount[i]);
                  StreamType.generateAddMultipleElementsToStream(cgh, slots, il, elementType.getStreamType(), tracker, -1, -1, -1, constantCount[i]);
               }
               // skip the run of literals
               i+=constantCount[i] - 1;
            }
            else{
               // make room for only 1 insertion
               StreamType.generateGrowIfNeeded(cgh, slots, il, streamType, 1);
               StreamType.generateStartAddElementToStream(cgh, slots, il, streamType, tracker);
               
               tracker.generateConventionally(m_elements[i], cgh, null, il);
               StreamType.generateFinishAddElementToStream(cgh, slots, il, streamType, tracker);
            }
         }
         else if (insType instanceof StreamType && ((StreamType)insType).getElementType().equals(elementType)){
            // The handle h is passed only with the last element.
            tracker.generateAddToStream(m_elements[i], slots, il, streamType, cgh, i == m_elements.length-1? h : null);
         }
         else{
            throw new XylemError("ERR_SYSTEM", "codegen type error at " + ins + " in " + this);
         }
      }

   }
   
   /**
    * generateCode with stream optimizations.  This version is only called when data flow
    * analysis has been done
    *
    * @param cgh a <code>DataFlowCodeGenerationHelper</code> value
    * @param tracker a <code>CodeGenerationTracker</code> value
    */
   public void
   generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper cgh, 
                    String target, CodeGenerationTracker tracker, boolean appendReturn) {

      // nothing to add for an empty stream
      if(0 == CodeGenerationOptUtils.getStreamLength(this, tracker.m_bindingEnvironment)) {
         // A stream of length 0 adds nothing to the target.
         return;
      }
                
      convertStringToArray();
      Type elementType =  m_elementType.resolveType(tracker.m_typeEnvironment);
      StreamType streamType =
         (StreamType)tracker.resolveType(this);
      
      // check to see if all elements are literals or of the same type
      boolean areAllLiterals = true;
      int elementCount = m_elements.length;
      int[] constantCount = new int[elementCount];
      int[] matchingTypeLengths = new int[elementCount];
      int constantIndex = 0;
      int matchingTypes = 0;
      int matchingTypeIndex = 0;
      
      for(int i = 0; i < elementCount; i++) {
         if(!(m_elements[i] instanceof LiteralInstruction)) {
            areAllLiterals = false;
            constantIndex = i + 1;
         } else {
            constantCount[constantIndex]++;
         }
         if (tracker.resolveType(m_elements[i]).equals(elementType)){
            matchingTypes++;
            matchingTypeLengths[matchingTypeIndex]++;
         }
         else{
            matchingTypeIndex = i + 1;
         }
      }

      // length of the literal run skipped just before
      int skipped = 0;
      for(int i = 0; i < elementCount; i++) {
         Instruction ins = m_elements[i];
         Type insType = tracker.resolveType(ins);
         if (insType == null) {
            throw new RuntimeException();
         }
      
         if (insType.equals(elementType)){
            if(constantCount[i] > 2) { 
               DataFlowCodeGenerationHelper.ConstantEntry ce = makeConstant3(m_elements, i, constantCount[i], cgh, tracker);

               StreamType.generateAddMultipleElementsToStream(
                  cgh, target, streamType, cgh.isTargetJava() ? cgh.getClassName() + "." + ce.m_identifier : ce.m_identifier, Integer.toString(constantCount[i]), -1);
               // skip the run of literals
               i+=(skipped = constantCount[i]) - 1;
            }
            else{
               // Same batch rule as in generateCodeBasedOnDataFlow. matchingTypeLengths is indexed
               // at the run start, which lies skipped slots before i when a literal run was just
               // consumed.
               String insResults[] = new String[matchingTypeLengths[i-skipped]-skipped];
               for (int j=0;j<insResults.length;j++){
                  insResults[j] = tracker.generateConventionally(m_elements[i+j], cgh);
               }
               StreamType.generateAddElementToStream(cgh, target, streamType,
                        insResults, false);
               i+=(insResults.length - 1);
               skipped = 0;
            }
         }
         else if (insType instanceof StreamType && ((StreamType)insType).getElementType().equals(elementType)){
            // appendReturn applies only to the last element.
            tracker.generateAddToStream(m_elements[i], target, streamType, cgh, appendReturn && i == m_elements.length-1);
            skipped = 0;
         }
         else{
            throw new XylemError("ERR_SYSTEM", "codegen type error at " + ins + " in " + this);
         }
      }
      

   }

   /**
    * generateReducedForm
    *
    * @param helper a <code>ReductionHelper</code> value
    * @param returnInstruction an <code>Instruction</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    */
   public void
   generateReducedForm(ReductionHelper helper, Instruction[] returnInstruction,
                       BindingEnvironment bindingEnvironment) {
      if (m_elements != null) {
         // elements are reduced in place
         int len1 = m_elements.length;
         // Children are reduced in place in the same array.
         Instruction elements[] = m_elements;
         for(int i = 0; i < len1;i++) {
            elements[i] = helper.reduceToBasicInstruction(returnInstruction, m_elements[i], bindingEnvironment);
         }
         m_elements = elements;
      }

      returnInstruction[0] = this;
      // The binding environment is dropped once reduction is done.
      m_bindingEnvironment = null;
   }

   /**
    * supportsCodeGenerationOptimizationInternal
    *
    * @param option a <code>CodeGenerationOptimizationStyle</code> value
    * @param typeEnvironment a <code>TypeEnvironment</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @return a <code>boolean</code> value
    */
   protected boolean
   supportsCodeGenerationOptimizationInternal
   (CodeGenerationOptimizationStyle option,
    TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
      if (option instanceof StreamOptimizationStyle) {
         return true;
      }
      return super.supportsCodeGenerationOptimizationInternal(option, typeEnvironment,
                                                              bindingEnvironment);
   }

   /**
    * toString
    *
    * @param prettyPrinter a <code>PrettyPrinter</code> value
    * @param indentLevel an <code>int</code> value
    */
   public void
   toString(PrettyPrinter prettyPrinter, int indentLevel) {
      if (isString())
      {
         prettyPrinter.printToken("\"" + LiteralInstruction.escape(m_string) + "\"", indentLevel);
         return;
      }
      prettyPrinter.newline();
      prettyPrinter.printFormOpen("stream", indentLevel);

      prettyPrinter.printToken(getElementType().prettyPrint(), indentLevel+1);
      for(int i = 0; i < m_elements.length; i++) {
         m_elements[i].toString(prettyPrinter, indentLevel+1);
      }
      prettyPrinter.print(")");
   }

   /*
    * Return the literal String value of this stream, if possible.
    * Otherwise return null.  This method can be used to easily obtain
    * the string value of something like:
    *    (stream char "a" "b" "c")
    */
   public String
   getStringContent()
   {
      if (m_string != null) return m_string;

      // A non-static stream or a non-char element type cannot be a string. isStatic ignores its
      // argument in the shown code, so null is accepted.
      if (!isStatic(null) || !getElementType().equals(CharType.s_charType)) return null;

      StringBuffer sb = new StringBuffer();

      // Any element that is not a Character literal returns null and leaves the instruction
      // unchanged.
      for (int i = 0; i < m_elements.length; i++)
         if (  (m_elements[i] instanceof LiteralInstruction) &&
             ( ((LiteralInstruction) m_elements[i]).getValue()  instanceof Character))
            sb.append( ((Character) ((LiteralInstruction) m_elements[i]).getValue()).charValue() );
         else
            return null;
      //now convert the instruction to string
      m_string = sb.toString();
      // Side effect: a char stream made only of char literals switches to string form here and its
      // element array is dropped. Any caller that calls isString() or getStringContent() can
      // therefore find m_elements null afterwards.
      m_elements = null;
      return m_string;
   }




   /**
    * evaluate
    *
    * @param environment a <code>Environment</code> value
    * @param function a <code>Function</code> value
    * @param debugger a <code>IDebuggerInterceptor</code> value
    * @param debuggerIsSuspended a <code>boolean</code> value
    * @return an <code>Object</code> value
    */
   public Object
   evaluate(Environment environment, Function function,
            IDebuggerInterceptor debugger, boolean debuggerIsSuspended) {

      if (null != debugger) {
         debugger.enter(this, environment, function);
      }

      // String form evaluates straight to a StringStream without visiting children.
      if(m_elements == null){
         return Debugger.leave(debugger, this, environment, function, new StringStream(m_string));
      }

      IAppendableStream stream;
      // The container depends on the element type: a char writer, a tag stream, or a general list.
      if (m_elementType.equals(CharType.s_charType)) {
          stream = new CharArrayWriterStream();
      } else if (m_elementType instanceof TagType) {
          stream = new TagStream();
      } else {
          stream = new ListStream();
      }
      for(int i = 0; i < m_elements.length; i++)
      {
         // Each child appends itself, so stream-valued children are spliced rather than nested.
         m_elements[i].evaluate(stream, environment, function, debugger);
      }
      return Debugger.leave(debugger, this, environment, function, stream);
   }

   /**
    * evaluate into stream
    */
   public void
   evaluate(IAppendableStream stream, Environment environment, Function function,
            IDebuggerInterceptor debugger) {

      if (null != debugger) {
         debugger.enter(this, environment, function);
      }

      if(m_elements == null){
         // The whole string is appended as one stream.
         stream.append(new StringStream(m_string));
         Debugger.leave(debugger, this, environment, function, null);
         return;
      }

      if (m_elementType.equals(CharType.s_charType)) {
        for(int i = 0; i < m_elements.length; i++) {
          m_elements[i].evaluate(stream, environment, function, debugger);
        }
      } else {
        for(int i = 0; i < m_elements.length; i++) {
          m_elements[i].evaluate(stream, environment, function, debugger);
        }
      }
      Debugger.leave(debugger, this, environment, function, null);
   }

   /**
    * equals
    *
    * @param object an <code>Object</code>
    * @return a <code>boolean</code>
    */
   public boolean
   equals(Object object) {
      if(object == null || !(object instanceof StreamInstruction)) {
         return false;
      }
      StreamInstruction stream =
         (StreamInstruction)object;

      // Two string forms compare by text. Mixed forms fall through to super.equals and then to
      // element type equality.
      if(stream.m_string != null && m_string != null) {
          return m_string.equals(stream.m_string);
      }
      if(stream.m_elements != null && m_elements != null) {
         if(stream.m_elements.length != m_elements.length) {
            return false;
         }
         if ((m_elementType != null) && (stream.m_elementType != null)) {
           // Element types are compared with equals.
           if (!m_elementType.equals(stream.m_elementType)) {
             return false;
           }
         }
         for(int i = 0; i < m_elements.length; i++)
         {
            // Hash codes are checked for every child before any deep equals runs. This relies on
            // equal children having equal hash codes.
            if(m_elements[i].hashCode() != stream.m_elements[i].hashCode()) {
               return false;
            }
         }
         for(int i = 0; i < m_elements.length; i++)
         {
            if (!m_elements[i].equals(stream.m_elements[i])) {
               return false;
            }
         }
         return true;
      }
      if (!super.equals(object)) {
         return false;
      }
      return m_elementType.equals(stream.m_elementType);
   }

   /**
    * determine data dependencies
    */
   public void
   determineDataDependencies(Binding[] free, HashMap bindingToStaticStream,
                             Instruction parent, int parentIndex,
                             BindingEnvironment parentBindingEnvironment) {
      // pure string can't be dependent
      if (m_string != null) return;
      // Only array form has children whose dependencies matter.
      super.determineDataDependencies(free, bindingToStaticStream, parent,
         parentIndex, parentBindingEnvironment);
   }


   /**
    * determineDataDependencies
    *
    * @param bindingEnvironments a <code>Set</code> value
    */
   public void
   determineDataDependencies(Set bindingEnvironments) {
      if (m_string != null) return;
      super.determineDataDependencies(bindingEnvironments);
   }

   /**
    * set the m_elements, reset other flags
    *
    * @param instructions an array of <code>Instruction</code> types
    */
   public void setElements(Instruction[] instructions) {
      m_elements = instructions;
      m_string = null;
   }

   /**
    * replaceTypeVariables
    *
    * @param mapping a <code>Map</code> value
    */
   public void
   replaceTypeVariables(Map mapping) {
      super.replaceTypeVariables(mapping);
      m_elementType = m_elementType.replaceType(mapping);
   }


   /**
    * typeCheckReduced
    *
    * @param typeEnvironment a <code>TypeEnvironment</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @param errors a <code>LinkedList</code> value
    */
   public void
   typeCheckReduced(TypeEnvironment typeEnvironment,
                    BindingEnvironment bindingEnvironment, LinkedList errors) {
   }

   /**
    * replaceBindings
    *
    * @param replacements a <code>Map</code> value
    * @return an <code>Instruction</code> value
    */

   public Instruction
   replaceBindings(Map replacements) {
      // String form has no bindings to replace, so the same instance is returned.
      if (m_string != null) {
         return this;
      }
      return super.replaceBindings(replacements);
   }


   /**
    * assign new names
    *
    * @param renamedIdentifiers a <code>Map</code> value
    * @param generator a <code>INewNameGenerator</code> value
    * @return an <code>Instruction</code> value
    */
   public Instruction
   assignNewNames(Map renamedIdentifiers, INewNameGenerator generator) {
      if (m_string != null) {
         // String form has no identifiers, so a plain copy is enough.
         return new StreamInstruction(m_string);
      }
      return super.assignNewNames(renamedIdentifiers, generator);
   }

   /**
    * clone reduced form
    *
    * @return a <code>Instruction</code> value
    */
   public Instruction
   cloneReduced() {
      if (m_string != null) {
         return new StreamInstruction(m_string);
      }
      return super.cloneReduced();
   }


   /**
    * read
    *
    * @param helper a <code>ReadObjectFileHelper</code> value
    */
   public void
   read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment)
      throws Exception  {
      // Tag byte 1 means string form. Anything else reads an element type, an int count and that
      // many instructions.
      int index = helper.readByte();
      if (index == 1) {
       // String
       m_string = helper.readString();
       m_elementType = CharType.s_charType;
      } else {
       // element type
       m_elementType = helper.readType();
       // elements
       m_elements = new Instruction[helper.readInt()];
       for (int i = 0; i < m_elements.length; i++) {
          m_elements[i] = helper.readInstruction(bindingEnvironment);
       }
      }
   }


   /**
    * write
    *
    * @param helper a <code>WriteObjectFileHelper</code> value
    * @exception IOException if an error occurs
    */
   public void
   write(WriteObjectFileHelper helper)
      throws IOException
   {
      if (m_string != null)
      {
         helper.writeByte(1);
         helper.writeString(m_string);
      }
      else
      {
         helper.writeByte(0);
         helper.writeType(m_elementType);
         // Must write the count and children in the layout read() expects after the type.
         super.write(helper);
      }
   }

   /**
    * code size getter for static stream instruction
    */
   public int
   byteCodeSize() {
     if(m_string != null) {
      // String form has a fixed size of 4. Otherwise it is 2 plus 2 per child, e.g. 5 children
      // give 12.
      return 4;
     }
     else {
          return 2 + (2 * getChildInstructionCount());
         }
   }

   public int accumulateByteCodeSize() {
     if (m_string == null) {
       return super.accumulateByteCodeSize();
     } else {
       return 4;
     }
   }

   /**
    * Clear out type information.
    */
   public void
   clearTypeInformation() {
      if (m_string == null) {
         super.clearTypeInformation();
      }
      else {
         // String form has no children, so only this instruction's own type state is reset.
         m_hasBeenTypechecked = false;
         m_bindingEnvironment = null;
      }
   }


   /**
    * standardizeTypes
    *
    * @param recdecs not null
    * @param typeEnvironment not null
    */
   public void
   standardizeTypes(Set recdecs, TypeEnvironment typeEnvironment) {
      if (m_string != null) {
         // String form has no children, so only its own element type and cached type are resolved.
         m_elementType = m_elementType.resolveTypeAsMuchAsPossible(typeEnvironment, recdecs);
         Type cachedType = getCachedType();
         if (cachedType != null)
            setCachedType(cachedType.resolveTypeAsMuchAsPossible(typeEnvironment, recdecs));
      }
      else {
         super.standardizeTypes(recdecs, typeEnvironment);
      }
   }

   /**
    * removeAliases
    * @param aliases mapping name to value, potentially recursive
    */
   public Instruction
   removeAliases(HashMap aliases) {
      if (m_string != null) {
         return this;
      }
      else {
         return super.removeAliases(aliases);
      }
   }

   /**
    * split stream into substreams of size grain.  each of the children streams are
    * not themselves split.
    *
    * NOTE: the elements are cloned without type information.
    */
   public void
   split(int grain) {
      if (m_string != null) {
         throw new XylemError("ERR_SYSTEM", "can't split String stream!");
      }
      if (grain <= 0) {
         throw new XylemError("ERR_SYSTEM", "can't split with zero grain!");
      }
      LinkedList streams = new LinkedList();

      LinkedList elements = new LinkedList();
      for (int i=0;i<m_elements.length;i++){
         // Groups hold grain elements each. For 7 elements with grain 3, m_elements becomes three
         // nested streams of sizes 3, 3 and 1.
         if (i > 0 && i % grain == 0) {
            // The List constructor may turn a group of char literals into string form.
            streams.add(new StreamInstruction(getElementType(), elements));
            elements = new LinkedList();
         }
         elements.add(m_elements[i].cloneWithoutTypeInformation());
      }
      if (elements.size() > 0) {
         streams.add(new StreamInstruction(getElementType(), elements));
      }
      // An empty stream ends with an empty element array.
      Object[] arr = streams.toArray();
      m_elements = new Instruction[arr.length];
      for (int i=0;i<arr.length;i++){
         m_elements[i] = (Instruction)arr[i];
      }

      return ;
   }

   public void
   split() {
      if (m_elements == null)
         throw new XylemError("ERR_SYSTEM", "StreamInstruction.m_elements: NULL");
      // A stream of 0 or 1 elements gives grain 0, which split(int) rejects.
      split(m_elements.length/2);
      return;
   }
   
   /**
    * Helper for counting descendent instructions against a threshold.
    * A stream stored as a string contributes no descendents.
    */
   protected int doesDescendentCountExceedThresholdHelper(int threshold) {
     if (isStoredAsString()) {
       return threshold;
     } else {
       return super.doesDescendentCountExceedThresholdHelper(threshold);
     }
   }


   /**
    * typeCheckDestruction
    *
    * @param typeEnvironment a <code>TypeEnvironment</code> value
    * @param bindingEnvironment a <code>BindingEnvironment</code> value
    * @return a <code>Type</code> value
    * @exception TypeCheckException if an error occurs
    */
   public Type
   typeCheckDestruction(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment)
      throws TypeCheckException {
      if(!isString()) {
         for(int i = 0; i < m_elements.length; i++) {
            Instruction ins = m_elements[i];
            // Every child must itself support destruction, or type checking fails.
            if(!(ins instanceof IMatchDestructable)) {
               throw new TypeCheckException(
                  XylemMsg.createXylemMessage("ERR_SYSTEM",
                                              ins + " not supported in match2 pattern"),
                  this);
            }
            ((IMatchDestructable)ins).typeCheckDestruction(
               typeEnvironment, bindingEnvironment);
         }
      }
      
      return m_elementType.getStreamType();
   }

   /**
    * desugarDestruction
    *
    * @param testedValue a <code>Instruction</code> value
    * @param helper a <code>ReductionHelper</code> value
    * @param emptyStreamTestGenerator a <code>IMatchDestructable.Generator</code> value
    * @param destructedValuesGenerator a <code>IMatchDestructable.Generator</code> value
    * @return a <code>Instruction</code> value
    */
   public Instruction
   desugarDestruction(Instruction testedValue,
                      ReductionHelper helper,
                      IMatchDestructable.Generator emptyStreamTestGenerator,
                      IMatchDestructable.Generator destructedValuesGenerator,
                      BindingEnvironment bindingEnvironment) {
      if(isString()) {
         Object testedStream = helper.generateReducedIdentifier(""); //$NON-NLS-1$
         Object tmp = helper.generateReducedIdentifier(""); //$NON-NLS-1$
         // The deep-equality result on the whole string selects between the two generated
         // branches.
         LetInstruction data =
            new LetInstruction(
               tmp,
               new DeepEqualityInstruction(
                  testedValue, new IdentifierInstruction(testedStream)),
               new ChooseInstruction(
                  new IdentifierInstruction(tmp),
                  emptyStreamTestGenerator.generate(),
                  destructedValuesGenerator.generate()));
         return new LetInstruction(testedStream, this, data);
      }
      else {
         // Only string-form patterns are desugared here. Other forms return null.
         return  null;
      }
   }
}
