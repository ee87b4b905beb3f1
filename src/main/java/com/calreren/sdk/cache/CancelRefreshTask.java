/*
 * Clears every pending refresh callback of a RefreshableValue and nulls its handler, so the next
 * schedule builds a new one.
 */
package com.calreren.sdk.cache;

final class CancelRefreshTask implements Runnable
{
    private RefreshableValue holder;

    CancelRefreshTask(RefreshableValue refreshable)
    {
        holder = refreshable;
    }

    @Override
    public final void run()
    {
        if(holder.handler != null)
        {
            holder.handler.removeCallbacksAndMessages(null);
            holder.handler = null;
        }
    }
}
