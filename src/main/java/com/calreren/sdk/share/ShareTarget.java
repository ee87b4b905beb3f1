/*
 * One share option. toString returns its label, which the ArrayAdapter shows as the row text.
 */
package com.calreren.sdk.share;

final class ShareTarget
{
    private String text;

    ShareTarget(String text, Integer iconId)
    {
        this.text = text;
        iconId.intValue();
    }

    @Override
    public final String toString()
    {
        return text;
    }
}
