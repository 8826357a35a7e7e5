package com.ibm.xylem.config;

import com.ibm.xylem.utils.XylemError;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * <p>
 * This class provides a base class that can be used when creating a configuration
 * file parsed using SAX.  To create a sub-class, you simply extend this class
 * and add a number of <code>setX()</code> and <code>getY()</code> methods to
 * it.  The base class uses reflection to discover the <code>set()</code> methods,
 * and the relationship between <code>get()</code> and <code>set()</code> methods.
 * The parser will create sub-objects on <code>get()</code> methods, and call
 * the <code>set()</code> method with values after SAX <code>characters()</code>
 * events.
 * </p>
 *  
 */
public class Settings implements ContentHandler {
	
	/**
	 * Create a settings object.  Typically, you will want to specify a default
	 * value for your settings information in your sub-class constructor before
	 * reading in values with the parser.
	 *
	 */
	public Settings() {
	}
	
	/**
	 * Read in a stream containing XML data representing additional setting information
	 * and apply it to this object.  Typically, this simply overwrites information that
	 * was placed into the object using the constructor.
	 * 
	 * @param stream
	 *            The stream to read a settings file from.
	 * @throws Exception
	 *             The XML was invalid in some way.
	 */
	public void readSettings(InputStream stream) throws Exception {
		// This object is the parser's content handler, so all parse state sits in its fields and
		// the first element read maps to this object.
		XMLReader parser = new SAXParser();
		// Do not resolve external entities or DTDs
		parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
		parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// A non-validating Xerces parser still loads an external DTD named in a DOCTYPE unless
		// this feature is off.
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		parser.setContentHandler(this);
		parser.parse(new InputSource(stream));		
	}
	
	/**
	 * Holds what getSettingInformation reports about one setting name.
	 */
	public static class SettingInformation {
		/**
		 * A human-readable description of the setting.
		 *
		 */
		protected String m_description;
		
		public SettingInformation(String description) {
			m_description = description;
		}
	}
	
	/**
	 * Retrieve information about a setting
	 * @param name Name of the setting
	 * @return information about the setting, <code>null</code> if the setting is not valid
	 */
	public SettingInformation getSettingInformation(String name) {
		// The base class knows no settings, so every name reads as not valid until a sub-class
		// overrides this.
		return null;
	}
	
	/**
	 * Keys are method names minus their prefix, so getPort and setPort both land under "Port",
	 * which pairs a getter with its setter. getClass lands here too as "Class"; it has no setter
	 * and does not return a Settings, so the printers skip it.
	 */
	private void findGettersAndSetters(HashMap getters, HashMap setters) {
		// Only public methods, including inherited ones, are seen.
		Method[] methods = this.getClass().getMethods();
		
		for (int i=0;i<methods.length;i++) {
			String methodName = methods[i].getName();
			if (methodName.startsWith("get")) {
				getters.put(methodName.substring(3), methods[i]);
			} else if (methodName.startsWith("is")) {
				getters.put(methodName.substring(2), methods[i]);
			} else if (methodName.startsWith("set")) {
				setters.put(methodName.substring(3), methods[i]);
			}
		}
	}
	
	/**
	 * Generate a human readable version of the settings.
	 */
	public String toString() {
		StringBuffer result = new StringBuffer();

		
		HashMap getters = new HashMap();
		HashMap setters = new HashMap();
		findGettersAndSetters(getters, setters);
		
		// HashMap order is unspecified, so elements come out in no fixed order.
		Iterator keys = getters.keySet().iterator();

		while (keys.hasNext()) {
			Object key = keys.next();
			Method method = (Method)getters.get(key);
			// A getter with a matching setter is a leaf value. A getter without one that returns a
			// Settings is a nested block. Any other getter is left out.
			if (setters.containsKey(key)) {
				// Simple value
				result.append("<").append(key).append(">");
				try {
		            result.append(method.invoke(this).toString());
		        } catch (Exception e) {
			        e.printStackTrace();
		        }
				result.append("</").append(key).append(">\n");
			} else if (Settings.class.isAssignableFrom(method.getReturnType())) {
				// Sub setting
				result.append("<").append(key).append(">\n");
				try {
		            result.append(method.invoke(this).toString());
		        } catch (Exception e) {
			        e.printStackTrace();
		        }
				result.append("</").append(key).append(">\n");		
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Generate a valid XML representation of the configuration file for this class.
	 * 
	 * @return XML suitable for reading back in to this object
	 */
	public String printExampleXML() {
		// Leaf values are written inside XML comments, so reading the output back leaves them at
		// their current values. The output has no enclosing element, and readSettings maps the
		// first element it sees to this object, so a root element must be wrapped around it.
		StringBuffer result = new StringBuffer();

		HashMap getters = new HashMap();
		HashMap setters = new HashMap();
		findGettersAndSetters(getters, setters);
		
		Iterator keys = getters.keySet().iterator();

		while (keys.hasNext()) {
			Object key = keys.next();
			Method method = (Method)getters.get(key);
			if (setters.containsKey(key)) {
				// Simple value
				result.append("<!-- <").append(key).append(">");
				try {
		            result.append(method.invoke(this).toString());
		        } catch (Exception e) {
			        e.printStackTrace();
		        }
				result.append("</").append(key).append("> -->\n");
			} else if (Settings.class.isAssignableFrom(method.getReturnType())) {
				// Sub setting
				result.append("<").append(key).append(">\n");
				try {
					// This branch is only entered when the getter's return type is a Settings.
					Settings sub = (Settings)method.invoke(this);
		            result.append(sub.printExampleXML());
		        } catch (Exception e) {
			        e.printStackTrace();
		        }
				result.append("</").append(key).append(">\n");		
			}
		}
		
		return result.toString();
	}
	
	
	/** Reflected object to track the current setting method we're working on */
	private Method m_currentSetter;
	/**
	 * The value converted from the text read so far; the setter receives it at the end tag.
	 */
	private Object m_currentObject;

	/** Text of the current leaf element gathered across text events */
	private StringBuffer m_currentText = new StringBuffer();

	/** Setting object which is currently being read */
	private Settings m_currentSettingsObject = null;

	/** Stack used to keep track of nested elements the parser is looking at */
	private ArrayList m_settingsObjectStack = new ArrayList();

	/**
	 * @see org.xml.sax.ContentHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Text only counts inside a leaf element; whitespace between nested elements arrives with
		// no setter and is dropped.
		if (m_currentSetter != null) {
			Class setType = m_currentSetter.getParameterTypes()[0];
			
			m_currentText.append(ch, start, length);
			String value = m_currentText.toString();

			// Only String, boolean, long and int are converted; any other parameter type leaves
			// the value null. The text is not trimmed, so "<Port> 42 </Port>" makes
			// Integer.valueOf fail with NumberFormatException. Boolean.valueOf gives false for
			// anything but "true" in any case.
			if (setType.equals(String.class)) {
				m_currentObject = value;
			} else if (setType.isPrimitive()) {
				// Class.toString of a primitive is just its name, such as "int".
				if (setType.toString().equals("boolean")) {
					m_currentObject = Boolean.valueOf(value);
				} else if (setType.toString().equals("long")) {
					m_currentObject = Long.valueOf(value);
				} else if (setType.toString().equals("int")) {
					m_currentObject = Integer.valueOf(value);
				}
			}
		} 
	}

	/**
	 * @see org.xml.sax.ContentHandler#endDocument()
	 */
	public void endDocument() throws SAXException {		
        // Cleared so the next readSettings call maps its first element to this again.
        m_currentSettingsObject = null;
	}

	/**
	 * @see org.xml.sax.ContentHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
		// Closing a leaf applies its value to the object that owns it; closing a nested block
		// restores its parent from the stack. With an empty stack, the closing element is the
		// root.
		if (m_currentSetter != null) {
			try {
	            m_currentSetter.invoke(m_currentSettingsObject, m_currentObject);
            } catch (Exception e) {
	            e.printStackTrace();
	            throw new SAXException(e);
            }
		} else if (m_settingsObjectStack.size () > 0) {
			m_currentSettingsObject = (Settings)m_settingsObjectStack.remove(m_settingsObjectStack.size() - 1); 
		} else {
			m_currentSettingsObject = null;
		}
		// Cleared so text after this end tag is not taken as this setter's value.
		m_currentSetter = null;
    }

	/**
	 * @see org.xml.sax.ContentHandler#endPrefixMapping(java.lang.String)
	 */
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#ignorableWhitespace(char[], int, int)
	 */
	public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#processingInstruction(java.lang.String, java.lang.String)
	 */
	public void processingInstruction(String target, String data) throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#setDocumentLocator(org.xml.sax.Locator)
	 */
	public void setDocumentLocator(Locator locator) {
	}

	/**
	 * @see org.xml.sax.ContentHandler#skippedEntity(java.lang.String)
	 */
	public void skippedEntity(String name) throws SAXException {
	}

	/**
	 * @see org.xml.sax.ContentHandler#startDocument()
	 */
	public void startDocument() throws SAXException {
		m_currentSettingsObject = null;
    }

	
	
	/**
	 * @see org.xml.sax.ContentHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
		m_currentSetter = null;
		
		// The root's tag name is never checked; any name maps to this object.
		if (m_currentSettingsObject  == null) {
			// Root element
			m_currentSettingsObject = this;
		} else {
			// Find the setter they're talking about
			Method method = findSetMethod(localName);			
			if (method == null) {
				// No setter, see if there's a getter
				Method getter = findGetMethod(localName);
				if (getter == null) {
					// A tag that matches neither setX nor getX/isX ends the parse.
					throw new XylemError("ERR_SYSTEM", "Unrecognized tag " + localName);
				} else {
					// The parent is pushed before descending so that endElement can return to it.
					// Nested values go into the object the getter returns.
					m_settingsObjectStack.add(m_currentSettingsObject);
                    try {
                        m_currentSettingsObject = (Settings)getter.invoke(m_currentSettingsObject);
                    } catch (Exception e) {
                        e.printStackTrace();
                        throw new SAXException(e);
                    }
				}
			} else {
				m_currentSetter = method;
			}
		}
		// Reset so a leaf with no text passes null to its setter.
		m_currentObject = null;
		m_currentText.setLength(0);
	}
	
	private Method findSetMethod(String localName) {
		// Names resolve against the object being filled, not the root. Matching is case-sensitive:
		// <Port> finds setPort but not setport.
		Method[] methods = m_currentSettingsObject.getClass().getMethods();
		for (int i=0;i<methods.length;i++) {
			if (methods[i].getName().equals("set" + localName)) {
				return methods[i];
			}
		}
		return null;
	}
	
	private Method findGetMethod(String localName) {
		Method[] methods = m_currentSettingsObject.getClass().getMethods();
		for (int i=0;i<methods.length;i++) {
			String name = methods[i].getName();
			if (name.equals("get" + localName) || name.equals("is" + localName)) {
				return methods[i];
			}
		}
		return null;
	}

	/**
	 * @see org.xml.sax.ContentHandler#startPrefixMapping(java.lang.String, java.lang.String)
	 */
	public void startPrefixMapping(String prefix, String uri) throws SAXException {
	}

}
