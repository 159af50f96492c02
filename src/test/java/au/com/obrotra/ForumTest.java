/*
 * Robolectric tests of the garden forum: the topics grid and its paged results, keyword search and
 * its check for an empty keyword, results surviving activity recreation, and asking an expert with
 * a photo. openForum starts MainActivity on the forum item and dismisses the help dialog that
 * opens first. titles reads question titles straight from a list's adapter. The DeviceCamera
 * shadow holds on to the JPEG callback the app passes to takePicture, so the test hands in its own
 * encoded bytes. The submit test then finds the stored question in AppTestSupport.SERVER and
 * compares its topic, submitter and image with what was entered.
 */
package au.com.obrotra;

import static au.com.obrotra.AppTestSupport.click;
import static au.com.obrotra.AppTestSupport.content;
import static au.com.obrotra.AppTestSupport.dialog;
import static au.com.obrotra.AppTestSupport.press;
import static au.com.obrotra.AppTestSupport.settle;
import static au.com.obrotra.AppTestSupport.shownTexts;
import static au.com.obrotra.AppTestSupport.startMain;
import static au.com.obrotra.AppTestSupport.tapRow;
import static au.com.obrotra.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.frag.GardemForumSubmitFragment;
import au.com.obrotra.frag.GardenForumCompleteFragment;
import au.com.obrotra.frag.GardenForumLandingFragment;
import au.com.obrotra.frag.GardenForumResultsFragment;
import au.com.obrotra.frag.GenericCameraFragment;
import au.com.obrotra.frag.QuestionDetailFragment;
import au.com.obrotra.widget.CameraPreview;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class ForumTest
{
    /** The device's camera: keeps the JPEG callback the app gives it, for the test to deliver the picture. */
    @Implements(Camera.class)
    public static class DeviceCamera extends ShadowCamera
    {
        /**
         * The field is static so the test can reach it, and each takePicture call replaces it. A
         * test must call takePicture before reading it.
         */
        static Camera.PictureCallback jpegCallback;

        /**
         * The parent's takePicture is not called, so no callback fires until the test calls
         * onPictureTaken itself.
         */
        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
        {
            jpegCallback = jpeg;
        }
    }

    private static MainActivity openForum()
    {
        MainActivity main = startMain(R.id.nav_item_garden_forum);
        waitFor(() -> content(main) instanceof GardenForumLandingFragment);
        // The forum opens with a help dialog, and it must be dismissed before the form can be
        // used.
        assertTrue(shownTexts(dialog()).contains("Garden Forum - Answer Search"));
        press(R.id.btn_ok);
        return main;
    }

    /**
     * findViewsWithText matches views whose text contains the string, case-insensitively, across
     * the whole window. The first match is clicked, and an empty match list throws from get(0).
     */
    private static void clickText(MainActivity main, String text)
    {
        ArrayList<View> found = new ArrayList<>();
        main.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        settle();
    }

    /**
     * Walks the adapter rather than the laid-out rows, so questions that are off screen count too.
     * Null items are skipped, so the title count can be smaller than the adapter count.
     */
    private static List<String> titles(ListView list)
    {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            Object item = list.getAdapter().getItem(i);
            if (item != null)
            {
                titles.add(((RedAntAPI.Question) item).title);
            }
        }
        return titles;
    }

    @Test
    public void aTopicsQuestionsPageOnAndOpenWithTheChatInTheFooter()
    {
        MainActivity main = openForum();
        GridView grid = (GridView) main.findViewById(R.id.grid_topics);
        assertTrue(shownTexts(grid).containsAll(List.of("Vegetables & Herbs", "Flowers", "Lawns", "Fruit Trees", "Pests & Diseases")));
        tapRow(grid, "Vegetables & Herbs");
        waitFor(() -> content(main) instanceof GardenForumResultsFragment);
        ListView list = ((GardenForumResultsFragment) content(main)).getListView();
        // The first page of the topic holds five questions.
        assertEquals(5, titles(list).size());

        // Selecting the last adapter position scrolls to the end, which loads the next page and
        // raises the count to seven.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitFor(() -> titles(list).size() == 7);
        assertTrue(titles(list).contains("Growing tomatoes on a balcony"));

        // Scrolls back to the top so the row to tap is laid out.
        list.setSelection(0);
        settle();
        tapRow(list, "Why are my tomato flowers dropping off?");
        waitFor(() -> content(main) instanceof QuestionDetailFragment);
        assertTrue(shownTexts(content(main).getView()).contains("Margaret's Question"));

        main.onBackPressed();
        settle();
        click(main, R.id.btn_garden_forum);
        // The footer button starts an activity whose data is the chat address from the string
        // resources.
        assertEquals(Uri.parse(main.getString(R.string.chat_url)), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void resultsShowAgainOnceTheScreenIsRecreated()
    {
        // The nav_id extra opens the forum directly, and setup runs the activity through create,
        // start and resume.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("nav_id", R.id.nav_item_garden_forum)).setup();
        MainActivity main = controller.get();
        waitFor(() -> content(main) instanceof GardenForumLandingFragment);
        press(R.id.btn_ok);
        ((EditText) main.findViewById(R.id.edit_keywords)).setText("tomato");
        click(main, R.id.btn_search_by_keyword);
        waitFor(() -> content(main) instanceof GardenForumResultsFragment);
        // recreate replaces the activity instance, and the results fragment must appear again in
        // the new one.
        MainActivity again = controller.recreate().get();
        settle();
        ListView list = ((GardenForumResultsFragment) content(again)).getListView();
        list.setSelection(list.getAdapter().getCount() - 1);
        settle();
        // After the recreation, scrolling to the end shows the same four keyword results that the
        // next test lists in order.
        assertEquals(4, titles(list).size());
    }

    @Test
    public void keywordSearchNeedsAKeyword()
    {
        MainActivity main = openForum();
        ((EditText) main.findViewById(R.id.edit_keywords)).setText("  ");
        click(main, R.id.btn_search_by_keyword);
        assertTrue(shownTexts(dialog()).containsAll(List.of("Error", "Please enter a keyword")));
        press(R.id.btn_ok);

        ((EditText) main.findViewById(R.id.edit_keywords)).setText("tomato");
        click(main, R.id.btn_search_by_keyword);
        waitFor(() -> content(main) instanceof GardenForumResultsFragment);
        // The titles come back in this order and only these four match.
        assertEquals(List.of("Why are my tomato flowers dropping off?", "How often should I feed tomatoes?",
                "Growing tomatoes on a balcony", "Sticky leaves on my tomato plants"),
                titles(((GardenForumResultsFragment) content(main)).getListView()));
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void askAnExpertWithAPhotoFromTheCameraOrTheGallery()
    {
        // Signing in first gives the question a submitter, which is checked once it is stored.
        AppTestSupport.signIn("Rosa");
        MainActivity main = openForum();
        clickText(main, "Ask an expert");
        waitFor(() -> content(main) instanceof GardemForumSubmitFragment);
        assertTrue(shownTexts(dialog()).contains("Garden Forum - Asking an expert"));
        press(R.id.btn_ok);
        ((Spinner) main.findViewById(R.id.spin_category)).setSelection(2);
        ((EditText) main.findViewById(R.id.edit_question)).setText("Brown patches in my lawn?");

        // a photo from the camera
        click(main, R.id.btn_add_photo);
        assertTrue(content(main) instanceof GenericCameraFragment);
        // The camera fragment puts its CameraPreview as the first child of camera_holder.
        CameraPreview preview = (CameraPreview) ((ViewGroup) main.findViewById(R.id.camera_holder)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The fake holder does not call its callbacks itself, so surfaceCreated is called on each
        // of them. The loop runs over a copy so that a callback changing the holder's list cannot
        // upset it.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks()))
        {
            callback.surfaceCreated(holder);
        }
        clickText(main, "Take photo");
        // Delivers a 640 by 480 JPEG through the callback the app gave takePicture, with no camera
        // object.
        DeviceCamera.jpegCallback.onPictureTaken(jpeg(640, 480), null);
        settle();
        assertTrue(content(main) instanceof GardemForumSubmitFragment);
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_photo).getVisibility());
        // With a photo attached, the photo panel shows and the add button is gone.
        assertEquals(View.GONE, main.findViewById(R.id.btn_add_photo).getVisibility());

        click(main, R.id.btn_delete);
        assertEquals(View.GONE, main.findViewById(R.id.panel_photo).getVisibility());

        // then one from the gallery
        click(main, R.id.btn_add_photo);
        clickText(main, "Choose photo");
        // Choosing from the gallery starts an ACTION_PICK activity for a result.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = jpeg(80, 60);
        // Registers the bytes for the content URI so the app can open it after the result comes
        // back.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(photo));
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.panel_photo).getVisibility());

        click(main, R.id.btn_submit);
        waitFor(() -> content(main) instanceof GardenForumCompleteFragment);
        assertTrue(shownTexts(content(main).getView()).contains("Thank you"));
        // Finds the stored question by its title among all questions the server holds.
        JsonObject sent = AppTestSupport.SERVER.state("questions").stream()
                .filter(q -> q.get("title").getAsString().equals("Brown patches in my lawn?")).findFirst().get();
        assertEquals(3, sent.get("topic_id").getAsInt());
        assertEquals("Rosa", sent.get("submitter").getAsString());
        // The image field is the Base64 of exactly the gallery photo's bytes, so the deleted
        // camera photo was not sent.
        assertArrayEquals(photo, Base64.getDecoder().decode(sent.get("image").getAsString()));
    }

    /**
     * Encodes a blank ARGB bitmap of the given size as a JPEG at quality 90 and returns the bytes.
     */
    private static byte[] jpeg(int width, int height)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }
}
