/*
 * Background WorkManager job that builds a StatusFiles helper from the app context and calls its
 * collectStatuses on each run.
 */
package com.obbelix.whatsappstatuscollector;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public class FetchStatusWork extends Worker {

  private StatusFiles statusFiles;

  public FetchStatusWork(@NonNull Context appContext, @NonNull WorkerParameters params) {
    super(appContext, params);
    statusFiles = new StatusFiles(appContext);
  }

  @NonNull
  @Override
  public Result doWork() {
    // Success is reported whatever the collection found, so the periodic schedule just waits for
    // its next interval.
    statusFiles.collectStatuses();
    return Result.success();
  }

}
