/*
 * Runs a compiled Xylem program through the interpreter as a translet. The constructor finds the
 * named main module and its "main" function. It then evaluates the module's xdm-* functions to
 * fill the inherited XDM tables, and after that evaluates its optional output, whitespace,
 * character-map and namespace-prefix functions. Each transform call binds main's parameters
 * according to the XSLT version and evaluates main. It then replays the returned stream into the
 * SerializationHandler, either as SAX-like events or as raw characters.
 */
package com.ibm.xtq.xslt.jaxp.interpreter;

import com.ibm.xtq.scontext.MergedCharacterMapsManager;
import com.ibm.xtq.xml.xdm.XDMCursor;
import com.ibm.xtq.xslt.runtime.BasisLibrary;
import com.ibm.xtq.xslt.runtime.Counter;
import com.ibm.xtq.xslt.runtime.OutputProperties;
import com.ibm.xtq.xslt.runtime.RecyclableTranslet;
import com.ibm.xtq.xslt.runtime.TransletException;
import com.ibm.xtq.xslt.translator.StaticError;
import com.ibm.xtq.xslt.translator.WhitespaceHelper;
import com.ibm.xtq.xslt.xylem.interpreter.CursorStream;
import com.ibm.xtq.xslt.xylem.interpreter.XSLTInterpreterUtilities;
import com.ibm.xylem.Binding;
import com.ibm.xylem.Function;
import com.ibm.xylem.IDebuggerInterceptor;
import com.ibm.xylem.Module;
import com.ibm.xylem.Program;
import com.ibm.xylem.interpreter.Debugger;
import com.ibm.xylem.interpreter.Environment;
import com.ibm.xylem.interpreter.IStream;
import com.ibm.xylem.interpreter.ListStream;
import com.ibm.xylem.types.JavaObjectType;
import com.ibm.xylem.types.StreamType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.xml.serializer.SerializationHandler;
import org.xml.sax.SAXException;

public class TransletImpl extends RecyclableTranslet {

	/**
	 * The whole interpreted program; the constructor uses it to find the main module, and
	 * transform passes it to the Debugger.
	 */
	private Program m_program;
	/**
	 * Name used to look up the module in m_program; only the constructor reads it.
	 */
	private String m_mainModuleName;
	
	// XSLT 1.0 or 2.0 ?
	private String m_version;
	
	/**
	 * Chooses the output path in transform: true replays SAX-like events into the handler, false
	 * writes main's result as characters to the handler's writer.
	 */
	private boolean m_useStandardSerializer;
	
	/**
	 * Resolved once in the constructor and reused by every transform call and setup function.
	 */
	private Module m_mainModule;
	private Function m_mainFunc;
	
	/**
	 * False unless setXylemDebug(true) is called; transform checks it to decide whether a Debugger
	 * wraps the call to main.
	 */
	private boolean m_xylemDebug;
	
	
	// Constructor
	public TransletImpl( Program program, String mainModuleName, String version, boolean useStandardSerializer ) 
		throws Exception  {
		
		// The constructor's steps depend on each other: the module and main must be found first,
		// then the XDM tables filled, and only then can output setup run.
		m_program = program;
		m_mainModuleName = mainModuleName;
		m_version = version;
		m_useStandardSerializer = useStandardSerializer;
		
	   	 // Get the module handle for the main module
		 m_mainModule = m_program.getModule( m_mainModuleName );
		 m_mainFunc = m_mainModule.getFunction( "main" );
		
		// Initialize the XDM tables. This needs to be done before main is executed
		this.initializeXDM( m_mainModule );
		
		// Set to the same value whichever XSLT version m_version holds.
		transletVersion = 200;  
		
		// Set up default whitespace rules
	    WhitespaceHelper.WhitespaceRule[] whitespaceRules = new WhitespaceHelper.WhitespaceRule[0];
	    // An empty rule array is the default; setupOutput replaces it only if the module defines a
	    // whitespaceRules function.
	    this.setWhitespaceRules(whitespaceRules);
	    
	    // Runs after initializeXDM, so the module's setup functions evaluate with the XDM tables
	    // already in place.
	    this.setupOutput( m_mainModule );
	    // The counter installed here is what transform passes to playbackSAXEvents through
	    // getNSPrefixCounter.
	    this.setupPrefixCount();
        	    
	}
	
	@Override
	public boolean getShouldTypeAnnotateTree() {
		// The main module's flag decides this; nothing else on the translet is consulted.
		return m_mainModule.getPreserveInputTypeAnnotations();
	}

    /**
     * Left empty; transform builds a new Environment on each call, so none of its bindings outlive
     * a run.
     */
    @Override
    public void recycle() {
    	
    }
    
	/**
     * Transform request coming from SAX.
	 * @throws TransletException 
     */
    @Override
    public void transform(XDMCursor inputCursor, XDMCursor sourceCursor, SerializationHandler handler) throws TransletException {

    	// The source cursor is the context that both the 1.0 and the 2.0 signatures of main
    	// receive.
    	XDMCursor mainCursor = sourceCursor;
    	
    	try {
    	
    		// Create a Xylem environment to host the context (i.e. execution environment)
    		Environment environment = new Environment();
    	
    		// Add __this__ to the environment that points to this translet
    		environment.m_statics.put( "__this__", this );
    	    
    		// Parameters are bound by position, so the checks below compare the parameter count
    		// with the signature expected for m_version.
    		Binding[] mainFuncParms = m_mainFunc.m_parameters;
    	
    		// XSLT 1.0 and 2.0 have different signatures of main
    	
    		if (m_version.equals( "1.0" )) {
	    
    			// XSLT 1.0 main():  main( Map params, IStream input ) {...}
	    	
    			if (mainFuncParms.length != 2)
    				throw new StaticError( "ERR_SYSTEM", "main  should have 1 parameters but has "
    						+ mainFuncParms.length + " instead." );
	    	
    			// map is a copy of the __parameters__ Map
    			environment.bind( mainFuncParms[0], new HashMap<Object,Object>(__parameters__) );
    			// The map passed in is a new HashMap copied from __parameters__, so entries main
    			// adds to it do not reach the translet's own map.
    			environment.bind( mainFuncParms[1], new CursorStream( mainCursor ) );
	    	
    		}
    		else {
	        
    			// XSLT 2.0 main():  main( IStream node, Integer position, Integer last ) 
	    	
    			if (mainFuncParms.length != 3)
    				throw new StaticError( "ERR_SYSTEM", "main  should have 3 parameters but has "
    						+ mainFuncParms.length + " instead." );
	    	
    			// For 2.0, main takes the context node as its first parameter, followed by its
    			// position and the context size.
    			environment.bind( mainFuncParms[0], new CursorStream( mainCursor ) );
	        
    			// Pass the context position to main
    			int position = BasisLibrary.positionF ( mainCursor );
    			// The position is computed from the cursor by BasisLibrary.positionF and boxed as
    			// an Integer for the binding.
    			environment.bind( mainFuncParms[1], new Integer(position) );
	    	
    			// Pass the context size (last) to main
    			int last = mainCursor.getLength();
    			// The context size is the cursor's length; for example, a cursor over 4 items with
    			// the current item second binds position 2 and last 4.
    			environment.bind( mainFuncParms[2], new Integer(last) );
	        
    		}
    		
    		
    		// Now perform the actual work - execute the main function represented by m_mainFunc
    		
    		// Create an Interpreter Debugger object to "intercept" the call to the main function
    		IDebuggerInterceptor interceptor ;
    		// The Debugger is created only when debugging is enabled, so interceptor stays null
    		// and evaluate runs without it otherwise.
    		if (m_xylemDebug)
    		   interceptor = new Debugger( m_program );
    		else
    			interceptor = null;

    		if (m_xylemDebug) { 
    			interceptor.enterContext(m_mainFunc);
    		}
    	
    		// Execute main()
    		Object result = m_mainFunc.getBody().evaluate( environment, m_mainFunc, interceptor, false );

    		// The Debugger is told which function it is leaving and the value main produced,
    		// matching the earlier enterContext call.
    		if (m_xylemDebug) { 
    			interceptor.leaveContext( m_mainFunc, result );
    		}
        
    		// This check runs before any handler call, so a wrong result type raises StaticError
    		// without any document events being sent.
    		if (!(result instanceof IStream)) {
    			throw new StaticError(
    					"ERR_SYSTEM",
    					"main should return IStream" );
    		}
    	
    
    		// The event path feeds the handler's startDocument, the replayed events and
    		// endDocument in that order; the expanded-name table and prefix counter let playback
    		// resolve names and generate prefixes.
    		if (m_useStandardSerializer) {
    			// Feed XML SAX output directly to JAXP SerializationHandler - XML events have been serialized into List result... 
    			handler.startDocument();
        	
    			// Drain result (playback) SAX-like events from ListStream result 
    			XSLTInterpreterUtilities.playbackSAXEvents( m_xdmManagerFactory.getExpandedNameTable(), (IStream) result, m_mainModule, handler, getNSPrefixCounter() );

    			handler.endDocument();
	        
    		}
    		else {
    			// Write the characters to the handler's writer

    			// Character playback -- create array of characters from IStream result...
    			char[] buf = ((IStream) result).toCharArray();;

    			if (buf instanceof char[]) {
    				// With the character path, the document events are opened and closed first,
    				// then the characters go straight to the handler's writer, which is flushed so
    				// no text stays buffered.
    				handler.startDocument();
    				handler.endDocument();
    				handler.getWriter().write((char[])buf);
    				handler.getWriter().flush();
    			}
    			else {
    				throw new StaticError("ERR_SYSTEM", "main should return char[], not " + buf);
    			}
    		}
    	} // try
    	catch (UnsupportedEncodingException e) {
    		// Checked I/O and SAX failures are wrapped in TransletException. StaticError passes
    		// through these catches unwrapped, because it is unchecked: initializeXDM throws it
    		// without declaring it.
    		throw new TransletException(e);
    	}
    	catch (SAXException e) {
    		throw new TransletException(e);
    	}
    	catch (IOException e) {
    		throw new TransletException(e);
		}
    }
        
    /**
     * This overload with an array of receivers does nothing.
     */
    public void transform(XDMCursor aNode, SerializationHandler[] aReceiver)
			    throws TransletException {
    	
    }
	
    
	@Override
	public void setXylemDebug( boolean xylemDebug ) {
		// This must be set before transform is called to take effect; the constructor does not
		// read it.
		m_xylemDebug = xylemDebug;
	}

	/**
	 * Executes the Xylem get-ns-prefix-counter fn to initialize the NS prefix counter
	 */
	private void setupPrefixCount() {
		
	    // get-ns-prefix-counter is optional: if it is absent the counter is left unchanged, and
	    // any result that is not a Counter raises StaticError.
	    IDebuggerInterceptor interceptor = null;
	    Environment env = new Environment(); // global environment
	    env.m_statics.put("__this__" , this);

	    Function getNSPrefixCountFunction = m_mainModule.getFunction("get-ns-prefix-counter");
	    if (getNSPrefixCountFunction!=null) {
	      Object result = getNSPrefixCountFunction.getBody().evaluate( env , getNSPrefixCountFunction, interceptor, false );
	      if (result instanceof Counter) {
	        Counter counter = (Counter) result;
	        setNSPrefixCounter(counter);
	      } else {
	        throw new StaticError("ERR_SYSTEM",
	            "getNSPrefixCountFunction: unexpected result type " + result.getClass());
	      }
	    }
	}
	
	/**
	 * Evaluates up to three optional module functions in one environment that maps __this__ to
	 * this translet. Each function that exists must return its expected type, or StaticError is
	 * raised, and its result replaces the translet's current setting.
	 */
	private void setupOutput( Module module ) {
		
	    IDebuggerInterceptor interceptor = null;
	    Environment env = new Environment(); // global environment
	    env.m_statics.put("__this__" , this);

	    Function setupOutputFunction = module.getFunction("setupOutput");
	    if (setupOutputFunction!=null) {
	      Object result = setupOutputFunction.getBody().evaluate( env, setupOutputFunction, interceptor, false );
	      if (result instanceof OutputProperties) {
	        OutputProperties outputProperties = (OutputProperties) result;
	        setOutputProperties( outputProperties );
	      } else {
	        throw new StaticError("ERR_SYSTEM",
	            "setupOutput: unexpected result type " + result.getClass());
	        }
	    } 
	    
	    Function whitespaceRulesFunction = module.getFunction("whitespaceRules");
	    if (whitespaceRulesFunction!=null) {
	      Object result = whitespaceRulesFunction.getBody().evaluate( env , whitespaceRulesFunction, interceptor, false );
	      if (result instanceof ListStream) {
	        ListStream resultInterpreted = (ListStream) result;
	        // The interpreter's ListStream is converted into a Java WhitespaceRule[] by stating
	        // the element type it should take, so the result can be cast and installed.
	        StreamType expectedType = new StreamType(new JavaObjectType("com.ibm.xtq.xslt.translator.WhitespaceHelper.WhitespaceRule"));
	        Object converted = resultInterpreted.convert(expectedType);
	        setWhitespaceRules((WhitespaceHelper.WhitespaceRule[])converted);
	      } else {
	        throw new StaticError("ERR_SYSTEM",
	            "whitespaceRules: unexpected result type " + result.getClass());
	      }
	    }

	    Function charMapFunction = module.getFunction("setupCharacterMaps");
	    if (charMapFunction!=null) {
	      Object result = charMapFunction.getBody().evaluate( env , charMapFunction, interceptor, false );
	      if (result instanceof MergedCharacterMapsManager) {
	          setMergedCharacterMaps((MergedCharacterMapsManager)result);
	      } else {
	        throw new StaticError("ERR_SYSTEM",
	            "setupCharacterMaps: unexpected result type " + result.getClass());
	      }
	    }

	}
	
	/**
	 * Reads four XDM tables from module functions that must all exist, since each is called
	 * without a null check. Each stream's result is copied into an array sized by the stream's
	 * size() and then trimmed to the number of elements actually iterated. Null entries pass the
	 * type checks for the string tables.
	 */
	private void initializeXDM( Module module ) {
		
	    IDebuggerInterceptor interceptor = null;
	    
	    
	    Function xdmNamesFn  = module.getFunction("xdm-names");
	    // Each XDM function is evaluated in a fresh Environment without __this__, unlike the setup
	    // functions.
	    Object xdm_names_ret = xdmNamesFn.getBody().evaluate(new Environment(), xdmNamesFn, interceptor, false);
	     
	    if (!(xdm_names_ret instanceof IStream)) {
	        throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_names_ret);
	    }
	     
	    IStream xdm_names_tmp = (IStream) xdm_names_ret;
	    String[] xdm_names0 = new String[xdm_names_tmp.size()];

	    int i = 0;
	    for (Iterator it = xdm_names_tmp.iterator(); it.hasNext();) {
	        Object el = it.next();
	        if (!(null == el || el instanceof String)) {
	            throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + el + " isn't of type String");
	        }
	        xdm_names0[i++] = (String) el;
	    }
	     
	    // adjust size
	    String[] xdm_names = new String[i];
	    // The trim keeps the table exactly as long as the iteration; if size() reports 5 but the
	    // iterator yields 3, the table has 3 entries.
	    System.arraycopy(xdm_names0, 0, xdm_names, 0, i);
	    
	    
	    Function xdmUrisFn = module.getFunction("xdm-uris");
        Object xdm_uris_ret = xdmUrisFn.getBody().evaluate(new Environment(), xdmUrisFn, interceptor, false);
        if (!(xdm_uris_ret instanceof IStream)) {
            throw new StaticError("ERR_SYSTEM", "xdm_uris_ret isn't IStream:" + xdm_uris_ret);
        }
        IStream xdm_uris_tmp = (IStream) xdm_uris_ret;
        String[] xdm_uris0 = new String[xdm_uris_tmp.size()];
        i = 0;
        for (Iterator it = xdm_uris_tmp.iterator(); it.hasNext();) {
            Object el = it.next();
            if (!(null == el || el instanceof String)) {
                throw new StaticError("ERR_SYSTEM", "xdm_names_iterator:" + el + " isn't of type String");
            }
            xdm_uris0[i++] = (String) el;
        }
        // adjust size
        String[] xdm_uris = new String[i];
        System.arraycopy(xdm_uris0, 0, xdm_uris, 0, i);

        Function xdmTypesFn          = module.getFunction("xdm-types");
        Object   xdm_types_ret       = xdmTypesFn.getBody().evaluate(new Environment(), xdmTypesFn, interceptor, false);
        if (!(xdm_types_ret instanceof IStream)) {
            throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_types_ret);
        }
        IStream xdm_types_tmp        = (IStream) xdm_types_ret;
        int[]   xdm_types0           = new int[xdm_types_tmp.size()];
        
        i = 0;
        // Entries must be Integer and are unboxed into the int table, in stream order.
        Iterator it1 = xdm_types_tmp.iterator();
        for (; it1.hasNext();) {
            Object el = it1.next();
            if (!(null == el || el instanceof Integer)) {
                throw new StaticError("ERR_SYSTEM", "xdm_types_iterator:" + el + " isn't of type Integer");
            }
            xdm_types0[i++] = ((Integer)el).intValue();
        }
        // adjust size
        int[] xdm_types = new int[i];
        System.arraycopy(xdm_types0, 0, xdm_types, 0, i);
      
        
                Function xdmNamespacesFn           = module.getFunction("xdm-namespaces");
                Object   xdm_namespaces_ret        = xdmNamespacesFn.getBody().evaluate(new Environment(), xdmNamespacesFn, interceptor, false);
                if (!(xdm_namespaces_ret instanceof IStream)) {
                    throw new StaticError("ERR_SYSTEM", "xdm_names_ret isn't IStream:" + xdm_namespaces_ret);
                }
                IStream xdm_namespaces_tmp         = (IStream) xdm_namespaces_ret;
                String[] xdm_namespaces0           = new String[xdm_namespaces_tmp.size()];
                
                i = 0;
                for (Iterator it = xdm_namespaces_tmp.iterator(); it.hasNext();) {
                    Object el = it.next();
                    if (!(null == el || el instanceof String)) {
                        throw new StaticError("ERR_SYSTEM", "xdm_namespaces_iterator:" + el + " isn't of type String");
                    }
                    xdm_namespaces0[i++] = (String) el;
                }
                // adjust size
                String[] xdm_namespaces = new String[i];
                // All four streams are read and checked before any table field below is assigned,
                // so a StaticError from any one of them leaves all four fields as they were.
                System.arraycopy(xdm_namespaces0, 0, xdm_namespaces, 0, i);

        // store the XDM tables
        
        namesArray     = xdm_names;
        urisArray      = xdm_uris;
        typesArray     = xdm_types;
        namespaceArray = xdm_namespaces;
        
      
	}
}
