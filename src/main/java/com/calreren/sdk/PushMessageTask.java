/*
 * Runnable that JGOPushIntentService posts to the UI thread for a push received while the app is
 * resumed. It hands the message to the activity's handleFailedNavigation, together with a
 * NavigateAction to the push scene when a scene id was given.
 */
package com.calreren.sdk;

import com.calreren.sdk.action.NavigateAction;
import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.style.CompositeKey;

final class PushMessageTask implements Runnable
{
    private String sceneId;
    private String contentId;
    private String message;

    PushMessageTask(JGOPushIntentService theService, String theSceneId, String theContentId, String theMessage)
    {
        sceneId = theSceneId;
        contentId = theContentId;
        message = theMessage;
    }

    @Override
    public final void run()
    {
        // Without a scene id the message goes through with a null action.
        NavigateAction successAction = StringUtils.isNotEmpty(sceneId)
                ? NavigateAction.create(1, 7, null, CompositeKey.of(sceneId, contentId), 0, null)
                : null;
        CalrerenCore.getInstance().getActivity().handleFailedNavigation(message, successAction);
    }
}
