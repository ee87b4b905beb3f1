/*
 * Forwards attribute reads and writes straight to FormField's generic property methods, adding
 * only a destroyed check: writes are dropped, reads return null and repeated destroy calls do
 * nothing.
 */
package com.calreren.sdk.scene;

public class ForwardingPanel extends FormField
{

    private static final String TAG = ForwardingPanel.class.getSimpleName();

    static ForwardingPanel create(SceneState scenestate, boolean flag, org.json.simple.JSONObject jsonnode)
    {
        return (ForwardingPanel)FormField.create(new ForwardingPanel(), scenestate, flag, jsonnode);
    }

    final void applyAttribute(int i, Object obj)
    {
        if(!isDestroyed)
            super.setProperty(i, obj);
    }

    public final Object[] getAttribute(int i)
    {
        return !isDestroyed ? super.getProperty(i) : null;
    }

    @Override
    public void destroy()
    {
        if(!isDestroyed)
            super.destroy();
    }
}
