/*
 * Represents a try form with two children, a body and a handler. Type checking checks both, and
 * the form's type is the body's type. Interpretation evaluates the body. Both code generators wrap
 * the body's code so that it catches java.lang.Exception. The bytecode generator shares one
 * exception-handling block per function: the function's try flag and stored handle let the first
 * try form emit that block and later ones reuse it, so the flag has to be set only after the block
 * exists. Serialization writes the body and then the handler, and read consumes them in that same
 * order.
 */
package com.ibm.xylem.instructions;

import org.apache.bcel.generic.BranchInstruction;
import org.apache.bcel.generic.InstructionHandle;
import org.apache.bcel.generic.ObjectType;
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
import com.ibm.xylem.codegen.CodeGenerationTracker;
import com.ibm.xylem.codegen.DataFlowCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.BCELCodeGenerationHelper;
import com.ibm.xylem.codegen.bcel.InstructionListBuilder;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;

import java.io.IOException;
import java.util.LinkedList;

public class TryCatchInstruction extends Instruction implements ISpecialForm {
	
	/**
	 * Child 0; its type becomes the type of the whole form in typeCheck and getType.
	 */
	protected Instruction m_body;
	/**
	 * Child 1; it is type-checked, reduced, printed and serialized together with the body.
	 */
	protected Instruction m_handler;
	
	public TryCatchInstruction() {
	}
	
	public TryCatchInstruction(Instruction body, Instruction handler) {
		super();
		m_body = body;
		m_handler = handler;
	}
	
	public Instruction getHandler() {
		return m_handler;
	}
	
	public void setHandler(Instruction handler) {
		this.m_handler = handler;
	}
	
	public Instruction getBody() {
		return m_body;
	}
	
	public void setBody(Instruction body) {
		this.m_body = body;
	}
	
	@Override
	public int getChildInstructionCount() {
		return 2;
	}

	@Override
	public Instruction getChildInstruction(int index) {
		switch(index) {
		case 0:
			return m_body;
		case 1:
			return m_handler;
		default:
			// Any index other than 0 or 1 yields null, and setChildInstruction ignores such
			// indices without error.
			return null;
		}
	}

	@Override
	public void setChildInstruction(int index, Instruction instruction) {
		switch(index) {
		case 0:
			m_body = instruction;
			break;
		case 1:
			m_handler = instruction;
			break;
		}
	}

	@Override
	public Instruction cloneWithoutTypeInformation() {
		// Deep copy of both children, so neither child may be null here.
		return new TryCatchInstruction(m_body.cloneWithoutTypeInformation(), m_handler.cloneWithoutTypeInformation());
	}
	
	public Instruction cloneShallow() {
		// The copy holds the same child instances as this form, so changes made inside a child are
		// seen through both.
		return new TryCatchInstruction(m_body, m_handler);
	}

	@Override
	public Type typeCheck(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment, LinkedList typeCheckStack) throws TypeCheckException {
		
		// The default checks run before either child is checked.
		super.doDefaultTypeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		
		m_body.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		
		m_handler.typeCheck(typeEnvironment, bindingEnvironment, typeCheckStack);
		
		// The handler is checked only for its own errors; the form's type is the type cached on
		// the body by the check above.
		return setCachedType(m_body.getCachedType());
	}
	
	@Override
	public Type getType(TypeEnvironment typeEnvironment, BindingEnvironment bindingEnvironment) {
		return m_body.getType(typeEnvironment, bindingEnvironment);
	}

	@Override
	public String generateCodeBasedOnDataFlow(DataFlowCodeGenerationHelper state, CodeGenerationTracker tracker, String parentName, boolean endScope) {
		// The result variable is declared before the try block so that it stays in scope once the
		// block closes.
		String name = state.generateNewLocalVariableName(parentName);
		Type type = tracker.resolveType(this);
		state.append(type.getImplementationName(state) + " " + name + ";\n");
		
		state.append("try {\n");
		// The body gets a cloned tracker branch and a null parent name, and it returns the name of
		// the variable that holds its value.
		String bodyName = m_body.generateCodeBasedOnDataFlow(state, tracker.cloneBranch(), null, endScope);
		state.append(name + " = " + bodyName + ";\n");
		state.append("} catch (Exception e) {\n");
		
		// Any Exception raised by the body is rethrown wrapped in
		// com.ibm.xylem.utils.WrappedRuntimeException.
		state.append("throw new com.ibm.xylem.utils.WrappedRuntimeException(e);\n");
		state.append("}\n");
		
		return name;
	}
	
	@Override
	public void generateCode(
			BCELCodeGenerationHelper state,
			CodeGenerationTracker tracker,
			String parentName,
			InstructionHandle tailCallLabel, InstructionListBuilder instructionBuilder) {
		
		// The NOP markers give fixed handles for the start and end of the protected range, even
		// when the body appends nothing.
		InstructionHandle start = instructionBuilder.appendNOP();
		m_body.generateCode(state, tracker.cloneBranch(), parentName, tailCallLabel, instructionBuilder);
		InstructionHandle end = instructionBuilder.appendNOP();
		
		Function fn = tracker.getFunction();
		InstructionHandle exceptionHandle = null;
		// The function-level flag makes only the first try form in a function emit the handler
		// block; later forms register their ranges against the saved handle.
		if(!fn.getTryFlag()) {
			// On the normal path, control jumps over the handler code.
			BranchInstruction jump = instructionBuilder.appendGoto();
			
			//exception handle code starts here
			exceptionHandle = instructionBuilder.appendInvokeMethod(Throwable.class.getName(), "printStackTrace", org.apache.bcel.generic.Type.VOID);
			// The handler ends by throwing, so control never falls through from it into the code
			// after the jump target.
			instructionBuilder.appendThrowRuntimeSystemError("Exception caught");
			
			InstructionHandle afterException = instructionBuilder.appendNOP();
			// Points the normal-path jump at the first instruction after the handler block.
			jump.setTarget(afterException);
			
			// The flag and the handle are stored together, so the else branch always finds a
			// handle that has been set.
			fn.setTryFlag(true);
			fn.setExceptionHandle(exceptionHandle);
		} else {
			exceptionHandle = fn.getExceptionHandle();
		}
		
		// Only java.lang.Exception and its subclasses are caught, and each try form adds its own
		// range even when it reuses a shared handler.
		instructionBuilder.addExceptionHandler(start, end, exceptionHandle, new ObjectType(Exception.class.getName()));
	}

	@Override
	public void generateReducedForm(ReductionHelper rh,
			Instruction[] replacement, BindingEnvironment bindingEnvironment) {
		
		// Both children are reduced in the same binding environment, because this form introduces
		// no bindings.
		m_body = rh.reduce(m_body, bindingEnvironment);
		
		m_handler = rh.reduce(m_handler, bindingEnvironment);
		
		// Clears the inherited binding-environment reference after reduction, and the form itself
		// stays in place as the replacement.
		m_bindingEnvironment = null;
		replacement[0] = this;
	}

	public void toString(PrettyPrinter printer, int depth) {
		printer.printlnFormOpen("try", depth);
		m_body.toString(printer, depth + 1);
		m_handler.toString(printer, depth + 1);
		printer.printFormClose(depth);
	}
	
	public Object evaluate(Environment environment, Function function, IDebuggerInterceptor interceptor, boolean tailCallAllowed) {
		if (null != interceptor) {
			interceptor.enter(this, environment, function);
		}
		Object result = null;
		// The body runs with the caller's tailCallAllowed flag, and its value becomes the result.
		result = m_body.evaluate(environment, function, interceptor, tailCallAllowed);
		return Debugger.leave(interceptor, this, environment, function, result);
	}
	
	public void write(WriteObjectFileHelper helper) throws IOException {
		// This order must match read, which reads the body first and then the handler.
		helper.writeInstruction(m_body);
		helper.writeInstruction(m_handler);
	}
	
	public void read(ReadObjectFileHelper helper, BindingEnvironment bindingEnvironment) throws Exception {
		m_body = helper.readInstruction(bindingEnvironment);
		m_handler = helper.readInstruction(bindingEnvironment);
	}
	
	/** 
	 * @see com.ibm.xylem.Instruction#innerToString()
	 */
	public String innerToString() {
		return "try";
	}
	
	public boolean isChildInstructionBody(int childIndex) {
		// Both children count as bodies, but getChildInstructionBindings gives neither of them any
		// new bindings.
		return true;
	}
	
	public IBinding[] getChildInstructionBindings(int childIndex) {
		return NO_BINDINGS;
	}
	
	public boolean isChildInstructionInTailPosition(int i) {
		return false;
	}
}
