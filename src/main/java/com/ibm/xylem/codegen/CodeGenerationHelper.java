package com.ibm.xylem.codegen;

import com.ibm.xylem.types.LambdaType;
import com.ibm.xylem.types.LazyStreamType;
import com.ibm.xylem.types.PromiseType;
import com.ibm.xylem.types.SlotType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * Implementation of CodeGeneration.  Keeps track of the generation
 * requests, memos and safe names used while generating a class.
 *
 * @see com.ibm.xylem.codegen.CodeGeneration
 */
public class CodeGenerationHelper implements CodeGeneration
{
	/**
	 * '$' is the escape delimiter, so a literal '$' in the input is escaped too; otherwise a real
	 * "$0x2d$" in a name could not be told apart from an escaped '-'.
	 */
	private static final char ESCAPE_DELIM_CHAR = '$';

    /**
     * Construct a basic code generation helper
     */
    public CodeGenerationHelper()
    {
    }

    /**
     * Get the className of the generated class
     *
     * @return The className as a String
     */
    public final String getClassName()
    {
        return m_className;
    }

    /**
     * Set the className of the generated class
     *
     * @param className The class's name as a String
     */
    public final void setClassName(String className)
    {
        m_className = className;
    }

    /**
     * Records a request to generate code for the given FunctionGenerationStyle.
     *
     * @param fgs the FunctionGenerationStyle to generate code for.
     */
    public void requestFunctionGeneration(FunctionGenerationStyle fgs)
    {
        m_functionGenerationRequests.add(fgs);
    }

    /**
     * Returns an iterator over the FunctionGenerationStyle instances registered by prior calls to requestFunctionGeneration.
     *
     * @return An iterator over the FunctionGenerationStyle instances registered by prior calls to requestFunctionGeneration.
     */
    public Iterator functionGenerationRequestsIterator()
    {
        return m_functionGenerationRequests.iterator();
    }

    /**
     * Tests whether the set of function-generation-requests is empty.
     *
     * @return Whether the set of function-generation-requests is empty.
     */
    public boolean functionGenerationRequestsIsEmpty()
    {
        return m_functionGenerationRequests.isEmpty();
    }

    /**
     * Records a request to implement the given lambda type.
     *
     * @param classPackageName The key under which the requested lambda type is recorded.
     *
     * @param lt The LambdaType to be implemented.
     */
    public void requestLambdaTypeGeneration(String classPackageName, LambdaType lt)
	{
		// A later request under the same key replaces the earlier type.
		m_lambdaTypeGenerationRequests.put(classPackageName, lt);
	}

    public void requestPromiseTypeGeneration(String classPackageName, PromiseType pt)
	{
		m_promiseTypeGenerationRequests.put(classPackageName, pt);
	}

    public final Iterator promiseTypeGenerationRequestsIterator()
	{
		// Iterates the String keys, not the types; fetch each type with
		// promiseTypeGenerationRequestsGet. HashMap order is unspecified.
		return m_promiseTypeGenerationRequests.keySet().iterator();
	}

    public final PromiseType promiseTypeGenerationRequestsGet(String pt)
	{
		return (PromiseType) m_promiseTypeGenerationRequests.get(pt);
	}

	/**
     * Records a request to implement the given slot type.
     *
     * @param classPackageName The key under which the requested slot type is recorded
     *
     * @param st The SlotType to be implemented.
     */
    public void requestSlotTypeGeneration(String classPackageName, SlotType st)
	{
		m_slotTypeGenerationRequests.put(classPackageName, st);
	}

    /**
     * Iterator over the slot types that have registered generation requests.
     *
     * @return Iterator over the generation requests for SlotTypes
     */
    public final Iterator slotTypeGenerationRequestsIterator()
	{
		return m_slotTypeGenerationRequests.keySet().iterator();
	}

    public final SlotType slotTypeGenerationRequestsGet(String st)
	{
		return (SlotType) m_slotTypeGenerationRequests.get(st);
	}

	/**
     * Records a request to implement the given lazy stream type.
     *
     * @param classPackage The key under which the requested lazy stream type is recorded
     *
     * @param lst The LazyStreamType to be implemented.
     */
    public void requestLazyStreamTypeGeneration(String classPackage, LazyStreamType lst)
	{
		m_lazyStreamTypeGenerationRequests.put(classPackage, lst);
	}

    /**
     * Iterator over the lazy stream types that have registered generation requests.
     *
     * @return Iterator over the generation requests for LazyStreamType's
     */
    public final Iterator lazyStreamTypeGenerationRequestsIterator()
	{
		return m_lazyStreamTypeGenerationRequests.keySet().iterator();
	}

    public final LazyStreamType lazyStreamTypeGenerationRequestsGet(String lst)
	{
		return (LazyStreamType) m_lazyStreamTypeGenerationRequests.get(lst);
	}

    /**
     * Gets a name for the given string value in a format that will
     * be similar to the given input in readable text, or an
     * obfuscated name if the settings ask for one.
     *
     * @param unsafeName A potentially unsafe name
     *
     * @return A safe name
     */
	public String getSafeName(String unsafeName)
	{
        if (m_settings.isObfuscateFunctionNames())
            return getObfuscatedFunctionName(unsafeName);

		StringBuffer buffer = new StringBuffer();
		int length = unsafeName.length();
        // An empty name throws StringIndexOutOfBoundsException here, so callers must pass at least
        // one character.
        char initial = unsafeName.charAt(0);

        // A leading non-letter gets an '_' prefix and is still copied by the loop, e.g. "1a"
        // becomes "_1a".
        if (!Character.isLetter(initial) && (initial != '_'))
            buffer.append('_');

        for (int i = 0; i < length; i++)
        {
			char c = unsafeName.charAt(i);

			// A character that is not a Java identifier part becomes "$0x" + hex + "$", e.g. '-'
			// gives "$0x2d$" and '$' gives "$0x24$".
			if ((c == ESCAPE_DELIM_CHAR) || (!Character.isJavaIdentifierStart(c) && !Character.isJavaIdentifierPart(c)))
            {
				buffer.append(ESCAPE_DELIM_CHAR).append("0x").append(Integer.toHexString(c)).append(ESCAPE_DELIM_CHAR);
				continue;
			}

			buffer.append(c);
		}

        //	Truncate long names and append a hash of the full name
		String safeName;
        // Keeps the first 80 characters plus the full buffer's hashCode; the hash may be negative,
        // so '-' becomes '_' to stay a valid identifier.
        if (buffer.toString().length() > 80)
            safeName = (buffer.toString().substring(0, 80) + buffer.toString().hashCode()).replace('-', '_');
		else
            safeName = buffer.toString();

        //  Names differing only in case get a hash suffix
        String duplicate = (String) safeNamesMap.get(unsafeName.toLowerCase());
        if (null == duplicate)
            {
                safeNamesMap.put(unsafeName.toLowerCase(), unsafeName);
                return safeName;
            }
        if (duplicate.equals(unsafeName))
            return safeName;

        // Later case variants get their own safeName's hashCode appended, so each variant maps to
        // the same result on every call.
        return (safeName + safeName.hashCode()).replace('-', '_');
	}

    /**
     * Get the settings that control behavior.
     *
     * @return The CodeGenerationSettings instance controlling behavior
     */
    public final CodeGenerationSettings getSettings()
    {
        return m_settings;
    }

    /**
     * Set the settings that control behavior.
     *
     * @param settings The CodeGenerationSettings instance controlling behavior
     */
    public final void setSettings(CodeGenerationSettings settings)
    {
        m_settings = settings;
    }

    private HashMap m_obfuscatedFunctionNames = new HashMap();

    public final String getObfuscatedFunctionName(String unsafeName)
	{
        String obName = (String) m_obfuscatedFunctionNames.get(unsafeName);
        if (null == obName)
        {
            // Names are "f0", "f1", ... in order of first request, because size() is read before
            // the put; a repeated name reuses its entry.
            obName = "f" + m_obfuscatedFunctionNames.size();
            m_obfuscatedFunctionNames.put(unsafeName, obName);
        }

        return obName;
	}

	/**
     * Stores a key-value mapping in a map used for optimization
     *
     * @param key key
     * @param value value
     */
	public final void generationMemosPut(Object key, Object value)
	{
		m_generationMemos.put(key, value);
	}

	/**
     * Gets the value to which the specified key is mapped in a map used for optimization
     *
     * @param key key
     *
     * @return value
     */
	public final Object generationMemosGet(Object key)
	{
		return m_generationMemos.get(key);
	}

	/**
     * Returns the number of key-value mappings in a map used for optimization
     *
     * @return number of key-value mappings
     */
	public final int generationMemosSize()
	{
		return m_generationMemos.size();
	}

	/**
     * Tests whether the given key is mapped in a map used for optimization
     *
     * @param key key
     *
     * @return whether the key is mapped
     */
	public final boolean generationMemosContainsKey(Object key)
	{
		return m_generationMemos.containsKey(key);
	}

	private String m_className;

	private CodeGenerationSettings m_settings;

	private HashMap m_generationMemos = new HashMap();

	private HashMap m_lambdaTypeGenerationRequests = new HashMap();

    private HashMap m_slotTypeGenerationRequests = new HashMap();

    private HashMap m_lazyStreamTypeGenerationRequests = new HashMap();

    private HashMap m_promiseTypeGenerationRequests = new HashMap();

    /**
     * Requests with equal signatures count as duplicates and only the first is kept; iteration
     * follows signature order.
     */
    private TreeSet m_functionGenerationRequests =
            new TreeSet(
                new Comparator()
                {
                    public int compare(Object fras1, Object fras2)
                    {
                        return ((FunctionGenerationStyle) fras1).getSignature().compareTo(((FunctionGenerationStyle)fras2).getSignature());
                    }
                }
            );

	/**
	 * Maps lower-cased raw names to the first original spelling seen; used only by getSafeName.
	 */
	HashMap safeNamesMap = new HashMap();

    public final LambdaType lambdaTypeGenerationRequestsGet(String lambdaType)
    	{
		return (LambdaType) m_lambdaTypeGenerationRequests.get(lambdaType);
    	}

    public final Iterator lambdaTypeGenerationRequestsIterator()
    	{
		return m_lambdaTypeGenerationRequests.keySet().iterator();
    	}
}
