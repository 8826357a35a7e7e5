package com.ibm.xtq.xslt.jaxp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

public class ResultDocResolverDefaultImpl implements ResultDocumentResolver
{
	private ResultDocumentResolver m_delegate = null;

	public ResultDocumentResolver getWrappedResolver()
	{
		return m_delegate;
	}

	/**
	* @param delegate An implementation of ResultDocumentResolver to call
	* for resolving the Result object
	*/
	public void setDelegateResolver(ResultDocumentResolver delegate)
	{
		m_delegate = delegate;
	}

	/**
	* @param baseURI Base URI for the result document to be resolved
	* @param href URI for the result document to be resolved
	* @return StreamResult for the resultant document
	*/
	public Result getResultDocument(String baseURI, String href)
	{
		Result result = null;

		if (m_delegate != null)
		{
			result = m_delegate.getResultDocument(baseURI, href);
		}
		else
		{
			String absoluteURI = getAbsoluteURI(baseURI, href);
			
			// If the location URI is an absolute URI file URI, make
			// sure all the directories have been created.
			if(absoluteURI.startsWith("file://"))
			{
				int hrefIdx = absoluteURI.length() - href.length();
				String noProtocolURI = absoluteURI.substring("file://".length());
				makeDirectories(noProtocolURI, hrefIdx-"file://".length());
			}
			
			StreamResult resultImpl = new StreamResult();
			resultImpl.setSystemId(absoluteURI);
			resultImpl.setOutputStream(makeOutputStream(absoluteURI));

			result = resultImpl;
		}
		return result;
	}
    private OutputStream makeOutputStream(String uri)
    {
        OutputStream os = null;
        
        if(uri.startsWith("file://"))
        {
        	try
        	{
        		String fileName = uri.substring("file://".length());
        		os = new FileOutputStream(fileName,false);
        	}
        	catch(FileNotFoundException e)
        	{
                throw new RuntimeException(e);
        	}
        }
		else
		{
		    // Assume the uri is an URL
		    try
			{
			    URL url = new URL(uri);
				URLConnection urlc = url.openConnection();
				urlc.setDoOutput(true);
				os = urlc.getOutputStream();
			}
			catch (MalformedURLException e)
			{
				os = null;
			}
			catch (IOException ioe)
			{
				throw new RuntimeException(ioe);
			}

		}
        return os;
    }    
	/**
	 * Closes a result document
	 */
	public void closeResultDocument(Result result)
	{
		if (m_delegate != null)
		{
			m_delegate.closeResultDocument(result);
		}
		else if (result instanceof StreamResult && ((StreamResult)result).getOutputStream() != null)
		{
			// the stream was opened by getResultDocument
			try
			{
				((StreamResult)result).getOutputStream().close();
			}
			catch (IOException e)
			{
			}
		}
	}
	
	private static final String _eol = System.getProperty("line.separator"); 
	private static final int _eol_len = _eol.length();
	
	/**
	 * Transform the URI String into an absolute URI
	 * by pre-pending "file://" if necessary.
	 * This method also resolves "/./" and "dir/../" sequences.
	 * 
	 * If URI is a common URL (http:, ftp:, ...),
	 * no prefix is added.
	 * 
	 * @param str File or Directory String
	 * @return the resulting URI
	 */
	public static String turnIntoAbsoluteURI(String str)
	{
	  String file;
		if(isCommonURL(str))
		{
		  file = str;
		}
		else if(_eol_len == 2) // Looks like Windows
		{
			// See if URI is absolute already.
			if(1 == str.indexOf(':'))
			{
				// Indeed URI is absolute.
				// Should only be, for example, C:\something\something.xsl
				str = replace(str, '\\', '/');
				if (str.length() < 3)
				{
					file = "file://" + str;
				}
				else
				{
					String s1 = replace(str, '\\', '/');
					if (s1.charAt(2) != '/')
					{
						// URI is missing a / after the :
						file = "file:///" + s1.substring(0,2) + '/' + s1.substring(2);
					}
					else
						file = "file:///" + s1;
				}
			}
			else
			{
				// No drive letter, keep the path as it is.
				file = "file://" + str;
			}
		}
		else
			file = "file://" + str;
	  
		return removeSlashDotSlash(removeSlashDirSlashDotDot(file));
	}
	
	/**
	 * This method returns the filename with trailing "/" sign.
	 * The user can turn base path into complete path by simply
	 * adding a new filename at the end. Example:
	 * <UL>
	 * <LI>http://www.host.example/test/doc1.xml returns http://www.host.example/test/
	 * </UL>
	 */
	private static String getBasePath(String str)
	{
		int pos = str.lastIndexOf('/');
		if (pos != str.length() - 1)
		{
			/**
			 * We should not cut anything if '/' already at the end.
			 */
			if (pos > 7)
				str = str.substring(0, pos + 1);
			else
				str = str + '/';
		}
		return str;
	}

	/**
	 * @param urlString String to test
	 * @return true if <VAR>urlString</VAR> is a common URL (file, http, ...)
	 */
	public static boolean isCommonURL(String urlString)
	{
		if(null == urlString) 
			return false;
			
		if ((urlString.startsWith("file:")) || (urlString.startsWith("http:")) ||
		  (urlString.startsWith("ftp:")) || (urlString.startsWith("gopher:")) ||
		  (urlString.startsWith("mailto:")) || (urlString.startsWith("news:"))  ||
		  (urlString.startsWith("telnet:")) ) 
			return true;
		else
			return false;
	}

	/**
	 * @param base The base for the uri, this must be an absolute URI
	 * @param uri The uri to resolve, this may be a relative URI
	 * @return The new absolute URI
	 */
	private static String getAbsoluteURI(String base, String uri)
	{
	  String absoluteURI;
	  
		if(base == null) base = "";
		if(uri == null) uri = "";
		base = replace(base, File.separatorChar, '/');
		uri = replace(uri, File.separatorChar, '/');
		base = removeSlashDirSlashDotDot(base);
		uri = removeSlashDirSlashDotDot(uri);
	
		if(base.length() == 0 || isCommonURL(uri) || new File(uri).isAbsolute())
		{
		  absoluteURI = uri;
		  uri = "";
		}
		else
		  absoluteURI = base;
		  
		if(!isCommonURL(absoluteURI))
		{
			absoluteURI = turnIntoAbsoluteURI(absoluteURI);
		}
		
		if(uri.length() == 0)
		{
			if(isCommonURL(absoluteURI))
				return absoluteURI;
			else
			{
				String scannedAbsoluteURI = 
				  absoluteURI.startsWith("file:") ? canonicalizeFileURI(absoluteURI) : absoluteURI;
				return removeSlashDirSlashDotDot(scannedAbsoluteURI);
			}
		}
		else if(uri.length() > 0)
		{
      absoluteURI = getBasePath(absoluteURI);
      absoluteURI += uri;
		}

    absoluteURI = absoluteURI.length() > 0 ? absoluteURI : "";

    return removeSlashDirSlashDotDot(absoluteURI);
	}
	
	/**
	 * Replace occurrances of "SOMETHING/../" with "",
	 * as long as there are two slashes before the "../".
	 */
	private static String removeSlashDirSlashDotDot(String path)
	{
		int idx = path.indexOf("../");

		if(0 <= idx)
		{
			int l = idx;
			int lastBegin = -1;
			int nextToLastBegin = -1;
			for(int i = 0; i < l; i++)
			{
				if(path.charAt(i) == '/')
				{
					nextToLastBegin = lastBegin;
					lastBegin = i;
				}
			}
			if(0 <= nextToLastBegin && nextToLastBegin < lastBegin && 
				 lastBegin < l)
			{
				String left = path.substring(0, nextToLastBegin);
				String right = path.substring(idx+2, path.length());
				String merx = left+right;
				return removeSlashDirSlashDotDot(merx);
			}
		}

		return path;
	}

	/**
	 * Replace occurrances of '/./' with '/',
	 * so that '/xxx/./yyy' becomes '/xxx/yyy'
	 * This supports a standard facility of operating systems,
	 * where single dot means the current directory.
	 */
	private static String removeSlashDotSlash(String path)
	{
		int idx;
		while(0 <= (idx = path.indexOf("/./")))
		{
			String left = path.substring(0, idx);
			String right = path.substring(idx+2, path.length());
			path = left+right;
		}
			return path;
	}
	private static String canonicalizeFileURI(String uri)
	{
	  String path = uri;
	  
		return path;
	}

	/**
	 * Get a canonical URI for a given string.
	 */
	public static String canonicalURI(String uri)
	{
		String newUri = uri == null ? "" : uri;

		newUri = replace(newUri, '\\', '/');
		newUri = removeSlashDirSlashDotDot(newUri);
		return removeSlashDotSlash(newUri);
	}
	/**
	 * Replace all chars in <var>in</var> that are <var>oldChar</var> with
	 * <var>newChar</var>.
	 * @param in The string in which to replace chars
	 * @param oldChar The old char to be replaced
	 * @param newChar The new char replacing oldChar
	 */
	private static String replace(String in, char oldChar, char newChar)
	{
		boolean changed = false;

		if (oldChar != newChar)
		{
			char[] chars = in.toCharArray();
			int l = chars.length;

			for (int i = 0; i<l; i++)
			{
				if (chars[i] == oldChar)
				{
					chars[i] = newChar;
					changed = true;
				}
			}
			if (changed) in = String.valueOf(chars);
		}
		return in;
	}

	private static void makeDirectories(String uri, int hrefIdx)
	{
		int sInd = (hrefIdx < 0 ? 0 : hrefIdx);
		int l = uri.length();
		
		for(int i = sInd+1; i < l; i++)
		{
			if(uri.charAt(i) == '/')
			{
				String subPath = uri.substring(0, i);
				File dir = new File(subPath);
				
				if(!dir.isDirectory())
				{
					dir.mkdir();
				}
			}
		}		
	}
}
