/*
 * Checks that AvatarLoader never lets an earlier, slower download overwrite a view that has since
 * been bound to something else. Each view is bound twice in a row, first to a URL still being
 * fetched and then to a cached image or a letter avatar. After Backend.settle, each view must show
 * its second binding.
 */
package com.selreria.chat.util;

import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.selreria.chat.Backend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AvatarLoaderTest {

    /**
     * Throws a ClassCastException if the view shows anything other than a BitmapDrawable.
     */
    private static Bitmap shown(ImageView iv) {
        return ((BitmapDrawable) iv.getDrawable()).getBitmap();
    }

    /** A row rebound before its earlier download ends keeps what it was rebound to. */
    @Test public void aLateDownloadLeavesAReboundRowAlone() throws Exception {
        Backend.start();
        String cached = Backend.avatarUrl("13600000001"), late = Backend.avatarUrl("13600000002"),
                lateUser = Backend.avatarUrl("13600000003"), lateSquare = Backend.avatarUrl("13600000004");
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ImageView other = new ImageView(host), row = new ImageView(host),
                user = new ImageView(host), square = new ImageView(host);
        // Loading and settling this URL first is what lets the row's later load of the same URL
        // yield the very Bitmap that assertSame compares against.
        AvatarLoader.load(host, cached, other, true);
        Backend.settle();

        AvatarLoader.load(host, late, row, true);
        AvatarLoader.load(host, cached, row, true);
        AvatarLoader.loadUser(host, lateUser, user, "甲", 1);
        // An empty URL falls back to a letter avatar. assertSame requires letter to return the
        // identical Bitmap for the same name and number on each call.
        AvatarLoader.loadUser(host, "", user, "乙", 2);
        AvatarLoader.loadSquare(host, lateSquare, square, "丙", 3);
        AvatarLoader.loadSquare(host, "", square, "丁", 4);
        Backend.settle();
        assertSame(shown(other), shown(row));
        assertSame(AvatarLoader.letter(host, "乙", 2), shown(user));
        assertSame(AvatarLoader.letterSquare(host, "丁", 4), shown(square));
    }
}
