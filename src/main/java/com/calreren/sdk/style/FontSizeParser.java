/*
 * Turns style strings into small integer codes and measures how large a text component will render
 * by laying it out in a temporary TextView. The parse methods return 0, or dp for dimensions, on
 * empty or unknown input. measureWidth and measureHeight share one styling path, which calls
 * applyLineHeight and applyLetterSpacing for plain text, and convert dp to px and back around
 * measure(). measureLineHeight instead reuses one EditText held by the singleton, so
 * createEditText must run on that instance before it is called.
 */
package com.calreren.sdk.style;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.calreren.sdk.infra.CalrerenCore;
import com.calreren.sdk.scene.Element;
import com.calreren.sdk.scene.TextComponent;
import com.calreren.sdk.media.CommonUtils;
import com.calreren.sdk.media.Helpers;
import com.calreren.sdk.media.StringUtils;

public class FontSizeParser {
    static final String TAG = FontSizeParser.class.getSimpleName();

    private EditText editText;

    private static FontSizeParser instance = null;

    private FontSizeParser() {
    }

    /**
     * @return a FontSizeParser singleton instance
     */
    public static FontSizeParser getInstance() {
        if (instance == null) {
            synchronized (FontSizeParser.class) {
                instance = new FontSizeParser();
            }
        }
        return instance;
    }

    /**
     * Matching is exact and case-sensitive: capitalize gives 1, uppercase 2 and lowercase 3.
     * Uppercase with a capital U, null, empty or any other value gives 0.
     */
    public static int parseTextTransform(final String textTransform) {
        if (!StringUtils.isNotEmpty(textTransform)) {
            return 0;
        }
        if (textTransform.equals("capitalize")) {
            return 1;
        } else if (textTransform.equals("uppercase")) {
            return 2;
        } else if (textTransform.equals("lowercase")) {
            return 3;
        } else {
            return 0;
        }
    }

    public static int parseTextAlign(final String textAlign) {
        if (!StringUtils.isNotEmpty(textAlign)) {
            return 0;
        }
        // Only right (1) and center (2) are recognised. Anything else, including left, gives 0.
        if (textAlign.equals("right")) {
            return 1;
        } else if (textAlign.equals("center")) {
            return 2;
        } else {
            return 0;
        }
    }

    public static int parseTextDecoration(final String decoration) {
        if (!StringUtils.isNotEmpty(decoration)) {
            return 0;
        }
        // underline, overline and line-through give 1, 2 and 3, while null, empty or other values
        // give 0.
        if (decoration.equals("underline")) {
            return 1;
        } else if (decoration.equals("overline")) {
            return 2;
        } else if (decoration.equals("line-through")) {
            return 3;
        } else {
            return 0;
        }
    }

    /**
     * @return the numeric value and its unit: 0 for px, 1 for dp, 2 for pt or sp
     */
    static int[] parseDimension(final String value) {
        int[] result = new int[2];
        // With no recognised suffix the number is read as dp, so 10 gives {10, 1}.
        int dimension = 1;
        String sFontSize = value;
        try {
            int length = sFontSize.length();
            // Each branch strips its suffix before parsing: 14sp gives {14, 2} and 12px gives {12,
            // 0}.
            if (sFontSize.endsWith("dip")) {
                length -= 3;
                sFontSize = value.substring(0, length);
            } else if (sFontSize.endsWith("dp")) {
                length -= 2;
                sFontSize = value.substring(0, length);
            } else if (sFontSize.endsWith("pt") || sFontSize.endsWith("sp")) {
                length -= 2;
                sFontSize = value.substring(0, length);
                dimension = 2;
            } else if (sFontSize.endsWith("px")) {
                length -= 2;
                sFontSize = value.substring(0, length);
                dimension = 0;
            }
            // Only whole numbers parse, so 12.5dp or abc yield {0, 1}. A null value is not
            // covered, because only NumberFormatException is caught.
            int pix = Integer.parseInt(sFontSize);
            result[0] = pix;
            result[1] = dimension;
        } catch (NumberFormatException e) {
            result[0] = 0;
            result[1] = 1;
        }
        return result;
    }

    /**
     * Converts the component's line height into a line spacing multiplier, where 120 means 1.0.
     */
    public static void applyLineHeight(TextView tv, TextComponent tc) {
        if (tc != null && !tc.isDestroyed()) {
            double lineHeight = tc.getLineHeight();
            if (lineHeight > 0.0) {
                // Example: a line height of 150 gives 150/120 = 1.25, used as a pure multiplier
                // with no added spacing. Zero or negative values leave the spacing untouched.
                float multiplier = (float)(lineHeight / 120) ;
                tv.setLineSpacing(0,multiplier);
            }
        }
    }

    @TargetApi(21)
    public static void applyLetterSpacing(TextView tv, TextComponent tc) {
        if (tc != null && !tc.isDestroyed() && CommonUtils.isSdkAtLeast(21)) {
            double letterSpacing = tc.getLetterSpacing();
            // Unset or near-zero spacing is skipped so the view keeps its default. Otherwise the
            // value is divided by 100, so 50 becomes 0.5 em.
            if (!Helpers.isSet(letterSpacing) || Helpers
                    .nearlyEqual(letterSpacing, 0.0)) {
                return;
            }
            tv.setLetterSpacing((float)(letterSpacing / 100));
        }
    }

    public static int measureWidth(TextComponent tc, int width) {
        // Integer.MIN_VALUE means there is no activity to build a view with, which is distinct
        // from the 0 returned for a missing or destroyed component.
        if (CalrerenCore.getInstance().getActivity() == null) {
            return Integer.MIN_VALUE;
        }

        if (tc == null || tc.isDestroyed()) {
            return 0;
        }

        final TextView tv = new TextView(CalrerenCore.getInstance().getActivity());
        tv.setMaxLines(Integer.MAX_VALUE);

        final boolean markup = tc.isMarkup();
        final FontStyle fs = tc.getFontStyle();
        // Markup text carries its own spans, so only the base font size is set. Plain text gets
        // line height, letter spacing and the full font style.
        if (markup) {
            CharSequence text = tc.toSpanned();
            tv.setText(text != null ? text : "");
            tv.setTextSize(fs.fontSizeUnit, fs.fontSizeValue);
        } else {
            String text = tc.getTransformedText();
            tv.setText(text != null ? text : "");
            applyLineHeight(tv, tc);
            applyLetterSpacing(tv, tc);
            FontStyle.applyTo(tv, tc.getFontStyle());
        }

        // The width limit arrives in dp and is converted to px. AT_MOST lets short text report
        // less than the limit, and the UNSPECIFIED height lets the text grow freely.
        final int widthSpec = View.MeasureSpec.makeMeasureSpec(CommonUtils
                .dpToPxInt(width), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        // The width is padded by 5% before converting back to dp, so 200 px is treated as 210 px.
        final int measuredWidthDp = CommonUtils.pxToDp(tv.getMeasuredWidth() * 1.05f);
        return measuredWidthDp;
    }

    public static int measureHeight(TextComponent tc, int width) {
        if (CalrerenCore.getInstance().getActivity() == null) {
            return Integer.MIN_VALUE;
        }
        if (tc == null || tc.isDestroyed()) {
            return 0;
        }

        final TextView tv = new TextView(CalrerenCore.getInstance().getActivity());

        final boolean markup = tc.isMarkup();
        final FontStyle fs = tc.getFontStyle();
        if (markup) {
            CharSequence text = tc.toSpanned();
            tv.setText(text != null ? text : "");
            tv.setTextSize(fs.fontSizeUnit, fs.fontSizeValue);
        } else {
            String text = tc.getTransformedText();
            tv.setText(text != null ? text : "");
            applyLineHeight(tv, tc);
            applyLetterSpacing(tv, tc);
            FontStyle.applyTo(tv, tc.getFontStyle());
        }

        final int widthSpec = View.MeasureSpec.makeMeasureSpec(CommonUtils
                .dpToPxInt(width), View.MeasureSpec.AT_MOST);
        final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(widthSpec, heightSpec);
        // Unlike measureWidth, the height gets no 5% padding, and maxLines stays at the TextView
        // default.
        final int measuredHeightDp = CommonUtils.pxToDp((float) tv.getMeasuredHeight());
        return measuredHeightDp;
    }

    public final int measureLineHeight(Element element, int width) {
        if (CalrerenCore.getInstance().getActivity() == null) {
            return Integer.MIN_VALUE;
        }
        // Locking on the shared EditText stops one caller's setText, styling and measure from
        // interleaving with another's. The field is null until createEditText has run.
        synchronized (editText) {
            // A fixed sample with capitals and descending letters, so the height covers a full
            // line whatever the element's real text is.
            editText.setText("ABCDEFWGgpjZ");

            FontStyle.applyTo(editText, element.getDefaultValue());

            final int widthSpec = View.MeasureSpec.makeMeasureSpec(CommonUtils
                    .dpToPxInt(width), View.MeasureSpec.AT_MOST);
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            editText.measure(widthSpec, heightSpec);
            // Padded by 5%, as in measureWidth.
            final int measureHeightDp = CommonUtils.pxToDp(editText.getMeasuredHeight() * 1.05f);
            return measureHeightDp;
        }
    }

    public final void createEditText(final Context context) {
        // Each call replaces the EditText that measureLineHeight locks on and measures.
        editText = new EditText(context);
        final ViewGroup.LayoutParams params =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        editText.setLayoutParams(params);
    }
}
