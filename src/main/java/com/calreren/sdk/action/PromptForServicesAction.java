package com.calreren.sdk.action;

import java.util.Arrays;

import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.PermissionManager;
import com.calreren.sdk.media.StringUtils;
import com.calreren.sdk.scene.Component;

import org.json.simple.JSONArray;

/**
 * Action type 26 that carries an optional list of service names parsed from script arguments. On
 * execute it hands itself to the PermissionManager, and execute itself never calls finishAction.
 */
public final class PromptForServicesAction extends Action {
    private String[] services;

    public static PromptForServicesAction create(Component owner, JSONArray args) {
        PromptForServicesAction promptAction = new PromptForServicesAction();
        promptAction.type = 26;
        promptAction.setScene(owner);

        // Optional second argument: comma-delimited list of services
        if (args.size() > 1) {
            // The list is unquoted and split on commas without trimming. Example: "camera,
            // location" yields "camera" and " location". services stays null with fewer than two
            // arguments or a null unquoted value.
            String svcList = StringUtils.unquote(ExpressionValues.getStringAt(args, 1));
            if (svcList != null) {
                promptAction.services = svcList.split(",");
            }
        }
        return promptAction;
    }

    @Override
    public final void execute() {
        PermissionManager.getInstance().handlePermissions(this);
    }

    //region -- Fundamentals
    @Override
    public final boolean isSameAs(Action action) {
        if (action != null && action instanceof PromptForServicesAction) {
            PromptForServicesAction other = (PromptForServicesAction) action;
            boolean same = true;
            // Two null lists are equal, and null against non-null differs. Otherwise the lists
            // must match element by element in the same order.
            if (services != null) {
                same = other.services != null;
                if (same) {
                    same = Arrays.equals(services, other.services);
                }
            } else if (other.services != null) {
                same = false;
            }
            if (same && super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        super.reset();
    }

    @Override
    public final String describe() {
        return "PROMPT_FOR_SERVICES";
    }

    @Override
    public final Action copy() {
        PromptForServicesAction copy = new PromptForServicesAction();
        Action.copyInto(this, copy);
        // The array is shared with the copy rather than duplicated.
        copy.services = this.services;
        return copy;
    }
    //endregion

    //region -- Getters

    public final String[] getServices() {
        return services;
    }
    //endregion

}
// /PromptForServicesAction
