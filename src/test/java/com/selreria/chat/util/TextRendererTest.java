/*
 * Feeds ChatMessage text through MessageAdapter in a RecyclerView and checks the markup rendering.
 * **bold** becomes a bold StyleSpan, and ![alt](url) shows its alt text, which becomes an
 * ImageSpan once the URL's image arrives. A row that is rebound to another message before its
 * image arrives must keep the new text.
 */
package com.selreria.chat.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selreria.chat.Backend;
import com.selreria.chat.R;
import com.selreria.chat.model.ChatMessage;
import com.selreria.chat.ui.MessageAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextRendererTest {

    /** The message rows of a plain activity, with no item animations. */
    private static RecyclerView rows(List<ChatMessage> list) {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recycler = new RecyclerView(host);
        recycler.setLayoutManager(new LinearLayoutManager(host));
        // With no item animator, notifyItemChanged rebinds row 0 in place instead of animating
        // between an old and a new holder. That keeps getChildAt(0) pointing at a single, current
        // row.
        recycler.setItemAnimator(null);
        recycler.setAdapter(new MessageAdapter(list));
        host.setContentView(recycler);
        return recycler;
    }

    @Test public void anAnswerShowsBoldTextAndItsImageOnceServed() throws Exception {
        Backend.start();
        String url = Backend.avatarUrl("13200000001");
        RecyclerView recycler = rows(Arrays.asList(
                new ChatMessage(false, "看 **这里** ![图](" + url + ") 和 ![坏](nope)", false)));
        Backend.settle();
        TextView text = recycler.getChildAt(0).findViewById(R.id.text);

        Spanned s = (Spanned) text.getText();
        // The text holds exactly one bold run, so span 0 is the one to check.
        StyleSpan bold = s.getSpans(0, s.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals("这里", s.subSequence(s.getSpanStart(bold), s.getSpanEnd(bold)).toString());
        // The markers disappear from the text, and each image link leaves only its alt text.
        assertEquals("看 这里 图 和 坏", s.toString());
        // Only the served URL can produce an image. The link to "nope" never turns into an
        // ImageSpan, so the count settles at exactly one.
        Backend.waitFor(() -> ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length == 1);
        s = (Spanned) text.getText();
        ImageSpan img = s.getSpans(0, s.length(), ImageSpan.class)[0];
        assertEquals("图", s.subSequence(s.getSpanStart(img), s.getSpanEnd(img)).toString());
    }

    /**
     * A fixed 480x800 measure and layout makes the RecyclerView bind its rows right away instead
     * of waiting for a frame.
     */
    private static void layout(RecyclerView r) {
        r.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        r.layout(0, 0, 480, 800);
    }

    @Test public void anImageArrivingAfterTheRowIsReboundLeavesTheNewText() throws Exception {
        Backend.start();
        String url = Backend.avatarUrl("13200000002");
        List<ChatMessage> list = new ArrayList<>(Arrays.asList(new ChatMessage(false, "![图](" + url + ")", false)));
        RecyclerView recycler = rows(list);
        // The first layout binds the image message and starts its download. The item is then
        // swapped and laid out again, so the row is rebound before that download settles.
        layout(recycler);
        list.set(0, new ChatMessage(false, "另一条", false));
        recycler.getAdapter().notifyItemChanged(0);
        layout(recycler);
        Backend.settle();
        assertEquals("另一条", ((TextView) recycler.getChildAt(0).findViewById(R.id.text)).getText().toString());
    }
}
