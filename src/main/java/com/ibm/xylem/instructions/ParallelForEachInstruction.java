/*
 * Implements a parallel for-each form that walks several source collections in lockstep, binds one
 * element variable per source and an optional integer index, and evaluates a body at each step.
 * Each field of the body's result, which is a tuple or a single-constructor algebraic data type,
 * is appended to its own output stream, and the form's value is a tuple or ADT instance holding
 * those streams. Three paths realise this behaviour: the interpreter in evaluate, the BCEL
 * bytecode generator and the Java-source data-flow generator. Each of them stops at the shortest
 * source. Children are indexed with the sources first and the body last. Both code generators read
 * the body ADT type, so it must be set beforehand, for example through cloneAndRemoveTupleType or
 * setBodyADTType.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BasicType;
import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PolymorphicADTDesugarer;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.AbstractDataObject;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.interpreter.Tuple;
import com.ibm.xylem.res.XylemMsg;
import com.ibm.xylem.types.AbstractDataType;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.IntType;
import com.ibm.xylem.types.NamedType;
import com.ibm.xylem.types.StreamType;
import com.ibm.xylem.types.TupleType;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

// TODO: what happens if we have pfe (x y) @Triple (...) and then y is used as a free variable
// inside this? that should be caught as a free name capture and throw a ME

public class ParallelForEachInstruction extends Instruction implements ISpecialForm {
  /**
   * Leaves every field unset; read fills them from an object file.
   */
  public ParallelForEachInstruction() {
    // no-arg constructor used for deserialization
  }

  /**
   * A null body ADT type means the body is expected to yield a tuple of streams rather than an ADT
   * instance.
   */
  public ParallelForEachInstruction(Instruction[] sources,
    Object[] elementVars,
    Instruction body)
  {
    this(sources, elementVars, body, null);
  }

  /**
   * Element names are turned into Binding objects in source order, so binding i belongs to source
   * i. The index binding stays null until setIndexVar is called.
   */
  public ParallelForEachInstruction(Instruction[] sources,
                                    Object[] elementVars,
                                    Instruction body,
                                    Type bodyADTType)
  {
    m_sources = sources;
    m_elementBindings = Binding.getBindings(elementVars);
    m_body = body;
    m_bodyADTType = bodyADTType;
  }

  /**
   * A null name removes the index variable. Otherwise an existing binding is renamed in place
   * rather than replaced, so instructions that already refer to that Binding object keep pointing
   * at the loop's index. A new binding is typed as int and owned by this instruction.
   */
  public void setIndexVar(Object indexVar)
  {
    if (null == indexVar) {
      m_indexBinding = null;
      return;
    }
    if (null == m_indexBinding) {
      m_indexBinding = new Binding(indexVar, IntType.s_intType, this);
    } else {
      m_indexBinding.setName(indexVar);
    }
  }
  
  /**
   * Child order is source 0 through source n-1, then the body at position n. Any larger index
   * yields null instead of failing.
   */
  public Instruction getChildInstruction(int index)
  {
    if (index < m_sources.length) {
      return m_sources[index];
    } else if (index == m_sources.length) {
      return m_body;
    } else {
      return null;
    }
  }

  public void setBody(Instruction body)
  {
    m_body = body;
  }

  public Instruction getBody()
  {
    return m_body;
  }

  public Instruction[] getSources()
  {
    return m_sources;
  }

  public Binding[] getElementBindings()
  {
    return m_elementBindings;
  }

  public Object[] getElementVars()
  {
    return Binding.getNames(m_elementBindings);
  }

  /**
   * Drops the element binding and its source at the same position, keeping the two arrays
   * parallel. The index must be within range. For example, with three sources, removing index 1
   * moves the former source 2 and its binding to position 1.
   */
  public void removeBinding(int index)
  {
    Binding[] newElts = new Binding[m_elementBindings.length - 1];
    Instruction[] newSources = new Instruction[m_sources.length - 1];
    for (int i = 0; i < index; i++) {
      newElts[i] = m_elementBindings[i];
      newSources[i] = m_sources[i];
    }
    for (int i = index + 1; i < m_elementBindings.length; i++) {
      newElts[i - 1] = m_elementBindings[i];
      newSources[i - 1] = m_sources[i];
    }
    m_elementBindings = newElts;
    m_sources = newSources;
  }

  public Object getIndexVar()
  {
    // Returns null when no index variable is declared.
    return null==m_indexBinding ? null : m_indexBinding.getName();
  }
        
  /**
   * Uses the same child ordering as getChildInstruction, but an out-of-range index throws an Error
   * instead of returning null.
   */
  public void setChildInstruction(int index, Instruction body)
  {
    if (index < m_sources.length) {
      m_sources[index] = body;
    } else if (index == m_sources.length) {
      m_body = body;
    } else {
      throw new Error("index oob " + index);
    }
  }


  public int getChildInstructionCount()
  {
    // One child per source plus the body.
    return 1 + m_sources.length;
  }

  /**
   * Deep copy: every child is cloned without type information, and the bindings are rebuilt from
   * names alone, so element and index types must be found again by a later type check.
   */
  public Instruction cloneWithoutTypeInformation()
  {
    Instruction[] sourceClones = new Instruction[m_sources.length];
    for (int i = 0; i < sourceClones.length; i++) {
      sourceClones[i] = m_sources[i].cloneWithoutTypeInformation();
    }
    Instruction bodyClone = m_body.cloneWithoutTypeInformation();
    ParallelForEachInstruction clone = new ParallelForEachInstruction(sourceClones,
                                                                      Binding.getNames(m_elementBindings),
                                                                      bodyClone,
                                                                      m_bodyADTType);
    if (null != m_indexBinding) {
      clone.setIndexVar(m_indexBinding.getName());
    }
    return clone;
  }

  public Instruction cloneShallow()
  {
    // Copying the array means setChildInstruction on the clone does not replace the original's
    // sources, even though the source and body instructions themselves are shared.
    Instruction[] clonedSources = m_sources.clone();
    Instruction body = m_body;
    ParallelForEachInstruction clone = new ParallelForEachInstruction(clonedSources,
                                                                      Binding.getNames(m_elementBindings),
                                                                      body,
                                                                      m_bodyADTType);
    if (null != m_indexBinding) {
      clone.setIndexVar(m_indexBinding.getName());
    }
    return clone;
  }

  /**
   * When no body ADT type exists yet, the body's resolved type is cast to a tuple type and
   * converted through the desugarer into the type used as the clone's body ADT type. The clone
   * shares this instruction's source array and body.
   */
  public Instruction cloneAndRemoveTupleType(PolymorphicADTDesugarer desugarer)
  {
    if (null != m_bodyADTType) {
      // body type is already an ADT
      return cloneShallow();
    }
    Type t = desugarer.resolveType(m_body);
    TupleType tuple = (TupleType) t;
    t = desugarer.convertType(tuple);
    ParallelForEachInstruction clone = new ParallelForEachInstruction(m_sources,
                                                                      Binding.getNames(m_elementBindings),
                                                                      m_body,
                                                                      t);
      
    if (null != m_indexBinding) {
      clone.setIndexVar(m_indexBinding.getName());
    }
    return clone;
  }

  /**
   * Sources are reduced with the outer helper and environment before the element and index
   * bindings are added, so those bindings are visible only while reducing the body. The helper is
   * cloned so that the upgraded loop bindings do not reach the caller's helper.
   */
  public void generateReducedForm(ReductionHelper helper,
                                  Instruction[] current,
                                  BindingEnvironment env)
  {
    for (int i = 0; i < m_sources.length; i++) {
      m_sources[i] = helper.reduceToBasicInstruction(current, m_sources[i], env);
    }
    helper = (ReductionHelper) helper.clone();
    // Now add bindings for loop variables
    for (int i = 0; i < m_sources.length; i++) {
      helper.upgradeBinding(m_elementBindings[i]);
      env.setVariableBinding(m_elementBindings[i]);
    }
    if (null != m_indexBinding) {
      helper.upgradeBinding(m_indexBinding);
      env.setVariableBinding(m_indexBinding);
    }
    m_body = helper.reduce(m_body, env);
    current[0] = this;
        
    m_bindingEnvironment = null;
  }

  /**
   * Unlike typeCheck, this derives each element binding's type directly from the resolved source
   * type's element type. A source that is not a collection type raises a XylemError that names its
   * position.
   */
  public void typeCheckReduced(TypeEnvironment typeEnvironment,
                               BindingEnvironment bindingEnvironment,
                               LinkedList errors)
  {
    int srcCount = m_sources.length;
    Type[] srcTypes = new Type[srcCount];
    for (int i = 0; i < srcCount; i++) {
      m_sources[i].typeCheckReduced(typeEnvironment, bindingEnvironment, errors);
      srcTypes[i] = m_sources[i].getType(typeEnvironment, bindingEnvironment);
      srcTypes[i] = srcTypes[i].resolveType(typeEnvironment);
    }
    // Element bindings are entered only after all sources have been checked, so no source sees a
    // loop variable.
    for (int i = 0; i < srcCount; i++) {
      if (!(srcTypes[i] instanceof ICollectionType)) {
        throw new XylemError("ERR_SYSTEM", i + "th source " +
                             "to pfe is not a collection type " + srcTypes[i] + " in " + this);
      }
      ICollectionType collType = (ICollectionType)srcTypes[i];
      Type elementType = collType.getElementType();
      m_elementBindings[i].setType(elementType);
      bindingEnvironment.setVariableBinding(m_elementBindings[i]);
    }
    if (null != m_indexBinding) {
      bindingEnvironment.setVariableBinding(m_indexBinding);
    }
    m_body.typeCheckReduced(typeEnvironment, bindingEnvironment, errors);
  }

  public Type typeCheck(TypeEnvironment typeEnvironment,
                        BindingEnvironment bindingEnvironment,
                        LinkedList errors)
    throws TypeCheckException
  {
    // Each source's type is unified with a stream of its element binding's type. This fixes the
    // element variable's type from the source, for example a stream of int gives an int element.
    super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, errors);
    int srcCount = m_sources.length;
    Type[] srcTypes = new Type[srcCount];
    for (int i = 0; i < srcCount; i++) {
      Type type = m_sources[i].typeCheck(typeEnvironment,
                                         bindingEnvironment,
                                         errors);
      srcTypes[i] = type;
    }
    // A child environment keeps the loop's element and index bindings out of the caller's binding
    // environment.
    BindingEnvironment newBindingEnvironment = new BindingEnvironment(bindingEnvironment);
    for (int i = 0; i < srcCount; i++) {
      newBindingEnvironment.setVariableBinding(m_elementBindings[i]);
      Type elementType = m_elementBindings[i].getBindingType();
      Type streamType = elementType.getStreamType();
      typeEnvironment.unify(streamType, srcTypes[i], this);
    }
    if (null != m_indexBinding){
      newBindingEnvironment.setVariableBinding(m_indexBinding);
    }
    Type bodyType = m_body.typeCheck(typeEnvironment,
                                     newBindingEnvironment,
                                     errors);
    // With no ADT type, the body must produce a tuple in which every element is a stream, because
    // each element becomes one output stream. With an ADT type, the body's type is unified with
    // that type instead.
    if (null == m_bodyADTType) {
      if (!(bodyType instanceof TupleType)) {
        // TODO: decide whether can unify bodyType to be a TupleType,
              // and then use that
        throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "expecting TupleType, got " + bodyType + " in body"), this);
      }
      TupleType bodyTupleType = (TupleType)bodyType;
      Type[] bodyTupleElementTypes = bodyTupleType.getElementTypes();
      for (int i = 0; i < bodyTupleElementTypes.length; i++) {
        Type t = bodyTupleElementTypes[i];
        if (!(t instanceof StreamType)) {
          throw new TypeCheckException(XylemMsg.createXylemMessage("ERR_SYSTEM", "expecting StreamType, got " + t + " in body tuple"), this);
        }
      }
    } else {
      typeEnvironment.unify(bodyType, m_bodyADTType, this);
    }
    // The form's type is the body's type, since the output holds one stream per field of the
    // body's result.
    return setCachedType(bodyType);
  }

  public Type getType(TypeEnvironment typeEnvironment,
                      BindingEnvironment bindingEnvironment)
  {
    // Computed from the body only, matching the type cached by typeCheck.
    return m_body.getType(typeEnvironment, bindingEnvironment);
  }

  public Object evaluate(Environment env,
                         Function constantFunction,
                         IDebuggerInterceptor dbgInterceptor,
                         boolean mustHaveResult)
  {
    if (null != dbgInterceptor) {
      dbgInterceptor.enter(this, env, constantFunction);
    }
    // Each source is evaluated once, before iteration starts, and cast to a stream.
    int length = m_sources.length;
    IStream[] sourceStreams = new IStream[length];
    for (int i = 0; i < length; i++) {
      // source will be a Stream
      sourceStreams[i] = (IStream)m_sources[i].evaluate(env,
                                                        constantFunction,
                                                        dbgInterceptor,
                                                        false /* maybe have result */);
    }
    Iterator[] iterators = new Iterator[length];
    // The current values of the element and index bindings are saved so they can be restored after
    // the loop, since the loop rebinds these names in the shared environment.
    Object[] oldVals = new Object[length];
    for (int i = 0; i < length; i++) {
      iterators[i] = sourceStreams[i].iterator();
      oldVals[i] = env.lookupBinding(m_elementBindings[i]);
    }
    Object oldIndexVal = null;
    int curIndex = 0;
    if (null != m_indexBinding) {
      oldIndexVal = env.lookupBinding(m_indexBinding);
    }
    AbstractDataType abstractDataType = null;
    // The ADT type is resolved through the constant function's type environment. Only its first
    // constructor is used, both to count output streams and to build the result.
    if (null != m_bodyADTType) {
      NamedType namedType = (NamedType)m_bodyADTType;
      abstractDataType = namedType.resolveNameToADT(constantFunction.getTypeEnvironment());
    }
    int targetStreamCount;
    if (null != abstractDataType) {
      targetStreamCount = abstractDataType.m_constructors[0].m_parameters.length;
    } else {
      // Without an ADT, the number of output streams is the arity of the body's evaluated tuple
      // type.
      TupleType bodyTupleType = (TupleType)m_body.evaluateType(constantFunction);
      Type[] bodyTupleElementTypes = bodyTupleType.getElementTypes();
      targetStreamCount = bodyTupleElementTypes.length;
    }
    ListStream[] outputStreams = new ListStream[targetStreamCount];
    for (int i = 0; i < targetStreamCount; i++) {
      outputStreams[i] = new ListStream();
    }

    // The loop ends as soon as any source runs out, so it runs as many times as the shortest
    // source has elements. Iterators checked before the exhausted one have already advanced and
    // rebound their element, which the restore step below overwrites. For example, sources (1 2 3)
    // and (a b) give two iterations with index values 0 and 1.
    outer_loop:
    while (true) {
      for (int i = 0; i < length; i++) {
        if (!iterators[i].hasNext()) {
          break outer_loop;
        } else {
          Object next = iterators[i].next();
          env.bind(m_elementBindings[i], next);
        }
      }
      if (null != m_indexBinding) {
        // The index counts iterations from 0.
        env.bind(m_indexBinding, new Integer(curIndex++));
      }
      // now evaluate body
      Object resultValue = m_body.evaluate(env, constantFunction, dbgInterceptor, false);
      // Field i of the body's value is appended to output stream i. This relies on the value
      // having at least as many fields as there are output streams.
      Object[] values;
      if (null != abstractDataType) {
        values = ((AbstractDataObject)resultValue).getValues();
      } else {
        values = ((Tuple)resultValue).getValues();
      }
      // append values to result streams
      for (int i = 0; i < targetStreamCount; i++) {
        outputStreams[i].append(values[i]);
      }
    }
    // now restore bindings etc
    for (int i = 0; i < length; i++) {
      // Restores the saved values, so names shadowed by the loop get back their outer meaning.
      env.bind(m_elementBindings[i], oldVals[i]);
    }
    if (null != m_indexBinding) {
      env.bind(m_indexBinding, oldIndexVal);
    }
    Object result;
    if (null != abstractDataType) {
      result = new AbstractDataObject(abstractDataType.m_constructors[0], outputStreams);
    } else {
      result = new Tuple(outputStreams);
    }
    // The value returned by Debugger.leave is the instruction's value.
    return Debugger.leave(dbgInterceptor, this, env, constantFunction, result);
  }

  /**
   * Prints the form name, an optional @-prefixed body ADT type, and a parenthesised list of
   * element name and source pairs, followed by the body.
   */
  public void toString(PrettyPrinter printer,
                       int level)
  {
    printer.newline();
    printer.printFormOpen("parallel-foreach", level);
    if (null != m_bodyADTType) {
      printer.print("@" + m_bodyADTType.prettyPrint());
    }
    int length = m_sources.length;
    printer.print(" (");
    for (int i = 0; i < length; i++) {
      printer.printFormOpenIdentifier(m_elementBindings[i].getName(), level + 2);
      m_sources[i].toString(printer, level + 3);
      printer.printFormClose(level + 2);
    }
    printer.printFormClose(level + 1);
    m_body.toString(printer, level + 1);
    printer.printFormClose(level);
  }

  public void accumulateNonLiteralFreeBindings(Set freeBindings,
                                               BindingEnvironment bindingEnvironment)
  {
    // The superclass collects free bindings from the children. The loop's own element and index
    // bindings are then removed, because they are bound by this form and not by an enclosing
    // scope.
    super.accumulateNonLiteralFreeBindings(freeBindings, bindingEnvironment);
    for (int i = 0, length = m_sources.length; i < length; i++) {
      // Remove our own loop variables
      freeBindings.remove(m_elementBindings[i]);
    }
    if (null != m_indexBinding) {
      // Remove our own index variable
      freeBindings.remove(m_indexBinding);
    }
  }

  public void accumulateFreeBindings(Set freeBindings,
                                     BindingEnvironment bindingEnvironment)
  {
    super.accumulateFreeBindings(freeBindings, bindingEnvironment);
    for (int i = 0, length = m_sources.length; i < length; i++) {
      // Remove our own loop variables
      freeBindings.remove(m_elementBindings[i]);
    }
    if (null != m_indexBinding) {
      // Remove our own index variable
      freeBindings.remove(m_indexBinding);
    }
  }

  /**
   * Sources are renamed before any element substitution is recorded, so a source cannot pick up
   * the new name of a loop variable. After that, each element name and the index name map to fresh
   * identifiers, and the body is renamed under those substitutions. The substitution map passed in
   * is updated with these entries.
   */
  public Instruction assignNewNames(Map substitutions,
                                    INewNameGenerator newNameGenerator)
  {
    Object indexVar = null;
    if (null != m_indexBinding) {
      indexVar = newNameGenerator.getNewName();
    }
    Instruction[] sources = new Instruction[m_sources.length];
    Object[] elementVars = new Object[m_elementBindings.length];
    // all sources first: no element or index binding is in scope in any source
    for (int i = 0, length = sources.length; i < length; i++) {
      sources[i] = m_sources[i].assignNewNames(substitutions,
                                               newNameGenerator);
    }
    for (int i = 0, length = sources.length; i < length; i++) {
      Object newName = newNameGenerator.getNewName();
      // now that source instruction has been translated, feel free to associate
      // new name with old binding (which will cause alpha renaming in any body forms)
      IdentifierInstruction ii = new IdentifierInstruction(newName);
      substitutions.put(m_elementBindings[i].getName(), ii);
      elementVars[i] = newName;
    }
    if (null != m_indexBinding) {
      substitutions.put(m_indexBinding.getName(), new IdentifierInstruction(indexVar));
    }
    Instruction body = m_body.assignNewNames(substitutions,
                                             newNameGenerator);
    Instruction result = new ParallelForEachInstruction(sources,
                                                        elementVars,
                                                        body,
                                                        m_bodyADTType);
    ((ParallelForEachInstruction)result).setIndexVar(indexVar);
    return result;
  }

  /**
   * Emits bytecode for the lockstep loop. It requires the body ADT type to be set, because the
   * body's result is read field by field through the ADT's first constructor. Sources are treated
   * as arrays and indexed directly. The per-source element registers and the index register are
   * exposed to the body through a branch clone of the tracker.
   */
  public void generateCode(BCELCodeGenerationHelper helper,
                           CodeGenerationTracker codeGenerationTracker,
                           String hintOfNameToGiveValue,
                           InstructionHandle currentHandle,
                           InstructionListBuilder instructionListBuilder)
  {
    TypeEnvironment typeEnvironment = codeGenerationTracker.m_typeEnvironment;
      
    // Free bindings are generated first so that the body's references to outer variables are
    // available inside the loop.
    codeGenerationTracker.generateFreeBindings(this,
                                               helper,
                                               instructionListBuilder,
                                               null);
    // create a stream for each field of the body ADT, then iterate over
    // the shortest source collection

    int srcCount = m_sources.length;
    AbstractDataType abstractDataType = getBodyADT(typeEnvironment);
    AbstractDataType.Constructor constructor = abstractDataType.m_constructors[0];
    int targetTupleSize = constructor.m_parameters.length;

    int[] srcRegisters = new int[srcCount];
    int[] eltRegisters = new int[srcCount];
    int[][] outputStreamRegisters = new int[targetTupleSize][];
    StreamType[] srcTypes = new StreamType[srcCount];
    StreamType[] outputStreamTypes = new StreamType[targetTupleSize];
    
    for (int i = 0; i < srcCount; i++) {
      srcTypes[i] = (StreamType) m_sources[i].getType(typeEnvironment,
                                                      codeGenerationTracker.m_bindingEnvironment);
      // Each source is evaluated once into its own register, before the loop.
      srcRegisters[i] = codeGenerationTracker.generateConventionallyIntoRegister(m_sources[i],
                                                                                 helper,
                                                                                 instructionListBuilder);
      eltRegisters[i] = codeGenerationTracker.allocateRegister();
    }

    // create output stream registers
    for (int i = 0; i < targetTupleSize; i++) {
      outputStreamTypes[i] = (StreamType) constructor.m_parameters[i].getBindingType().resolveType(constructor.m_parameters[i].getTypeEnvironment());
      // Each output stream starts with an initial size of 0 and can occupy several registers, so
      // each stream has its own register array.
      outputStreamRegisters[i] = StreamType.generateCreateStream(instructionListBuilder,
                                                                 0,
                                                                 outputStreamTypes[i],
                                                                 helper,
                                                                 codeGenerationTracker);
    }
    
    // iteration index
    int sizeRegister = codeGenerationTracker.allocateRegister();
    int srcCountMinusOne = srcRegisters.length;

    // compute minimum array size as we iterate
    int minLengthRegister = codeGenerationTracker.allocateRegister();

    // initialize minLength to the first source's length
    instructionListBuilder.appendALoad(srcRegisters[0]);
    instructionListBuilder.appendArrayLength();
    instructionListBuilder.appendIStore(minLengthRegister);

    // Keeps a running minimum over the sources from the second one on. if_icmple jumps past the
    // update when the current minimum is already less than or equal to the array's length. For
    // example, lengths 5, 3 and 4 give 5, then 3, then 3.
    for (int i = 1; i < srcCountMinusOne; i++) {
      // if new array length < min length then use that
      instructionListBuilder.appendILoad(minLengthRegister);
      instructionListBuilder.appendALoad(srcRegisters[i]);
      instructionListBuilder.appendArrayLength();
      BranchInstruction branch = instructionListBuilder.appendIficmple();
      instructionListBuilder.appendALoad(srcRegisters[i]);
      instructionListBuilder.appendArrayLength();
      instructionListBuilder.appendIStore(minLengthRegister);
      InstructionHandle afterIfMinLengthUpdated = instructionListBuilder.appendNOP();
      branch.setTarget(afterIfMinLengthUpdated);
    }
    // reset sizeRegister register
    instructionListBuilder.appendConstant(0);
    instructionListBuilder.appendIStore(sizeRegister);

    // top of loop
    InstructionHandle expressionCalculation =
      instructionListBuilder.appendILoad(sizeRegister);
      
    // continuation condition (continue while i < minLength)
    instructionListBuilder.appendILoad(minLengthRegister);
    // Leaves the loop when the index is greater than or equal to the minimum length, which makes
    // the shortest source bound the iteration.
    BranchInstruction continuationCondition = instructionListBuilder.appendIficmpge();

    // load the current element of each source collection
    for (int i = 0; i < srcCount; i++) {
      instructionListBuilder.appendALoad(srcRegisters[i]);
      instructionListBuilder.appendILoad(sizeRegister);
      instructionListBuilder.appendArrayLoad(srcTypes[i].getElementType());
      instructionListBuilder.appendStore(srcTypes[i].getElementType(),
                                         eltRegisters[i]);
    }

    // run body with a branch clone of the tracker so its bindings stay local
    CodeGenerationTracker bodyCodeGenerationTracker = codeGenerationTracker.cloneBranch();
    // An int register for the index binding is registered only when the index is declared and
    // actually used by the body.
    boolean isIndexVarUsed = (null != m_indexBinding && codeGenerationTracker.isBindingUsed(m_indexBinding));
    if (isIndexVarUsed) {
      BasicType indexBasicType= BasicType.INT;
      bodyCodeGenerationTracker.registerExtantBinding(m_indexBinding,
                                                      sizeRegister,
                                                      indexBasicType);
    }
    for (int i = 0; i < srcCount; i++) {
      bodyCodeGenerationTracker.registerExtantBinding(m_elementBindings[i],
                                                      eltRegisters[i],
                                                      srcTypes[i].getElementType().getImplementationType(helper));
    }
    // the evaluation of the body should result in a new instance of the abstract data type
    int resultValueRegister = codeGenerationTracker.allocateRegister();
    
    // The body leaves an ADT instance on the operand stack, which is stored so that each
    // constructor field can be read separately.
    m_body.generateCode(helper,
                        bodyCodeGenerationTracker,
                        null,
                        null,
                        instructionListBuilder);

    // store the result value so that its fields can be read
    instructionListBuilder.appendAStore(resultValueRegister);

    int[] itemRegisters = new int[targetTupleSize];

    // the value registers
    for (int i = 0; i < targetTupleSize; i++) {
      itemRegisters[i] = codeGenerationTracker.allocateRegister();
    }

    // load up value registers with the field values
    for (int i = 0; i < targetTupleSize; i++) {
      instructionListBuilder.appendALoad(resultValueRegister);
      instructionListBuilder.appendGetField(constructor,
                                            i,
                                            helper);
      instructionListBuilder.appendAStore(itemRegisters[i]);
    }

    // now add the value registers to the output stream registers
    for (int i = 0; i < targetTupleSize; i++) {
      int rangeIndex = -1;
      // A range index of -1 is passed when adding each field value to its output stream.
      StreamType.generateAddMultipleElementsToStream(helper,
                                                     outputStreamRegisters[i],
                                                     instructionListBuilder,
                                                     outputStreamTypes[i],
                                                     codeGenerationTracker,
                                                     itemRegisters[i],
                                                     rangeIndex);
    }
    
    // increment loop-local index variable
    instructionListBuilder.appendLocalIncrement(sizeRegister);

    // continue
    instructionListBuilder.appendGoto(expressionCalculation);

    // continuation condition; jump to here if loop complete
    InstructionHandle beginningOfNextInstructionSequence =
      instructionListBuilder.appendNew(getBodyADT(typeEnvironment).getImplementationName(helper));
    continuationCondition.setTarget(beginningOfNextInstructionSequence);

    // need to invoke constructor for the body ADT

    instructionListBuilder.appendDUP();

    
    // first compact the output stream(s)
    for (int i = 0; i < targetTupleSize; i++) {
      // Nothing else is pushed between DUP and the constructor call. Compacting each stream must
      // therefore leave that stream's value on the operand stack, in field order, to match the
      // constructor signature built from the output stream types.
      StreamType.generateCompactStream(outputStreamRegisters[i],
                                       instructionListBuilder,
                                       outputStreamTypes[i],
                                       helper,
                                       codeGenerationTracker);
    }

    // call constructor
    instructionListBuilder.appendInvokeConstructor(getBodyADT(typeEnvironment).getImplementationName(helper),
                                                   outputStreamTypes);
  }


  /**
   * Generates Java source text with the same semantics as generateCode, using named local
   * variables instead of registers. It returns the name of the variable holding the constructed
   * ADT instance, so the ADT type must be set.
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                                            CodeGenerationTracker codeGenerationTracker,
                                            String hintOfNameToGiveValue,
                                            boolean isTailPosition)
  {
    TypeEnvironment typeEnvironment = codeGenerationTracker.m_typeEnvironment;
      
    codeGenerationTracker.generateFreeBindings(this, helper);
      
    int srcCount = m_sources.length;

    AbstractDataType abstractDataType = getBodyADT(typeEnvironment);
    AbstractDataType.Constructor constructor = abstractDataType.m_constructors[0];
    int targetTupleSize = constructor.m_parameters.length;

    String[] srcNames = new String[srcCount];
    String[] eltNames = new String[srcCount];
    String[] outputStreamNames = new String[targetTupleSize];
    StreamType[] srcTypes = new StreamType[srcCount];
    StreamType[] outputStreamTypes = new StreamType[targetTupleSize];

    for (int i = 0; i < srcCount; i++) {
      srcTypes[i] = (StreamType) m_sources[i].getType(typeEnvironment,
                                                      codeGenerationTracker.m_bindingEnvironment);
      srcNames[i] = codeGenerationTracker.generateConventionally(m_sources[i],
                                                                 helper);
      eltNames[i] = helper.generateNewLocalVariableName(m_elementBindings[i].getName());
    }

    // create output streams
    for (int i = 0; i < targetTupleSize; i++) {
      outputStreamNames[i] = helper.generateNewLocalVariableName();
      outputStreamTypes[i] = (StreamType) constructor.m_parameters[i].getBindingType().resolveType(constructor.m_parameters[i].getTypeEnvironment());
      StreamType.generateCreateStream(outputStreamNames[i],
                                      0,
                                      outputStreamTypes[i],
                                      helper);

      // Each output stream is grown to the first source's length, which can be more than the
      // number of iterations when a later source is shorter.
      StreamType.generateGrowStream(helper,
                                    outputStreamNames[i],
                                    outputStreamTypes[i],
                                    srcNames[0] + ".length");
    }
    
    // iteration index
    String sizeRegisterName = helper.generateNewLocalVariableName();
    int srcCountMinusOne = srcNames.length;

    // compute minimum array size as we iterate
    String minLengthRegisterName = helper.generateNewLocalVariableName();

    // initialize minLength to the first source's length
    helper.append("int " + minLengthRegisterName + " = " + srcNames[0] + ".length;\n");

    // Writes a runtime check that prints a message to standard error when a source's length
    // differs from the running minimum. It then lowers the minimum, so the generated loop still
    // stops at the shortest source.
    for (int i = 1; i < srcCountMinusOne; i++) {
      // if new array length < min length then use that
      // if new array length is not the same as the min length then complain
      helper.append("if (" + minLengthRegisterName + " != " + srcNames[i] + ".length) System.err.println(\"source lengths unequal (" + m_sources[i] + ")\");\n");
      helper.append(minLengthRegisterName + " = (" + minLengthRegisterName + " > " + srcNames[i] + ".length) ? " + srcNames[i] + ".length : " + minLengthRegisterName + ";\n");
    }

    // top of loop
    helper.append("for (int " + sizeRegisterName + "=0;" + sizeRegisterName + "<" + minLengthRegisterName + ";" + sizeRegisterName + "++){\n");

    for (int i = 0; i < srcCount; i++) {
      helper.appendAssignment(eltNames[i],
                              srcTypes[i].getElementType(),
                              srcNames[i] + "[" + sizeRegisterName + "]",
                              codeGenerationTracker);
    }

    // run body with a branch clone of the tracker so its bindings stay local
    CodeGenerationTracker bodyCodeGenerationTracker = codeGenerationTracker.cloneBranch();
    // The loop counter variable doubles as the index variable, but it is registered only when the
    // body uses the index.
    boolean isIndexVarUsed = (null != m_indexBinding && codeGenerationTracker.isBindingUsed(m_indexBinding));
    if (isIndexVarUsed) {
      bodyCodeGenerationTracker.registerExtantBinding(m_indexBinding,
                                                      sizeRegisterName);
    }
    for (int i = 0; i < srcCount; i++) {
      bodyCodeGenerationTracker.registerExtantBinding(m_elementBindings[i],
                                                      eltNames[i]);
    }
    // the evaluation of the body should result in a new instance of the abstract data type
    String resultValueName = m_body.generateCodeBasedOnDataFlow(helper,
                                                                bodyCodeGenerationTracker,
                                                                null,
                                                                false);
    String[] itemRegisterNames = new String[targetTupleSize];

    // the value variables
    for (int i = 0; i < targetTupleSize; i++) {
      itemRegisterNames[i] = helper.generateNewLocalVariableName();
    }

    // Splits the body's result value into one local variable per constructor field of the ADT.
    abstractDataType.generateConstructorDeconstructionCode(helper,
                                                           resultValueName,
                                                           codeGenerationTracker,
                                                           itemRegisterNames,
                                                           constructor);

    // now add the values to the output streams
    for (int i = 0; i < targetTupleSize; i++) {
      int rangeIndex = -1;
      StreamType.generateAddMultipleElementsToStream(helper,
                                                     outputStreamNames[i],
                                                     outputStreamTypes[i],
                                                     itemRegisterNames[i],
                                                     rangeIndex);
    }
    
    // close for-loop
    helper.append("}\n");

    // now compact the output stream(s)
    for (int i = 0; i < targetTupleSize; i++) {
      StreamType.generateCompactStream(outputStreamNames[i],
                                       outputStreamTypes[i],
                                       helper);
    }

    // call constructor
    String outputStructureVariableName = helper.generateNewLocalVariableName(hintOfNameToGiveValue);
    // The instance is created with a constructor argument of 0. Each field is then assigned its
    // compacted output stream by name.
    helper.appendAssignment(outputStructureVariableName, m_bodyADTType, "new " + getBodyADT(typeEnvironment).getImplementationName(helper) + "(0)", codeGenerationTracker);

    for (int i = 0; i < targetTupleSize; i++) {
      helper.append(outputStructureVariableName + "." + constructor.getConstructorQualifiedFieldName(i, helper) + " = " + outputStreamNames[i] + ";\n");
    }
        
    return outputStructureVariableName;
  }

  /**
   * Reads data in the order that write produces it. Element bindings are rebuilt from names only,
   * so their types come from a later type check, while the index binding is recreated as int.
   */
  public void read(ReadObjectFileHelper helper,
                   BindingEnvironment bindingEnvironment)
    throws Exception
  {
    int srcCount = helper.readInt();
    m_sources = new Instruction[srcCount];
    m_elementBindings = new Binding[srcCount];
    for (int i = 0; i < srcCount; i++) {
      m_sources[i] = helper.readInstruction(bindingEnvironment);
      m_elementBindings[i] = new Binding(helper.readBindingName());
    }

    boolean hasIndexBinding = helper.readBoolean();
    if (hasIndexBinding) {
      m_indexBinding = new Binding(helper.readBindingName(),
                                   IntType.s_intType,
                                   this);
    }
    m_body = helper.readInstruction(bindingEnvironment);

    boolean hasBodyADTType = helper.readBoolean();
    if (hasBodyADTType) {
      m_bodyADTType = helper.readType();
    }
  }

  public void write(WriteObjectFileHelper helper)
    throws IOException
  {
    // Format: number of sources, then each source instruction with its
    // binding name, a flag and name for the index binding, the body, and
    // a flag and type for the body ADT type

    int srcCount = m_sources.length;
    // The count comes first, so read can size both parallel arrays before it reads the pairs of
    // source and binding name.
    helper.writeInt(srcCount);
    for (int i = 0; i < srcCount; i++) {
      helper.writeInstruction(m_sources[i]);
      helper.writeBindingName(m_elementBindings[i].getName());
    }
    // Presence flags let read tell an absent index binding or body ADT type apart from a present
    // one.
    helper.writeBoolean(null != m_indexBinding);
    if (null != m_indexBinding) {
      helper.writeBindingName(m_indexBinding.getName());
    }
    helper.writeInstruction(m_body);
    helper.writeBoolean(null != m_bodyADTType);
    if (null != m_bodyADTType) {
      helper.writeType(m_bodyADTType);
    }
  }

  public AbstractDataType getBodyADT(TypeEnvironment typeEnvironment)
  {
    // Requires the body ADT type to be a non-null NamedType.
    NamedType namedType = (NamedType)m_bodyADTType;
    return namedType.resolveNameToADT(typeEnvironment);
  }

  // ---------------------------------------------------------------------------

  protected Instruction[] m_sources;
  /**
   * Parallel to m_sources: entry i is bound to successive elements of source i.
   */
  protected Binding[] m_elementBindings;
  protected Instruction m_body;
  /**
   * Null when the body yields a tuple of streams. Otherwise it is the named ADT whose first
   * constructor's fields receive the output streams.
   */
  protected Type m_bodyADTType;

  // index Binding can be null, in which case we don't bother to create it;
  // otherwise it is an Integer
  protected Binding m_indexBinding;

  public boolean isChildInstructionBody(int index)
  {
    // Only the last child, the body, runs within the loop's scope.
    return index == m_sources.length;
  }

  public IBinding[] getChildInstructionBindings(int index)
  {
    // Element bindings are reported only for the body, since no source can see them.
    return index == m_sources.length ? m_elementBindings : null;
  }

  public boolean isChildInstructionInTailPosition(int index)
  {
    // The body runs once per element and its value is taken apart into the output streams rather
    // than returned directly, so no child is in tail position.
    return false;
  }

  public void setBodyADTType(Type newType)
  {
    m_bodyADTType = newType;
  }

  public NamedType getBodyADTNamedType()
  {
    // The cast requires any stored body ADT type to be a NamedType.
    return (NamedType) m_bodyADTType;
  }
}
