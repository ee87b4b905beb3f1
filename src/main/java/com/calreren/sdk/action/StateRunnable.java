/*
 * Runnable that carries out one external action for an ExternalTriggerAction, picking the
 * ExternalTriggerAction helper by the target's type code, and then marks the target finished in
 * ActionQueue.
 */
package com.calreren.sdk.action;

import com.calreren.sdk.infra.ActionQueue;

final class StateRunnable implements Runnable {
    private ExternalTriggerAction target;

    StateRunnable(ExternalTriggerAction action) {
        this.target = action;
    }

    @Override
    public final void run() {
        // A type code other than 17 to 20 runs no helper, yet the action is still finished below.
        switch (this.target.type) {
            case 17: {
                ExternalTriggerAction.openUrl(this.target);
                break;
            }
            case 18: {
                ExternalTriggerAction.dial(this.target);
                break;
            }
            case 19: {
                ExternalTriggerAction.sendEmail(this.target);
                break;
            }
            case 20: {
                ExternalTriggerAction.sendSms(this.target);
                break;
            }
        }
        ActionQueue.getInstance();
        ActionQueue.finishAction(this.target);
    }
}
