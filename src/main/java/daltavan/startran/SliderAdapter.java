/*
 * Supplies a pager with five onboarding slides, each built from one shared layout and filled from
 * three parallel arrays at the page's position. The pager calls getCount for the page total,
 * instantiateItem to inflate, fill and attach a page, and destroyItem to detach it.
 * isViewFromObject lets it match each attached view to its page key.
 */
package daltavan.startran;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SliderAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;

    //Every slide is updated from here
    public int[] slide_images={
            R.drawable.c_waiting_w,
            R.drawable.c_running,
            R.drawable.c_coffee,
            R.drawable.c_save_alarm,
            R.drawable.c_icons_size
    };

    /**
     * The three arrays are read at the same index, so they must keep equal length and matching
     * order; getCount counts only the headings, so a shorter images or descriptions array would
     * throw ArrayIndexOutOfBoundsException on the last pages.
     */
    public String[] slide_headings={
            "SET UP AN ALARM",
            "SET UP YOUR GAP TIME",
            "FINISH YOUR COFFEE, WE NOTIFY YOU AGAIN!",
            "SAVE ALL OF YOUR ALARMS",
            "ENJOY DIFFERENT ICONS AND MAP STYLES"
    };

    public String[] slide_descriptions={
            "Set up alarm anywhere on your bus path including the bus stop locations, and skip waiting in unpleasant weathers!",
            "Set up a heads-up time for your alarm, so that you can reach to your bus station right on time.",
            "Activate the persistent alarm option from the settings, so that you can finish your coffee even if you get a " +
                    "notification for a bus arrival; You will be notified for other closest bus(s) again! ",
            "Save all your alarms for later usage, and activate them by just one click from the toolbar!",
            "Enjoy other cool stuff such as three different google map styles, two-color mode option, customizable icons, " +
                    "adjustable update rate, and much more."
    };



    public SliderAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getCount() {
        return slide_headings.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as the key object, so a plain identity
        // check is enough.
        return view ==  object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        layoutInflater= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Passing false makes inflate return the slide view rather than the container, which is
        // the key the pager needs; the view is attached by the explicit addView below.
        View view=layoutInflater.inflate(R.layout.slide_layout,container,false);

        ImageView slideImageView= (ImageView) view.findViewById(R.id.slideImage);
        TextView slideHeading= (TextView) view.findViewById(R.id.slideHeadings);
        TextView slideDescription= (TextView) view.findViewById(R.id.slideDescription);

        slideImageView.setImageResource(slide_images[position]);
        slideHeading.setText(slide_headings[position]);
        slideDescription.setText(slide_descriptions[position]);

        container.addView(view);

        return  view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The cast requires the root of slide_layout to be a RelativeLayout; any other root type
        // throws ClassCastException here.
        container.removeView((RelativeLayout) object);
    }
}
