package com.calreren.sdk.action;

import com.calreren.sdk.cache.VarCache;
import com.calreren.sdk.expression.ExpressionValues;
import com.calreren.sdk.infra.ActionQueue;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.scene.Component;
import com.calreren.sdk.style.PropertyValue;

import org.json.simple.JSONArray;

/**
 * Action type 7 that names a variable through an expression taken from script argument [1].
 * execute passes the action to VarCache.onContentChanged unless it is already done. The name is
 * evaluated lazily through getVariableName.
 */
public final class RefreshVariableAction extends Action {

    private PropertyValue variableNameExpr;

    public static RefreshVariableAction create(Component owner, JSONArray args) {
        RefreshVariableAction refreshAction = new RefreshVariableAction();
        refreshAction.type = 7;
        refreshAction.setScene(owner);

        // arg[1] is the variable name
        int numArgs = args.size();
        // With fewer than two arguments the name is null, but a PropertyValue is still built.
        // variableNameExpr is therefore non-null after create.
        String varName = numArgs > 1 ? ExpressionValues.getStringAt(args,1) : null;
        refreshAction.variableNameExpr = PropertyValue.ofCoerced(owner, 6, varName, null, 0);
        return refreshAction;
    }

    @Override
    public final void execute() {
        // A done action is finished without notifying the cache again.
        if (done) {
            ActionQueue.getInstance().finishAction(this);
            return;
        }

        // This path does not call finishAction itself.
        VarCache.getInstance().onContentChanged(this);
    }

    //region -- Fundamentals

    @Override
    public final boolean isSameAs(Action action) {
        if ( action != null && action instanceof RefreshVariableAction) {
            RefreshVariableAction other = (RefreshVariableAction) action;
            boolean same = Helpers.objectEquals(variableNameExpr, other.variableNameExpr);
            if (same && super.isSameAs(other)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void reset() {
        if (done) {
            return;
        }
        // Skipped once done. Otherwise the expression is cleared and dropped, so getVariableName
        // then returns null.
        if (variableNameExpr != null) {
            variableNameExpr.clear();
            variableNameExpr = null;
        }
        super.reset();
    }

    @Override
    public final String describe() {
        // Uses the raw, unevaluated text, unlike getVariableName, which evaluates the expression.
        return "REFRESH_VARIABLE>" +
            (variableNameExpr != null ? "varName=" + variableNameExpr.getRawValue() : "");
    }

    @Override
    public final Action copy() {
        RefreshVariableAction copy = new RefreshVariableAction();
        Action.copyInto(this, copy);

        // The expression is duplicated through copy(), so the copy gets its own PropertyValue.
        copy.variableNameExpr = this.variableNameExpr != null ? this.variableNameExpr.copy() : null;
        return copy;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
    //endregion

    //region -- Getters

    public final String getVariableName() {
        return variableNameExpr != null ? CommonUtils.toStringValue(variableNameExpr.getValueLazily()) : null;
    }
    //endregion

}
// /RefreshVariableAction
