/*
 * Hosts one fragment at a time in the content area beside a sliding navigation menu. onCreate
 * builds the menu, then on a fresh start opens the fragment class or navigation id from the
 * launching intent. It also wires up the expandable lists in the drawer and loads the user's
 * questions. Menu taps and layout onClick handlers lead to navigateTo or the show methods, which
 * either call showFragment or pass a new fragment to a selveto or redant call. Many handlers cast
 * whatever fragment is in the content container to one type and forward the click, so each works
 * only while that fragment is showing.
 */
package au.com.obrotra;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.frag.AccountEditFragment;
import au.com.obrotra.frag.BaseFragment;
import au.com.obrotra.frag.FindRetailerFragment;
import au.com.obrotra.frag.GardemForumSubmitFragment;
import au.com.obrotra.frag.GardenForumLandingFragment;
import au.com.obrotra.frag.GenericCameraFragment;
import au.com.obrotra.frag.LoginFragment;
import au.com.obrotra.frag.MyGardenFragment;
import au.com.obrotra.frag.NotLoggedInFragment;
import au.com.obrotra.frag.PlantInfoFragment;
import au.com.obrotra.frag.PlotDetailFragment;
import au.com.obrotra.frag.ProblemSolverFragment;
import au.com.obrotra.frag.SeedDetailFragment;
import au.com.obrotra.frag.ShoppingListFragment;
import au.com.obrotra.frag.SignUpFragment;
import au.com.obrotra.frag.ToggleFavourite;
import au.com.obrotra.frag.WhatToGrowFragment;

import com.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener
{
    /**
     * Receives an address together with the location it was found for.
     */
    public interface AddressListener
    {
        void onAddressFound(Address address, Location location);
    }

    /**
     * Every ExpandableListView found directly under the nav container. NavExpandListener uses it
     * to collapse the other lists.
     */
    private ArrayList<ExpandableListView> navLists = new ArrayList<>();
    long startTime = System.currentTimeMillis();

    @Override
    protected void onPostResume()
    {
        super.onPostResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        slidingMenu = new SlidingMenu(this);
        // The menu width is in pixels and is captured by the clipping transformer below.
        int behindWidth = getResources().getDimensionPixelSize(R.dimen.sliding_menu_width);
        slidingMenu.setBehindWidth(behindWidth);
        slidingMenu.setShadowDrawable(R.drawable.nav_drawer_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.nav_drawer_shadow_width);
        slidingMenu.setMenu(R.layout.nav_drawer);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // Clip the menu to the part revealed so far while it slides
        slidingMenu.setBehindCanvasTransformer((canvas, percentOpen) -> {
            // Clipping applies only while sliding; a fully closed or fully open menu draws
            // unclipped.
            if (percentOpen > 0 && percentOpen < 1)
            {
                Rect clipBounds = canvas.getClipBounds();
                final float ofs = slidingMenu.getBehindScrollScale();
                // With scroll scale 0.25 and the menu half open, newWidth = behindWidth × (0.25 +
                // 0.5 × 0.75) = 0.625 × behindWidth.
                float newWidth = behindWidth * (ofs + percentOpen * (1 - ofs));
                canvas.clipRect(clipBounds.left, clipBounds.top, newWidth, clipBounds.bottom);
            }
        });
        // Initial content is chosen only on a fresh start; on recreation the fragment manager
        // restores the previous fragment.
        if (savedInstanceState == null)
        {
            Bundle args = getIntent().getExtras();
            if (args.containsKey("frag_class"))
            {
                // The whole extras bundle, including "frag_class" and any "params", becomes the
                // fragment's arguments. executePendingTransactions attaches it before the rest of
                // onCreate runs.
                BaseFragment frag = (BaseFragment) Fragment.instantiate(this, args.getString("frag_class"), args);
                getSupportFragmentManager().beginTransaction().replace(R.id.content, frag).commit();
                getSupportFragmentManager().executePendingTransactions();
            }
            else if (args.containsKey("nav_id"))
            {
                // Navigate
                navigateTo(args.getInt("nav_id"), null);
            }
        }
        // Only direct children that are ExpandableListViews are set up; other views in the
        // container are skipped.
        ViewGroup navParent = (ViewGroup) findViewById(R.id.nav_lists);
        for (int x = 0; x < navParent.getChildCount(); x++)
        {
            View childAt = navParent.getChildAt(x);
            if (childAt instanceof ExpandableListView)
            {
                ExpandableListView list = (ExpandableListView) childAt;
                list.setGroupIndicator(null);
                list.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
                // Expanding a group in one list collapses group 0 in every other list, so one
                // section is open at a time.
                list.setOnGroupExpandListener(new NavExpandListener(list));
                list.setOnGroupCollapseListener(this);
                list.setOnChildClickListener(this);
                // A list whose first group has no children acts as a plain menu item, and tapping
                // its header navigates instead of expanding. Only group 0 is checked.
                if (list.getExpandableListAdapter().getChildrenCount(0) == 0)
                {
                    list.setOnGroupClickListener(this);
                }

                navLists.add(list);
            }
        }

        content = findViewById(R.id.content);
        progress = findViewById(R.id.progress);
        // A failed request is ignored, and an error while applying the questions is printed rather
        // than passed on.
        redant.getMyQuestions((activity, questions, exception) -> {
            if (exception == null)
            {
                try
                {
                    setMyQuestions(questions);
                } catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
        });

        setEnabled(true);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // On every resume the header slides in from a fifth of the screen height above.
        animate(true, R.id.header, 0f, -0.2f, 0.00f, null);

    }

    public void showSignUp(View view)
    {
        showFragment(view, new SignUpFragment());
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
    {
        return onNavClick(v);
    }

    /**
     * The clicked row's view id is the navigation key, so menu rows must carry the nav_item ids.
     */
    private boolean onNavClick(View view)
    {
        return navigateTo(view.getId(), view);
    }

    /**
     * Used for menu clicks and for the "nav_id" extra from onCreate, where view is null and is
     * passed on as null. Returns true for a known id. An unknown id only closes the menu and
     * returns false, which lets the list apply its default group handling.
     */
    private boolean navigateTo(int id, View view)
    {
        switch (id)
        {
            case R.id.nav_item_garden_forum:
                showGardenForum(view);
                break;
            case R.id.nav_item_garden_tracker:
                showGardenTracker(view);
                break;
            case R.id.nav_item_home:
                finish();
                break;
            case R.id.nav_item_my_account:
                showMyAccount(view);
                break;
            case R.id.nav_item_plant_info:
                showPlantInfo(view);
                break;
            case R.id.nav_item_problem_solver:
                showProblemSolver(view);
                break;
            case R.id.nav_item_retailer:
                showFindRetailers(view);
                break;
            case R.id.nav_item_shopping_list:
                showShoppingList(view);
                break;
            case R.id.nav_item_what_to_grow:
                showWhatToGrow(view);
                break;
            default:
                slidingMenu.showContent();
                return false;
        }
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id)
    {
        return onNavClick(v);
    }

    @Override
    public void onGroupExpand(int groupPosition)
    {
    }

    @Override
    public void onGroupCollapse(int groupPosition)
    {
    }

    public void toggleMenu(View view)
    {
        slidingMenu.toggle();
    }

    public void toggleFavourite(View view)
    {
        // The content fragment must implement ToggleFavourite, or the cast throws.
        ToggleFavourite favourite = (ToggleFavourite) getSupportFragmentManager().findFragmentById(R.id.content);
        favourite.toggleFavourite(view);
    }

    public void showFindRetailers(View view)
    {
        showFragment(view, new FindRetailerFragment());
    }

    public void showShoppingList(View view)
    {
        showFragment(view, new ShoppingListFragment());
    }

    /**
     * When logged in, a new MyGardenFragment is handed to selveto.getPlots instead of being shown
     * directly. Otherwise a not-logged-in screen is shown, set up with the garden tracker message
     * array.
     */
    public void showGardenTracker(View view)
    {
        if (isLoggedIn())
        {
            selveto.getPlots(new MyGardenFragment());
        }
        else
        {
            showFragment(view, new NotLoggedInFragment().setArgs(R.array.must_log_in_my_garden));
        }
    }

    /**
     * Same pattern through selveto.getUserInfo; when logged out the login screen is shown instead.
     */
    public void showMyAccount(View view)
    {
        if (isLoggedIn())
        {
            selveto.getUserInfo(new AccountEditFragment());
        }
        else
        {
            showLogin(view);
        }
    }

    public void showWhatToGrow(View view)
    {
        showFragment(view, new WhatToGrowFragment());
    }

    public void showPlantInfo(View view)
    {
        showFragment(view, new PlantInfoFragment());
    }

    public void showProblemSolver(View view)
    {
        showFragment(view, new ProblemSolverFragment());
    }

    /**
     * Both forum screens start by handing their fragment to redant.getTopics rather than showing
     * it directly.
     */
    public void showGardenForum(View view)
    {
        redant.getTopics(new GardenForumLandingFragment());
    }

    public void showGardenForumSubmit(View view)
    {
        redant.getTopics(new GardemForumSubmitFragment());
    }

    public void showLogin(View view)
    {
        showFragment(view, new LoginFragment());
    }

    /**
     * Going home means finishing this activity.
     */
    public void showHome(View view)
    {
        finish();
    }

    /**
     * The tapped view's tag must be an integer in text form; tag "2" calls showTab(2) on the
     * current content fragment.
     */
    public void showTab(View view)
    {
        BaseFragment frag = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.showTab(Integer.valueOf(view.getTag().toString()));
    }

    public void showGardenForumCamera(View view)
    {
        GenericCameraFragment fragment = new GenericCameraFragment();
        // The picture request code lets the current content fragment recognise the camera result.
        fragment.setTargetFragment(getSupportFragmentManager().findFragmentById(R.id.content), REQ_CHOOSE_PICTURE);
        showFragment(view, fragment);
    }

    /**
     * Walks up from the tapped view through its parents until one has a Retailer tag, so a button
     * inside a list row finds that row's item; nothing happens if none does. The URI is built as
     * an already-encoded opaque part: lat -33.8, lng 151.2, address "A B" and name "C" give
     * geo:-33.8,151.2?q=A%20B%20(C).
     */
    public void launchRetailerMap(View v)
    {
        RedAntAPI.Retailer retailer = null;
        while (retailer == null && v != null)
        {
            retailer = (RedAntAPI.Retailer) v.getTag(R.id.TAG_ITEM);
            v = ((View) v.getParent());
        }

        if (retailer != null)
        {
            StringBuilder builder = new StringBuilder();
            builder.append(retailer.lat).append(',').append(retailer.lng);
            builder.append('?');
            builder.append("q=").append(Uri.encode(retailer.address)).append("%20(").append(Uri.encode(retailer.name)).append(")");
            Uri mapUri = new Uri.Builder().scheme("geo").encodedOpaquePart(
                    builder.toString()).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, mapUri);
            startActivity(intent);
        }
    }

    /**
     * Uses the same ancestor search as launchRetailerMap, then hands a tel: URI built from the
     * retailer's phone field to ACTION_VIEW.
     */
    public void launchRetailerPhone(View v)
    {

        RedAntAPI.Retailer retailer = null;
        while (retailer == null && v != null)
        {
            retailer = (RedAntAPI.Retailer) v.getTag(R.id.TAG_ITEM);
            v = ((View) v.getParent());
        }

        if (retailer != null)
        {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("tel", retailer.phone, null)));
        }
    }

    /**
     * Both overloads forward to the SeedDetailFragment in the content area and work only while it
     * is showing.
     */
    public void addSeedToPlot(String links)
    {
        SeedDetailFragment frag = (SeedDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.addSeedToPlot(links);
    }

    public void addSeedToPlot(int seed)
    {
        SeedDetailFragment frag = (SeedDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.addSeedToPlot(seed);
    }

    /**
     * Forwards to the PlotDetailFragment in the content area, as deleteSeed and showPlantingDate
     * also do.
     */
    public void addNewSeed(View v)
    {
        PlotDetailFragment frag = (PlotDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.addNewSeed(v);
    }

    public void hidePlantFileBanner(View v)
    {
        setPlantFileBannerVisible(false);
    }

    /**
     * Opens a fixed external web page with ACTION_VIEW.
     */
    public void showPlantFileSite(View v)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://plantfile.com/iplantfile-pro"));
        startActivity(intent);
    }

    /**
     * Works only while MyGardenFragment is the content fragment.
     */
    public void deletePlot(View v)
    {
        MyGardenFragment frag = (MyGardenFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.deletePlot(v);
    }

    public void deleteSeed(View v)
    {
        PlotDetailFragment frag = (PlotDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        frag.deleteSeed(v);
    }

    /**
     * Tied to one list, so that when a group in it expands, only the other lists are collapsed.
     * Only group 0 is collapsed in each.
     */
    private class NavExpandListener implements ExpandableListView.OnGroupExpandListener
    {
        private ExpandableListView list;

        private NavExpandListener(ExpandableListView list)
        {
            this.list = list;
        }

        @Override
        public void onGroupExpand(int groupPosition)
        {
            for (ExpandableListView otherList : navLists)
            {
                if (otherList != list)
                {
                    otherList.collapseGroup(0);
                }
            }
        }
    }

    public void showPlantingDate(View view)
    {
        PlotDetailFragment fragment = (PlotDetailFragment) getSupportFragmentManager().findFragmentById(R.id.content);
        fragment.showPlantingDate(view);
    }

}
