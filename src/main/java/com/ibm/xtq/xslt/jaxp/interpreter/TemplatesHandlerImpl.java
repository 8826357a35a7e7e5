package com.ibm.xtq.xslt.jaxp.interpreter;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.parsers.xslt.XSLTParser;
import com.ibm.xtq.common.utils.WrappedRuntimeException;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.jaxp.AbstractTemplatesHandler;
import com.ibm.xtq.xslt.jaxp.TemplatesImpl;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;

/**
 * <p>
 * Implementation of a JAXP TemplatesHandler for the interpreter path.
 * </p>
 */
public class TemplatesHandlerImpl extends AbstractTemplatesHandler {

    /**
     * Translet name passed to createTemplates for every stylesheet built through the interpreter
     * path.
     */
    private final static String INTERPRETER_TRANSLET_NAME = "main";
    
    /**
     * The trace flag is read from the factory once, here; changing the attribute later does not
     * affect this handler.
     */
    protected TemplatesHandlerImpl(int translateFlags, TransformerFactoryImpl factory) {

        super(translateFlags, factory);

        getXSLTC().setTrace(factory.getBooleanAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/trace"));
        
    }

    /**
     * Get the result from the parser after parsing is finished.
     * @return <code>Templates</code> object.
     */
    public Templates getTemplates() {

       XSLTCompiler xsltc = getXSLTC();
       xsltc.setInterpreted(true);  // note: sets Interpretation Mode
       
       String systemId = getSystemId();

        // Grab the parser from this handler
        XSLTParser parser = getParser();

        // Get the root of the abstract syntax tree
        Expr expr = parser.getDocumentRoot();

        //
        // Translate the abstract syntax tree into the interpreter modules
        //
        boolean compileOK =true ;
        // Translation is skipped when the parser reported errors or produced no tree.
        if (!parser.errorsFound() && (expr != null)) {
            try {

            	xsltc.setInterpreted( true );  // need to set attrib in XSLTC before we call various stages of translation

            	// First compile the runtime module to get the XDM tables
            	xsltc.setRuntimeLibrary( xsltc.compileRuntime( ) ); // Interpretation Mode

            	// Now that we have the XDM tables, we can translate the AST
            	xsltc.setStylesheetModule( xsltc.translate( xsltc.makeASTCompletion( systemId, null, expr ) ) );
                
            } // try 
            catch( WrappedRuntimeException wre ) {
            	// The wrapped cause is unwrapped so the printed message names it. Either failure
            	// is only printed, and getTemplates then returns null instead of throwing.
            	Exception ex = wre.getException();
            	System.out.println( "Error occurred compiling the runtime library, exception: " + ex );
            	compileOK = false;
            }
            catch( Exception ex ) {
            	System.out.println( "Error occurred compiling the runtime library, exception: " + ex );
            	compileOK = false;
            }
        }

        //
        // Create the templates object
        //
        if (!parser.errorsFound() && compileOK) {
            // A TransformerConfigurationException from createTemplates is swallowed, so callers
            // get null for parse, translation and configuration failures alike.
            try {
                // Create a TemplatesImpl object to return
                final TemplatesImpl templates = getTransformerFactory().createTemplates(xsltc, INTERPRETER_TRANSLET_NAME);
                if (templates != null) {
                    // The handler's resolver is copied onto the templates only when one was set.
                    final URIResolver resolver = getURIResolver();
                    if (resolver != null) {
                        templates.setURIResolver(resolver);
                    }
                }
                return(templates);
            }
            catch (TransformerConfigurationException e) {
                // thrown by TransformerFactoryImpl.createTemplates()
            }
        }
        return null;
    }

}
