package com.ibm.xylem.interpreter;

import com.ibm.xylem.IDebuggerInterceptor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A stream computed on demand. Each step runs the closure on the current hints; it yields a
 * tuple (stream of new elements, end flag, next hints...). Elements are computed only as far as
 * get or the iterator asks; size computes them all.
 */
public class LazyStream implements IStream {
    private final Closure m_closure;

    private final Environment m_environment;

    private final IDebuggerInterceptor m_debugger;

    private Object[] m_hints;

    private final ArrayList m_elements = new ArrayList();

    private boolean m_ended = false;

    public LazyStream(Closure closure, Environment environment, IDebuggerInterceptor debugger, Object[] hints) {
        m_closure = closure;
        m_environment = environment;
        m_debugger = debugger;
        m_hints = hints;
    }

    /** The element at index; IndexOutOfBoundsException when the stream ends before it. */
    public Object get(int index) {
        while (index >= m_elements.size() && !m_ended) {
            step();
        }
        return m_elements.get(index);
    }

    public int size() {
        while (!m_ended) {
            step();
        }
        return m_elements.size();
    }

    public Iterator iterator() {
        return new Iterator() {
            private int m_next = 0;

            public boolean hasNext() {
                while (m_next >= m_elements.size() && !m_ended) {
                    step();
                }
                return m_next < m_elements.size();
            }

            public Object next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return m_elements.get(m_next++);
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    public char[] toCharArray() {
        return StreamUtilities.toCharArray(this);
    }

    public String toString() {
        return "(lazy-stream, " + m_elements.size() + " elements computed)";
    }

    private void step() {
        Object value = m_closure.evaluate(m_environment, m_hints, m_debugger);
        // the tuple, or the data type object it became when the program was desugared
        Object[] result = value instanceof Tuple ? ((Tuple)value).getValues() : ((AbstractDataObject)value).getValues();
        IStream produced = (IStream)result[0];
        for (int i = 0; i < produced.size(); i++) {
            m_elements.add(produced.get(i));
        }
        m_ended = ((Boolean)result[1]).booleanValue();
        Object[] hints = new Object[result.length - 2];
        System.arraycopy(result, 2, hints, 0, hints.length);
        m_hints = hints;
    }
}
