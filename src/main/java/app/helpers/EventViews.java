/*
 * Static helpers that fill event rows and cards from data objects and adjust how those views look.
 * bindEventView finds child views by ID and fills them from a QuakeReport: a
 * location-plus-relative-time summary, an intensity label and icon from intensityLabel and
 * intensityIcon, an optional quoted description shortened by truncateWithEllipsis, and a section
 * for a Quake looked up by the report's id. The other methods set backgrounds, typefaces, text
 * colours, tints and selection state, or fade a view with animateAlpha. Most child lookups are
 * null-checked, so a layout can leave out several of those IDs.
 */
package app.helpers;

import app.data.Quake;
import app.data.QuakeReport;
import app.theme.RatingColorizer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.util.Date;

public abstract class EventViews {

    // Animate alpha with custom start and end values, then hide when fully transparent
    public static void animateAlpha(final View view, float startAlpha, final float endAlpha, long duration) {
        view.animate().cancel(); // cancel ongoing animation to avoid overlap

        // Make the view visible before any fade that is not fully transparent, so a view hidden by
        // an earlier fade-out can fade back in; a fade from 0 to 0 leaves visibility as it is.
        if (startAlpha > 0f || endAlpha > 0f) view.setVisibility(View.VISIBLE);

        view.setAlpha(startAlpha);

        // The end action runs only when the animation finishes, not when it is cancelled, so the
        // cancel above stops an earlier fade-out from hiding the view later; e.g. animateAlpha(v,
        // 1f, 0f, 300) fades over 300 ms, then hideIfTransparent makes v INVISIBLE.
        view.animate()
                .alpha(endAlpha)
                .setDuration(duration)
                .withEndAction(() -> hideIfTransparent(endAlpha, view))
                .start();
    }

    public static void setSeverityBackground(View v, int severity, Context ctx) {
        int res;

        Drawable d
                = ContextCompat.getDrawable(ctx, R.drawable.custom_card_bg_bg);
        if (d==null) {
            return;
        }

        Drawable m = d.mutate();
        if (m==null) {
            return;
        }

        m = m.mutate();


        // Severities 4, 3, 2 and 1 each get their own background; every other value, including 0,
        // negatives and anything above 4, falls to the default one.
        switch (severity) {
            case 4:
                res = R.drawable.custom_card_bg_bg5;
                break;
            case 3:
                res = R.drawable.custom_card_bg_bg4;
                break;
            case 2:
                res = R.drawable.custom_card_bg_bg2;
                break;
            case 1:
                res = R.drawable.custom_card_bg_bg3;
                break;
            default:
                res = R.drawable.custom_card_bg_bg1;
                break;
        }
        v.setBackgroundResource(res);
    }

    /**
     * Both states install the same background drawable and differ only in label, fixed ARGB text
     * colour and background tint; a null view is ignored.
     */
    public static void setFollowState(TextView button, boolean isFollowing) {

        if (button==null) {
            return;
        }

        Context ctx = button.getContext();
        if (isFollowing) {
            button.setText(R.string.alreadyFollowing);
            button.setBackgroundResource(R.drawable.custom_button_bg_follow_active);

            button.setTextColor(0xFF616161);
            // The tint is set after setBackgroundResource so it lands on the drawable just
            // installed rather than the previous one.
            button.getBackground().setTint(0xFFE0E0E0);

        } else {
            button.setText(R.string.follow);
            button.setBackgroundResource(R.drawable.custom_button_bg_follow_active);
            button.setTextColor(0xFF1B5E20);
            button.getBackground().setTint(0xFFC8E6C9);
        }
    }

    /**
     * Same as applyTextEmphasis with ignoreSeverity false, so weight follows severity.
     */
    public static void setTextEmphasis(TextView tv, int severity, boolean highStatus) {
        applyTextEmphasis(tv, severity, highStatus, false);
    }

    /**
     * Weight is bold for severity 2 or more, or always when ignoreSeverity is set. Colour ignores
     * that flag: severity 2 or more picks one pair of colours and lower severity a warm grey pair,
     * with highStatus choosing within the pair.
     */
    public static void applyTextEmphasis(TextView tv, int severity, boolean highStatus, boolean ignoreSeverity) {
        if (!ignoreSeverity && severity < 2) {
            tv.setTypeface(null, Typeface.NORMAL);
        } else {
            tv.setTypeface(null, Typeface.BOLD);
        }

        final int colorRes;
        if (severity >= 2) {
            colorRes = highStatus ? R.color.greyTxtChri : 2131099743;
        } else {
            colorRes = highStatus ? R.color.warmGreyTxtDark : R.color.warmGreyTxtChri;
        }

        tv.setTextColor(ContextCompat.getColor(tv.getContext(), colorRes));

    }


    /**
     * Fills v in place and returns the same view. Times are epoch seconds, and the later of
     * cr.time and cr.createdDate is shown; e.g. time 100 and createdDate 250 gives 250000 ms. A
     * descMaxChars of 0 or less turns off shortening.
     */
    public static View bindEventView(QuakeReport cr, View v, Context ctx, int descMaxChars) {
        // The long literal makes both products long-valued before comparing.
        long dateMillis = cr.time*1000l;
        if (dateMillis<cr.createdDate*1000l) {
            dateMillis=cr.createdDate*1000l;
        }

        Date quakeDate = new Date(); quakeDate.setTime(dateMillis);

        // A minimum resolution of 0 lets the phrase use any unit, from seconds up, relative to
        // now.
        String timeAgo = (String) (DateUtils.getRelativeTimeSpanString(dateMillis,
                System.currentTimeMillis(), 0L));

        // When the chosen time is 0 or less, only the location is shown, without the separator.
        String summaryTxt = cr.location + ((dateMillis>0) ?  ("  -  " + timeAgo) : "");

        {  //setting texts
            TextView sumTxt = v.findViewById(R.id.interval_summary);
            if (sumTxt!=null) {
                sumTxt.setText(summaryTxt);
            }

            String intensityLabel = EventViews.intensityLabel(cr.intensity, ctx);

            TextView txtIntensity = v.findViewById(R.id.interval_intensity);
            if (txtIntensity!=null) {
                // e.g. intensity 5 shows the moderate-shaking label followed by " (5/10)".
                txtIntensity.setText(intensityLabel+" ("+cr.intensity+"/10)");
            }

            int res = EventViews.intensityIcon(cr.intensity);

            ImageView intensityIcon = v.findViewById(R.id.intensity_icon);
            if (intensityIcon!=null) {
                intensityIcon.setImageResource(res);
            }

            TextView txtDescription = v.findViewById(R.id.interval_description);
            if (txtDescription!=null) {
                String descTxt = cr.description;
                // An empty description hides the view so no empty quotes are shown.
                if (descTxt.isEmpty()) {
                    txtDescription.setVisibility(View.GONE);
                } else {
                    txtDescription.setVisibility(View.VISIBLE);

                    String desc = cr.description.toString().trim();

                    // e.g. with descMaxChars 20 and a 40-character description, text is cut at the
                    // last space at or before index 20 and an ellipsis is added.
                    if (descMaxChars>0) {
                        if (desc.length() > descMaxChars) {
                            desc = truncateWithEllipsis(desc, descMaxChars);
                        }
                    }

                    txtDescription.setText("\""+desc+"\"");
                }
            }
        }

        // The report links to a Quake by id; the section is shown only when that id is positive,
        // the lookup succeeds, the container exists and ctx is non-null.
        int volcanoId = cr.quakeId;
        Quake volcano = Quake.getByUid(volcanoId);

        {
            LinearLayout linearLayoutNearestVolcano = (LinearLayout) v.findViewById(R.id.layout_nearest_volcano);

            if (volcanoId<=0  ||  linearLayoutNearestVolcano==null || volcano==null || ctx==null) {
                if (linearLayoutNearestVolcano!=null) {
                    linearLayoutNearestVolcano.setVisibility(View.GONE);
                }
            } else {

                TextView txtNearestVolcanoName = (TextView) v.findViewById(R.id.nearest_volcano_name);
                TextView txtNearestVolcanoDesc = (TextView) v.findViewById(R.id.nearest_volcano_desc);

                Button btnNearestVolcano = (Button) v.findViewById(R.id.nearest_volcano_detailsbtn);
                // The handler passes ctx to openVolcanoDetails, which casts it to MainActivity, so
                // ctx must be that activity here.
                btnNearestVolcano.setOnClickListener(x -> openVolcanoDetails(ctx, volcano, x));

                txtNearestVolcanoName.setText(Quake.getTitle(ctx, volcano, false));

                // Magnitude is floored before rating, e.g. 4.8 is styled as 4, with the dark-mode
                // flag taken from the app setting.
                RatingColorizer.getInstance().styleRatingView(ctx, txtNearestVolcanoName, (int)Math.floor(volcano.mag), MyApplication.isDarkMode(ctx));

                // A preliminary Quake gets " ?" appended to its description.
                String isKnownWarningTxt = (volcano.isPreliminary == true) ? " ?" : "";

                // A blank loc falls back to shortLocation.
                String desc = volcano.loc.trim();
                if (desc.isEmpty()) {
                    desc = volcano.shortLocation.trim();
                }

                txtNearestVolcanoDesc.setText(desc + isKnownWarningTxt);

            }
        }

        return v;
    }

    /**
     * Intensity 1 or less, including 0 and negatives, maps to not felt; 2 through 9 each have
     * their own label; 10 and above map to not recorded, so the "?" start value is always
     * replaced.
     */
    public static String intensityLabel(int intensity, Context ctx) {
        String intensityLabel="?";

        if (intensity<=1) {
            intensityLabel = ctx.getString(R.string.intensityNotFelt);
        }
        else if (intensity==2) {
            intensityLabel = ctx.getString(R.string.intenstyFelt);
        }
        else if (intensity==3) {
            intensityLabel = ctx.getString(R.string.intensityWeakShaking);
        }
        else if (intensity==4) {
            intensityLabel = ctx.getString(R.string.intensityLightShaking);
        }
        else if (intensity==5) {
            intensityLabel = ctx.getString(R.string.intensityModerateShaking);
        }
        else if (intensity==6) {
            intensityLabel = ctx.getString(R.string.intensityStrongShaking);
        }
        else if (intensity==7) {
            intensityLabel = ctx.getString(R.string.intensityVeryStrongShaking);
        }
        else if (intensity==8) {
            intensityLabel = ctx.getString(R.string.intensitySevereDamage);
        }
        else if (intensity==9) {
            intensityLabel = ctx.getString(R.string.intensityDevastatingDamage);
        }
        else {
            intensityLabel = ctx.getString(R.string.intensityNotRecorded);
        }

        return intensityLabel;
    }

    /**
     * Only an exact target of 0 hides the view; a fade to 0.01 stays VISIBLE.
     */
    private static void hideIfTransparent(float endAlpha, View view) {
        if (endAlpha == 0f) {
            view.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Opens the Quake's info URL through the host activity; a ctx that is not a MainActivity
     * throws ClassCastException on the cast.
     */
    private static void openVolcanoDetails(Context ctx, Quake volcano, View v) {
        String detailsUrl = Quake.getInfoUrl(volcano, false);
        ((MainActivity)ctx).openWebPage(detailsUrl);
    }

    /**
     * Bold text follows the selected state, so the font weight matches whatever selector the
     * button's background uses.
     */
    public static void setButtonSelected(Button b, boolean selected) {
        if (b == null) return;
        b.setSelected(selected);
        b.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
    }

    /**
     * Buckets match intensityLabel up to 8, but every value from 9 upward shares one icon, and 1
     * or less shares another.
     */
    public static int intensityIcon(int intensity) {

        int res;

        if (intensity<=1) {
            res = 2131231432;
        }
        else if (intensity==2) {
            res = 2131231433;
        }
        else if (intensity==3) {
            res = 2131231434;
        }
        else if (intensity==4) {
            res = 2131231435;
        }
        else if (intensity==5) {
            res = 2131231436;
        }
        else if (intensity==6) {
            res = 2131231437;
        }
        else if (intensity==7) {
            res = 2131231438;
        }
        else if (intensity==8) {
            res = 2131231439;
        }
        else if (intensity>=9) {
            res = 2131231440;
        }
        else {
            res = 2131231432;
        }

        return res;
    }

    /**
     * Result is at most maxLength characters plus one ellipsis character. The cut goes at the last
     * space at or before index maxLength, or hard at maxLength when there is none; e.g. "hello
     * brave world" with maxLength 8 finds the space at 5 and returns "hello…".
     */
    public static String truncateWithEllipsis(String text, int maxLength) {
        if (text.length() <= maxLength) {
            return text;
        }
        // Cut at last space to avoid breaking a word
        int lastSpace = text.lastIndexOf(' ', maxLength);
        if (lastSpace == -1) lastSpace = maxLength;
        return text.substring(0, lastSpace).trim() + "…";
    }

    /**
     * Flags 0 through 4 each map to an icon resource; any other flag gets the same icon as flag 1.
     */
    public static int statusIcon(int statusFlag) {
        int res;
        switch (statusFlag) {
            case 0: res = 2131231453;
                break;
            case 1: res = 2131231454;
                break;
            case 4: res = 2131231456;
                break;
            case 2: res = 2131231457;
                break;
            case 3: res = 2131231455;
                break;
            default: res = 2131231454;
                break;
        }
        return res;
    }

    /**
     * colorId is a colour resource ID resolved against the view's own context; a null view or an
     * ID of 0 leaves the image untouched.
     */
    public static void tintImage(ImageView iv, int colorId) {

        if (iv!=null  &&  colorId!=0) {
            ImageViewCompat.setImageTintList(iv, ColorStateList.valueOf(ContextCompat.getColor(iv.getContext(), colorId)));
        }
    }

}
