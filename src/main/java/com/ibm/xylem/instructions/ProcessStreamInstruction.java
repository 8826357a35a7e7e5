package com.ibm.xylem.instructions;

import com.ibm.xylem.BindingEnvironment;
import com.ibm.xylem.INewNameGenerator;
import com.ibm.xylem.Instruction;
import com.ibm.xylem.PrettyPrinter;
import com.ibm.xylem.ReadObjectFileHelper;
import com.ibm.xylem.Type;
import com.ibm.xylem.WriteObjectFileHelper;
import com.ibm.xylem.types.ICollectionType;
import com.ibm.xylem.types.TypeVariable;

import java.io.IOException;
import java.util.Map;

/**
 * Folds a body over the elements of a stream, threading a state, (process-stream stream init
 * element state body): the state starts as init and each body result becomes the state for the
 * next element; the result is the last state. process-stream-i marks a fold that must be
 * folded (mustFold). The fold is the one of test-stream, whose evaluation, type checking and
 * code generation it shares.
 */
public class ProcessStreamInstruction extends TestStreamInstruction
{
    public ProcessStreamInstruction()
    {
    }

    public ProcessStreamInstruction(boolean mustFold, Instruction stream, Instruction initialState, Object elementName,
                                    Object stateName, Instruction body, Type streamsType)
    {
        super(stream, initialState, elementName, stateName, body);
        m_mustFold = mustFold;
        if (streamsType instanceof ICollectionType) {
            m_collectionType = (ICollectionType) streamsType;
            m_elementBinding.setType(m_collectionType.getElementType());
        }
    }

    /**
     * The same fold as a process-stream.
     */
    private Instruction asProcessStream(Instruction testStream)
    {
        TestStreamInstruction t = (TestStreamInstruction) testStream;
        return new ProcessStreamInstruction(m_mustFold, t.m_source, t.m_hint, t.m_elementBinding.getName(), t.m_hintBinding.getName(),
                                            t.m_body, t.m_elementBinding.getBindingType() instanceof TypeVariable ? null
                                                      : (Type) t.m_collectionType);
    }

    public Instruction cloneShallow()
    {
        return asProcessStream(super.cloneShallow());
    }

    public Instruction cloneWithoutTypeInformation()
    {
        return asProcessStream(super.cloneWithoutTypeInformation());
    }

    public Instruction assignNewNames(Map translations, INewNameGenerator newNameGenerator)
    {
        return asProcessStream(super.assignNewNames(translations, newNameGenerator));
    }

    public void toString(PrettyPrinter printer, int level)
    {
        printer.printFormOpen(innerToString(), level);
        if (!(m_elementBinding.getBindingType() instanceof TypeVariable) && m_collectionType != null) {
            printer.printIdentifier("@", level + 1);
            printer.printToken(((Type) m_collectionType).prettyPrint(), level + 1);
        }
        m_source.toString(printer, level + 1);
        m_hint.toString(printer, level + 1);
        printer.printIdentifier(m_elementBinding.getName(), level + 1);
        printer.printIdentifier(m_hintBinding.getName(), level + 1);
        m_body.toString(printer, level + 1);
        printer.printFormClose(level);
    }

    public String innerToString()
    {
        return m_mustFold ? "process-stream-i" : "process-stream";
    }

    public void write(WriteObjectFileHelper helper) throws IOException
    {
        helper.writeBoolean(m_mustFold);
        super.write(helper);
    }

    public void read(ReadObjectFileHelper helper, BindingEnvironment bindings) throws Exception
    {
        m_mustFold = helper.readBoolean();
        super.read(helper, bindings);
    }

    protected boolean m_mustFold;
}
