/*
 * Binds an array of items to list rows by reflection: each binding pairs a public field name with
 * a view id, and each row fills those views from its item's field values. create resolves names
 * against the array's element type once; names that don't resolve there are kept as strings and
 * looked up on each item's runtime class while binding. getView picks a layout through the current
 * ViewCustomiser, binds each mapped view by its kind (checkable, text or image), tags the row with
 * its item and lets the customiser adjust the result.
 */
package au.com.obrotra.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.TextView;

import au.com.obrotra.R;
import au.com.obrotra.api.JsonAPI;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

public class SmartAdapter<T> extends ArrayAdapter<T> {

    /**
     * Fields resolved once in create on the array's element type, each mapped to the view id it
     * fills.
     */
    private HashMap<Field, Integer> fieldMap;
    /**
     * Field names not found on the element type; getView resolves them again on each item's own
     * class, so fields declared only on a subclass can still bind.
     */
    private HashMap<String, Integer> dynamicFieldMap;
    /**
     * One layout resource per view type, indexed by the value getItemViewType returns.
     */
    private int[] layouts;

    protected SmartAdapter(Context context, T[] data, int[] layouts, HashMap<Field, Integer> fieldMap, HashMap<String, Integer> dynamicFieldMap) {
        // Arrays.asList is fixed-size, so copying it into an ArrayList lets the adapter's add and
        // remove change the list.
        super(context, 0, new ArrayList<T>(Arrays.asList(data)));
        this.layouts = layouts;
        this.fieldMap = fieldMap;
        this.dynamicFieldMap = dynamicFieldMap;
    }

    /**
     * bindings holds alternating field-name and view-id pairs; a trailing unpaired entry is ignored,
     * and pairs with a null on either side are skipped. Returns null when data is null.
     */
    public static <T> SmartAdapter<T> create(Context context, T[] data, int[] layouts, Object... bindings) {
        if (data == null)
            return null;
        HashMap<Field, Integer> map = new HashMap<Field, Integer>();
        HashMap<String, Integer> dynamicMap = new HashMap<String, Integer>();
        for (int i = 0; i < bindings.length - 1; i += 2) {
            if (bindings[i] != null && bindings[i + 1] != null) {
                try {
                    // getField only finds public fields, inherited ones included, of the array's
                    // declared element type; the paired value must be an Integer view id or the
                    // cast throws ClassCastException.
                    map.put(data.getClass().getComponentType().getField(bindings[i].toString()), (Integer) bindings[i + 1]);
                } catch (NoSuchFieldException e) {
                    // A name missing on the element type is deferred rather than dropped, for
                    // example a field that exists only on some subclass of T.
                    dynamicMap.put(bindings[i].toString(), (Integer) bindings[i + 1]);
                    e.printStackTrace();
                }
            }
        }

        return new SmartAdapter<T>(context, data, layouts, map, dynamicMap);
    }

    /**
     * Linear scan that returns the first position whose item is an IdResponse with that id; items
     * of other kinds are skipped, and -1 means no match.
     */
    public int indexOfId(int id) {
        for (int i = 0; i < getCount(); i++) {
            T t = getItem(i);
            if (t instanceof JsonAPI.IdResponse && ((JsonAPI.IdResponse) t).id == id) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(JsonAPI.IdResponse resp) {
        return resp == null ? -1 : indexOfId(resp.id);
    }

    @Override
    public int getItemViewType(int position) {
        // By default a null item uses the last layout and every other item the first, so with two
        // layouts a null item gets layouts[1].
        return customiser.getItemViewType(position, getItem(position));
    }

    @Override
    public int getViewTypeCount() {
        // Every view type the customiser returns must lie in 0..layouts.length-1, because getView
        // uses it as an index into layouts.
        return layouts.length;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled convertView is reused as it is, and every mapped view is bound again over
            // it.
            convertView = View.inflate(getContext(), layouts[getItemViewType(position)], null);
        }
        T object = getItem(position);
        if (object != null) {
            for (Map.Entry<Field, Integer> fe : fieldMap.entrySet()) {
                View view = convertView.findViewById(fe.getValue());
                if (view != null) {
                    try {
                        bind(view, fe.getKey().get(object));
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
            for (Map.Entry<String, Integer> fe : dynamicFieldMap.entrySet()) {
                View view = convertView.findViewById(fe.getValue());
                if (view != null) {
                    try {
                        // A name absent on this item's class throws NoSuchFieldException, which is
                        // logged and leaves that view unbound.
                        bind(view, object.getClass().getField(fe.getKey()).get(object));
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Stores the item, or null, on the row under R.id.TAG_ITEM so it can be read back from the
        // view.
        convertView.setTag(R.id.TAG_ITEM, object);
        return customiser.tweakView(position, object, convertView);
    }

    /**
     * As an inner class it needs an enclosing adapter, e.g. adapter.new ViewCustomiser() { ... }.
     */
    public class ViewCustomiser {
        public int getItemViewType(int position, T object) {
            return object == null ? layouts.length - 1 : 0;
        }

        public View tweakView(int position, T object, View view) {
            return view;
        }

        public void onImageLoaded(View view) {

        }
    }

    /**
     * setViewCustomiser swaps a null argument for a fresh default, so this field never holds null.
     */
    private ViewCustomiser customiser = new ViewCustomiser();

    @SuppressWarnings("deprecation")
    protected void bind(View view, Object obj) {
        // Checkable is tested first, so a checkable TextView such as a CheckBox takes a Boolean as
        // its checked state and any other value as text.
        if (view instanceof Checkable && obj instanceof Boolean) {
            ((Checkable) view).setChecked((Boolean) obj);
        } else if (view instanceof TextView) {
            String val = null;
            if (obj instanceof Integer) {
                Object tag = view.getTag();
                if (tag != null) {
                    String t = tag.toString();
                    // a tag of the form "@<resource id>" formats the value with that plurals or string resource
                    if (t.startsWith("@")) {
                        String tagAsId = t.substring(1);
                        if (NumberUtils.isDigits(tagAsId)) {
                            Integer resId = Integer.valueOf(tagAsId);
                            if (resId != null) {
                                Resources r = getContext().getResources();
                                String typeName = r.getResourceTypeName(resId);
                                if ("plurals".equals(typeName)) {
                                    // The Integer is both the quantity and the format argument:
                                    // with 3 and a plurals entry "%d items", the text becomes "3
                                    // items".
                                    obj = r.getQuantityString(resId, (Integer) obj, (Integer) obj);
                                } else if ("string".equals(typeName)) {
                                    obj = r.getString(resId, obj);
                                }
                            }
                        }
                    }
                }
            }
            // Dates become a coarse week count, null clears the text, and any other value shows
            // its toString().
            if (obj instanceof Date) {
                val = getRelativeTimeSpanString((Date) obj);
            } else if (obj != null) {
                val = obj.toString();
            }
            ((TextView) view).setText(val);
        } else if (view instanceof ImageView) {
            // The value's string form is the image URI; a null value passes a null URI to the
            // loader.
            ImageLoader.getInstance().displayImage(obj == null ? null : obj.toString(), (ImageView) view, new SimpleImageLoadingListener() {

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (customiser != null)
                        customiser.onImageLoaded(view);
                }
            });
        }
    }

    /**
     * Milliseconds per day, 24 × 60 × 60 × 1000.
     */
    private static long DAY = 86400000;
    private static long WEEK = DAY * 7;

    @SuppressWarnings("deprecation")
    public static String getRelativeTimeSpanString(Date aDate) {
        if (aDate == null)
            return "";
        // Whole weeks elapsed, rounded down; a future date gives a negative span, clamped to 0.
        // E.g. 13 days ago gives 1 ("1 week ago"), 20 days gives 2.
        int weeks = (int) Math.max(0, (System.currentTimeMillis() - aDate.getTime()) / WEEK);
        switch (weeks) {
            case 0:
                return "Less than a week ago";
            case 1:
                return "1 week ago";
            default:
                return weeks + " weeks ago";
        }
    }

    public void setViewCustomiser(ViewCustomiser customiser) {
        // Passing null restores the defaults: last layout for null items, no row changes and
        // nothing done when an image loads.
        this.customiser = (customiser == null) ? new ViewCustomiser() : customiser;
    }

}
