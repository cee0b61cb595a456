/*
 * All four methods default to doing nothing. On success Query calls found, onFound and then done;
 * on failure it calls onFailed and then done.
 */
package indi.shinado.piping.saas;

import java.util.List;

import cn.leancloud.AVException;
import cn.leancloud.AVObject;

/** Result of Query.find; every form is called, so implementations override the ones they need. */
public interface IFoundCallback {
    default void found(List<ISObject> list) {
    }

    default void onFailed(String msg) {
    }

    default void onFound(List<ISObject> list) {
    }

    default void done(List<AVObject> list, AVException e) {
    }
}
