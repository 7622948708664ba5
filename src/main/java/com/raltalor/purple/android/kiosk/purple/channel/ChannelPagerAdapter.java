/*
 * Feeds a ViewPager one page per publication, building each page's views in code. setPublications
 * copies the given list into the adapter's own list and asks the pager to rebuild, and getCount,
 * getPageTitle and instantiateItem all index into that copy. Each page is a scroll view around a
 * vertical column: the publication name in 24 sp, then one 18 sp line per issue.
 */
package com.raltalor.purple.android.kiosk.purple.channel;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.raltalor.purple.android.kiosk.purple.KioskFragmentFactory;
import com.raltalor.purple.android.kiosk.purple.model.catalog.Publication;
import com.raltalor.purple.android.kiosk.purple.model.issue.Issue;

import java.util.ArrayList;
import java.util.List;

/**
 * The channel screen's pages, one per channel publication: the publication's name over its
 * articles (its issues). Tapping an article posts an {@link IssueClickEvent} on the kiosk's event
 * bus, which the channel screen answers by opening it or the paywall.
 */
public class ChannelPagerAdapter extends PagerAdapter {

    private final ChannelFragment fragment;
    private final List<Publication> publications = new ArrayList<>();

    public ChannelPagerAdapter(ChannelFragment fragment, KioskFragmentFactory fragmentFactory) {
        this.fragment = fragment;
    }

    public List<Publication> getPublications() {
        return publications;
    }

    /**
     * The list is copied, so later changes to the caller's list do not reach the pages until this
     * is called again.
     */
    public void setPublications(List<Publication> publications, ChannelLayout layout) {
        this.publications.clear();
        this.publications.addAll(publications);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return publications.size();
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Pages are built afresh for each new list.
        return POSITION_NONE;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return publications.get(position).getName();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        Context context = container.getContext();
        Publication publication = publications.get(position);
        LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels, truncated to an int: at density 2.0 this is 32 px, at 1.5 it is 24 px.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        page.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(context);
        title.setText(publication.getName());
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
        page.addView(title);
        for (final Issue issue : publication.getIssues()) {
            TextView article = new TextView(context);
            article.setText(issue.getName());
            article.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            article.setPadding(0, padding, 0, padding);
            // The event bus is looked up through the fragment's kioskContext when the line is
            // tapped, not when the page is built.
            article.setOnClickListener(v -> fragment.kioskContext.getEventBus().post(new IssueClickEvent(issue)));
            page.addView(article);
        }
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(page);
        container.addView(scrollView);
        // The scroll view is the page's key object, which is why destroyItem can remove it as a
        // view and isViewFromObject compares by identity.
        return scrollView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
