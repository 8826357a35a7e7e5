import java.util.List;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

/**
 * Logs a user in through JAAS with the login modules of com.ibm.security.auth.module, as
 * configured in examples/jaas.conf, against the user file examples/jaas.users.
 *
 *   JaasLogin USER PASSWORD [JaasLogin|OS390Login]   log in with user id and password
 *   JaasLogin                                        no handler: take the current thread's user
 */
public class JaasLogin {
    public static void main(String[] args) throws Exception {
        System.setProperty("java.security.auth.login.config", "examples/jaas.conf");
        System.setProperty("com.ibm.os390.security.users", "examples/jaas.users");

        CallbackHandler handler = null;
        String entry = "JaasLogin";
        if (args.length >= 2) {
            handler = callbacks -> {
                ((NameCallback) callbacks[0]).setName(args[0]);
                ((PasswordCallback) callbacks[1]).setPassword(args[1].toCharArray());
            };
            if (args.length > 2) {
                entry = args[2];
            }
        }
        Subject subject = new Subject();
        LoginContext lc = handler == null ? new LoginContext(entry, subject)
                                          : new LoginContext(entry, subject, handler);
        try {
            lc.login();
        } catch (LoginException e) {
            System.out.println("login failed: " + e);
            return;
        }
        System.out.println("logged in: " + List.copyOf(subject.getPrincipals()));
        lc.logout();
        System.out.println("after logout: " + List.copyOf(subject.getPrincipals()));
    }
}
