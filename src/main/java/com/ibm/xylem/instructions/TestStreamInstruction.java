/*
 * Folds a stream into one value: the source stream and the initial hint are evaluated, then for
 * each element the body runs with the element and the current hint bound, and its result becomes
 * the next hint. The last hint is the result, so an empty stream yields the initial hint
 * unchanged. The same fold is emitted as bytecode through BCEL and as source text through the
 * data-flow helper, and both can leave the loop early when the hint can no longer change. Type
 * checking ties the body's type to the hint's type, and the collection type comes from the element
 * binding or from the source. read and write keep one field order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.Type;
import com.ibm.xylem.Binding;
import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.Function;
import com.ibm.xylem.IBinding;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.ISpecialForm;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.NavigationUtilities;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.ReductionHelper;
import com.ibm.xylem.TypeCheckException;
import com.ibm.xylem.TypeEnvironment;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.TypeVariable;
import com.ibm.xylem.utils.XylemError;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class TestStreamInstruction extends Instruction implements ISpecialForm {
    /**
     * Child 0: the expression whose value is iterated; the interpreter casts its result to
     * IStream.
     */
    protected Instruction m_source;
    /**
     * Child 2: evaluated once per element, with the element and hint bindings in scope; its value
     * replaces the hint.
     */
    protected Instruction m_body;
    /**
     * Child 1: the initial accumulator value, evaluated once before the loop.
     */
    protected Instruction m_hint;
    /**
     * Bound to the running accumulator inside the body; its type is unified with the body's type
     * during type checking.
     */
    protected Binding m_hintBinding;
    /**
     * Bound to the current stream element inside the body; if its type is still a TypeVariable,
     * the instruction is treated as not yet specialized for a collection type.
     */
    protected Binding m_elementBinding;
    /**
     * Null until a typed constructor, typeCheck, reduction, typeCheckReduced or read supplies it;
     * it drives loop code generation and the pretty-printed form name.
     */
    protected ICollectionType m_collectionType;

    /**
     * Leaves m_collectionType null, so the element binding keeps whatever type Binding gives it by
     * default.
     */
    public TestStreamInstruction(Instruction source, Instruction hint, Object elementName, Object hintName, Instruction body) {
        m_source=source;
        m_hint = hint;
        m_hintBinding = new Binding(hintName, this);
        m_body=body;
        m_elementBinding = new Binding(elementName, this);
    }

    public
    TestStreamInstruction(Instruction source,
    		              Instruction hint,
    		              Object      elementName,
                          Object      hintName,
                          Instruction body,
                          ICollectionType collectionType) {
    	// collectionType must be non-null here, because its element type is read at once to
    	// specialize the element binding.
    	this(source,hint,elementName,hintName,body);
        m_collectionType = collectionType;
        m_elementBinding.setType(m_collectionType.getElementType());
    }
    
    /**
     * Leaves every field null; read fills them in, in the order write produced them.
     */
    public TestStreamInstruction() {
	}
    
    /**
     * @return m_body
     */
    public Instruction getBody() {
        return m_body;
    }
    
    /**
     * @param body m_body property to set
     */
    public void setBody(Instruction body) {
        m_body = body;
    }
    
    /**
     * @return m_elementBinding
     */
    public Binding getElementBinding() {
        return m_elementBinding;
    }
    
    /**
     * @return m_hint
     */
    public Instruction getHint() {
        return m_hint;
    }
    
    /**
     * @param hint m_hint property to set
     */
    public void setHint(Instruction hint) {
        m_hint = hint;
    }
    
    /**
     * @return m_hintBinding
     */
    public Binding getHintBinding() {
        return m_hintBinding;
    }
    
    /**
     * @return m_source
     */
    public Instruction getSource() {
        return m_source;
    }
    
    /**
     * @param source m_source property to set
     */
    public void setSource(Instruction source) {
        m_source = source;
    }



    /**
     * Indices match getChildInstructionCount: 0 is the source, 1 the hint, 2 the body; any other
     * index yields null.
     */
    public Instruction getChildInstruction(int index) {
        switch (index) {
        case 0:
            return m_source;
        case 1:
            return m_hint;
        case 2:
            return m_body;
        default:
            return null;
        }
    }

    public int getChildInstructionCount() {
        return 3;
    }


    /**
     * Out-of-range indices are ignored silently rather than rejected.
     */
    public void setChildInstruction(int index, Instruction newChild) {
        switch (index) {
        case 0:
            m_source = newChild;
            break;
        case 1:
            m_hint = newChild;
            break;
        case 2:
            m_body = newChild;
            break;
        }
    }
    /**
     * No child is in tail position: the source and hint run before the loop, and the body's value
     * is stored and then the loop continues.
     */
    public boolean isChildInstructionInTailPosition(int index) {
        return false;
    }

    public boolean isChildInstructionBody(int index) {
        return index == 2;
    }

    /**
     * Only the body sees the two bindings this form introduces; the source and hint are evaluated
     * in the enclosing scope.
     */
    public IBinding[] getChildInstructionBindings(int index) {
        return (index == 2) ? new Binding[] { m_hintBinding, m_elementBinding } : null;
    }

    public void generateCode(BCELCodeGenerationHelper helper,
                             CodeGenerationTracker tracker,
                             String name,
                             InstructionHandle targetHandle,                             
                             InstructionListBuilder ilb) {
        // Emits the fold as bytecode: the hint is stored in a fresh register, the collection loop
        // is wrapped around the body, and the register is loaded at the end, where every early
        // exit lands.
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
        //See if we can tell game over
        
        IBinding sourceBinding = ((IdentifierInstruction) m_source).getBinding(bindingEnvironment);
        
        tracker.generateFreeBindings(this, helper, ilb, sourceBinding);

        
        Type hint =  tracker.resolveType(m_hint).getImplementationType(helper);
        
        // The register keeps the running hint for the whole loop; the body stores into it on each
        // iteration.
        int resultVar = tracker.allocateRegister(hint);
        tracker.generateConventionally(m_hint, helper, null, ilb);
        ilb
            .appendStore(hint, resultVar);
        boolean shortCircuit = false;
        ArrayList gameOverBranches = new ArrayList();
        
        
        
        // Detects a body shaped (choose ((hint) X) (default false)), which acts as "hint and X":
        // once the hint is false, every later iteration returns false, so the loop can be skipped
        // or left.
        if (m_body instanceof ChooseInstruction) {
            ChooseInstruction chooseBody = (ChooseInstruction) m_body;
            if (LiteralInstruction.booleanFalseLiteral().equals(chooseBody.getDefaultHandler()) && chooseBody.m_cases.length == 1) {
                Instruction testExpr = chooseBody.m_cases[0].getTest();
                if (testExpr instanceof IdentifierInstruction && 
                    ((IdentifierInstruction)testExpr).getBinding(bindingEnvironment) == m_hintBinding) { //consider adjusting binding environment for this condition
                    shortCircuit = true;
                    // When the initial hint is the literal true, the check before the loop would
                    // never branch, so it is left out.
                    if (!m_hint.equals(LiteralInstruction.booleanTrueLiteral())) {
                        // The source is generated into a register before the branch that jumps to
                        // the final load of the result.
                        tracker.generateConventionallyIntoRegister(m_source, helper, ilb);
                        ilb
                        .appendILoad(resultVar);
                        gameOverBranches.add(ilb.appendIfeq());
                    }
                }
            }
        }
                
        // The loop state carries the register holding the current element; generateLoopEnd needs
        // the same state to close the loop.
        ICollectionType.BCELLoopState state = m_collectionType.generateLoopStart(helper, m_source, tracker, ilb);
        tracker.startLoop(this);

        int varCollectionElement = state.m_elementVar;

        
        // The body gets its own branch of the tracker, so the registers registered for the hint
        // and element apply only inside the loop.
        CodeGenerationTracker bodyCodeGenerationTracker = tracker.cloneBranch();
        bodyCodeGenerationTracker.registerExtantBinding(m_hintBinding, resultVar, hint);
        bodyCodeGenerationTracker.registerExtantBinding(m_elementBinding, 
                                                        varCollectionElement,
                                                        m_collectionType.getElementType().getImplementationType(helper));
        // Inside the loop, a false hint jumps straight to the exit; for example, with hint false
        // after the second element, the remaining elements are never visited.
        if (shortCircuit) {
            ilb
                .appendILoad(resultVar);
            gameOverBranches.add(ilb.appendIfeq());
        }
        // May add further exit branches when the body's first case is known to leave the hint
        // unchanged.
        this.generateBodyWithFirstCaseShortcut(ilb, helper, bodyCodeGenerationTracker, name, m_body, resultVar, hint, gameOverBranches);
        
        tracker.endLoop();
        
        m_collectionType.generateLoopEnd(helper, state, tracker, ilb);
                
        // Normal loop exit falls through to this load as well, so the result is on the operand
        // stack on every path; each collected branch is pointed here only after the handle exists.
        InstructionHandle gameOverTarget = ilb
                        .appendLoad(hint, resultVar);
        for (Iterator i=gameOverBranches.iterator(); i.hasNext();) {
            ((BranchInstruction) i.next()).setTarget(gameOverTarget);
        }
     }

    /**
     * Recognizes the condition 
     * 
     * (test-stream (e @ [stream_type] s false) (choose ((test) (hint)) (default body)))
     * 
     * Where hint is not a varref
     * 
     * And short-circuits if hint is or becomes false
     */
    public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper helper,
                             CodeGenerationTracker tracker,
                             String name,
                             boolean expressionInTailPositionOfMethod) {
        // Emits Java source text and returns the name of the local that holds the result, so the
        // caller can use it as an expression.
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;

        tracker.generateFreeBindings(this, helper);
        
        String resultVar = helper.generateNewLocalVariableName(name);
        // The local is declared with this instruction's resolved type, which typeCheck unified
        // with the hint's type.
        helper.append(tracker.resolveType(this).getImplementationName(helper) + " " + resultVar + ";\n");
                
        String hintExpr = tracker.generateConventionally(m_hint, helper);
        helper.append(resultVar + " = " + hintExpr + ";\n");
        boolean shortCircuit = false;
        
        if (m_body instanceof ChooseInstruction) {
            ChooseInstruction chooseBody = (ChooseInstruction) m_body;
            if (LiteralInstruction.booleanFalseLiteral().equals(chooseBody.getDefaultHandler()) && chooseBody.m_cases.length == 1) {
                Instruction testExpr = chooseBody.m_cases[0].getTest();
                if (testExpr instanceof IdentifierInstruction && 
                    ((IdentifierInstruction)testExpr).getBinding(bindingEnvironment) == m_hintBinding) {
                    shortCircuit = true;
                    // The whole loop is wrapped in this if, so a false initial hint skips it; the
                    // closing brace is emitted after the loop end.
                    helper.append("if (" + resultVar + ") {\n");
                }
            }
        }
        // In this backend the element is referred to by this generated local, which the collection
        // type's loop code assigns on each iteration.
        String collectionVar = helper.generateNewLocalVariableName();
        String state = m_collectionType.generateDataFlowLoopStart(helper, m_source, collectionVar, tracker);

        tracker.startLoop(this);
        
        CodeGenerationTracker bodyCodeGenerationTracker = tracker.cloneBranch();
        bodyCodeGenerationTracker.registerExtantBinding(m_hintBinding, resultVar);
        bodyCodeGenerationTracker.registerExtantBinding(m_elementBinding, collectionVar);
        if (shortCircuit) {
            // Checked before the body on every iteration, so the loop stops as soon as the body
            // has made the hint false.
            helper.append("if (!" + resultVar + ") break;\n");
        }   
        this.generateBodyWithFirstCaseShortcut(helper, bodyCodeGenerationTracker, name, expressionInTailPositionOfMethod, m_body, resultVar);
        
        tracker.endLoop();

        m_collectionType.generateDataFlowLoopEnd(helper, state, collectionVar, tracker);
        if (shortCircuit) {
            helper.append("}\n");
        }
        
        return resultVar;
    }

    /**
     * Emits the body as source text. If the body, after any lets skipped by skipLetCodegen, is a
     * one-case choose whose handler just returns the hint and whose test does not read the
     * element, the test is emitted as a loop break. Otherwise the body is assigned to the result
     * local.
     */
    public void generateBodyWithFirstCaseShortcut(
                                                  DataFlowCodeGenerationHelper helper,
                                                  CodeGenerationTracker tracker,
                                                  String name,
                                                  boolean expressionInTailPositionOfMethod,
                                                  Instruction body,
                                                  String resultVar) {
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
        Instruction possibleChoose = body;
        if (possibleChoose instanceof LetInstruction) {
            possibleChoose = ((LetInstruction) possibleChoose).skipLetCodegen(tracker);
        }
        if (possibleChoose instanceof ChooseInstruction) {
            ChooseInstruction chooseBody = (ChooseInstruction) possibleChoose;
            // A choose with no cases falls through to the general path below; more than one case
            // is rejected as an error.
            if (chooseBody.m_cases.length >= 1) {
                if (chooseBody.m_cases.length > 1) {
                    throw new XylemError("ERR_SYSTEM", "reduced chose should only have one case");
                }
                Instruction handler = chooseBody.m_cases[0].getHandler();
                // Returning the hint leaves the accumulator unchanged, and the test does not
                // depend on the element, so once the test is true every later iteration would take
                // the same case and return the same hint; breaking gives the same result sooner.
                if (handler instanceof IdentifierInstruction && 
                                ((IdentifierInstruction)handler).getBinding(bindingEnvironment) == m_hintBinding) {
                    Instruction test = chooseBody.m_cases[0].getTest();
                    if (!NavigationUtilities.resolveFreeBindingsForReducedExpression(test, body, bindingEnvironment).contains(m_elementBinding)) {
                        String targetTestPredicate = tracker.generateConventionally(test, helper);
                        helper.append("if (" + targetTestPredicate + ") {\n");
                        helper.append("  //test-stream shortcut\n");
                        helper.append("  break;\n");
                        helper.append("} else {\n");
                        if (chooseBody.getDefaultHandler() != null) {
                            // The default handler is handled recursively, so nested chooses of the
                            // same shape each add their own break.
                            this.generateBodyWithFirstCaseShortcut(helper, tracker, name, expressionInTailPositionOfMethod, chooseBody.getDefaultHandler(), resultVar);
                        } else {
                            helper.append("throw new RuntimeException(\"Should never reach in short-cicuited choose \");\n");
                        }
                        helper.append("}\n");
                        return;
                    }
                }
            }
        } 
            
        // A cloned tracker branch keeps bindings registered while generating this body from
        // leaking into the caller's tracker.
        String generatedCode = possibleChoose.generateCodeBasedOnDataFlow(helper, tracker.cloneBranch(), null, expressionInTailPositionOfMethod);
        helper.append(resultVar + " = " + generatedCode + ";\n");
    }
    
    
    
    /**
     * The bytecode counterpart of the method above: the same shape is recognized, but a true test
     * becomes an ifne branch collected in gameOverBranches, which generateCode later points at the
     * final load of the result.
     */
    public void generateBodyWithFirstCaseShortcut(InstructionListBuilder ilb,
            BCELCodeGenerationHelper helper,
            CodeGenerationTracker tracker,
            String name,
            Instruction body,
            int resultVar, Type hint,
            ArrayList gameOverBranches
            ) {
        BindingEnvironment bindingEnvironment = tracker.m_bindingEnvironment;
        Instruction possibleChoose = body;
        if (possibleChoose instanceof LetInstruction) {
            possibleChoose = ((LetInstruction) possibleChoose).skipLetCodegen(tracker);
        }
        if (possibleChoose instanceof ChooseInstruction) {
            ChooseInstruction chooseBody = (ChooseInstruction) possibleChoose;
            if (chooseBody.m_cases.length >= 1) {
                if (chooseBody.m_cases.length > 1) {
                    throw new XylemError("ERR_SYSTEM", "reduced chose should only have one case");
                }
                Instruction handler = chooseBody.m_cases[0].getHandler();
                if (handler instanceof IdentifierInstruction && 
                                ((IdentifierInstruction)handler).getBinding(bindingEnvironment) == m_hintBinding) {
                    Instruction test = chooseBody.m_cases[0].getTest();
                    if (!NavigationUtilities.resolveFreeBindingsForReducedExpression(test, body, bindingEnvironment).contains(m_elementBinding)) {
                        // The test leaves an int on the stack; a nonzero value means the case
                        // matched, so control leaves the loop with the hint register unchanged.
                        tracker.generateConventionally(test, helper, null, ilb);
                        gameOverBranches.add(ilb.appendIfne());
                        if (chooseBody.getDefaultHandler() != null) {
                            this.generateBodyWithFirstCaseShortcut(ilb, helper, tracker, name, chooseBody.getDefaultHandler(), resultVar, hint, gameOverBranches);
                        } else {
                            // A recognized choose with no default emits a runtime error on the
                            // path where the test is false.
                            ilb.appendThrowRuntimeSystemError("Should never reach in short-cicuited choose");
                        }
                        return;
                    }
                }
            }
        } 
            
        // The general path computes the body's value and stores it into the hint register, which
        // becomes the hint for the next iteration.
        possibleChoose.generateCode(helper, tracker.cloneBranch(), null, null, ilb);
        ilb.appendStore(hint, resultVar);

    }

    
    /**
     * The children are shared with the copy, not cloned; the collection type is passed only when
     * the element type is concrete, so an unspecialized instruction stays unspecialized.
     */
    public Instruction cloneShallow() {
        if (m_elementBinding.getBindingType() instanceof TypeVariable) {     
            return new TestStreamInstruction(m_source, m_hint,
                                             m_elementBinding.getName(), 
                                             m_hintBinding.getName(),
                                             m_body);

        } else {
            return new TestStreamInstruction(m_source, m_hint,
                                             m_elementBinding.getName(), 
                                             m_hintBinding.getName(),
                                             m_body,
                                             m_collectionType);
        }
    }
    
    /**
     * Clones each child recursively without type information; a concrete collection type is still
     * passed to the new instruction.
     */
    public Instruction cloneWithoutTypeInformation() {
        if (m_elementBinding.getBindingType() instanceof TypeVariable) {     
            return new TestStreamInstruction(m_source.cloneWithoutTypeInformation(), 
                                             m_hint.cloneWithoutTypeInformation(),
                                             m_elementBinding.getName(),
                                             m_hintBinding.getName(),
                                             m_body.cloneWithoutTypeInformation());

        } else {
            return new TestStreamInstruction(m_source.cloneWithoutTypeInformation(), 
                                             m_hint.cloneWithoutTypeInformation(),
                                             m_elementBinding.getName(),
                                             m_hintBinding.getName(),
                                             m_body.cloneWithoutTypeInformation(),
                                             m_collectionType);
        }
    }
    

    
    

        
    public void generateReducedForm(ReductionHelper helper, Instruction location[], 
        BindingEnvironment bindingEnvironment) {
        // The source and hint are reduced with the outer helper because the element and hint
        // bindings are not in scope for them.
        m_source = helper.reduceToBasicInstruction(location, m_source, bindingEnvironment);      
        m_hint = helper.reduceToBasicInstruction(location, m_hint, bindingEnvironment);
        // A cloned helper marks the two bindings as upgraded only while the body is reduced,
        // leaving the caller's helper as it was.
        ReductionHelper elementAwareHelper = (ReductionHelper) helper.clone();
        elementAwareHelper.upgradeBinding(m_elementBinding);
        elementAwareHelper.upgradeBinding(m_hintBinding);
        // These bindings are added to the caller's environment object, not to a copy, before the
        // body is reduced.
        bindingEnvironment.setVariableBinding(m_elementBinding);
        bindingEnvironment.setVariableBinding(m_hintBinding);
        m_body = elementAwareHelper.reduce(m_body, bindingEnvironment);
        // The collection type is taken from the reduced source's resolved type; the cast assumes
        // that type is a collection type.
        m_collectionType = (ICollectionType) m_source.getType(helper.m_typeEnvironment, bindingEnvironment).resolveType(helper.m_typeEnvironment);
        m_elementBinding.setType(m_collectionType.getElementType());
        m_bindingEnvironment = null;
        // Reduction happens in place, and this instruction itself is written back as the reduced
        // form.
        location[0] = this;
    }
    
    public com.ibm.xylem.Type typeCheck(TypeEnvironment environment, BindingEnvironment bindingEnv, LinkedList errors)
        throws TypeCheckException {
        // The body is checked in a child environment holding both bindings, while the source and
        // hint are checked against the outer environment.
        super.doDefaultTypeCheck(environment, bindingEnv, errors);
        BindingEnvironment bodyBindingEnv = new BindingEnvironment(bindingEnv);
        bodyBindingEnv.setVariableBinding(m_elementBinding);
        com.ibm.xylem.Type hintType =  m_hint.typeCheck(environment, bindingEnv, errors);
        m_hintBinding.setType(hintType);
        m_hintBinding.setTypeEnvironment(environment);
        bodyBindingEnv.setVariableBinding(m_hintBinding);
        // With an unspecialized element type, the collection type is derived from the element's
        // type variable, and unifying it with the source's type constrains both.
        if (m_elementBinding.getBindingType() instanceof TypeVariable) {
            m_collectionType = m_elementBinding.getBindingType().getStreamType();
        }
        environment.unify((com.ibm.xylem.Type) m_collectionType, m_source.typeCheck(environment, bindingEnv, errors), this);
        
        new TypeVariable();
        com.ibm.xylem.Type bodyType = m_body.typeCheck(environment, bodyBindingEnv, errors);

        // Unifying the body's type with the hint's type makes the accumulator keep one type across
        // iterations; for example, an integer hint forces the body to yield an integer.
        environment.unify(bodyType, m_hintBinding.getBindingType(), this);

        
        return setCachedType(bodyType); 
    }

    /**
     * The body's type is the result type, and typeCheck has unified it with the hint's type, which
     * also covers an empty stream returning the initial hint.
     */
    public com.ibm.xylem.Type getType(TypeEnvironment environment,
    		BindingEnvironment bindingEnv) {
        return m_body.getType(environment, bindingEnv);
    }
    
    /**
     * Interprets the fold directly. For example, with source [1, 2, 3], hint 0 and a body that
     * adds the element to the hint, the hint goes 1, 3, 6 and 6 is returned.
     */
    public Object evaluate(Environment environment, Function context, IDebuggerInterceptor debugger, boolean context_tail) {
    	
    	if (null != debugger) {
            debugger.enter(this, environment, context);
        }
    	
        IStream source = (IStream)m_source.evaluate(environment,context,debugger, false);
        Object hint = m_hint.evaluate(environment, context, debugger, false);

        Iterator i = source.iterator(); 
        // Earlier values of both bindings are saved and restored after the loop, so an outer or
        // recursive use of the same bindings sees its own values again.
        Object originalElement = environment.lookupBinding(m_elementBinding);
        Object originalHint = environment.lookupBinding(m_hintBinding);
        while (i.hasNext()) {
            environment.bind(m_elementBinding, i.next());
            // The hint is rebound before each body evaluation to the previous body result, which
            // is how the fold carries its accumulator.
            environment.bind(m_hintBinding, hint);
            hint = m_body.evaluate(environment, context, debugger, false);
        }
        environment.bind(m_elementBinding, originalElement);
        environment.bind(m_hintBinding, originalHint);
        return Debugger.leave(debugger, this, environment, context, hint);
    }
    
    /**
     * Prints the form as (test-stream source hint element hint-name body), with the collection
     * type appended to the form name once it is concrete.
     */
    public void toString(PrettyPrinter result, int indentation) {
        result.newline();
        if (m_elementBinding.getBindingType() instanceof TypeVariable) {
            result.printFormOpen("test-stream", indentation);
        } else {
            result.printFormOpen("test-stream@" + ((com.ibm.xylem.Type) m_collectionType).prettyPrint(), indentation);
        }
        m_source.toString(result, indentation + 1);
        m_hint.toString(result, indentation + 1);
        result.printIdentifier(m_elementBinding.getName(), indentation + 1);
        result.printIdentifier(m_hintBinding.getName(), indentation + 1);
        m_body.toString(result, indentation + 1);
        result.print(")");
    }


    /**
     * The element and hint bindings are introduced here, so they are dropped from the free
     * bindings that the children report.
     */
    public void accumulateNonLiteralFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        super.accumulateNonLiteralFreeBindings(set, bindingEnvironment);
        set.remove(m_elementBinding);
        set.remove(m_hintBinding);
    }

    /**
     * Records both bindings in the given environment, derives the hint's type from the hint
     * expression, and takes the collection type from the source when none is set yet; a
     * non-collection source type is an error.
     */
    public void typeCheckReduced(TypeEnvironment environment,
    		BindingEnvironment bindingEnv, LinkedList errors){
        
        bindingEnv.setVariableBinding(m_elementBinding);
        bindingEnv.setVariableBinding(m_hintBinding);
        m_hintBinding.setType(m_hint.getType(environment, bindingEnv));
        if (m_collectionType == null) {
	        com.ibm.xylem.Type sourceType = m_source.getType(environment, bindingEnv);
	        if (sourceType instanceof ICollectionType) {
	            m_collectionType = (ICollectionType) sourceType;
	        } else {
	            throw new XylemError("ERR_SYSTEM", "? in " + this);
	        }
        }
        m_elementBinding.setType(m_collectionType.getElementType());
        super.typeCheckReduced(environment, bindingEnv, errors); 
    }
    
    /**
     * Same rule as for non-literal free bindings: bindings introduced by this form are not free
     * outside it.
     */
    public void accumulateFreeBindings(Set set, BindingEnvironment bindingEnvironment) {
        super.accumulateFreeBindings(set, bindingEnvironment);
        set.remove(m_elementBinding);
        set.remove(m_hintBinding);
    }
    
    public Instruction assignNewNames(Map translations,
    		INewNameGenerator newNameGenerator) {
        Instruction newSource = m_source.assignNewNames(translations, newNameGenerator);
        Instruction newHint = m_hint.assignNewNames(translations, newNameGenerator);
        // The element and hint each get a fresh name, so inner and outer uses of the same name do
        // not collide after renaming.
        Object newElementBindingName = newNameGenerator.getNewName();
        
        // Translations are recorded after the source and hint are renamed but before the body, so
        // only references to the element and hint inside the body pick up the new names.
        translations.put(m_elementBinding.getName(), new IdentifierInstruction(newElementBindingName));
        Object newElementBinding = newElementBindingName;
        Object newHintBindingName = newNameGenerator.getNewName();
        
        translations.put(m_hintBinding.getName(), new IdentifierInstruction(newHintBindingName));
        Object newHintBinding = newHintBindingName;
        
        if (m_elementBinding.getBindingType() instanceof TypeVariable) {
            return new TestStreamInstruction(newSource, newHint, newElementBinding, newHintBinding,
                                             m_body.assignNewNames(translations, newNameGenerator));
        } else {
            return new TestStreamInstruction(newSource, newHint, newElementBinding, newHintBinding,
                                             m_body.assignNewNames(translations, newNameGenerator), m_collectionType);
        }
    }
    
    /**
     * Reads fields in exactly the order write emits them; a null type means the instruction was
     * written unspecialized, and the element binding keeps its default type.
     */
    public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment)
    throws Exception {
        m_source = helper.readInstruction(bindingEnvironment);
        m_hint = helper.readInstruction(bindingEnvironment);
        m_elementBinding = new Binding(helper.readBindingName(), this);
        m_hintBinding = new Binding(helper.readBindingName(), this);
        m_body = helper.readInstruction(bindingEnvironment);
        m_collectionType = (ICollectionType) helper.readType();
        if (m_collectionType != null) { //specialised for element type
            m_elementBinding.setType(m_collectionType.getElementType());
        }
    }

    public void write(WriteObjectFileHelper helper)
    throws IOException {
    
        helper.writeInstruction(m_source);
        helper.writeInstruction(m_hint);
        helper.writeBindingName(m_elementBinding.getName());
        helper.writeBindingName(m_hintBinding.getName());
        helper.writeInstruction(m_body); 
        // Written last and possibly null, matching the final readType in read.
        helper.writeType((com.ibm.xylem.Type) m_collectionType);
    }
    
    /**
     * One type parameter exists only once the collection type is known; index 0 is that type.
     */
    public int getTypeParameterCount() {
        return m_collectionType == null ? 0 : 1;
    }
    
    public com.ibm.xylem.Type getTypeParameter(int c) {
        return c == 0 ? (com.ibm.xylem.Type) m_collectionType : null;
    }
    
    /**
     * Indices other than 0 are ignored; the element binding's type is not updated here.
     */
    public void setTypeParameter(int c, com.ibm.xylem.Type type) {
        if (c == 0) {
            m_collectionType = (ICollectionType) type;
        }
    }

    /**
     * @return Returns the m_collectionType.
     */
    public ICollectionType getCollectionType() {
        return m_collectionType;
    }
}
