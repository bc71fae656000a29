/*
 * Turns each text given to setText into clickable spans of the enabled kinds and hands each click
 * to the listener. The kinds are applied one after another over the same spannable. addLink
 * refuses any range that already holds a clickable span, so the kind applied first wins an
 * overlap. Changes to modes and pattern lists take effect only at the next setText.
 */
package com.melvovio.app.views;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text view that shows links of the kinds turned on with setModeType: 0 hashtags, 2 web
 * addresses, 4 contacts (e-mail addresses and phone numbers), 5 the texts given to
 * setCustomPattern. A click on a link goes to the click listener with the link's kind, text and
 * place. Where links overlap, the kinds count in the order 5, 2, 4, 0.
 */
public class MelvovioTextView extends AppCompatTextView {

    public interface OnLinkClickListener {
        void onLinkClick(Context context, int type, String linkText, int start, int end);
    }

    /**
     * A # followed by letters, digits or underscores, so "#talk_1!" links "#talk_1".
     */
    private static final Pattern HASHTAG = Pattern.compile("#[\\p{L}\\p{N}_]+");

    private final Set<Integer> modes = new HashSet<>();
    private List<String> customPatterns = new ArrayList<>();
    private OnLinkClickListener clickListener;

    public MelvovioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModeType(int mode) {
        modes.add(mode);
    }

    public void setCustomPattern(ArrayList<String> patterns) {
        // The list is kept by reference, so later changes to it show at the next setText.
        customPatterns = patterns;
    }

    public void setClickListener(OnLinkClickListener listener) {
        clickListener = listener;
        // Clickable spans react to taps only with a link movement method, so links do nothing
        // until a listener is set.
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // the view's constructor sets a text before the fields are made
        if (modes == null || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableString linked = new SpannableString(text);
        if (modes.contains(5)) {
            for (String custom : customPatterns) {
                // Each custom text is matched literally, with its regex characters quoted.
                addLinks(linked, 5, Pattern.compile(Pattern.quote(custom)));
            }
        }
        if (modes.contains(2)) {
            addLinks(linked, 2, Linkify.WEB_URLS);
        }
        if (modes.contains(4)) {
            addLinks(linked, 4, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }
        if (modes.contains(0)) {
            addLinks(linked, 0, HASHTAG);
        }
        super.setText(linked, BufferType.SPANNABLE);
    }

    private void addLinks(Spannable text, int mode, Pattern pattern) {
        Matcher matcher = pattern.matcher(text);
        while (matcher.find()) {
            addLink(text, mode, matcher.start(), matcher.end());
        }
    }

    private void addLinks(Spannable text, int mode, int linkifyMask) {
        // Linkify runs on a copy of the plain text, so its URLSpans never land on the shown text;
        // the offsets still match because the copy has the same characters.
        SpannableString found = new SpannableString(text.toString());
        Linkify.addLinks(found, linkifyMask);
        for (URLSpan span : found.getSpans(0, found.length(), URLSpan.class)) {
            addLink(text, mode, found.getSpanStart(span), found.getSpanEnd(span));
        }
    }

    private void addLink(Spannable text, final int mode, final int start, final int end) {
        // A zero-length match, such as one from an empty custom text, is skipped, and so is any
        // range overlapping an existing link.
        if (start == end || text.getSpans(start, end, ClickableSpan.class).length > 0) {
            return;
        }
        final String linkText = text.subSequence(start, end).toString();
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                if (clickListener != null) {
                    // Passes the kind and the offsets captured when the span was made.
                    clickListener.onLinkClick(getContext(), mode, linkText, start, end);
                }
            }
        }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
