/*
 * Save results come in keyed or plain forms, each defaulting to doing nothing, so an
 * implementation can leave out the ones it does not use.
 */
package indi.shinado.piping.saas;

/** Result of a save; implementations override the forms they need. */
public interface ISucceedCallback {
    default void onSucceed(String key) {
    }

    default void onFail(String msg) {
    }

    default void onSucceed() {
    }

    default void onFailed() {
    }
}
