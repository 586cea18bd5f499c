/*
 * Completes a pending Task with an app set ID result. When the received info is present, it is
 * copied into an AppSetIdInfo from its m0 and h0 values. TaskUtil.setResultOrApiException then
 * completes the stored TaskCompletionSource using the status.
 */
package com.google.android.gms.internal.appset;

import com.google.android.gms.appset.AppSetIdInfo;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.TaskUtil;
import com.google.android.gms.tasks.TaskCompletionSource;

final class zzo extends zze {

  final TaskCompletionSource zza;

  zzo(zzp owner, TaskCompletionSource tcs) {
    this.zza = tcs;
  }

  @Override
  public final void zzb(final Status status, final com.google.android.gms.appset.zzc idInfo) {
    final AppSetIdInfo appSetIdInfo;
    // A null info is passed on as a null result.
    if (idInfo != null) {
      appSetIdInfo = new AppSetIdInfo(idInfo.m0(), idInfo.h0());
    } else {
      appSetIdInfo = null;
    }
    TaskUtil.setResultOrApiException(status, appSetIdInfo, zza);
  }
}
