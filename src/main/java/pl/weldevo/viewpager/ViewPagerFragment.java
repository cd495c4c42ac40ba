/*
 * Builds a two-page pager whose list page is fed by an adapter kept in step with the engine.
 * onCreateView asks the engine for the more-apps list at the icon size. A runnable that reposts
 * itself then rebuilds the list every second until onDestroyView removes it. The list joins the
 * engine's local apps, whose icons are decoded from assets, with its fetched map. currentItem is
 * static, so a page set through setCurrentItem is the first page of every later instance.
 */
package pl.weldevo.viewpager;

import android.app.Fragment;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.weldevo.netigenapi.MoreAppItem;
import pl.weldevo.netigenapi.Utils;
import pl.weldevo.netigenapi.WeldevoApiEngine;

/**
 * Two pages: 0 asks the user to rate the app, 1 lists the bundled apps and those the engine
 * fetched, refreshed while their icons arrive. The page shown first is set before the fragment
 * is created.
 */
public class ViewPagerFragment extends Fragment {
    private static final long REFRESH_MS = 1000;
    private static int currentItem;
    private final Handler handler = new Handler();
    private ArrayAdapter<MoreAppItem> moreAppsAdapter;
    private final Runnable refreshMoreApps = new Runnable() {
        @Override
        public void run() {
            // The adapter is refilled only when the count changes. For example, 3 bundled plus 0
            // fetched becoming 3 plus 2 takes the list from 3 to 5 rows.
            List<MoreAppItem> items = moreAppItems();
            if (items.size() != moreAppsAdapter.getCount()) {
                moreAppsAdapter.clear();
                moreAppsAdapter.addAll(items);
            }
            // Reposts itself every REFRESH_MS, so it never stops on its own.
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The icon size is passed in pixels, taken from the dimen resource, before any page
        // exists.
        WeldevoApiEngine.getInstance(getActivity())
                .requestMoreApps(getResources().getDimensionPixelSize(R.dimen.more_app_icon_size));
        moreAppsAdapter = new ArrayAdapter<MoreAppItem>(getActivity(), R.layout.more_app_item) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled row is reused when the list offers one; otherwise one is inflated
                // unattached, since ListView adds it itself.
                View view = convertView != null ? convertView
                        : inflater.inflate(R.layout.more_app_item, parent, false);
                // An app whose icon has not arrived has a null bitmap, which leaves its image
                // empty.
                MoreAppItem item = getItem(position);
                ((TextView) view.findViewById(R.id.more_app_name)).setText(item.name);
                ((ImageView) view.findViewById(R.id.more_app_icon)).setImageBitmap(item.getIconBitmap());
                return view;
            }
        };
        ViewPager viewPager = (ViewPager) inflater.inflate(R.layout.view_pager_fragment, container, false);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 2;
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the page view as its key, so a view matches only itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup pager, int position) {
                // Position 0 is the rating page and any other position the more-apps page; only
                // the latter needs wiring.
                View page = inflater.inflate(position == 0 ? R.layout.rating_page : R.layout.more_apps_page, pager, false);
                if (position == 1) {
                    // The more-apps layout's root is the ListView itself.
                    ListView list = (ListView) page;
                    list.setAdapter(moreAppsAdapter);
                    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
                            Utils.openMarketLink(getActivity(), moreAppsAdapter.getItem(index).packageName);
                        }
                    });
                }
                // The pager expects instantiateItem to add the page; destroyItem removes that same
                // view.
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup pager, int position, Object object) {
                pager.removeView((View) object);
            }
        });
        // Set after the adapter, so index 0 or 1 refers to an existing page.
        viewPager.setCurrentItem(currentItem);
        // The first run fills the list at once and schedules the next, rather than leaving the
        // list empty for a second.
        refreshMoreApps.run();
        return viewPager;
    }

    @Override
    public void onDestroyView() {
        // Stops the repeating refresh, which would otherwise keep running after the view is gone.
        handler.removeCallbacks(refreshMoreApps);
        super.onDestroyView();
    }

    /**
     * The bundled apps, with icons from the files beside moreapps.json, then the fetched ones.
     */
    private List<MoreAppItem> moreAppItems() {
        WeldevoApiEngine engine = WeldevoApiEngine.getInstance(getActivity());
        List<MoreAppItem> items = new ArrayList<>();
        MoreAppItem[] localItems = engine.getLocalMoreAppsList();
        if (localItems != null) {
            for (MoreAppItem item : localItems) {
                // An item that already holds a bitmap is not decoded again. A missing asset is
                // ignored and leaves the icon null.
                if (item.getIconBitmap() == null) {
                    try (InputStream icon = getActivity().getAssets().open("moreapps/" + item.icon)) {
                        item.setIconBitmap(BitmapFactory.decodeStream(icon));
                    } catch (IOException ignore) {
                    }
                }
            }
            items.addAll(Arrays.asList(localItems));
        }
        // The fetched apps follow the bundled ones in the order the engine's map iterates.
        items.addAll(engine.getMoreAppsList().values());
        return items;
    }
}
