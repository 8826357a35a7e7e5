/*
 * Turns a stylesheet delivered as document events into a compiled Templates object. The
 * superclass's parser builds the stylesheet's tree, getTemplates compiles that tree to byte code
 * with the shared XSLT compiler and asks the factory to wrap the result, and that result is
 * cached. startDocument drops the cache and resets the compiler so the handler can take another
 * stylesheet. Compiler options are copied from factory attributes once, in the constructor.
 */
package com.ibm.xtq.xslt.jaxp.compiler;

import com.ibm.xtq.ast.nodes.Expr;
import com.ibm.xtq.ast.parsers.xslt.XSLTParser;
import com.ibm.xtq.common.utils.WrappedRuntimeException;
import com.ibm.xtq.xslt.drivers.XSLTCompiler;
import com.ibm.xtq.xslt.jaxp.AbstractTemplatesHandler;
import com.ibm.xtq.xslt.jaxp.TemplatesImpl;
import com.ibm.xtq.xslt.jaxp.Util;
import com.ibm.xtq.xslt.res.ErrorMsg;
import com.ibm.xylem.Module;

import javax.xml.transform.Templates;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.URIResolver;

public class TemplatesHandlerImpl extends AbstractTemplatesHandler
{
    /**
     * Cached result: while it is non-null, getTemplates returns it without compiling again, until
     * startDocument clears it.
     */
    private TemplatesImpl templatesImpl = null;

    /**
     * Copies the factory's inlining, split-limit, byte-code generator and XML 1.0-only attributes
     * onto the compiler before any compilation, so every later compile uses them.
     */
    protected TemplatesHandlerImpl(int mode, TransformerFactoryImpl tfactory)
    {
        super(mode, tfactory);
        XSLTCompiler xsltc = getXSLTC();
        xsltc.setTemplateInlining(tfactory.getBooleanAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/enable-inlining"));
        xsltc.setSplitLimit(tfactory.getIntAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/split-limit"));
        xsltc.setGenerateBCEL(tfactory.getBooleanAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/generate_bcel"));
        xsltc.setXML10Only(tfactory.getBooleanAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/xml10-only"));
    }

    /*
     * Compile the parsed stylesheet and return the resulting Templates,
     * or null if parsing or compilation failed.
     */
    @Override
    public Templates getTemplates() {
        // A second call returns the same instance and does not compile again.
        if (templatesImpl != null)
            return templatesImpl;
        Expr expr = null;

        XSLTCompiler xsltc = getXSLTC();
        Module module = null;
        boolean compileFailed = false;

        String systemId = getSystemId();
        String classname;
        // The class name comes from the stylesheet's system id when there is one, otherwise from
        // the factory's translet-name attribute.
        if (systemId != null)
            classname = Util.baseName(systemId);
        else
            classname = getTransformerFactory().getStringAttribute("http://www.ibm.com/xmlns/prod/xltxe-j/translet-name");
        xsltc.setClassName(classname);
        // output type 2: byte codes
        xsltc.setOutputType(2);

        String className = xsltc.getClassName();

        XSLTParser parser = getParser();
        expr = parser.getDocumentRoot();

        // translate the AST to byte codes
        if (!parser.errorsFound() && (expr != null)) {
            try {
                // The order matters: the runtime library module is compiled and registered first,
                // then the stylesheet module is translated and optionally post-processed, and only
                // then are both linked for code generation.
                module = xsltc.compileRuntime();
                xsltc.setRuntimeLibrary(module);
                Module xslModule = xsltc.translate(// compile to byte code
                  xsltc.makeASTCompletion(systemId, null, expr));
                if (xsltc.getDoPostASTProcessing()) {
                  xsltc.postASTProcessing(module, xslModule, null);
                }
                xsltc.linkAndCodeGen(module, xslModule);
            }
            catch (WrappedRuntimeException e) {
                // The wrapped exception is unwrapped so the report shows the inner cause's
                // message.
                Exception ex = e.getException();
                ErrorMsg msg = new ErrorMsg("FATAL_ERR_MSG", ex.getMessage());
                System.err.println(msg.getFormattedMessage());
                // Any failure is printed to standard error and flagged, so no Templates is built
                // for this parse.
                compileFailed = true;
            }
            catch (Exception e) {
                ErrorMsg msg = new ErrorMsg("FATAL_ERR_MSG", e.getMessage());
                System.err.println(msg.getFormattedMessage());
                compileFailed = true;
            }
        }

        // compilation was successful - return TemplatesImpl
        if (!parser.errorsFound() && !compileFailed) {
            try {
                templatesImpl = getTransformerFactory().createTemplates(xsltc, className);
                // The URI resolver is attached only when the factory returned a Templates and a
                // resolver is set.
                if (templatesImpl != null){
                    URIResolver r = getURIResolver();
                    if (r != null) {
                        templatesImpl.setURIResolver(r);
                    }
                }
            }
            catch (TransformerConfigurationException e) {
                // Falls through to null
            }
            // If createTemplates threw, the field is still null, so null is returned and a later
            // call tries again.
            return templatesImpl;
        }
        // Reached when the parser found errors or compilation failed.
        return null;
    }

    @Override
    public void startDocument() {
        // The reset runs only after a successful build, so the compiler starts the next stylesheet
        // clean.
        if (templatesImpl != null) {
            // reset to start again
            templatesImpl = null;
            getXSLTC().reset();
        }
        super.startDocument();
    }
}
