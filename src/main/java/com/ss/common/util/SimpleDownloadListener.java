package com.ss.common.util;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;

/**
 * Empty defaults for the optional callbacks, so subclasses implement only completed; errors are
 * ignored unless overridden.
 */
public abstract class SimpleDownloadListener extends FileDownloadListener {

    @Override
    protected void pending(BaseDownloadTask baseDownloadTask, int i, int i1) {

    }

    @Override
    protected void progress(BaseDownloadTask baseDownloadTask, int i, int i1) {

    }

    @Override
    protected void paused(BaseDownloadTask baseDownloadTask, int i, int i1) {

    }

    @Override
    protected void error(BaseDownloadTask baseDownloadTask, Throwable throwable) {

    }

    @Override
    protected void warn(BaseDownloadTask baseDownloadTask) {

    }
}
