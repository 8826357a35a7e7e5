/*
 * Implements a multi-way conditional: an ordered list of test/handler cases plus an optional
 * default, where the first test that yields true selects its handler. Type checking forces every
 * test to boolean and unifies all handler types into one result type. Reduction rewrites several
 * cases into a chain of single-case chooses, each nested in the previous one's default. Every code
 * generator then requires that single-case shape and emits an if/else. Children are exposed by
 * index with the default first, when present, followed by test/handler pairs, and serialization
 * writes them in a fixed order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.InstructionHandle;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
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
import com.ibm.xylem.codegen.IStreamOptimizationInstruction;
import com.ibm.xylem.codegen.StreamInADTOptimizationStyle;
import com.ibm.xylem.codegen.StreamOptimizationStyle;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.codegen.bcel.SwitchBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IAppendableStream;
import com.ibm.xylem.types.BooleanType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class ChooseInstruction extends Instruction implements IStreamInADTOptimizationInstruction, IStreamOptimizationInstruction, ISpecialForm {
  /**
   * Pairs one test instruction with the handler that runs when the test yields true.
   */
  public static class Case {
    ChooseInstruction m_cond;
    protected Instruction m_test;
    protected Instruction m_handler;

    public Case(Instruction test, Instruction handler) {
      m_test = test;
      m_handler = handler;
    }
    public Instruction getHandler() {
      return m_handler;
    }
    public void setHandler(Instruction handler) {
      m_handler = handler;
    }
    
    public Instruction getTest() {
      return m_test;
    }
    public void setTest(Instruction test) {
      m_test = test;
    }

  }

  /**
   * Order matters: evaluation stops at the first case whose test is true, so earlier cases take
   * priority over later ones.
   */
  public Case[] m_cases;
  /**
   * May be null; then a run where no test matches terminates with an error, and generated code
   * throws or longjmps.
   */
  protected Instruction m_defaultHandler;
  
  public ChooseInstruction() {
    super();
  }  

  public ChooseInstruction(Instruction test, Instruction handler, Instruction defaultHandler) {
    this(new Case[]{new Case(test, handler)}, defaultHandler);
  }

  /**
   * The boolean argument is not read; the two-argument constructor passes false and ends up here.
   */
  public ChooseInstruction(Case[] cases, Instruction defaultHandler, boolean unused2) {
    m_cases = cases;
    m_defaultHandler = defaultHandler;
  }
  
  public ChooseInstruction(Case[] cases, Instruction defaultHandler) {
    this(cases, defaultHandler, false);
  }

  public Instruction getDefaultHandler() {
    return m_defaultHandler;
  }
  
  public void setDefaultHandler(Instruction handler) {
    m_defaultHandler = handler;
  }

  /**
   * Counts one slot for the default, if present, plus two per case; three cases with a default
   * give 1 + 6 = 7 children.
   */
  public int getChildInstructionCount() {
    return (m_defaultHandler == null ? 0 : 1) + 2 * m_cases.length ;
  }

  /**
   * After skipping index 0 for a present default, even indexes are tests and odd ones handlers;
   * with a default, i = 4 becomes 3, giving case 1's handler.
   */
  public Instruction getChildInstruction(int i) {
    if (m_defaultHandler != null) {
      if (i == 0) {
        return m_defaultHandler;
      }
      else {
        i--;
      }
    }
    return (i % 2 == 0 ? m_cases[i / 2].m_test : m_cases[i / 2].m_handler);
  }

  /**
   * Uses the same index layout as getChildInstruction, so an index read there writes back to the
   * same slot here.
   */
  public void setChildInstruction(int i, Instruction instr) {
    if (m_defaultHandler != null) {
      if (i == 0) {
        m_defaultHandler = instr;
        return;
      }
      else {
        i--;
      }
    }
    if (i % 2 == 0) {
      m_cases[i / 2].m_test = instr;
    }
    else {
      m_cases[i / 2].m_handler = instr;
    }
  }

  /**
   * Deep copy: every test and handler is cloned, so each must be non-null, while a null default
   * stays null.
   */
  public Instruction cloneWithoutTypeInformation() {
    Case[] cases = new Case[m_cases.length];
    for (int i=0;i<m_cases.length;i++) {
      cases[i] = new Case(m_cases[i].m_test.cloneWithoutTypeInformation(),
                          m_cases[i].m_handler.cloneWithoutTypeInformation());
    }
    return new ChooseInstruction(cases, 
       m_defaultHandler == null 
       ? null 
       : m_defaultHandler.cloneWithoutTypeInformation());
  }

  /**
   * The new Case objects share their child instructions with this node, so setTest or setHandler
   * on the copy leaves the original's cases untouched.
   */
  public Instruction cloneShallow() {
    Case[] cases = new Case[m_cases.length];
    for (int i=0;i<m_cases.length;i++) {
      cases[i] = new Case(m_cases[i].m_test, m_cases[i].m_handler);
    }
    return new ChooseInstruction(cases, m_defaultHandler);
  }

  /**
   * Each test is unified with boolean and each handler with one fresh type variable, so all
   * branches must agree. The returned type is the last one checked: the default's if present, else
   * the last handler's. With no cases and no default, t stays null.
   */
  public Type typeCheck(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList typedInstructions) throws TypeCheckException {
    super.doDefaultTypeCheck(typeEnv, bindingEnv, typedInstructions);
    Type t = null;
    TypeVariable type = new TypeVariable();
    for (int i=0;i<m_cases.length;i++) {
      try {
        typeEnv.unify(m_cases[i].m_test.typeCheck(typeEnv, bindingEnv, typedInstructions),
                      BooleanType.s_booleanType, this);
      }
      catch (TypeCheckException e) {
        // Prints the failing test before rethrowing, so the source of a non-boolean test can be
        // located.
        System.out.println(">> test " + m_cases[i].m_test);
        throw e;
      }
      t = m_cases[i].m_handler.typeCheck(typeEnv, bindingEnv, typedInstructions);
      typeEnv.unify(t, type, this);
    }
    if (m_defaultHandler != null) {
      t = m_defaultHandler.typeCheck(typeEnv, bindingEnv, typedInstructions);
      typeEnv.unify(t, type, this);
    }
    return setCachedType(t);         
  }
  
  /**
   * Relies on typeCheck having unified all branches, so reading the default, or else the first
   * handler, gives the whole choose's type.
   */
  public Type getType(TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
    if (m_defaultHandler != null) {
      return m_defaultHandler.getType(typeEnv, bindingEnv);
    }
    return m_cases[0].m_handler.getType(typeEnv, bindingEnv);
  }

  /**
   * Requires the reduced one-case form. The test value is generated first, then the handler goes
   * into the branch opened by startTest(1) and the default into the else branch. Both receive the
   * caller's tail handle.
   */
  public void generateCode(BCELCodeGenerationHelper helper, CodeGenerationTracker tracker, String functionName, InstructionHandle tail, InstructionListBuilder generator) {
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case "+ this);
    }
    Case c = m_cases[0];
    // The test is always conventional
    tracker.generateConventionally(c.m_test, helper, null, generator);
    SwitchBuilder b = new SwitchBuilder(generator, 1);
    b.startTest(1);
    // Handlers are always in the tail position
    c.m_handler.generateCode(helper, tracker.cloneBranch(), null, tail, generator);
    b.endTest();
    b.startElse();
    if (m_defaultHandler != null) {
      m_defaultHandler.generateCode(helper, tracker.cloneBranch(), null, tail, generator);
    }
    else {
      // Should never reach...
      generator.appendThrowRuntimeSystemError("unexpected choose result");
    }
    b.endElse();
  }
          
  /**
   * Same layout as generateCode, but the handler and default are cast to
   * IStreamOptimizationInstruction, which supportsCodeGenerationOptimizationInternal checks for
   * them.
   */
  public void generateCodeWithStreamOptimization(BCELCodeGenerationHelper helper, InstructionListBuilder generator, int[] streamOptimizedParameterIndexes, CodeGenerationTracker tracker, InstructionHandle tail) {
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case "+ this);
    }
    // there should only be one. (reduced)
    Case c = m_cases[0];
    // The test is always conventional
    tracker.generateConventionally(c.m_test, helper, null, generator);
    SwitchBuilder b = new SwitchBuilder(generator, 1);
    b.startTest(1);
    // Handlers are always in the tail position
    ((IStreamOptimizationInstruction)c.m_handler).generateCodeWithStreamOptimization(helper, generator, streamOptimizedParameterIndexes, tracker.cloneBranch(), tail);
    b.endTest();
    b.startElse();
    if (m_defaultHandler != null) {
      ((IStreamOptimizationInstruction)m_defaultHandler).generateCodeWithStreamOptimization(helper, generator, streamOptimizedParameterIndexes, tracker.cloneBranch(), tail);
    }
    else {
      // Should never reach...
      generator.appendThrowRuntimeSystemError("unexpected choose result");
    }
    b.endElse();
  }
  
  /**
   * Declares a holder variable r and emits if (test) { r = handler } else { r = default, or an
   * error }, returning r's name so the caller can use the result. The one-case check runs after
   * the declaration has been appended.
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, CodeGenerationTracker tracker, String functionName, boolean tail) {
    Type type = tracker.resolveType(this);
    String r = helper.generateNewLocalVariableName(functionName);
    type.appendHolderVariableDeclaration(helper, r, false, null, tracker);    
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case " + this);
    }
    for (int j=0;j<m_cases.length;j++) {
      Case c = m_cases[j];
      String b = tracker.generateConventionally(c.m_test, helper);
      helper.append("if (" + b + ") {\n");
      type.appendHolderVariableAssignment(helper, r, c.m_handler.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, tail), false, null, tracker);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null) {
      type.appendHolderVariableAssignment(helper, r, m_defaultHandler.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, tail), false, null, tracker);
    }
    else if (helper.isTargetJava()) {
      // A choose whose only test is the literal false can never pick its handler, so it gets a
      // different message from the unmatched case.
      if (isDeadCode()) {
        // generate throw for dead code, this may generate a warning from Java
        // but it should never happen
        helper.append("throw new RuntimeException(\"should never reach\");\n");
      }
      else {
        helper.append("throw new RuntimeException(\"unexpected choose result\");\n");
      }
    }
    else {
      // Targets other than Java report the error by a longjmp to ErrorJmp instead of throwing.
      helper.append("longjmp(ErrorJmp, -1);\n");
    }
    helper.append("}\n");
    return r;
  }

  /**
   * True only for exactly one case whose test is a LiteralInstruction holding Boolean.FALSE.
   */
  private boolean isDeadCode() {
    return m_cases.length == 1 && m_cases[0].m_test instanceof LiteralInstruction && ((LiteralInstruction)m_cases[0].m_test).getValue().equals(Boolean.FALSE);
  }

  /**
   * Stream-in-ADT variant: the type comes from getType rather than tracker.resolveType, and
   * binding and resjump are passed to the holder declaration, to each assignment and to the
   * handlers.
   */
  public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper, String functionName, Binding binding, CodeGenerationTracker tracker, boolean resjump, boolean bindingHasBeenResolved) {
    Type type = getType(tracker.m_typeEnvironment, tracker.m_bindingEnvironment);
    String r = helper.generateNewLocalVariableName();
    type.appendHolderVariableDeclaration(helper, r, resjump, binding, tracker);    
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case");
    }
    for (int j=0;j<m_cases.length;j++) {
      Case c = m_cases[j];
      String b = tracker.generateConventionally(c.m_test, helper);
      helper.append("if (" + b + ") {\n");
      type.appendHolderVariableAssignment(helper, r, ((IStreamInADTOptimizationInstruction)c.m_handler).generateCodeBasedOnDataFlow(helper, functionName, binding, tracker.cloneBranch(), resjump, bindingHasBeenResolved), resjump, binding, tracker);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null) {
      type.appendHolderVariableAssignment(helper, r, ((IStreamInADTOptimizationInstruction)m_defaultHandler).generateCodeBasedOnDataFlow(helper, functionName, binding, tracker.cloneBranch(), resjump, bindingHasBeenResolved), resjump, binding, tracker);
    }
    else if (helper.isTargetJava()) {
      helper.append("throw new RuntimeException();\n");
    }
    else {
      helper.append("longjmp(ErrorJmp, -1);\n");
    }
    helper.append("}\n");
    return r;
  }

  /**
   * BCEL form of the stream-in-ADT generation, with the same branch layout as the plain
   * generateCode.
   */
  public void generateCode(BCELCodeGenerationHelper helper, int[] streamOptimizedParameterIndexes, Binding binding, CodeGenerationTracker tracker, boolean resjump, InstructionHandle tail, InstructionListBuilder generator) {
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case "+ this);
    }
    // there should only be one. (reduced)
    Case c = m_cases[0];
    // The test is always conventional
    tracker.generateConventionally(c.m_test, helper, null, generator);
    SwitchBuilder b = new SwitchBuilder(generator, 1);
    b.startTest(1);
    // Handlers are always in the tail position
    ((IStreamInADTOptimizationInstruction)c.m_handler).generateCode(helper, streamOptimizedParameterIndexes, binding, tracker.cloneBranch(), resjump, tail, generator);
    b.endTest();
    b.startElse();
    if (m_defaultHandler != null) {
      ((IStreamInADTOptimizationInstruction)m_defaultHandler).generateCode(helper, streamOptimizedParameterIndexes, binding, tracker.cloneBranch(), resjump, tail, generator);
    }
    else {
      // Should never reach...
      generator.appendThrowRuntimeSystemError("unexpected choose result");
    }
    b.endElse();
  }
          
  /**
   * Stream variant: handlers write their output directly, so no holder variable is declared and
   * nothing is returned.
   */
  public void generateCodeWithStreamOptimization(DataFlowCodeGenerationHelper helper, String functionName, CodeGenerationTracker tracker, boolean tail) {
    if (m_cases.length > 1) {
      throw new XylemError("ERR_SYSTEM", "reduced cond should only have one case");
    }
    for (int j=0;j<m_cases.length;j++) {
      Case c = m_cases[j];
      String b = tracker.generateConventionally(c.m_test, helper);
      helper.append("if (" + b + ") {\n");
      ((IStreamOptimizationInstruction)c.m_handler).generateCodeWithStreamOptimization(helper, functionName, tracker.cloneBranch(), tail);
      helper.append("}\n");
    }
    helper.append("else {\n");
    if (m_defaultHandler != null) {
      ((IStreamOptimizationInstruction)m_defaultHandler).generateCodeWithStreamOptimization(helper, functionName, tracker.cloneBranch(), tail);
    }
    else if (helper.isTargetJava()) {
      helper.append("throw new RuntimeException();\n");
    }
    else {
      helper.append("longjmp(ErrorJmp, -1);\n");
    }
    helper.append("}\n");
  }
  
  /**
   * For the three listed styles, support needs every handler and the default to support the style.
   * Tests are not checked, because every generator produces them conventionally.
   */
  protected boolean supportsCodeGenerationOptimizationInternal(CodeGenerationOptimizationStyle s, TypeEnvironment typeEnv, BindingEnvironment bindingEnv) {
    if (   s instanceof StreamOptimizationStyle 
        || s instanceof StreamInADTOptimizationStyle 
        || s instanceof ConventionalBasedOptimizationStyle) {
      for (int i=0;i<m_cases.length;i++) {
        if (   !(m_cases[i].m_handler).supportsCodeGenerationOptimization(s, typeEnv, bindingEnv)) {
          return false;
        }
      }
      return (m_defaultHandler == null || m_defaultHandler.supportsCodeGenerationOptimization(s, typeEnv, bindingEnv));
    }
    return super.supportsCodeGenerationOptimizationInternal(s, typeEnv, bindingEnv);
  }
          
  /**
   * With no cases, the default is reduced in place, so a default must exist. With one case, the
   * test is reduced to a basic instruction through instPtr, and the handler and default are each
   * reduced with their own helper clone. With more cases, a nested chain is built.
   */
  public void generateReducedForm(ReductionHelper helper, Instruction[] instPtr, BindingEnvironment env) {
    if (m_cases.length == 0) {
      m_defaultHandler.generateReducedForm(helper, instPtr, env);
    }
    else if (m_cases.length == 1) {
      Case c = m_cases[0];
      // reduceToBasicInstruction may fill further instPtr slots; the multi-case branch reads slots
      // 1 and 2 of its parts array after the same call.
      c.m_test = helper.reduceToBasicInstruction(instPtr, c.m_test, env);
      c.m_handler = ((ReductionHelper)helper.clone()).reduce(c.m_handler, env);
      if (m_defaultHandler != null) {
        m_defaultHandler = ((ReductionHelper)helper.clone()).reduce(m_defaultHandler, env);
      }
      m_bindingEnvironment = null; 
      instPtr[0] = this;
    }
    else {
      // iterate through all cases, splitting cases into a nested if form
      // e.g. choose(t1, h1, t2, h2, t3, h3, default)
      // becomes
      // choose(t1, h1, default choose(t2, h2, default choose(t3, h3, default))))
      ChooseInstruction cur = new ChooseInstruction(null, null);
      cur.m_hasBeenTypechecked = true;
      cur.setCachedType(this.getCachedType());
      ChooseInstruction last = cur;
      int length = m_cases.length;
      // tmp holds the case still waiting to be stored on the current level, so it has at most one
      // element.
      ArrayList tmp = new ArrayList();
      Instruction[] parts = instPtr;
      ReductionHelper hlp = helper;
    
      for (int i = 0; i < length ; i++) {
        Case c  = m_cases[i];
        // The first case uses instPtr itself; each later case uses the fresh parts array made at
        // the end of the previous iteration.
        c.m_test = hlp.reduceToBasicInstruction(parts, c.m_test, env);
        c.m_handler = ((ReductionHelper)hlp.clone()).reduce(c.m_handler, env);
        // Closes the current level once a later case arrives. Three cases c0, c1, c2 give: i=1
        // stores c0 on cur and links n1 as its default; i=2 stores c1 on n1 and links n2; after
        // the loop, n2 gets c2 and the original default.
        if (!tmp.isEmpty()) {
          // save off so sequence can be subsequently re-used.
          last.m_cases = new Case[tmp.size()];
          tmp.toArray(last.m_cases);
          tmp.clear();

          // create new cond instructions, and link in
          ChooseInstruction nestedIf = new ChooseInstruction(null, null);
          nestedIf.m_hasBeenTypechecked = true;
          nestedIf.setCachedType(this.getCachedType());
          // If this case's test reduction put an instruction in parts[1], that becomes the
          // previous level's default instead of nestedIf. A let in parts[2] then gets nestedIf as
          // its body, so the nested choose still runs.
          last.m_defaultHandler = (parts[1] == null)
                                ? nestedIf
                                : parts[1];
          if (parts[2] != null) {
            ((LetInstruction)parts[2]).setBody(nestedIf);
          }
          last = nestedIf;
        }
        tmp.add(c);
        // regenerate parts and hlp now to serve as a template for the next
        // nested if.
        parts = new Instruction[3];
        // Each level's test is reduced with a fresh clone of the original helper, not one carrying
        // state from the previous test.
        hlp = (ReductionHelper)helper.clone();
      }
      // now link up innermost remaining if 
      last.m_cases = new Case[tmp.size()];
      tmp.toArray(last.m_cases);

      // Without an original default, the innermost choose keeps a null default.
      if (m_defaultHandler != null) {
        last.m_defaultHandler = ((ReductionHelper)helper.clone()).reduce(m_defaultHandler, env);
      }
    
      // Replaces this node with the head of the new chain in the caller's slot.
      instPtr[0] = cur;
    }
  }

  /**
   * Objectless generation is possible only if every handler and the default, when present, allow
   * it; tests are not consulted.
   */
  public boolean canGenerateObjectless(TypeEnvironment typeEnv) {
    for (int i=0;i<m_cases.length;i++) {
      if (!((IStreamInADTOptimizationInstruction)m_cases[i].m_handler).canGenerateObjectless(typeEnv)) {
        return false;
      }
    }
    return m_defaultHandler == null || ((IStreamInADTOptimizationInstruction)m_defaultHandler).canGenerateObjectless(typeEnv);
  }
  
  /**
   * Prints as (choose (when test handler)... (otherwise default)).
   */
  public void toString(PrettyPrinter pp, int indent) {
    pp.printlnFormOpen("choose", indent);
    for (int i=0;i<m_cases.length;i++) {
      Case c = m_cases[i];
      pp.printFormOpen("when", indent+1);
      c.m_test.toString(pp, indent+2);
      c.m_handler.toString(pp, indent+2);
      pp.printFormClose(indent+1);
    }
    if (m_defaultHandler != null) {
      pp.printFormOpen("otherwise", indent+1);
      m_defaultHandler.toString(pp, indent+2);
      pp.printFormClose(indent+1);
    }
    pp.printFormClose(indent);
  }

  /**
   * Tests run with tail false, because their values are still needed here. The chosen handler gets
   * the caller's tail flag. Each test must yield a Boolean, or the cast fails.
   */
  public Object evaluate(Environment e, Function f, IDebuggerInterceptor d, boolean tail) {
    if (null != d) d.enter(this, e, f);
    for (int i=0;i<m_cases.length;i++) {
      boolean b = ((Boolean)(m_cases[i].m_test.evaluate(e, f, d, false))).booleanValue();
      if (b == true) {
        Object a = m_cases[i].m_handler.evaluate(e, f, d, tail);
        return Debugger.leave(d, this, e, f, a);
      }
    }
    if (m_defaultHandler != null) {
      Object a = m_defaultHandler.evaluate(e, f, d, tail);
      return Debugger.leave(d, this, e, f, a);
    }
    // Reached only when no test was true and there is no default.
    throw Debugger.terminate(d, this, e, f, "no choose cases matched");
  }

  /**
   * Streaming form: the chosen branch writes to a, and leave is reported with a null value since
   * no result is returned.
   */
  public void evaluate(IAppendableStream a, Environment e, Function f, IDebuggerInterceptor d) {
    if (null != d) d.enter(this, e, f);
    for (int i=0;i<m_cases.length;i++) {
      boolean b = ((Boolean)(m_cases[i].m_test.evaluate(e, f, d, false))).booleanValue();
      if (b == true) {
        m_cases[i].m_handler.evaluate(a, e, f, d);
        Debugger.leave(d, this, e, f, null);
        return;
      }
    }
    if (m_defaultHandler != null) {
      m_defaultHandler.evaluate(a, e, f, d);
      Debugger.leave(d, this, e, f, null);
    }
    else {
      throw Debugger.terminate(d, this, e, f, "no choose cases matched");
    }
  }

  /**
   * Layout: case count, then test and handler for each case, then a presence flag and the default
   * only if the flag is true; read must consume exactly this order.
   */
  public void write(WriteObjectFileHelper helper) throws IOException {
    int length = m_cases.length;
    helper.writeInt(length);
    for (int i = 0 ; i < length ; i++) {
      helper.writeInstruction(m_cases[i].m_test);
      helper.writeInstruction(m_cases[i].m_handler);
    }

    helper.writeBoolean(m_defaultHandler != null);
    if (m_defaultHandler != null) {
      helper.writeInstruction(m_defaultHandler);
    }
  }
  
  /**
   * Java evaluates constructor arguments left to right, so each test is read before its handler,
   * matching write. A false flag leaves m_defaultHandler unchanged.
   */
  public void read(ReadObjectFileHelper helper, BindingEnvironment env) throws Exception {
    int length = helper.readInt();
    m_cases = new Case[length];
    for (int i = 0 ; i < length ; i++) {
      m_cases[i] = new Case(helper.readInstruction(env),
                            helper.readInstruction(env));
    }
      
    if (helper.readBoolean()) {
      m_defaultHandler = helper.readInstruction(env);
    }
  }

  /**
   * Handlers are bodies and tests are not. A present default at index 0 becomes -1, and -1 % 2 is
   * -1 in Java, which is nonzero, so the default also counts as a body.
   */
  public boolean isChildInstructionBody(int i) {
    if (m_defaultHandler != null) {
      i--;
    }
    return (i % 2) != 0;
  }

  /**
   * Bodies get an empty binding array, tests get null.
   */
  public IBinding[] getChildInstructionBindings(int i) {
    return isChildInstructionBody(i) ? Instruction.NO_BINDINGS : null;
  }

  /**
   * Uses the same parity rule as isChildInstructionBody: handlers and the default are in tail
   * position, tests are not.
   */
  public boolean isChildInstructionInTailPosition(int i) {
    if (m_defaultHandler != null) {
      i--;
    }
    return (i % 2) != 0;
  }

  /**
   * Handles only the first case, as after reduction the choose holds just one; tests are not
   * rechecked here.
   */
  public void typeCheckReduced(TypeEnvironment typeEnv, BindingEnvironment bindingEnv, LinkedList typedInstructions) {
    m_cases[0].m_handler.typeCheckReduced(typeEnv, bindingEnv, typedInstructions);
    if (m_defaultHandler != null) {
      m_defaultHandler.typeCheckReduced(typeEnv, bindingEnv, typedInstructions);
    }
  }
}
