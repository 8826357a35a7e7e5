package com.ibm.security.auth.module;

import com.ibm.os390.security.PlatformReturned;
import com.ibm.os390.security.PlatformThread;
import com.ibm.os390.security.PlatformUser;
import com.ibm.security.auth.OS390UserPrincipal;

import java.io.IOException;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/** 
 * This LoginModule prompts the user for a user ID and password which is then 
 * verified against information on the OS/390 platform. If the userid/
 * password combination is valid the user ID is added to the Subject
 * as an OS390UserPrincipal.
 * 
 * <p></p>You should use the JAASLoginModule class
 */
@Deprecated 
public class OS390LoginModule implements LoginModule {
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState;
    private Map options;

    private boolean debug = false;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    private OS390UserPrincipal OS390userPrincipal = null;

    public OS390LoginModule() {
    }

    public void initialize(
        Subject           subject, 
        CallbackHandler   callbackHandler, 
        Map               sharedState, 
        Map               options
    ) {
      try {
        this.subject         = subject;
        this.callbackHandler = callbackHandler;
        this.options         = options;
        // Swallowed here: a null options map or a "debug" value that is not a String. Subject and
        // handler are stored before this line; debug keeps its false default.
        this.debug           = "true".equalsIgnoreCase((String)options.get("debug"));
      } catch (Exception e) {
        /*
         * Failures while reading the options are ignored.
         */
      }
    }

    public boolean login()
    throws LoginException {
    	
    	// Cleared first, so a module reused after a failed attempt cannot pass an old success to
    	// commit().
    	succeeded = false;
        
	    if (callbackHandler == null) {
		    // No handler means no prompt and no password check. The principal takes the user name
		    // that PlatformThread returns for the current thread.
		    OS390userPrincipal = new OS390UserPrincipal(PlatformThread.getUserName());
		    
		    succeeded = true;
		    return succeeded;
	    } 
	    
	    // prompt the user for a username and password
        char password[];
        // The casts after handle() assume the name callback is at index 0 and the password
        // callback at index 1.
        Callback callbacks[] = new Callback[2];

        callbacks[0] = new NameCallback("OS/390 user id:");
        callbacks[1] = new PasswordCallback("OS/390 password:",false);

        try {
            callbackHandler.handle(callbacks);
            // copy the username and password to 
            //  objects needed later.
            OS390userPrincipal  = new OS390UserPrincipal(((NameCallback)callbacks[0]).getName());    
            char tmpPassword[] = ((PasswordCallback)callbacks[1]).getPassword();
            password = new char[tmpPassword.length];
            // Copied before the callback's array is wiped by clearPassword(). The copy is zeroed
            // once authenticate() has run.
            System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
            ((PasswordCallback)callbacks[1]).clearPassword();
        } catch (IOException ioe) {
            // The exception's text is kept, but not the exception itself as a cause.
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            // Thrown when the handler rejects one of the two callbacks.
            throw new LoginException("Callback Not Available.");
        }
        
        // perform the password verification calling 
        //  com.ibm.os390.security methods.
        
        // Password verification uses the com.ibm.os390.security
        // authenticate() method. Successful verification returns 
        // null.
        
        PlatformReturned authReturned = PlatformUser.authenticate(OS390userPrincipal.getName(), new String(password));
        
        // destroy the password array regardless of the result
        // of the authentication attempt.
        for (int i = 0; i < password.length; i++) {
            // Zeroed before the result is examined, whatever authenticate() returned.
            password[i] = '\0';
        }
        
        // There is only one condition we need to handle. 
        // If authentication fails, the contents of authReturned get
        // spilled out to the STDOUT if debug is set to true, and
        // the login fails.
        if (!(authReturned == null)) {
            if (debug) {
                System.out.println("\t\t[OS390LoginModule] authentication with RACF failed.");
                System.out.println("\t\tContents of PlatformReturned object:");
                System.out.println("      success = "+authReturned.success);
                System.out.println("      errno = "+authReturned.errno);
                System.out.println("      errno2 = "+authReturned.errno2);
                System.out.println("      errnoMsg = "+authReturned.errnoMsg);
            }
            // Throwing leaves succeeded false, so commit() then returns false without touching the
            // Subject.
            throw new FailedLoginException("Incorrect user password");
        }
        
        // We have a successful authentication, so set succeeded to true.
        if (debug) {
            System.out.println("\t\t[OS390LoginModule] authentication with RACF succeeded");
            System.out.println("\t\t\tuserID = "+OS390userPrincipal.getName());
        } 
        
        succeeded = true;
    	return succeeded;
    }

    /**
     * The user authentication succeeded.  Add the user principal 
     * to the Subject.
     */
    public boolean commit()
    throws LoginException {
		// Only a principal verified by this attempt's login() may reach the Subject.
		if (!succeeded) {
			// the authentication phase failed for this module so
			// it didn't add Principal(s) or Credential(s) 
	        // Simply return false.
	        if (debug) {
	            System.out.println("\t\t[OS390LoginModule]: did not add any Principal(s) or Credential(s) to the Subject because its own authentication failed.");
	        }
	    
	        OS390userPrincipal = null;
	        return false;
	    } 
	
	    // add a Principal (OS390userPrincipal) to the Subject
	    if (!subject.getPrincipals().contains(OS390userPrincipal)) {
	        // The containment check keeps a repeated commit from adding an equal principal a
	        // second time.
	        subject.getPrincipals().add(OS390userPrincipal);
	    }
	    
	    if (debug) {
	        System.out.println("\t\t[OS390LoginModule] added OS390Principal and " +
	                           "OS390PasswordCredential to Subject");
	    }
	    
	    // abort() reads this to decide whether the principal must be taken out of the Subject
	    // again.
	    commitSucceeded = true;
	    return true;
	}
    
    /**
     * This method is called if the LoginContext's overall
     * authentication failed. Logout the subject.
     */
    public boolean abort()
    throws LoginException {
        if (debug) {
            System.out.println("\t\t[OS390LoginModule]: aborted authentication attempt");
        }
        
        // False only when this module's own login failed (the module is then ignored); true once
        // it has cleaned up after its own login.
        if (succeeded && commitSucceeded) {
            // our own authentication and commit succeeded, but overall
            // authentication failed, so call logout to remove any 
            // Principal(s) or Credential(s)
            logout();
        } else {
	        // our own authentication or commit failed so just clean up
            // and release all authentication data.
            OS390userPrincipal = null;
            if (!succeeded) {
            	return false;
           	}
            succeeded = false;
        }
        return true;
    }
    
    /**
     * Logout the subject; that is, 
     * remove the principal from the subject and clean up.  
     */
	public boolean logout() throws LoginException {
		// remove the added Principal (OS390UserPrincipal)
        if (OS390userPrincipal != null && 
                      subject.getPrincipals().contains(OS390userPrincipal)) {
            // Skipped when nothing was committed or logout already ran; the Subject is then not
            // changed.
            subject.getPrincipals().remove(OS390userPrincipal);
        }
	    
		// clean up the module state
		succeeded       = false;
		commitSucceeded = false;
        OS390userPrincipal = null;
	    
        if (debug) {
            System.out.println("\t\t[OS390LoginModule] completed logout processing");
        }

        // Returns true even if there was no principal to remove.
        return true;
	}
}
