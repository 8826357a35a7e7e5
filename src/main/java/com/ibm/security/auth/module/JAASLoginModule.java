package com.ibm.security.auth.module;

import com.ibm.os390.security.PlatformReturned;
import com.ibm.os390.security.PlatformThread;
import com.ibm.os390.security.PlatformUser;
import com.ibm.security.auth.UsernamePrincipal;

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
 * as a UsernamePrincipal.
 */
public class JAASLoginModule implements LoginModule {
    private Subject subject = null;
    private CallbackHandler callbackHandler = null;
    private Map sharedState;
    private Map options;

    private boolean debug = false;
    private boolean succeeded = false;
    private boolean commitSucceeded = false;

    private UsernamePrincipal usernamePrincipal = null;

    public JAASLoginModule() {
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
        // A null options map or a non-String "debug" value throws here and is swallowed. Subject
        // and handler are already stored by then, and debug stays false.
        this.debug           = "true".equalsIgnoreCase((String)options.get("debug"));
      } catch (Exception e) {
        /*
         * Failures while reading the options are ignored.
         */
      }
    }

    public boolean login()
    throws LoginException {
    	
    	// Reset first so a failed attempt on a reused module cannot leave an earlier true for
    	// commit() to act on.
    	succeeded = false;
        
	    if (callbackHandler == null) {
		    // With no handler there is no prompt and no password check. The principal is the user
		    // name that PlatformThread reports for the current thread.
		    usernamePrincipal = new UsernamePrincipal(PlatformThread.getUserName());
		    
		    succeeded = true;
		    return succeeded;
	    } 
	    
	    // prompt the user for a username and password
        char password[];
        // The casts below depend on this order: name at index 0, password at index 1.
        Callback callbacks[] = new Callback[2];

        callbacks[0] = new NameCallback("OS/390 user id:");
        callbacks[1] = new PasswordCallback("OS/390 password:",false);

        try {
            callbackHandler.handle(callbacks);
            // copy the username and password to 
            //  objects needed later.
            usernamePrincipal  = new UsernamePrincipal(((NameCallback)callbacks[0]).getName());    
            char tmpPassword[] = ((PasswordCallback)callbacks[1]).getPassword();
            password = new char[tmpPassword.length];
            // Copy before clearPassword() wipes the callback's own array. This local copy is
            // zeroed after authenticate() returns.
            System.arraycopy(tmpPassword, 0, password, 0, tmpPassword.length);
            ((PasswordCallback)callbacks[1]).clearPassword();
        } catch (IOException ioe) {
            // Only the text of the I/O failure is kept; the cause is not attached.
            throw new LoginException(ioe.toString());
        } catch (UnsupportedCallbackException uce) {
            // Raised when the handler does not support a name or password callback.
            throw new LoginException("Callback Not Available.");
        }
        
        // perform the password verification calling 
        //  com.ibm.os390.security methods.
        
        // Password verification uses the com.ibm.os390.security
        // authenticate() method. Successful verification returns 
        // null.
        
        PlatformReturned authReturned = PlatformUser.authenticate(usernamePrincipal.getName(), new String(password));
        
        // destroy the password array regardless of the result
        // of the authentication attempt.
        for (int i = 0; i < password.length; i++) {
            // Runs before the result is checked, so the array is zeroed on both success and
            // failure.
            password[i] = '\0';
        }
        
        // There is only one condition we need to handle. 
        // If authentication fails, the contents of authReturned get
        // spilled out to the STDOUT if debug is set to true, and
        // the login fails.
        if (!(authReturned == null)) {
            if (debug) {
                System.out.println("\t\t[JAASLoginModule] authentication with RACF failed.");
                System.out.println("\t\tContents of PlatformReturned object:");
                System.out.println("      success = "+authReturned.success);
                System.out.println("      errno = "+authReturned.errno);
                System.out.println("      errno2 = "+authReturned.errno2);
                System.out.println("      errnoMsg = "+authReturned.errnoMsg);
            }
            // succeeded is still false here, so a later commit() adds nothing and returns false.
            throw new FailedLoginException("Incorrect user password");
        }
        
        // We have a successful authentication, so set succeeded to true.
        if (debug) {
            System.out.println("\t\t[JAASLoginModule] authentication with RACF succeeded");
            System.out.println("\t\t\tuserID = "+usernamePrincipal.getName());
        } 
        
        succeeded = true;
    	return succeeded;
    }

    /**
     * The user authentication succeeded.  Add the UsernamePrincipal 
     * to the Subject.
     */
    public boolean commit()
    throws LoginException {
		// No principal is added unless login() verified it in this same attempt.
		if (!succeeded) {
			// the authentication phase failed for this module so
			// it didn't add Principal(s) or Credential(s) 
	        // Simply return false.
	        if (debug) {
	            System.out.println("\t\t[JAASLoginModule]: did not add any Principal(s) or Credential(s) to the Subject because its own authentication failed.");
	        }
	    
	        usernamePrincipal = null;
	        return false;
	    } 
	
	    // add a Principal (UsernamePrincipal) to the Subject
	    if (!subject.getPrincipals().contains(usernamePrincipal)) {
	        // Guarded so that committing twice with an equal principal leaves a single entry.
	        subject.getPrincipals().add(usernamePrincipal);
	    }
	    
	    if (debug) {
	        System.out.println("\t\t[JAASLoginModule] added OS390Principal and " +
	                           "OS390PasswordCredential to Subject");
	    }
	    
	    // Lets abort() know a principal was placed in the Subject and must be removed.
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
            System.out.println("\t\t[JAASLoginModule]: aborted authentication attempt");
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
            usernamePrincipal = null;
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
		// remove the added Principal (UsernamePrincipal)
        if (usernamePrincipal != null && 
                      subject.getPrincipals().contains(usernamePrincipal)) {
            // The null check covers logout after a failed login or a second logout; the Subject is
            // left as it is.
            subject.getPrincipals().remove(usernamePrincipal);
        }
	    
		// clean up the module state
		succeeded       = false;
		commitSucceeded = false;
        usernamePrincipal = null;
	    
        if (debug) {
            System.out.println("\t\t[JAASLoginModule] completed logout processing");
        }

        // Always true, even when there was no principal to remove.
        return true;
	}
}
