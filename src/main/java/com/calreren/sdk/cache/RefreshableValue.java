/*
 * Wraps a Variable with its listeners and a main-looper handler so the variable keeps being
 * refetched. refresh releases the name in VarCache and, while needsRefresh holds, posts a
 * ScheduleRefreshTask; that task waits out the ttl before DispatchTask queues the name again.
 * updateValue stores each fetched result.
 */
package com.calreren.sdk.cache;

import android.os.Handler;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.scene.VarSource;
import com.calreren.sdk.scene.Variable;

import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;

class RefreshableValue
{
    List<Listener> listeners = new ArrayList<Listener>();
    Variable value = null;
    Handler handler = null;

    static
    {
        RefreshableValue.class.getSimpleName();
    }

    final void addListener(Listener lis)
    {
        if(lis != null && !listeners.contains(lis))
        {
            listeners.add(lis);
        }
    }

    /**
     * True only for a non-null value whose source is neither ENV nor NONE and that has at least
     * one listener, and then only when ttl is zero or more or it has never been updated. For
     * example, ttl -1 gives true only while lastUpdatedTime is zero or less.
     */
    final boolean needsRefresh()
    {
        final boolean ret;
        if(value != null && value.getSource() != VarSource.ENV && value.getSource() != VarSource.NONE)
        {
            if(listeners != null && listeners.size() > 0)
            {
                if(value.getTtl() >= 0L || value.getLastUpdatedTime() <= 0L)
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
            else
            {
                ret = false;
            }
        }
        else
        {
            ret = false;
        }

        return ret;
    }

    /**
     * Returns what shouldUpdateLastValue decides, and stamps the update time even when nothing
     * changed. A CONTENT value whose name ends in /read and whose stored value is already true
     * keeps that value and returns false. That early return also skips the null default clearing.
     */
    final boolean updateValue(Object obj)
    {
        boolean ret;
        if(value == null)
        {
            ret = false;
        }
        else
        {
            ret = value.shouldUpdateLastValue(obj);
            if(obj != null && obj instanceof JSONArray)
            {
                VarCache.getInstance().processArray((JSONArray) obj, value.getName());
            }
            value.setLastUpdatedTime(System.currentTimeMillis());
            if(ret)
            {
                if(value.getSource() == VarSource.CONTENT &&
                        value.getName().endsWith("/read") &&
                        CommonUtils.toBoolean(value.getLastValue()))
                {
                    return false;
                }
                else
                {
                    value.setLastValue(obj);
                }
            }
            if(obj == null)
            {
                value.nullifyDefaultValue();
            }
        }

        return ret;
    }

    /**
     * value must be non-null, since its name is read before needsRefresh checks it.
     */
    final void refresh()
    {
        VarCache.getInstance().releaseKey(value.getName());
        if(needsRefresh())
        {
            CalrerenCore.getInstance().runOnUiThread(new ScheduleRefreshTask(this));
        }
    }

    final void removeListener(Listener lis)
    {
        if(lis != null)
        {
            listeners.remove(lis);
        }
    }

    final void reset()
    {
        cancelRefresh();
        if(value != null)
        {
            value.reset();
        }
    }

    final void cancelRefresh()
    {
        if(handler != null)
        {
            CalrerenCore.getInstance().runOnUiThread(new CancelRefreshTask(this));
        }
    }
}
