/*
 * A text view that renders HTML and styles the text inside custom tags. Parsing runs first: the
 * tag handler records the start and end offsets in the parsed text of each closed tag, keyed by
 * lower-cased tag name. Each LTagHandler is then matched by name to those ranges, and its colour,
 * size and click action are set as spans over them. A handler whose tag never occurs is applied to
 * the whole text instead. Link movement is installed last so the clickable spans receive taps.
 */
package com.android.xbdedu.tongxinfamily.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;

import com.android.xbdedu.tongxinfamily.persist.LTagHandler;

import org.xml.sax.XMLReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 显示 html 文本，自定义标签（如 &lt;privacy&gt;）包住的文字按对应 LTagHandler 的颜色、字号显示，
 * 有监听的可点击。
 */
public class MTextView extends AppCompatTextView {

    public interface OnLClickListener {
        void onLClick();
    }

    public MTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 文本里没有出现的标签（如 "text"）作用于全文，先于其他标签设置，被其他标签覆盖。
     */
    public void setMTextView(Context context, String html, ArrayList<LTagHandler> tags) {
        // Maps each tag name to a list of [start, end) offsets; opened holds the start offset of
        // the tag currently open under each name.
        final Map<String, List<int[]>> ranges = new HashMap<>();
        final Map<String, Integer> opened = new HashMap<>();
        Spanned parsed = Html.fromHtml(html, null, new Html.TagHandler() {
            @Override
            public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
                String key = tag.toLowerCase(Locale.ROOT);
                if (opening) {
                    opened.put(key, output.length());
                } else if (opened.containsKey(key)) {
                    if (!ranges.containsKey(key)) {
                        ranges.put(key, new ArrayList<int[]>());
                    }
                    // E.g. "Read <privacy>terms</privacy>" parses to "Read terms" and records the
                    // privacy range [5, 10].
                    ranges.get(key).add(new int[]{opened.remove(key), output.length()});
                }
            }
        });
        SpannableStringBuilder text = new SpannableStringBuilder(parsed);
        if (tags != null) {
            for (LTagHandler handler : tags) {
                // Names are compared lower-cased, so matching ignores case. A handler with a null
                // name, or whose tag was never closed in the text, styles the whole text.
                List<int[]> list = handler.getTagStr() == null ? null
                        : ranges.get(handler.getTagStr().toLowerCase(Locale.ROOT));
                if (list == null) {
                    applyTag(context, text, handler, 0, text.length());
                } else {
                    for (int[] range : list) {
                        applyTag(context, text, handler, range[0], range[1]);
                    }
                }
            }
        }
        setText(text);
        // Without LinkMovementMethod, clickable spans get no clicks; the transparent highlight
        // hides the press colour.
        setMovementMethod(LinkMovementMethod.getInstance());
        setHighlightColor(Color.TRANSPARENT);
    }

    private static void applyTag(Context context, SpannableStringBuilder text, final LTagHandler handler,
                                 int start, int end) {
        // A colour resource id of 0 means no colour; any other id is resolved to an actual colour
        // here.
        final int color = handler.getColor() != 0 ? ContextCompat.getColor(context, handler.getColor()) : 0;
        if (color != 0) {
            text.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (handler.getSize() != 0) {
            // The size is a dimension resource id, converted to pixels; 0 means no size span.
            text.setSpan(new AbsoluteSizeSpan(context.getResources().getDimensionPixelSize(handler.getSize())),
                    start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (handler.getOnLClickListener() != null) {
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    handler.getOnLClickListener().onLClick();
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    // Overriding without calling super drops the default link colour and
                    // underline, so clickable text keeps the tag colour or the text's own colour.
                    if (color != 0) {
                        ds.setColor(color);
                    }
                    ds.setUnderlineText(false);
                }
            }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
