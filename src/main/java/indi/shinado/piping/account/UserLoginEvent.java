/*
 * Carries the signed-in user to event-bus subscribers after login.
 */
package indi.shinado.piping.account;

public class UserLoginEvent {
    public final UserInfo user;

    public UserLoginEvent(UserInfo user) {
        this.user = user;
    }
}
