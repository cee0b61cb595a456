/*
 * Carries no data; posting it makes Home open the sign-in screen.
 */
package indi.shinado.piping.account;

public class LoginRequestEvent {
}
