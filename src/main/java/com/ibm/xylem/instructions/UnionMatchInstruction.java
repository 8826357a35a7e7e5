/*
 * Matches a value of union type against one case per union member, binding the value to that
 * case's name inside the case's handler. The bindings and handlers arrays are parallel: binding i
 * is in scope only in handler i. Child slot 0 holds the matched expression and slots 1 to n hold
 * the handlers. The instruction supports type checking, reduction, renaming, printing and
 * object-file storage, but evaluation and both code generators throw, so it must be rewritten away
 * before those stages.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationOptimizationStyle;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.ConventionalBasedOptimizationStyle;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.IStreamInADTOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.types.UnionType;

import java.io.IOException;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * This treats its toMatch
 * field as a value of union type and has one handler per case.
 */
public class UnionMatchInstruction extends Instruction implements ISpecialForm {
  protected Instruction m_toMatch; // Expression to match
  /**
   * Parallel to m_handlers; the type of m_bindings[i] is the i-th member of the union that
   * m_toMatch must have.
   */
  protected Binding[] m_bindings; // Bindings
  protected Instruction[] m_handlers; // Handlers for each binding

  public UnionMatchInstruction() {
  }

  /**
   * Rejects empty arrays and mismatched lengths, so two bindings with three handlers throws.
   */
  public UnionMatchInstruction(Instruction toMatch, Binding[] bindings, Instruction[] handlers) {
    m_toMatch = toMatch;
    m_bindings = bindings;
    m_handlers = handlers;

    if (m_bindings.length == 0 || m_handlers.length == 0 || m_bindings.length != m_handlers.length)
      throw new IllegalArgumentException();
  }

  public int getChildInstructionCount() {
    return 1 + m_handlers.length;
  }

  /**
   * Slot i from 1 upward maps to handler i - 1, so slot 1 is the first handler.
   */
  public Instruction getChildInstruction(int i) {
    switch (i) {
      case 0:
        return m_toMatch;
      default:
        return m_handlers[i - 1];
    }
  }

  public void setChildInstruction(int i, Instruction e) {
    switch (i) {
      case 0:
        m_toMatch = e;
        break;
      default:
        m_handlers[i - 1] = e;
    }
  }

  public Instruction cloneWithoutTypeInformation() {
    Instruction[] handlers = new Instruction[m_handlers.length];
    for (int i = 0; i < handlers.length; i++) {
      handlers[i] = m_handlers[i].cloneWithoutTypeInformation();
    }
    return new UnionMatchInstruction(m_toMatch.cloneWithoutTypeInformation(), Binding.cloneBindings(m_bindings), handlers);
  }

  /**
   * Only the handler array is copied; the toMatch and handler instructions are shared with this
   * instance, while the bindings go through cloneBindings.
   */
  public Instruction cloneShallow() {
    Instruction[] handlers = new Instruction[m_handlers.length];
    System.arraycopy(m_handlers, 0, handlers, 0, handlers.length);
    return new UnionMatchInstruction(m_toMatch, Binding.cloneBindings(m_bindings), handlers);
  }

  /**
   * Checks each handler with only its own binding added to the scope, and unifies every handler
   * type with the first, which becomes the result. Then unifies toMatch with a union built from
   * the binding types in order, so bindings of types A and B require toMatch to be a union of A
   * and B.
   */
  public com.ibm.xylem.Type typeCheck(TypeEnvironment env, BindingEnvironment bindings, LinkedList errorList) throws TypeCheckException {
    super.doDefaultTypeCheck(env, bindings, errorList);
    // Typecheck the bindings and handlers
    Type us = null;
    Type[] bindingTypes = new Type[m_handlers.length];
    for (int i = 0; i < m_handlers.length; i++) {
      // Create a binding environment for this match
      BindingEnvironment newEnv = new BindingEnvironment(bindings, m_bindings[i]);
      // Type check this handler
      Type t2 = m_handlers[i].typeCheck(env, newEnv, errorList);
      if (us == null) {
        us = t2;
      } else {
        env.unify(us, t2, m_handlers[i]);
      }
      // Record our binding type
      bindingTypes[i] = m_bindings[i].getBindingType();
    }
    // Ensure the value we are matching has our type
    Type theirs = new UnionType(bindingTypes);
    // toMatch is checked in the outer environment, where no case binding is visible.
    Type t3 = m_toMatch.typeCheck(env, bindings, errorList);
    env.unify(theirs, t3, this);
    // Save and return our type
    return setCachedType(us);
  }

  /**
   * Registers binding i in the passed environment just before checking handler i, so each handler
   * sees its own case binding.
   */
  public void typeCheckReduced(TypeEnvironment env, BindingEnvironment bindings, LinkedList errorList) {
    // Update the bindings for our handlers
    for (int i = 0; i < m_handlers.length; i++) {
      bindings.setVariableBinding(m_bindings[i]);
      m_handlers[i].typeCheckReduced(env, bindings, errorList);
    }
  }

  public Type getType(TypeEnvironment env, BindingEnvironment bindings) {
    // Return any handler's type (they will all be equal)
    return m_handlers[0].getType(env, bindings);
  }

  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper dfcgh, CodeGenerationTracker cgt, String childVIN, boolean updateTail) {
    throw new UnsupportedOperationException("UnionMatchInstruction should be removed by PolimorphicADTDesugarer.");
  }

  public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker cgt, String childVIN, InstructionHandle tailHandle, InstructionListBuilder info) {
    throw new UnsupportedOperationException("UnionMatchInstruction should be removed by PolimorphicADTDesugarer.");
  }

  /**
   * toMatch is reduced in the outer scope. Each handler is then reduced with its own clone of the
   * helper, with binding i upgraded and set in the environment, so handler i is reduced with
   * binding i in scope.
   */
  public void generateReducedForm(ReductionHelper rh, Instruction[] parent_slot, BindingEnvironment bindings) {
    // Reduce our toMatch form
    m_toMatch = rh.reduceToBasicInstruction(parent_slot, m_toMatch, bindings);
    // Reduce our handlers
    for (int i = 0, l = m_handlers.length; i < l; i++) {
      Instruction ob = m_handlers[i];
      ReductionHelper
        rh2 = (ReductionHelper)rh.clone();
      rh2.upgradeBinding(m_bindings[i]);
      bindings.setVariableBinding(m_bindings[i]);
      Instruction new_e = rh2.reduce(ob, bindings);
      m_handlers[i] = new_e;
    }
    // Clear the cached binding environment
    m_bindingEnvironment = null;
    // Update our parent slot as a basic instruction
    parent_slot[0] = this;
  }

  /**
   * For stream, stream-in-ADT and conventional styles the answer is false whatever the handlers
   * report; only other styles reach the superclass check.
   */
  protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle style, TypeEnvironment env, BindingEnvironment bindings) {
    if (style instanceof StreamOptimizationStyle == Boolean.TRUE.booleanValue()) {
      // Ask every handler, but never report support for stream optimization
      for (int i = 0; i < m_handlers.length; i++) {
        if (m_handlers[i].supportsCodeGenerationOptimization(style, env, bindings) == Boolean.FALSE.booleanValue())
          return false;
      }
      return false;
    }
    if (style instanceof StreamInADTOptimizationStyle == Boolean.TRUE.booleanValue() || style instanceof ConventionalBasedOptimizationStyle == Boolean.TRUE.booleanValue()) {
      // Ask every handler, but never report support for these styles either
      for (int i = 0; i < m_handlers.length; i++) {
        if (m_handlers[i].supportsCodeGenerationOptimization(style, env, bindings) == Boolean.FALSE.booleanValue())
          return false;
      }
      return false;
    }
    return super.supportsCodeGenerationOptimizationInternal(style, env, bindings);
  }

  /**
   * A null or any other class gives false before the superclass comparison runs.
   */
  public boolean equals(Object o) {
    if (Boolean.FALSE.booleanValue() == (o instanceof UnionMatchInstruction))
      return false;
    return super.equals(o);
  }

  /**
   * Each handler is cast to IStreamInADTOptimizationInstruction as it is queried; every path
   * returns false.
   */
  public boolean canGenerateObjectless(TypeEnvironment env) {
    for (int i = 0; i < m_handlers.length; i++) {
      if (Boolean.FALSE.booleanValue() == ((IStreamInADTOptimizationInstruction)m_handlers[i]).canGenerateObjectless(env))
        return Boolean.FALSE.booleanValue();
    }
    return false;
  }

  public Instruction getToMatch() {
    return m_toMatch;
  }

  public Object evaluate(Environment env, Function c, IDebuggerInterceptor debug, boolean isTailCall) {
    throw new UnsupportedOperationException();
  }

  /**
   * Prints (union-match toMatch (case (Type name) handler) ...), with one case form per binding
   * and handler pair.
   */
  public void toString(PrettyPrinter pp, int indentLevel) {
    pp.printFormOpen("union-match", indentLevel);
    m_toMatch.toString(pp, indentLevel + 1);
    for (int i = 0; i < m_handlers.length; i++) {
      pp.printFormOpen("case", indentLevel + 1);
      pp.printFormOpen(m_bindings[i].getBindingType().prettyPrint(), indentLevel + 2);
      pp.printIdentifier(m_bindings[i].getName(), indentLevel + 3);
      pp.printFormClose(indentLevel + 2);
      m_handlers[i].toString(pp, indentLevel + 2);
      pp.printFormClose(indentLevel + 1);
    }
    pp.printFormClose(indentLevel);
  }

  /**
   * The case bindings are bound by this form, so they are removed after the superclass gathers
   * free bindings.
   */
  public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindings) {
    super.accumulateNonLiteralFreeBindings(set, bindings);
    for (int i = 0; i < m_bindings.length; i++) {
      set.remove(m_bindings[i]);
    }
  }

  public void accumulateFreeBindings(Set set, BindingEnvironment bindings) {
    super.accumulateFreeBindings(set, bindings);
    for (int i = 0; i < m_bindings.length; i++) {
      set.remove(m_bindings[i]);
    }
  }

  /**
   * toMatch is renamed first, before any case name enters the map. For each case, a fresh name is
   * mapped in env from the old binding name to an identifier, set on the cloned binding along with
   * the original type, and then used while renaming a shallow copy of the handler.
   */
  public Instruction assignNewNames(Map env, INewNameGenerator namGen) {
    Instruction[] handlers = new Instruction[m_handlers.length];
    Binding[] bindings = Binding.cloneBindings(m_bindings);
    Instruction tmp = m_toMatch.assignNewNames(env, namGen);
    for (int i = 0, l = m_handlers.length; i < l; i++) {
      handlers[i] = m_handlers[i].cloneShallow();
      Object newNam = namGen.getNewName();
      // Place this in the environment
      Instruction v2 = new IdentifierInstruction(newNam);
      env.put(m_bindings[i].getName(), v2);
      // Rename our binding
      bindings[i].setName(newNam);
      bindings[i].setType(m_bindings[i].getBindingType());
      // Rename our handler
      handlers[i] = handlers[i].assignNewNames(env, namGen);
    }
    // Return our new form
    return new UnionMatchInstruction(tmp, bindings, handlers);
  }

  /**
   * The order is toMatch, the binding set, then the handlers in binding order, and read consumes
   * them in the same order.
   */
  public void write(WriteObjectFileHelper h) throws IOException {
    h.writeInstruction(m_toMatch);
    int n = m_bindings.length;
    h.writeTypeSpecificBindingSet(m_bindings);
    for (int i = 0; i < n; i++) h.writeInstruction(m_handlers[i]);
  }

  /**
   * The handler count comes from the binding set, so the arrays always match in length; the final
   * check rejects an empty set.
   */
  public void read(ReadObjectFileHelper h, BindingEnvironment bindings) throws Exception {
    m_toMatch = h.readInstruction(bindings);
    m_bindings = h.readTypeSpecificBindingSet();
    int n = m_bindings.length;
    m_handlers = new Instruction[n];
    for (int i = 0; i < n; i++) m_handlers[i] = h.readInstruction(bindings);
    if (m_bindings.length == 0 || m_handlers.length == 0)
      throw new IllegalArgumentException();
  }

  public boolean isChildInstructionBody(int i) {
    return (getChildInstructionBindings(i) != null) ? true : false;
  }

  /**
   * Slot -1 gives NO_BINDINGS, slot 0 gives null, and slot i gives binding i - 1 alone; for
   * example, slot 2 gives m_bindings[1].
   */
  public IBinding[] getChildInstructionBindings(int i) {
    switch (i) {
      case -1:
        return NO_BINDINGS;
      case 0:
        return null;
      default:
        return new Binding[] { m_bindings[i - 1] };
    }
  }

  /**
   * Uses the same non-null test as isChildInstructionBody, so toMatch is excluded and every
   * handler slot counts.
   */
  public boolean isChildInstructionInTailPosition(int i) {
    return (getChildInstructionBindings(i) != null) ? true : false;
  }
}
