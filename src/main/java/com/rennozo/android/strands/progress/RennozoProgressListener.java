/*
 * Callback told whenever an operation starts or stops being in progress.
 */
package com.rennozo.android.strands.progress;

public interface RennozoProgressListener {

	abstract public void onProgressChanged(boolean inProgress);

}
