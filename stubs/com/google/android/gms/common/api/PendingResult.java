// Stand-in for play-services-base's PendingResult (com.google.android.gms.common.api): the result of
// a call on a GoogleApiClient. The code never reads one, so it has no members.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result> {
}
