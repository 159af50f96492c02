/*
 * Base activity for the app's screens, shared by every subclass. It styles every inflated view,
 * gives text the bundled fonts and buttons and images a pressed variant, and keeps one content
 * fragment in R.id.content, swapping it only after the old fragment's exit animation has run.
 * Session data (access token, user, shopping list, questions) lives in one private
 * SharedPreferences file, and the two API clients are rebuilt from the stored token. The content
 * view's enabled flag acts as a busy lock: transitions clear it and setEnabled(true) sets it
 * again, and onBackPressed checks it first. Facebook's UiLifecycleHelper gets every lifecycle
 * callback passed on to it.
 */
package au.com.obrotra;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.api.JsonAPI;
import au.com.obrotra.api.NotSignedInException;
import au.com.obrotra.api.RedAntAPI;
import au.com.obrotra.api.SelvetoAPI;
import au.com.obrotra.dialog.MessageDialog;
import au.com.obrotra.frag.BaseCameraFragment;
import au.com.obrotra.frag.BaseFragment;

import com.facebook.UiLifecycleHelper;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.slidingmenu.lib.SlidingMenu;
import com.selveto.gcm.GCMService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends FragmentActivity {

	// Indices into R.styleable.AnyView for the left, top, right and bottom compound drawables
	private static final int[] COMPOUND_ATTRS = new int[] { R.styleable.AnyView_android_drawableLeft,
			R.styleable.AnyView_android_drawableTop, R.styleable.AnyView_android_drawableRight,
			R.styleable.AnyView_android_drawableBottom };

	/**
	 * One preferences file named after the package; every persisted value in this class is a key
	 * in it, so logOut's clear() wipes all of them.
	 */
	protected SharedPreferences prefs;
	protected RedAntAPI redant;
	protected SelvetoAPI selveto;
	protected SlidingMenu slidingMenu;
	/**
	 * Its enabled state is the busy flag read by isEnabled; when null, the activity always counts
	 * as enabled.
	 */
	protected View content;
	protected View progress;
	private UiLifecycleHelper uiHelper;

	/**
	 * ANIM_TIME is in milliseconds and is also the unit for the delay passed to animate.
	 * REQ_CHOOSE_PICTURE pairs choosePicture with onActivityResult.
	 */
	public static final int ANIM_TIME = 400, REQ_CHOOSE_PICTURE = 6543;
	/**
	 * Loaded once, from assets, by the first TextView that createView styles, then shared by all
	 * later views and activities.
	 */
	public static Typeface FONT_NORMAL, FONT_ITALIC, FONT_BOLD, FONT_PLOT;

	/**
	 * Inflater factory hook: builds the view by name, then restyles it. It tries the
	 * "android.widget." prefix first so short names like TextView resolve, then the name as given
	 * for fully qualified classes. If both fail it returns null, which lets the inflater build the
	 * view its own way.
	 */
	public static View createView(LayoutInflater inflater, String name, AttributeSet attrs) {

		View view = null;
		try {
			view = inflater.createView(name, "android.widget.", attrs);
		} catch (Throwable t) {
			try {
				view = inflater.createView(name, null, attrs);
			} catch (Throwable tt) {}
		}

		Context context = inflater.getContext();

		if (view instanceof TextView) {

			TextView textView = (TextView) view;

			TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.TextView);

			// Declaring linksClickable in XML is enough to make links in the text tappable.
			if (ta.getBoolean(R.styleable.TextView_android_linksClickable, false)) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}

			int style = ta.getInt(R.styleable.TextView_android_textStyle, 0);
			// Italic wins over bold, so textStyle="bold|italic" (3) gets FONT_ITALIC; there is no
			// bold-italic face.
			boolean bold = (style & Typeface.BOLD) == Typeface.BOLD, italic = (style & Typeface.ITALIC) == Typeface.ITALIC;

			if (FONT_NORMAL == null) {
				FONT_NORMAL = Typeface.createFromAsset(context.getAssets(),
						"Berthold Akzidenz Grotesk BE Regular.ttf");
				FONT_ITALIC = Typeface.createFromAsset(context.getAssets(),
						"Berthold Akzidenz Grotesk BE Italic.ttf");
				FONT_BOLD = Typeface.createFromAsset(context.getAssets(),
						"Berthold Akzidenz Grotesk BE Medium.ttf");
				FONT_PLOT = Typeface.createFromAsset(context.getAssets(),
						"KGTenThousandReasons.ttf");
			}

			textView.setTypeface(italic ? FONT_ITALIC : bold ? FONT_BOLD : FONT_NORMAL);

			// Shadow attributes are read as plain floats and scaled by density. For example,
			// shadowRadius 2 on a density-2 screen gives a 4 px radius.
			float scale = inflater.getContext().getResources().getDisplayMetrics().density;
			textView.setShadowLayer(
					ta.getFloat(R.styleable.TextView_android_shadowRadius, 0) * scale,
					ta.getFloat(R.styleable.TextView_android_shadowDx, 0) * scale,
					ta.getFloat(R.styleable.TextView_android_shadowDy, 0) * scale,
					ta.getColor(R.styleable.TextView_android_shadowColor, Color.TRANSPARENT));

			textView.getPaint().setSubpixelText(true);

			int c1 = ta.getColor(R.styleable.TextView_gradientFrom, Color.TRANSPARENT), c2;
			// A gradient is applied only if both ends are set; a fully transparent black end (0)
			// disables it.
			if (c1 != 0 && (c2 = ta.getColor(R.styleable.TextView_gradientTo, Color.TRANSPARENT)) != 0) {
				// Vertical gradient from the top of the text to one text-size below it; CLAMP
				// repeats the end colours beyond that band.
				textView.getPaint().setShader(
						new LinearGradient(0, 0, 0, textView.getTextSize(), c1, c2, Shader.TileMode.CLAMP));
			}

			Drawable[] drawables = textView.getCompoundDrawables();
			boolean changed = false;

			// getCompoundDrawables returns left, top, right, bottom, the same order as
			// COMPOUND_ATTRS, so index i finds the matching XML attribute.
			for (int i = 0; i < drawables.length; i++) {
				if (drawables[i] != null) {
					Drawable drawable = getPressableDrawable(context, drawables[i], attrs,
							COMPOUND_ATTRS[i]);
					// A null result means no "_press" variant exists, so the original drawable is
					// kept and nothing is reapplied.
					if (drawable != null) {
						drawables[i] = drawable;
						changed = true;
					}
				}
			}

			if (changed) {
				textView.setCompoundDrawablesWithIntrinsicBounds(drawables[0], drawables[1],
						drawables[2], drawables[3]);
			}

			if (textView instanceof CompoundButton) {
				CompoundButton button = (CompoundButton) textView;
				// The button resource id comes from the TextView styleable, but the pressed
				// variant is looked up by getPressableDrawable through AnyView, where it only
				// applies to bitmap resources.
				int resId = ta.getResourceId(R.styleable.TextView_android_button, 0);
				if (resId != 0) {
					Drawable drawable = getPressableDrawable(context,
							context.getResources().getDrawable(resId), attrs,
							2);
					if (drawable != null)
						button.setButtonDrawable(drawable);
				}
			}

			// Recycled only at the end because the CompoundButton branch above still reads from
			// it.
			ta.recycle();

		} else if (view instanceof ImageView) {

			ImageView imageView = (ImageView) view;

			Drawable drawable = getPressableDrawable(context, imageView.getDrawable(), attrs,
					R.styleable.AnyView_android_src);
			if (drawable != null)
				imageView.setImageDrawable(drawable);
		}

		// Runs for every created view, text and image views included, so backgrounds also get
		// pressed states.
		if (view != null) {
			Drawable drawable = getPressableDrawable(context, view.getBackground(), attrs,
					R.styleable.AnyView_android_background);
			if (drawable != null)
				view.setBackgroundDrawable(drawable);
		}

		return view;
	}

	/**
	 * Builds a selector for a bitmap resource that has a sibling named with the "_press" suffix in
	 * the same type and package. For example, a background "btn_add" with a drawable
	 * "btn_add_press" shows the latter when pressed or checked. Returns null for non-bitmap
	 * drawables, attributes not set from a resource, or when no sibling exists.
	 */
	private static Drawable getPressableDrawable(Context context, Drawable drawable,
			AttributeSet attributeSet, int attr) {

		if (drawable instanceof BitmapDrawable) {

			Resources res = context.getResources();
			TypedArray ta = context.obtainStyledAttributes(attributeSet, R.styleable.AnyView);
			int resId = ta.getResourceId(attr, 0);
			ta.recycle();

			if (resId != 0) {

				String resName = res.getResourceEntryName(resId);

				if (resName != null) {

					int pressId = res.getIdentifier(resName + "_press",
							res.getResourceTypeName(resId), res.getResourcePackageName(resId));

					if (pressId != 0) {

						StateListDrawable sld = new StateListDrawable();
						sld.addState(new int[] { android.R.attr.state_pressed },
								res.getDrawable(pressId));
						sld.addState(new int[] { android.R.attr.state_checked },
								res.getDrawable(pressId));
						// Must come last: the selector takes the first matching state, and an
						// empty state set matches everything.
						sld.addState(new int[] {}, drawable);

						return sld;
					}
				}
			}
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

		// A missing token is passed on as null, so the clients start signed out.
		createAPIs(prefs.getString(JsonAPI.HEADER_ACCESS_TOKEN, null));

		Intent intent = getIntent();
		// A push launch reopened from the recent-apps list carries the same extras; the history
		// flag check stops the message from being shown again.
		if (intent.hasExtra("message") && intent.hasExtra("payload")
				&& (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			showPushMessage(intent.getExtras());
		}

		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
	}

	@Override
	protected void onStop() {
		super.onStop();
		uiHelper.onStop();
	}

	/**
	 * Only the token key's presence counts; its value is not checked.
	 */
	public boolean isLoggedIn() {
		return prefs.contains(JsonAPI.HEADER_ACCESS_TOKEN);
	}

	public SelvetoAPI.User getUserInfo() {
		// Gson returns null for a null string, so this is null when no user is saved.
		return new Gson().fromJson(prefs.getString("user", null), SelvetoAPI.User.class);
	}

	public void logOut(boolean success) {
		// Clears every stored key, including the shopping list and saved questions, not only the
		// credentials.
		prefs.edit().clear().apply();
		if (success)
			setResult(RESULT_OK);
		GCMService.unregisterForGCM(this);
		finish();
	}

	public RedAntAPI getRedAntAPI() {
		return redant;
	}

	public SelvetoAPI getSelvetoAPI() {
		return selveto;
	}

	@Override
	public View onCreateView(String name, Context context, AttributeSet attrs) {
		return createView(LayoutInflater.from(context), name, attrs);
	}

	@Override
	public void onBackPressed() {

		// Back presses arriving while the activity is finishing are ignored.
		if (isFinishing())
			return;

		// Both requests are cancelled, so no short-circuit here
		boolean readyInvoked = selveto.cancel() | redant.cancel();

		// A cancelled request counts as the whole back press; the UI is re-enabled and nothing is
		// popped. When the activity is disabled mid-transition, the press is ignored.
		if (readyInvoked) {
			setEnabled(true);
		} else if (isEnabled()) {
			// An open sliding menu is left to the default handling, without any exit animation.
			if (slidingMenu != null && slidingMenu.isMenuShowing()) {
				super.onBackPressed();
				return;
			}

			// Only when leaving the root fragment does the header slide up by a fifth of the
			// screen height and fade out.
			if (getSupportFragmentManager().getBackStackEntryCount() == 0
					&& findViewById(R.id.header) != null) {
				animate(false, R.id.header, 0, -0.2f, 0, null);
			}

			BaseFragment prevFragment = (BaseFragment) getSupportFragmentManager()
					.findFragmentById(R.id.content);

			ViewPropertyAnimator v;
			v = prevFragment == null ? null : prevFragment.animateOut();

			// Without an exit animation the default back handling runs at once; otherwise it waits
			// for the animation to end, and the window transition is turned off with
			// overridePendingTransition(0, 0).
			if (v == null) {
				super.onBackPressed();
			} else {
				v.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						try {
							BaseActivity.super.onBackPressed();
						} catch (Throwable t) {
							t.printStackTrace();
						}
						overridePendingTransition(0, 0);
					}
				});
			}
		}
	}

	/**
	 * Button entry point: hides the keyboard for the clicked view and pushes f on top of the
	 * current fragment.
	 */
	public void showFragment(View v, BaseFragment f) {
		hideKeyboard(v);
		if (v != null)
			v.setTag("clicked");
		showFragment(false, f);
	}

	/**
	 * Replaces the fragment in R.id.content. If attachToTop is false and a fragment is showing,
	 * the change goes on the back stack. The first entry is named "top" so the whole stack can
	 * later be popped at once. For example, root A then B records "top", then C records an unnamed
	 * entry; showFragment(true, D) pops both, leaving A, and replaces it with D without animation
	 * or a back-stack entry.
	 */
	public void showFragment(boolean attachToTop, final BaseFragment f) {

		// Locks the UI until changeFrag runs, so back presses and repeated taps can't start a
		// second transition.
		setEnabled(false);
		ImageLoader.getInstance().clearMemoryCache();

		f.runOnShow(new Runnable() {
			@Override
			public void run() {
				if (slidingMenu != null && slidingMenu.isMenuShowing())
					slidingMenu.showContent();
			}
		});

		final FragmentManager mgr = getSupportFragmentManager();
		final FragmentTransaction ft = mgr.beginTransaction();

		BaseFragment prevFragment = (BaseFragment) mgr.findFragmentById(R.id.content);

		if (!attachToTop && prevFragment != null) {
			ft.addToBackStack(mgr.getBackStackEntryCount() == 0 ? "top" : null);
		} else {
			mgr.popBackStackImmediate("top", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			prevFragment = null;
		}

		// Commits and runs the transaction right away, so the new fragment is in place before the
		// UI is unlocked.
		final Runnable changeFrag = new Runnable() {
			@Override
			public void run() {
				ft.replace(R.id.content, f).commit();
				mgr.executePendingTransactions();
				setEnabled(true);
			}
		};

		ViewPropertyAnimator v = prevFragment == null ? null : prevFragment.animateOut();
		if (v == null) {
			changeFrag.run();
		} else {
			// The swap is posted through the old fragment's view so it runs after the animation
			// callback returns.
			final View decor = prevFragment.getView();
			v.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					decor.post(changeFrag);
				}
			});
		}
	}

	public boolean isEnabled() {
		return content == null || content.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		if (content != null)
			content.setEnabled(enabled);
		// Any state change also hides the progress indicator.
		showProgress(false);
	}

	/**
	 * Expects the fragment in R.id.content to be a BaseCameraFragment; any other fragment fails
	 * the cast.
	 */
	public void takePicture(View v) {
		((BaseCameraFragment) getSupportFragmentManager().findFragmentById(R.id.content))
				.takePicture();
	}

	public void choosePicture(View v) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picked image's URI comes back through onActivityResult.
		startActivityForResult(intent, REQ_CHOOSE_PICTURE);
	}

	public void hideKeyboard(View v) {
		if (v != null) {
			InputMethodManager ims = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			ims.hideSoftInputFromWindow(v.getWindowToken(), 0);
		}
	}

	public void showKeyboard(View v) {
		if (v != null) {
			InputMethodManager ims = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			ims.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
		}
	}

	/**
	 * relX and relY are fractions of the screen size, and delay is in units of ANIM_TIME. For
	 * example, relY -0.2 on a 1920 px tall screen gives -384 px, and delay 0.5 waits 200 ms. With
	 * in true the view starts at that offset and transparent and moves back to rest; with in false
	 * it moves to the offset and fades out.
	 */
	protected ViewPropertyAnimator animate(boolean in, int viewId, float relX, float relY,
			float delay, Runnable andThen) {

		final View v = findViewById(viewId);

		DisplayMetrics dm = getResources().getDisplayMetrics();
		final float x = relX * dm.widthPixels, y = relY * dm.heightPixels;

		if (in) {
			v.setTranslationX(x);
			v.setTranslationY(y);
			v.setAlpha(0);
		}

		final ViewPropertyAnimator a = v.animate()
				.translationX(in ? 0 : x)
				.translationY(in ? 0 : y)
				.alpha(in ? 1 : 0)
				.setStartDelay((int) (delay * ANIM_TIME))
				.setDuration(ANIM_TIME)
				.setInterpolator(in ? new DecelerateInterpolator() : new AccelerateInterpolator());

		if (andThen != null) {
			a.setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					// The animator of a view is reused by later animate() calls, so the listener
					// removes itself to keep andThen from firing again.
					a.setListener(null);
					v.post(andThen);
				}
			});
		}
		return a;
	}

	/**
	 * Asks for one location fix on the main looper with default criteria, then reverse-geocodes it
	 * off the main thread. The listener always gets the location, and gets a null address when
	 * geocoding throws or finds nothing, since get(0) on an empty list throws and is caught.
	 */
	public void getCurrentAddress(final MainActivity.AddressListener listener) {

		showProgress(true);

		final LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
		final Criteria criteria = new Criteria();

		lm.requestSingleUpdate(criteria, new LocationListener() {
			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {}

			@Override
			public void onProviderEnabled(String provider) {}

			@Override
			public void onProviderDisabled(String provider) {}

			@Override
			public void onLocationChanged(final Location loc) {

				new AsyncTask<Void, Void, Address>() {

					@Override
					protected Address doInBackground(Void... params) {
						Address addr = null;
						try {
							Geocoder gc = new Geocoder(BaseActivity.this);
							addr = gc.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1)
									.get(0);
						} catch (Throwable t) {
							t.printStackTrace();
						}
						return addr;
					}

					@Override
					protected void onPostExecute(Address addr) {
						try {
							listener.onAddressFound(addr, loc);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				}.execute();
			}
		}, getMainLooper());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Completes choosePicture by passing the chosen image URI to the current camera fragment,
		// which must still be in R.id.content.
		if (requestCode == REQ_CHOOSE_PICTURE && resultCode == RESULT_OK) {
			((BaseCameraFragment) getSupportFragmentManager().findFragmentById(R.id.content))
					.onImageSaved(data.getData());
		}

		// Every result, picture or not, is also passed to the Facebook helper.
		uiHelper.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		uiHelper.onSaveInstanceState(outState);
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, the second decodes with a sample
	 * size. The longer side is compared with 1136 and the shorter with 640, which fits both
	 * portrait and landscape. For example, 4000x3000 gives min(4000/1136, 3000/640) = min(3, 4) =
	 * 3. An 800x600 image gives 0, which BitmapFactory treats as 1, meaning full size. An I/O
	 * failure returns null.
	 */
	public Drawable decodeBitmap(Uri uri) {

		try {
			ContentResolver cr = getContentResolver();

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inJustDecodeBounds = true;
			try (InputStream in = cr.openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, opts);
			}

			int maxW = 1136, maxH = 640;
			int w = Math.max(opts.outWidth, opts.outHeight), h = Math.min(opts.outWidth,
					opts.outHeight);
			int scale = Math.min(w / maxW, h / maxH);
			opts.inSampleSize = scale;
			opts.inJustDecodeBounds = false;

			try (InputStream in = cr.openInputStream(uri)) {
				return new BitmapDrawable(BitmapFactory.decodeStream(in, null, opts));
			}

		} catch (IOException e) {
			return null;
		}
	}

	public void showProgress(boolean shouldShow) {

		if (progress != null)
			progress.setVisibility(shouldShow ? View.VISIBLE : View.GONE);
	}

	/**
	 * Stored as a JSON array under "shopping_list". If nothing is stored, the default "[]" gives
	 * an empty array, and unreadable data also gives an empty array.
	 */
	public SelvetoAPI.ShoppingListItem[] getShoppingList() {

		try {
			return new Gson().fromJson(prefs.getString("shopping_list", "[]"),
					SelvetoAPI.ShoppingListItem[].class);
		} catch (Throwable t) {
			return new SelvetoAPI.ShoppingListItem[0];
		}
	}

	public void addToShoppingList(SelvetoAPI.ShoppingListItem item) {

		// The LinkedHashSet keeps list order and drops an item equal to one already stored, by
		// equals and hashCode, so re-adding leaves the list unchanged.
		Set<SelvetoAPI.ShoppingListItem> items = new LinkedHashSet<SelvetoAPI.ShoppingListItem>(
				Arrays.asList(getShoppingList()));
		items.add(item);

		prefs.edit()
				.putString(
						"shopping_list",
						new Gson().toJson(items.toArray(new SelvetoAPI.ShoppingListItem[items.size()])))
				.apply();
	}

	public void removeFromShoppingList(SelvetoAPI.ShoppingListItem item) {

		List<SelvetoAPI.ShoppingListItem> items = new LinkedList<SelvetoAPI.ShoppingListItem>(
				Arrays.asList(getShoppingList()));
		// Removes only the first equal entry; the list is rewritten even if nothing matched.
		items.remove(item);

		prefs.edit()
				.putString(
						"shopping_list",
						new Gson().toJson(items.toArray(new SelvetoAPI.ShoppingListItem[items.size()])))
				.apply();
	}

	public void saveCredentials(String accessToken, SelvetoAPI.User user) {

		prefs.edit()
				.putString(JsonAPI.HEADER_ACCESS_TOKEN, accessToken)
				.putString("user", user.toString())
				.apply();
		// The API clients were made with the token of onCreate; later calls from this activity
		// send the new one.
		createAPIs(accessToken);
	}

	/**
	 * Makes both API clients with this device's id and the given access token.
	 */
	private void createAPIs(String accessToken) {
		// Both clients share the same device id and token.
		String uid = GCMService.getUniqueDeviceId(this);
		redant = new RedAntAPI(this, uid, accessToken);
		selveto = new SelvetoAPI(this, uid, accessToken);
	}

	/**
	 * Always unlocks the UI. Returns true after showing a dialog for a non-null error, so callers
	 * can treat false as success. A NotSignedInException is titled "Oops", anything else "Error".
	 */
	public boolean handleError(Throwable t) {

		setEnabled(true);

		if (t != null) {
			MessageDialog.show(this, t.getMessage(), t instanceof NotSignedInException ? "Oops"
					: "Error");
			return true;
		}

		return false;
	}

	public void setPlantFileBannerVisible(boolean shouldBeVisible) {
		View banner = findViewById(R.id.plant_file_banner);
		if (banner != null)
			banner.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
	}

	public void closeSlidingMenu() {
		if (slidingMenu != null && slidingMenu.isMenuShowing())
			slidingMenu.showContent();
	}

	public RedAntAPI.Question[] getMyQuestions() {
		// The default "[]" gives an empty array when no questions have been saved.
		return new Gson().fromJson(prefs.getString("my_questions", "[]"), RedAntAPI.Question[].class);
	}

	public void setMyQuestions(RedAntAPI.Question[] questions) {
		prefs.edit().putString("my_questions", new Gson().toJson(questions)).apply();
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	public boolean isInShoppingList(SelvetoAPI.ShoppingListItem item) {
		return Arrays.asList(getShoppingList()).contains(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in the foreground, paired with the unregister in onPause.
		YatesApp.registerCurrentActivity(this);
		uiHelper.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		YatesApp.unregisterCurrentActivity(this);
		uiHelper.onPause();
	}

	/**
	 * Runs on the UI thread, so it can be called from any thread. The payload "type" chooses the
	 * action: 1 shows a plain dialog; 2 adds a Details button opening the payload's "url"; 3
	 * forwards all extras to MainActivity unless this already is one. A missing or other type does
	 * nothing, and payload that isn't valid JSON is only logged.
	 */
	public void showPushMessage(final Bundle extras) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					final String message = extras.getString("message");
					final JSONObject payload = new JSONObject(extras.getString("payload"));

					switch (payload.optInt("type")) {
						case 1:
							new AlertDialog.Builder(BaseActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(message)
									.setPositiveButton(android.R.string.ok, null)
									.show();
							break;
						case 2:
							new AlertDialog.Builder(BaseActivity.this)
									.setTitle(R.string.app_name)
									.setMessage(message)
									.setNegativeButton("Close", null)
									.setPositiveButton("Details",
											new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog,
														int which) {
													startActivity(new Intent(Intent.ACTION_VIEW,
															Uri.parse(payload.optString("url"))));
												}
											})
									.show();
							break;
						case 3:
							if (!(BaseActivity.this instanceof MainActivity)) {
								startActivity(new Intent(BaseActivity.this, MainActivity.class)
										.putExtras(extras));
								// Dropping the payload means a later check of this intent no
								// longer finds a push to handle.
								getIntent().removeExtra("payload");
								overridePendingTransition(0, 0);
							}
							break;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void showChat(View v) {

		// Opens the chat page in a Custom Tab with a green toolbar.
		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder()
				.setShowTitle(true)
				.setToolbarColor(0xff3e9339);

		Bitmap b = null;
		Drawable d = getResources().getDrawable(R.drawable.btn_close_customtab);
		if (d instanceof BitmapDrawable)
			b = ((BitmapDrawable) d).getBitmap();

		// The custom close icon is set only when the drawable is a plain bitmap; otherwise the
		// tab's default icon is used.
		if (b != null)
			builder.setCloseButtonIcon(b);

		builder.build().launchUrl(BaseActivity.this, Uri.parse(getString(R.string.chat_url)));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		uiHelper.onDestroy();
	}
}
