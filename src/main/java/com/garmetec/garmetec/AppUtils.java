package com.garmetec.garmetec;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.ArrayMap;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.Task;

import app.data.Quake;
import app.helpers.DiagnosticReport;
import app.helpers.DistanceConverter;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.ReviewInfo;
import app.theme.RatingColorizer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.WeakHashMap;

/**
 * Static helpers only. Being abstract, the class cannot be instantiated directly.
 */
public abstract class AppUtils
{
	// Some reusable caches
	private static final ArrayMap    flagResIdCache  = new ArrayMap();
	private static final ArrayMap    stateCache      = new ArrayMap();

	private static final WeakHashMap bitmapCache     = new WeakHashMap();


	/*
	 * Returns a double with a fixed number of decimals (Locale.US is required)
	 */
	public static String formatFixed(double _v, int _decimals)
	{
		// Negative decimals are treated as 0. Locale.US keeps a dot separator, so
		// formatFixed(3.14159, 2) gives "3.14".
		if (_decimals < 0) _decimals = 0;
		return String.format(Locale.US, "%." + _decimals + "f", _v);
	}


	/*
	 * Returns a nice label for various magnitude types
	 */
	public static String toMagnitudeLabel(String _magType)
	{
		if (_magType == null) return "";

		// Matching ignores case and outer spaces. Unknown types, and null, give "".
		String mt = _magType.trim().toLowerCase(Locale.US);
		if (mt.isEmpty()) return "";

		switch (mt)
		{
			case "mlg": return "Mlg";
			case "mwr": return "Mwr";
			case "mww": return "Mww";
			case "mwc": return "Mwc";
			case "mwb": return "Mwb";
			case "ml": return "ML";
			case "mb": return "Mb";
			case "mc": return "Mc";
			case "mh": return "Mh";
			case "mi": return "Mi";
			case "ms": return "Ms";
			case "me": return "Me";
			case "md": return "Md";
			case "mn": return "Mn";
			case "mblg": return "MbLg";
			// A bare "m" is shown as ML.
			case "m": return "ML";
			case "mint": return "Mint";
			case "mw": return "Mw";
		}

		return "";
	}


	/*
	 * Convert magnitude to a list marker size
	 */
	public static float magnitudeToSize(double _magnitude)
	{
		float markerSize;

		if (_magnitude >= 9.0)
			markerSize = 22.0f;
		else if (_magnitude >= 8.0)
			markerSize = 18.0f;
		else if (_magnitude >= 7.0)
			markerSize = 15.0f;
		else if (_magnitude >= 6.0)
			markerSize = 12.0f;
		else if (_magnitude >= 5.0)
			markerSize = 9.0f;
		else if (_magnitude >= 4.0)
			markerSize = 6.0f;
		else if (_magnitude >= 3.5)
			markerSize = 4.0f;
		else if (_magnitude >= 3.0)
			markerSize = 3.2f;
		else if (_magnitude >= 2.5)
			markerSize = 2.8f;
		else if (_magnitude >= 2.0)
			markerSize = 2.5f;
		else if (_magnitude < 2.0)
			markerSize = 1.8f;
		else markerSize = 3.0f;

		return markerSize;
	}


	/*
	 * Returns the country name from its 2 chars code
	 */
	private static final HashMap<String, String> countryNameCache = new HashMap<>();
	public static String getCountryName(String _code)
	{
		if (!"XX".equals(_code) && isUnknownCountry(_code))
			return MyApplication.getInstance().getString(R.string.dtls_unknown);

		// Check if it is a recurring query
		if (countryNameCache.containsKey(_code))
			return countryNameCache.get(_code);

		// Check international waters
		if (_code.equals("IC"))
			return MyApplication.getInstance().getString(R.string.intl_jurisdiction);

		// Check NZ outlying territory
		if (_code.equals("XX"))
			return MyApplication.getInstance().getString(R.string.new_zealand_territory);

		// Loop the list of countries to find the country name
		for (String country: Locale.getISOCountries())
		{
			// Get the country name for this locale
			Locale locale = new Locale(Locale.getDefault().getDisplayLanguage(), country);
			String countryName = locale.getDisplayCountry();

			// Add country to cache
			countryNameCache.put(country, countryName);

			// If we found it, return it
			if (_code.equals(country))
				return countryName;
		}

		// It is unknown
		return MyApplication.getInstance().getString(R.string.dtls_unknown);
	}


	/*
	 * Returns a list of country names from a comma-separated list of codes
	 */
	public static String getCountryNames(String _codes, String _separator)
	{
		String separator = "";
		StringBuilder ret = new StringBuilder();
		if (_codes == null) return "";

		// Codes are passed on as split, without trimming. A string with no commas is treated as a
		// single code.
		String[] codes = _codes.split(",");
		for(int i = 0; i < codes.length; i++)
		{
			ret.append(separator);
			ret.append(getCountryName(codes[i]));
			separator = _separator;
		}

		return ret.toString();
	}


	/*
	 * Return a date in the proper format and time zone
	 */
	static public String formatTimestamp(long _timestamp, String _pattern, String _timezone, boolean _checkTimezone)
	{
		Date date = new Date();
		// The timestamp is in seconds. An empty _timezone keeps the device zone.
		date.setTime(_timestamp * 1000);
		DateFormat format = new SimpleDateFormat(_pattern);
		if (!_timezone.isEmpty())
			format.setTimeZone(TimeZone.getTimeZone(_timezone));
		StringBuilder dateTimeFormatted = new StringBuilder(format.format(date));

		if (!_checkTimezone)
			return dateTimeFormatted.toString();

		// Append the time in the device time zone
		SimpleDateFormat formatLocal = new SimpleDateFormat("HH:mm z");
		String time = formatLocal.format(date);
		dateTimeFormatted.append(" (" + time + ")");

		return dateTimeFormatted.toString();
	}

	static public String formatDate(long _timestamp, String _pattern)
	{
		Date date = new Date();
		date.setTime(_timestamp * 1000);
		DateFormat format = new SimpleDateFormat(_pattern);

		return format.format(date);
	}


	/*
	 * Returns the default distance unit
	 */
	public static String getDistanceUnit()
	{
		return MyApplication.getBoolPref("unitsMiles") ? "mi" : "km";
	}


	/*
	 * Returns the corresponding flag icon for the given country code
	 */
	public static Drawable getFlagDrawable(String _countryCode, Context _context)
	{
		return ContextCompat.getDrawable(_context, getFlagResId(_countryCode, _context));
	}

	/*
	 * Returns the resource ID for the corresponding flag icon for the given country code
	 */
	public static int getFlagResId(String _countryCode, Context _context)
	{
		// Refactor the code if null
		if (_countryCode == null)
			_countryCode = "";

		// Since most of the time the list is small, this is good enough
		if (flagResIdCache.containsKey(_countryCode))
			return (Integer)flagResIdCache.get(_countryCode);

		// Build the icon filename
		StringBuilder flagName = new StringBuilder();
		// "--" picks the United Nations flag here, even though isUnknownCountry treats it as
		// unknown. A null or empty code picks the unknown flag.
		if ("--".equals(_countryCode))
			flagName.append("_united_nations");
		else if (_countryCode.isEmpty())
			flagName.append("_unknown");
		else
			flagName.append("flag_" + _countryCode.toLowerCase(Locale.ENGLISH));

		// Get the flag resource ID
		int resId = _context.getResources().getIdentifier(flagName.toString(), "drawable", _context.getPackageName());
		// getIdentifier returns 0 when no resource exists. The fallback is cached too, so a
		// missing flag is looked up only once. Keys keep their case, so "FR" and "fr" are cached
		// separately.
		if (resId == 0)
			resId = R.drawable.flag_unknown;

		// Add the result to cache
		flagResIdCache.put(_countryCode, resId);
		return resId;
	}



	/*
	 * Roughly corrects an intensity value depending on the magnitude
	 */
	public static double correctIntensity(double _intensity, double _magnitude)
	{
		double correction = 0.0;

		// Large earthquakes (>=6.0)
		if (_magnitude >= 6.0)
			correction = -2.0;
		else if (_magnitude >= 5.5)
			return (_intensity - 5.5) * 1.8 + 3.0;
		else if (_magnitude >= 5.0)
			return (_intensity - 5.0) * 1.5 + 3.0;

			// Moderate earthquakes (>=4.0)
		else if (_magnitude >= 4.0)
			correction = -1.0;

			// Smaller earthquakes
		else
			correction = 0.0;

		// Return the corrected intensity
		return _intensity + correction;
	}


	/*
	 * Creates a basic share intent
	 */
	static public Intent createShareIntent(String _title, String _text, String _url)
	{
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, _title);
		shareIntent.putExtra(Intent.EXTRA_TEXT, _text + "\n" + _url);
		// The text and URL are joined by a newline, and the chooser is titled with _title.
		return Intent.createChooser(shareIntent, _title);
	}


	/*
	 * Get the corresponding icon resource
	 */
	static private int getIconResId(int _style, boolean _hasBorder)
	{
		int iconId;
		switch (_style)
		{
			// Styles 4 and 5 share an icon. The border only changes style 1, and unknown styles
			// use the plain marker.
			case 0:
				iconId = R.drawable.svg_arrow;
				break;

			case 1:
				iconId = R.drawable.svg_marker;
				if (_hasBorder)
					iconId = R.drawable.svg_marker_outline;
				break;

			case 2:
				iconId = R.drawable.event_marker_solid;
				break;

			case 3:
				iconId = R.drawable.event_marker_centered;
				break;

			case 4:
			case 5:
				iconId = R.drawable.event_marker_md;
				break;

			default:
				iconId = R.drawable.svg_marker;
		}

		return iconId;
	}


	/*
	 * Get the corresponding icon bitmap.
	 * Important: icon static dimensions must be applied before running this.
	 */
	static public Bitmap getIconBitmap(Context _context, int _style, float _size)
	{
		return createIconBitmap(_context, _style, _size, false);
	}
	static public Bitmap createIconBitmap(Context _context, int _style, float _size, boolean _hasBorder)
	{
		// Perform basic checks
		if (_context == null || _size <= 0)
			return null;

		// See if we already have this bitmap in memory if this is for the list
		int width = Math.max(1, Math.round(_size * MyApplication.density));
		// The cache key is width * 10 + style. It is unique only while _style stays within 0..9.
		// For example, 48 px with style 1 gives key 481.
		int iconId = width * 10 + _style;
		// Only bordered requests read or write the cache. Entries live in a WeakHashMap keyed by
		// boxed Integers, so an entry can vanish at any garbage collection, and a miss just
		// rebuilds the bitmap.
		if (_hasBorder && bitmapCache.containsKey(iconId))
			return (Bitmap)bitmapCache.get(iconId);

		// Generate the corresponding bitmap
		Drawable drawable = ContextCompat.getDrawable(_context, getIconResId(_style, _hasBorder));
		// Only BitmapDrawable resources can be scaled here. Any other drawable type returns null,
		// as do zero intrinsic sizes and a missing bitmap.
		if (!(drawable instanceof BitmapDrawable))
			return null;

		// Get the bitmap and its proportions
		BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
		int originalWidth = bitmapDrawable.getIntrinsicWidth();
		int originalHeight = bitmapDrawable.getIntrinsicHeight();
		if (originalWidth <= 0 || originalHeight <= 0)
			return null;

		// Compute new size
		int height = (int)Math.ceil(width * ((float)originalHeight / originalWidth));
		if (height <= 0)
			return null;

		// Resize the bitmap
		Bitmap sourceBitmap = bitmapDrawable.getBitmap();
		if (sourceBitmap == null)
			return null;
		Bitmap bitmap = Bitmap.createScaledBitmap(sourceBitmap, width, height, false);

		// Store the bitmap for later reuse if this is for the list
		if (_hasBorder)
			bitmapCache.put(iconId, bitmap);

		// Return the result
		return bitmap;
	}


	/*
	 * Update background and details, for event marker markup
	 */
	private static final int EVENT_VIEW_MODE_MARKER_1 = 1;
	static public void bindEventView(View _view, Quake _quake, boolean _useMiles, int _style)
	{
		// Perform some basic checks
		if (_view == null)
			return;

		// Set card background
		if (_style == EVENT_VIEW_MODE_MARKER_1)
			_view.setBackgroundResource(R.drawable.rows_marker_1);
		else
			_view.setBackgroundResource(R.drawable.rows_selectable);

		// See if this is a preliminary report
		boolean showMark = (_quake.isPreliminary || _quake.isNotable);
		_view.findViewById(R.id.eventEntryTypeMark).setVisibility(showMark ? View.VISIBLE : View.GONE);
		// Preliminary or notable events get a "? " prefix before the location.
		String dateSuffix = showMark ? "? " : "";

		// Add location
		String locStr = _quake.loc;
		if (_useMiles)
			locStr = DistanceConverter.convertKmToMiles(locStr);
		((TextView)_view.findViewById(R.id.EventLocation)).setText(dateSuffix + locStr);

		// Show origin and distance details
		_view.findViewById(R.id.EventOrigin).setVisibility(View.VISIBLE);
		_view.findViewById(R.id.EventOriginValue).setVisibility(View.VISIBLE);
		_view.findViewById(R.id.EventDistance).setVisibility(View.VISIBLE);

		// Add sources
		TextView textView = _view.findViewById(R.id.eventSources);
		String value  = _view.getResources().getString(R.string.source) + ": " + Quake.getSourcesText(_quake, _useMiles, false);
		textView.setText(value);
	}

	/*
	 * Update background and details, for event markup (map summary)
	 */
	static public void bindEventCard(Context _context, View _view, Quake _quake, boolean _isRated,
	                                 double _intensity, double _magnitude, boolean _hasDistance,
	                                 boolean _isNW, boolean _isRatingColor, boolean _isAdjusted, boolean _useMiles)
	{
		// Perform some basic checks
		if (_view == null)
			return;

		// Set card background
		if (_isRated && !_isNW)
			setIntensityBackground(_context, _view, _intensity, _magnitude, _isNW, _isRatingColor, _isAdjusted);
		else setIntensityColor(_view, _intensity, _magnitude, _isNW, _isAdjusted);

		// The type mark is always hidden here, a preliminary report is prefixed instead
		_view.findViewById(R.id.eventEntryTypeMark).setVisibility(View.GONE);
		boolean showMark = (_quake.isPreliminary || _quake.isNotable);
		String dateSuffix = showMark ? "? " : "";

		// Add location
		String locStr = _quake.shortLocation.trim();
		// The short location is preferred. The full location is used only when the short one is
		// blank.
		if (locStr.isEmpty())
			locStr = _quake.loc.trim();

		// Update the textview
		if (_useMiles)
			locStr = DistanceConverter.convertKmToMiles(locStr);
		((TextView)_view.findViewById(R.id.EventLocation)).setText(dateSuffix + locStr);

		// Remove various details
		_view.findViewById(R.id.EventOrigin).setVisibility(View.GONE);
		_view.findViewById(R.id.EventOriginValue).setVisibility(View.GONE);
		// The distance row is hidden only when there is none. It is not forced visible here.
		if (!_hasDistance)
			_view.findViewById(R.id.EventDistance).setVisibility(View.GONE);
	}


	/*
	 * Returns true if a country code is actually empty or unknown
	 */
	static public boolean isUnknownCountry(String _countryCode)
	{
		if (_countryCode == null)
			return true;

		String val = _countryCode.trim();
		if (val.isEmpty())
			return true;

		if (val.equals("--") || val.equals("??"))
			return true;

		// Any value starting with "unknown" counts as unknown, in any case. The ZZ and XX checks
		// below also ignore case.
		if (val.toLowerCase(Locale.ROOT).startsWith("unknown"))
			return true;

		if (val.equalsIgnoreCase("ZZ") || val.equalsIgnoreCase("XX"))
			return true;

		return false;
	}


	/*
	 * Checks that a string looks like an e-mail address
	 */
	public static boolean isValidEmail(String _email)
	{
		return _email.matches("[a-zA-Z0-9._-]+@[a-z]+\\.+[a-z]+") && _email.length() > 8;
	}


	/*
	 * Shows or hides a view with an animation
	 */
	public static final int TOGGLE_SPEED      = 200;

	public static void toggleVisibility(View _view, boolean _show)
	{
		animateVisibility(_view, _show, false, true, TOGGLE_SPEED, false);
	}

	public static void animateVisibility(View _view, boolean _show, boolean _useScale, boolean _useFade, int _speed, boolean _addBounce)
	{
		if (_view == null)
			return;

		if (_useScale)
		{
			if (_show)
			{
				_view.setVisibility(View.VISIBLE);
				_view.setAlpha(0f);
				_view.setScaleY(0.9f);

				_view.animate()
						 .alpha(1f)
						 .scaleY(1f)
						 .setDuration(_speed)
						 .setInterpolator(new OvershootInterpolator(1.1f))
						 .start();
			}
			else {
				_view.animate()
						 .alpha(0f)
						 .scaleY(0.9f)
						 .setDuration(_speed)
						 .setInterpolator(new DecelerateInterpolator())
						 .withEndAction(() -> {
							 // After hiding, the scale and alpha are restored, so the next show
							 // starts from the same state.
							 _view.setVisibility(View.GONE);
							 _view.setScaleY(1f);
							 _view.setAlpha(1f);
						 })
						 .start();
			}
			return;
		}

		if (_show)
			expand(_view, _speed, _addBounce, _useFade);
		else collapse(_view, _speed, _useFade);
	}

	public static void expand(final View _view, int _speed, boolean _addBounce, boolean _useFade)
	{
		if (_view == null)
			return;

		final ViewGroup.LayoutParams params = _view.getLayoutParams();
		final int originalHeight = params.height;

		View parent = (View)_view.getParent();
		int parentWidth  = parent != null && parent.getWidth()  > 0 ? parent.getWidth()  : _view.getResources().getDisplayMetrics().widthPixels;
		int parentHeight = parent != null && parent.getHeight() > 0 ? parent.getHeight() : _view.getResources().getDisplayMetrics().heightPixels;

		_view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(parentHeight, View.MeasureSpec.AT_MOST));
		// The height is at least 1, so the progress division in onExpandUpdate never divides by
		// zero. The view is measured at the parent's exact width. If the parent has no size yet,
		// the screen size is used instead.
		final int targetHeight = Math.max(1, _view.getMeasuredHeight());

		params.height = 0;
		_view.setLayoutParams(params);
		_view.setVisibility(View.VISIBLE);

		if (_useFade)
			_view.setAlpha(0f);

		ValueAnimator animator = ValueAnimator.ofInt(0, targetHeight);
		animator.addUpdateListener(anim -> {
			onExpandUpdate(params, _view, _useFade, targetHeight, anim);
		});

		animator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationEnd(Animator animation)
			{
				// The caller's original height is restored at the end. An original height of 0
				// becomes MATCH_PARENT, so the view does not stay collapsed.
				params.height = (originalHeight == 0) ?
								ViewGroup.LayoutParams.MATCH_PARENT :
								originalHeight;
				_view.setLayoutParams(params);
				_view.setAlpha(1f);
			}
		});

		Interpolator interpolator;
		if (_addBounce)
			interpolator = new OvershootInterpolator(0.9f);
		else interpolator = new DecelerateInterpolator();

		animator.setInterpolator(interpolator);
		animator.setDuration(_speed);
		animator.start();
	}
	private static void onExpandUpdate(ViewGroup.LayoutParams params, View view, boolean useFade, int targetHeight, ValueAnimator animation)
	{
		params.height = (int)animation.getAnimatedValue();
		view.setLayoutParams(params);

		if (useFade)
		{
			float progress = (float)params.height / targetHeight;
			// With the overshoot interpolator the height passes the target, so alpha is capped at
			// 1.
			view.setAlpha(Math.min(1f, progress));
		}
	}

	public static void collapse(final View _view, int _speed, boolean _useFade)
	{
		if (_view == null)
			return;

		final int initialHeight = _view.getHeight();
		// A view with no laid-out height has nothing to shrink. It is hidden at once, which also
		// avoids dividing by zero in onCollapseUpdate.
		if (initialHeight <= 0)
		{
			_view.setVisibility(View.GONE);
			return;
		}

		ValueAnimator animator = ValueAnimator.ofInt(initialHeight, 0);
		animator.addUpdateListener(anim -> onCollapseUpdate(_view, _useFade, initialHeight, anim));

		Interpolator interpolator;
		interpolator = new DecelerateInterpolator();

		animator.setInterpolator(interpolator);
		animator.setDuration(_speed);
		animator.start();
	}
	private static void onCollapseUpdate(View view, boolean useFade, int initialHeight, ValueAnimator animation)
	{
		int animatedValue = (int)animation.getAnimatedValue();
		ViewGroup.LayoutParams params = view.getLayoutParams();

		params.height = animatedValue;
		view.setLayoutParams(params);

		if (useFade)
		{
			float progress = (float)animatedValue / initialHeight;
			float reverseProgress = 1.0f - progress;
			// This reduces to alpha = animatedValue / initialHeight. For example, at half height
			// the alpha is 0.5.
			view.setAlpha(Math.max(0f, 1.0f - reverseProgress));
		}

		if (animatedValue == 0)
		{
			view.setVisibility(View.GONE);
			// The height is reset to WRAP_CONTENT after hiding, so a later expand measures the
			// natural content height instead of 0.
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}


	/*
	 * Collapse a view and run a method when done
	 */
	public static void collapseAndRun(final View _view, final Runnable _runnable)
	{
		// The runnable runs even when there is nothing to animate: a null view or a view with no
		// height. Callers can rely on it running exactly once.
		if (_view == null)
		{
			if (_runnable != null)
				_runnable.run();
			return;
		}

		// clearAnimation cancels any running height animation first, so two animations never write
		// the layout height at the same time.
		_view.clearAnimation();
		final int height = _view.getHeight();

		if (height <= 0)
		{
			_view.getLayoutParams().height = 0;
			_view.requestLayout();
			if (_runnable != null)
				_runnable.run();
			return;
		}

		final Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// The final frame pins the height to exactly 0. The view stays VISIBLE with zero
				// height; it is not set to GONE.
				if (interpolatedTime == 1f)
					_view.getLayoutParams().height = 0;
				else _view.getLayoutParams().height = height - (int)(height * interpolatedTime);
				_view.requestLayout();
			}

			@Override public boolean willChangeBounds()
			{
				return true;
			}
		};

		animation.setDuration(180L);
		animation.setAnimationListener(new Animation.AnimationListener()
		{
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation)
			{
				if (_runnable != null)
					_runnable.run();
			}
		});

		_view.startAnimation(animation);
	}


	/*
	 * Expands a view to its measured height
	 */
	static public void expandView(View _view)
	{
		if (_view == null)
			return;

		_view.clearAnimation();
		View parent = (View)_view.getParent();

		if (parent == null)
		{
			_view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			_view.setVisibility(View.VISIBLE);
			return;
		}

		final int parentWidth = parent.getWidth();
		if (parentWidth <= 0)
		{
			// While the parent has no width yet, the expand is reposted until a layout pass gives
			// it one; a parent that isn't shown gets none.
			if (parent.isShown()) _view.post(() -> retryExpand(_view));
			return;
		}

		_view.setVisibility(View.VISIBLE);

		// The height is unspecified, so the measurement returns the full content height at the
		// parent's width.
		_view.measure(View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int measuredHeight = _view.getMeasuredHeight();
		if (measuredHeight <= 0)
		{
			_view.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			_view.requestLayout();
			return;
		}

		_view.getLayoutParams().height = 0;
		_view.requestLayout();

		Animation anim = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t)
			{
				// The last frame switches to WRAP_CONTENT, so later content changes resize the
				// view instead of keeping the measured pixels.
				_view.getLayoutParams().height =
								(interpolatedTime == 1f) ? ViewGroup.LayoutParams.WRAP_CONTENT
													 : (int)(measuredHeight * interpolatedTime);
				_view.requestLayout();
			}

			@Override public boolean willChangeBounds() { return true; }
		};

		// The duration follows the height in dp, clamped to 180..350 ms. For example, 600 px at
		// density 3 gives 200 dp and 200 ms, while 1200 px at density 2 gives 600 dp, clamped to
		// 350 ms.
		int dp = (int)(measuredHeight / _view.getContext().getResources().getDisplayMetrics().density);
		anim.setDuration(Math.max(180, Math.min(dp, 350)));
		_view.startAnimation(anim);
	}
	private static void retryExpand(View view)
	{
		expandView(view);
	}


	/*
	 * Asks for an in-app review, falling back to the store page
	 */
	public static void requestAppReview(Activity _activity)
	{
		ReviewManager client = ReviewManagerFactory.create(_activity);
		client.requestReviewFlow().addOnCompleteListener(task -> onReviewFlowRequested(client, _activity, task));
	}
	private static void onReviewFlowRequested(ReviewManager _client, Activity _activity, Task _task)
	{
		// The rated flag is set before the outcome is known, so it is stored whether the flow
		// succeeds, fails or falls back to the store.
		MyApplication.putBooleanPref("internals_rate_done", true);
		if (_task.isSuccessful())
			_client.launchReviewFlow(_activity, (ReviewInfo)_task.getResult()).addOnFailureListener(e -> openStoreListing(_activity));
		else openStoreListing(_activity);
	}


	/*
	 * Opens the app page in the store app, or in the browser if not available
	 */
	private static void openStoreListing(Activity _activity)
	{
		try
		{
			Uri uri = Uri.parse("market://details?id=" + _activity.getPackageName());
			_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
		catch (Exception e)
		{
			// Any failure to open the store scheme falls back to the web listing.
			Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + _activity.getPackageName());
			_activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}


	/*
	 * Compare two strings
	 */
	static public boolean equalsNullSafe(String a, String b)
	{
		// Two nulls count as equal.
		if (a == b) return true;
		if (a == null || b == null) return false;
		return a.equals(b);
	}


	/*
	 * Sends a mail to the support email
	 */
	private static final String SUPPORT_EMAIL = "support@app.example";

	static public void sendFeedbackEmail(Context _context, boolean _attachLog)
	{
		String appVersion = _context.getString(R.string.menu_version);
		String subject = "App feedback (" + appVersion + ")";

		// Build email body
		StringBuilder body = new StringBuilder();
		// The separator comes after blank lines, so the user's text goes above the diagnostic log.
		body.append("\n\n\n---\n");

		if (_attachLog)
		{
			body.append("Please describe the problem:\n\n\n");
			body.append("--- Diagnostic log ---\n");
			body.append(DiagnosticReport.buildReport(_context, "App feedback"));
		}

		// Encode for mailto
		String mailto =
						"mailto:" + Uri.encode(SUPPORT_EMAIL)
						+ "?subject=" + Uri.encode(subject)
						+ "&body=" + Uri.encode(body.toString());

		// Create intent
		Intent intent = new Intent(Intent.ACTION_SENDTO);
		intent.setData(Uri.parse(mailto));

		intent.putExtra(Intent.EXTRA_EMAIL, new String[]{SUPPORT_EMAIL});
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body.toString());

		// NEW_TASK lets this start from a non-activity context. The subject and body go both in
		// the mailto URI and as extras.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		// Chooser
		try
		{
			_context.startActivity(Intent.createChooser(intent, _context.getString(R.string.share_chooser_feedback)));
		}
		catch (ActivityNotFoundException e)
		{
			MyApplication.showToast("No email app found.", Toast.LENGTH_LONG);
		}
	}


	/*
	 * Test if a value matches a given range
	 */
	public static boolean isWithinBounds(double _length, double _width, double _minLength, double _maxLength, double _minWidth, double _maxWidth)
	{
		// Check length boundaries
		if (!(
						(_length < _minLength)
						|| (_length > _maxLength)))
		{
			// If we are within normal boundaries, simply compare
			if (_minWidth <= _maxWidth)
			{
				if (
								(_width >= _minWidth)
								&& (_width <= _maxWidth))
					return true;
			}
			// Check boundary overflow (E.g. -180/180 or 0/360 degrees)
			else if ((_width >= _minWidth)
							 || (_width <= _maxWidth))
				return true;
		}

		return false;
	}


	/*
	 * Sets the background transparency level linked to magnitude
	 */
	public static void applyMagnitudeAlpha(TextView _view, double _magnitude)
	{
		// Adjust alpha levels by magnitude
		final int alphaLow  = 80;  // Base level (Mag0)
		final int alphaHigh = 175; // Added on top of the base level at Mag7
		final double magnitudeThreshold = 7.0;

		// Interpolate transparency based on magnitude
		int alpha = (int)(_magnitude / magnitudeThreshold * alphaHigh + alphaLow);
		alpha = (alpha > 255) ? 255 : alpha; // Ensure max 255

		// Apply transparency and draw
		_view.getBackground().setAlpha(alpha);
	}


	/*
	 * Projects a coordinate to x/y offsets from the map center using tabulated values
	 */
	public static double[] computeLabelOffset(double _lat, double _lon, double _surfaceW, double _surfaceH)
	{
		// Tabulated values every 5 degrees of latitude: lb[] scales the longitude, cm[] gives the vertical offset
		double[] lb = {0.8487, 0.84751182, 0.84479598, 0.840213, 0.83359314, 0.8257851, 0.814752, 0.80006949, 0.78216192, 0.76060494, 0.73658673, 0.7086645, 0.67777182, 0.64475739, 0.60987582, 0.57134484, 0.52729731, 0.48562614, 0.45167814};
		double[] cm = {0.0, 0.0838426, 0.1676852, 0.2515278, 0.3353704, 0.419213, 0.5030556, 0.5868982, 0.67182264, 0.75336633, 0.83518048, 0.91537187, 0.99339958, 1.06872269, 1.14066505, 1.20841528, 1.27035062, 1.31998003, 1.3523};

		// Scale derived from the surface width
		double scale = _surfaceW / 2.666269758 / 2.0;
		double x = 0;
		double y = 0;

		// Keep the signs of the coordinates
		int multX = _lon < 0 ? -1 : 1;
		int multY = _lat < 0 ? -1 : 1;

		// Always compute with positive numbers
		_lon = Math.abs(_lon);
		_lat = Math.abs(_lat);

		// Find the surrounding latitude bands
		int au = floorToMultiple(5, _lat - 0.000001);
		// At latitude 0 the shifted value floors to -5, which is not a valid band, so the band is
		// reset to 0. Every other latitude sits at or above the 0.000001 shift and needs no reset.
		if (_lat <= 0) au = 0;

		int nextAu = au + 5;
		int auIndex = au / 5;
		int nextAuIndex = nextAu / 5;

		// Interpolation factor
		double factor = (_lat - au) / (double)(nextAu - au);

		// Interpolate between the two bands
		double lbVal = lb[auIndex] + (lb[nextAuIndex] - lb[auIndex]) * factor; // X-axis
		double cmVal = cm[auIndex] + (cm[nextAuIndex] - cm[auIndex]) * factor; // Y-axis

		// Offsets of the point
		x += lbVal * _lon * 0.017453293 * multX * scale;
		y += cmVal * multY * scale;

		// Return the result
		return new double[]{x, y};
	}


	/*
	 * Clamp a number to the nearest lower multiple
	 */
	public static int floorToMultiple(int _multiple, double _number)
	{
		// Math.floor rounds toward negative infinity. For example, (5, -0.2) gives -5, not 0.
		return (int)Math.floor(_number / _multiple) * _multiple;
	}


	/*
	 * Returns the difference between two values in their integer representation * 10
	 */
	public static int getTenthsDifference(double _a, double _b)
	{
		// Rounding absorbs floating-point error. For example, 5.3 - 4.1 = 1.1999... still gives
		// 12.
		return (int)Math.round((_a - _b) * 10);
	}


	/*
	 * Multiply the tenths and add to the base
	 */
	public static double addTenths(int _tenths, double _base)
	{
		// This is the inverse of getTenthsDifference. addTenths(12, 4.1) gives about 5.3.
		return (double)_base + ((double)_tenths / 10.0);
	}


	/*
	 * Reads a raw resource as text
	 */
	public static String readRawResource(Context _context, int _resId)
	{
		StringBuilder builder = new StringBuilder();
		try (InputStream stream = _context.getResources().openRawResource(_resId);
		     BufferedReader reader = new BufferedReader(new InputStreamReader(stream)))
		{
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Every line, including the last, ends with '\n'. On a read error the text read so
				// far is returned.
				builder.append(line);
				builder.append('\n');
			}
		}
		catch (IOException e)
		{
			return builder.toString();
		}
		return builder.toString();
	}


	/*
	 * Safe number parsing, returning a default value on failure
	 */
	public static long toLong(String _value, long _default)
	{
		if (_value == null)
			return _default;

		String val = _value.trim();
		if (val.isEmpty())
			return _default;

		try
		{
			// Whitespace around the number is ignored, and any parse failure returns the default.
			return Long.parseLong(val);
		}
		catch (Throwable e)
		{
			return _default;
		}
	}

	public static long toLong(String _value)
	{
		return toLong(_value, 0L);
	}

	public static int toInt(String _value, int _default)
	{
		// The long is narrowed by a plain cast, so values outside the int range wrap. For example,
		// "3000000000" becomes -1294967296.
		return (int)toLong(_value, _default);
	}

	public static int toInt(String _value)
	{
		return toInt(_value, 0);
	}

	public static double toDouble(String _value)
	{
		try
		{
			return Double.parseDouble(_value);
		}
		catch (NumberFormatException e)
		{
			return 0.0;
		}
	}


	/*
	 * Converts bytes to an uppercase hex string
	 */
	private static String toHex(byte[] _bytes)
	{
		StringBuilder builder = new StringBuilder(_bytes.length * 2);
		for (byte b : _bytes)
			builder.append(String.format("%02X", b));
		return builder.toString();
	}


	/*
	 * Returns the SHA-256 hash of a signature as a hex string, or null
	 */
	static String getSignatureHash(Signature _signature)
	{
		if (_signature == null)
			return null;

		try
		{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] bytes = _signature.toByteArray();
			if (bytes != null && bytes.length != 0)
				return toHex(digest.digest(bytes));
		}
		catch (Throwable e) {}

		// null covers a null signature, an empty byte array and any failure in hashing.
		return null;
	}


	/*
	 * Compares two fingerprints, ignoring colons, spaces around and case
	 */
	static boolean fingerprintsMatch(String _a, String _b)
	{
		if (_a != null && _b != null)
		{
			String a = _a.replace(":", "").trim();
			Locale locale = Locale.US;
			// Colons are removed and outer spaces trimmed, and case is ignored. For example,
			// "ab:cd" matches " ABCD ". Spaces inside a fingerprint are kept.
			return a.toUpperCase(locale).equals(_b.replace(":", "").trim().toUpperCase(locale));
		}
		return false;
	}


	/*
	 * Converts dp to pixels
	 */
	public static int dpToPx(Context _context, int _dp)
	{
		// A null context falls back to the application context. For example, 16 dp at density 2.75
		// gives 44 px.
		return Math.round(_dp * (_context == null ? MyApplication.getInstance() : _context).getResources().getDisplayMetrics().density);
	}


	/*
	 * Keeps only the first and last parts of a comma-separated location
	 */
	public static String shortenLocation(String _location)
	{
		if (_location == null)
			return "";

		String loc = _location.trim();
		if (loc.isEmpty())
			return "";

		String[] parts = loc.split("\\s*,\\s*");
		// Only the first and last parts are kept, joined by ", ". For example, "A, B, C, D" gives
		// "A, D". Two or fewer parts return the trimmed input unchanged.
		return parts.length > 2 ? parts[0] + ", " + parts[parts.length - 1] : loc;
	}


	/*
	 * Calculate distance with geographic coordinates
	 * Returns kilometers (so you have to convert it to miles if needed)
	 */
	public static double calculateDistance(double _lat1, double _lng1, double _lat2, double _lng2)
	{
		// Compute distance using the Spherical Law of Cosines
		double distance = toDegrees(
														Math.acos( Math.max(-1.0, Math.min(1.0, Math.sin( toRadians( _lat1 ) ) * Math.sin( toRadians( _lat2 ) ) +
																						Math.cos( toRadians( _lat1 ) ) * Math.cos( toRadians( _lat2 ) ) *
																						Math.cos( toRadians( _lng1 - _lng2 ) ) ) ) ) ) * 60;

		// Convert to statute miles, then to kilometers
		distance = distance * 1.1515 * 1.609344;

		return distance;
	}

	/**
	 * Convert between degrees and radians
	 */
	private static double toRadians(double _f) { return _f * Math.PI / 180.0; }
	private static double toDegrees(double _f) { return _f * 180.0 / Math.PI; }


	/**
	 * Sets a plain background color based on intensity level
	 */
	private static void setIntensityColor(View _view, double _intensity, double _magnitude, boolean _isNW, boolean _adjusted)
	{
		// Adjust and update color
		if (!_adjusted)
			_intensity = correctIntensity(_intensity, _magnitude);

		// Day shading
		if (!_isNW)
		{
			// Day shading gets lighter as intensity rises, and night shading gets darker.
			if (_intensity < 2)
				_view.setBackgroundColor(Color.parseColor("#eeeeee"));
			else if (_intensity < 3)
				_view.setBackgroundColor(Color.parseColor("#e8e8e8"));
			else if (_intensity < 4)
				_view.setBackgroundColor(Color.parseColor("#efefef"));
			else if (_intensity < 5)
				_view.setBackgroundColor(Color.parseColor("#f5f5f5"));
			else if (_intensity < 6)
				_view.setBackgroundColor(Color.parseColor("#f8f8f8"));
			else if (_intensity < 7)
				_view.setBackgroundColor(Color.parseColor("#fcfcfc"));
			else if (_intensity < 8)
				_view.setBackgroundColor(Color.parseColor("#fdfdfd"));
			else
				_view.setBackgroundColor(Color.parseColor("#ffffff"));
		}

		// Night shading
		else
		{
			if (_intensity < 2)
				_view.setBackgroundColor(Color.parseColor("#3a3a3a"));
			else if (_intensity < 3)
				_view.setBackgroundColor(Color.parseColor("#303030"));
			else if (_intensity < 4)
				_view.setBackgroundColor(Color.parseColor("#282828"));
			else if (_intensity < 5)
				_view.setBackgroundColor(Color.parseColor("#222222"));
			else if (_intensity < 6)
				_view.setBackgroundColor(Color.parseColor("#181818"));
			else if (_intensity < 7)
				_view.setBackgroundColor(Color.parseColor("#111111"));
			else if (_intensity < 8)
				_view.setBackgroundColor(Color.parseColor("#080808"));
			else _view.setBackgroundColor(Color.parseColor("#000000"));
		}
	}


	/**
	 * Set or update intensity polygon image
	 */
	private static void setIntensityBackground(Context _context, View _view, double _intensity, double _magnitude, boolean _isNW, boolean _isRatingColor, boolean _adjusted)
	{
		// Adjust and update color
		if (_adjusted)
			_intensity = correctIntensity(_intensity, _magnitude);

		// The rating colorizer applies only in day mode. At night, intensities below 2 get a
		// transparent background.
		if (!_isNW && _isRatingColor)
			RatingColorizer.getInstance().setBackgroundByScore(_context, _view, _intensity);
		else if (!_isNW)
		{
			if (_intensity < 2)
				_view.setBackgroundResource(R.color.polygon_low_1);
			else if (_intensity < 3)
				_view.setBackgroundResource(R.drawable.poly_low_2);
			else if (_intensity < 4)
				_view.setBackgroundResource(R.drawable.poly_low_3);
			else if (_intensity < 5)
				_view.setBackgroundResource(R.drawable.poly_low_4);
			else if (_intensity < 6)
				_view.setBackgroundResource(R.drawable.poly_low_5);
			else if (_intensity < 7)
				_view.setBackgroundResource(R.drawable.poly_low_6);
			else if (_intensity < 8)
				_view.setBackgroundResource(R.drawable.poly_low_7);
			else
				_view.setBackgroundResource(R.drawable.poly_low_8);
		}
		else
		{
			if (_intensity < 2)
				_view.setBackgroundColor(Color.TRANSPARENT);
			else if (_intensity < 3)
				_view.setBackgroundResource(R.drawable.poly_high_2);
			else if (_intensity < 4)
				_view.setBackgroundResource(R.drawable.poly_high_3);
			else if (_intensity < 5)
				_view.setBackgroundResource(R.drawable.poly_high_4);
			else if (_intensity < 6)
				_view.setBackgroundResource(R.drawable.poly_high_5);
			else if (_intensity < 7)
				_view.setBackgroundResource(R.drawable.poly_high_6);
			else if (_intensity < 8)
				_view.setBackgroundResource(R.drawable.poly_high_7);
			else
				_view.setBackgroundResource(R.drawable.poly_high_8);
		}
	}


	/**
	 * Get arrow offset for the X axis
	 */
	static public float offsetX(float _radius, float _azimuth)
	{
		// The azimuth is measured clockwise from north: 0 gives (0, r) and 90 gives (r, 0).
		// Callers negate y for canvas coordinates, which grow downward.
		return (float)(_radius * Math.sin(_azimuth * Math.PI / 180));
	}


	/**
	 * Get arrow offset for the Y axis
	 */
	static public float offsetY(float _radius, float _azimuth)
	{
		return (float)(_radius * Math.cos(_azimuth * Math.PI / 180));
	}


	/**
	 * Draws a line with an arrow head at its end
	 */
	private static void drawArrowHead(Paint _drawPaint, Canvas _canvas, float _startX, float _startY, float _endX, float _endY, float _arrowSize, float _headAngle)
	{
		float arrowAngle = (float)Math.atan2((double)(_endY - _startY), (double)(_endX - _startX));
		float l1 = _startX;
		float l2 = _startY;
		float l3 = _endX;
		float l4 = _endY;

		// Draw main line
		_canvas.drawLine(l1, l2, l3, l4, _drawPaint);

		// Draw arrow cap
		Path path = new Path();
		path.setFillType(Path.FillType.EVEN_ODD);

		path.moveTo(l3, l4);
		// The two barbs sit half the head angle to either side of the line, pointing back from the
		// end. A 30-degree head gives 15 degrees each side.
		path.lineTo((float)((double)l3 - (double)_arrowSize * Math.cos((double)arrowAngle - (double)(float)(_headAngle * Math.PI / 180) / 2.0)),
								(float)((double)l4 - (double)_arrowSize * Math.sin((double)arrowAngle - (double)(float)(_headAngle * Math.PI / 180) / 2.0)));
		path.lineTo((float)((double)l3 - (double)_arrowSize * Math.cos((double)arrowAngle + (double)(float)(_headAngle * Math.PI / 180) / 2.0)),
								(float)((double)l4 - (double)_arrowSize * Math.sin((double)arrowAngle + (double)(float)(_headAngle * Math.PI / 180) / 2.0)));
		path.close();
		_canvas.drawPath(path, _drawPaint);
	}


	/**
	 * Creates a unidirectional arrow bitmap
	 */
	public static Bitmap createDirectionBitmap(float _iconSize, float _azimuth, boolean _isWhiteStyle)
	{
		// Draw options
		float scale = MyApplication.density;

		// Draw sizes
		float finalSize = scale * _iconSize;
		float arrowHeadSize = 30f;

		// Get the radius and the azimuth in radians
		double radius = finalSize * 0.5f;
		double azimuth = (float)(_azimuth * Math.PI / 180.0);

		// Get the start and end offsets for the X and Y axis
		float startX = -(float)(Math.sin(azimuth) * radius);
		float endX = -startX;
		// At azimuth 0 the start lies below the centre on the canvas and the end above it, so the
		// arrow points up.
		float startY = (float)(radius * Math.cos(azimuth));
		float endY = -startY;

		// Compute desired bitmap size, with a minimum size
		float multiplier = 0.2f;
		// The minimum size is 20% of the icon, so a purely vertical or horizontal arrow still gets
		// a non-zero bitmap side. For example, 20 dp at density 2 gives 40 px high and 8 px wide.
		int minSize = (int)Math.ceil((finalSize * multiplier));

		// Compute the X and Y axis length
		int width = (int)Math.ceil(Math.abs(startX - endX));
		if (width < minSize)
			width = minSize;
		int height = (int)Math.ceil(Math.abs(startY - endY));
		if (height < minSize)
			height = minSize;

		// Create the empty arrow bitmap
		Bitmap arrowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas arrowCanvas = new Canvas(arrowBitmap);

		Paint drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setStyle(Paint.Style.STROKE);
		drawPaint.setStrokeWidth(scale * 1.7f);

		if (_isWhiteStyle)
			drawPaint.setColor(Color.WHITE);
		else drawPaint.setColor(Color.BLACK);

		// Draw the arrow path
		drawArrowHead(drawPaint, arrowCanvas,
									startX + (width * 0.5f),
									startY + (height * 0.5f),
									endX + (width * 0.5f),
									endY + (height * 0.5f),
									scale * 5.0f, arrowHeadSize);

		// Set our bitmap
		return arrowBitmap;
	}

	public static Bitmap createBidirectionalBitmap(float _segmentLength,
																								 float _segmentAzimuth,
																								 float _centerAzimuth,
																								 float _centerLength,
																								 boolean _useFatLines,
																								 boolean _isWhiteStyle)
	{
		// Draw options
		float scale = MyApplication.density;

		// Draw sizes
		float rawSegmentSize = _segmentLength * scale;
		// _centerAzimuth is scaled by density and used as a distance, the sideways shift
		// perpendicular to the segment.
		float sideOffset = _centerAzimuth * scale;
		float shiftLength = scale * _centerLength;

		// Get the radius and the azimuth in radians
		double segmentRadius = rawSegmentSize * 0.5f;
		double azimuth = (float)(_segmentAzimuth * Math.PI / 180.0);

		// Get position of the segment axis offsets
		float partX = -(float)(Math.sin(azimuth) * segmentRadius);
		float partY = -(float)(segmentRadius * Math.cos(azimuth));

		// Move both ends sideways, perpendicular to the segment
		float sideAzimuth = _segmentAzimuth - 90.0f;
		float pos1X = partX + offsetX(sideOffset, sideAzimuth);
		float neg1X = -partX + offsetX(sideOffset, sideAzimuth);
		float pos1Y = partY + offsetY(sideOffset, sideAzimuth);
		float neg1Y = -partY + offsetY(sideOffset, sideAzimuth);

		// Apply arrow shift along the segment
		float shiftedPos1X = pos1X + offsetX(shiftLength, _segmentAzimuth);
		float shiftedNeg1X = neg1X + offsetX(shiftLength, _segmentAzimuth);
		float shiftedPos1Y = pos1Y + offsetY(shiftLength, _segmentAzimuth);
		float shiftedNeg1Y = neg1Y + offsetY(shiftLength, _segmentAzimuth);

		double sizeXp = Math.max(Math.abs(shiftedPos1X), Math.abs(shiftedNeg1X));
		double sizeYp = Math.max(Math.abs(shiftedPos1Y), Math.abs(shiftedNeg1Y));

		// Compute desired bitmap size with required padding
		double padding = rawSegmentSize * 0.2f;
		int width = (int)Math.ceil(sizeXp * 2.0 + padding);
		int height = (int)Math.ceil(sizeYp * 2.0 + padding);

		// Create the empty arrow bitmap
		Bitmap arrowBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas arrowCanvas = new Canvas(arrowBitmap);

		Paint drawPaint = new Paint();
		drawPaint.setAntiAlias(true);
		drawPaint.setStyle(Paint.Style.STROKE);

		// Line thickness
		if (_useFatLines)
			drawPaint.setStrokeWidth(scale * 1.8f);
		else drawPaint.setStrokeWidth(scale * 1.35f);

		if (_isWhiteStyle)
			drawPaint.setColor(Color.WHITE);
		else drawPaint.setColor(Color.BLACK);

		// Arrow head dimensions
		float arrowSize = 5.0f * scale;
		float arrowHeadSize = 30f;

		// Draw each arrow component (primary and opposite segment)
		drawArrowHead(drawPaint, arrowCanvas,
									(width * 0.5f) + shiftedPos1X,
									(height * 0.5f) + -shiftedPos1Y,
									(width * 0.5f) + shiftedNeg1X,
									(height * 0.5f) + -shiftedNeg1Y,
									arrowSize, arrowHeadSize);
		// The second arrow is the first mirrored through the bitmap centre, with both coordinates
		// negated.
		drawArrowHead(drawPaint, arrowCanvas,
									(width * 0.5f) + -shiftedPos1X,
									(height * 0.5f) + shiftedPos1Y,
									(width * 0.5f) + -shiftedNeg1X,
									(height * 0.5f) + shiftedNeg1Y,
									arrowSize, arrowHeadSize);

		// Set our bitmap
		return arrowBitmap;
	}


	/**
	 * Returns a string of truncated coordinates
	 */
	static public String formatCoordinates(double _lat, double _lng)
	{
		StringBuilder ret = new StringBuilder();
		NumberFormat nf = new DecimalFormat("0.#");

		// "0.#" shows at most one decimal in the device locale. For example, (12.34, -5.06) gives
		// "12.3°N / 5.1°W", and 0 counts as N and E.
		ret.append(nf.format(Math.abs(_lat)));
		ret.append("°");
		if (_lat < 0) ret.append("S / ");
		else ret.append("N / ");
		ret.append(nf.format(Math.abs(_lng)));
		ret.append("°");
		if (_lng < 0) ret.append("W");
		else ret.append("E");

		return ret.toString();
	}


	/**
	 * Safely slices a defined text length, used to cut urls, etc...
	 */
	static public String safeSubstring(String _text, int _startIndex, int _endIndex)
	{
		// Perform some basic checks
		if (_text == null || _text.isEmpty())
			return "";

		int len = _text.length();

		// Check boundaries
		if (_startIndex < 0)
			_startIndex = 0;
		else if (_startIndex > len)
			_startIndex = len;

		if (_endIndex < 0)
			_endIndex = 0;
		else if (_endIndex > len)
			_endIndex = len;

		// Prevent disordered indexes
		if (_endIndex <= _startIndex)
			return "";

		// If all is good process slicing
		return _text.substring(_startIndex, _endIndex);
	}


	/**
	 * Format distance for cards
	 */
	static public final String formatDistance(double _distance, boolean _useMiles)
	{
		// Check if we use miles
		double distance = _distance;
		if (_useMiles)
			distance = _distance / 1.609344;

		// Round the distance value
		String distanceStr = String.format("%.0f", distance);
		// Distances under 20 get one decimal, except exactly 10, which is shown as "10". For
		// example, 32 km in miles is 19.88, giving "19.9 mi".
		if (distance == 10.0)
			distanceStr = "10";
		else if (distance < 20.0)
			distanceStr = String.format("%.1f", distance);

		// Format the string and return the value
		if (!_useMiles)
			return distanceStr + " km";
		else return distanceStr + " mi";
	}


	/**
	 * Applies a magnitude to a textview
	 */
	static public void setMagnitudeText(TextView _textView, double _magnitude, boolean _prependType)
	{
		// Set the appropriate text
		if (_prependType)
			_textView.setText(String.format(Locale.US, "M%.1f", _magnitude));
		else _textView.setText(String.format(Locale.US, "%.1f", _magnitude));
	}


	/**
	 * Scale a value logarithmically and return an int from zero to max
	 */
	static public final int logScaleInterpolate(int _value, int _min, int _max, int _maxtotal)
	{
		double minp = _min;
		double maxp = _max;

		double minv = Math.log10(minp);
		double maxv = Math.log10(maxp);

		double scale = maxv - minv;
		// Preconditions: _min > 0, _value > 0 and _min != _max. Otherwise log10 gives -Infinity or
		// the scale is 0. Example: value 100, range 1..10000, total 100 gives round(100 * 2 / 4) =
		// 50.
		return (int)Math.round(_maxtotal * ((Math.log10(_value) - minv) / scale));
	}

	/**
	 * Inverse of logScaleInterpolate
	 */
	static public int  logScaleInverse(int _position, int _min, int _max, int _maxtotal)
	{
		double minp = _min;
		double maxp = _max;

		double minv = Math.log10(minp);
		double maxv = Math.log10(maxp);

		double scale = maxv - minv;
		// This is the inverse of logScaleInterpolate with the same range. Position 50 of 100 over
		// 1..10000 gives 10^(4 * 0.5) = 100.
		return (int)Math.round(Math.pow(10, scale * _position / _maxtotal + minv));
	}


	/**
	 * Estimates an attenuated magnitude from the magnitude, distance and depth,
	 * or returns -1 when the event is considered out of range
	 */
	static public final double estimateMinMagnitude(double _magnitude, double _distance, double _depth)
	{
		// Sanity checks
		if (_depth < 0.1)
			_depth = 0.1;

		// Calculate hypocentral distance
		double d = Math.sqrt(_distance * _distance + _depth * _depth);

		// Magnitudes under 3.0
		double coeff;
		// Deep, small events return the sentinel -1 whatever the distance. For example, magnitude
		// 4.5 at 600 km depth gives -1.
		if ((_magnitude < 3.0) && (_depth > 100.0))
			coeff = -1.0;
		// Magnitudes under 4.0
		else if ((_magnitude < 4.0) && (_depth > 200.0))
			coeff = -1.0;
		// Magnitudes under 5.0
		else if ((_magnitude < 5.0) && (_depth > 500.0))
			coeff = -1.0;
		// Computed
		else
		{
			// Two empirical attenuation formulas
			coeff = 1.01 * _magnitude + 1.15 - 0.00054 * d - Math.log10(d) * 1.72;
			double modifiedCoeff = _magnitude * 1.29 + 1.6 - 0.00051 * d - Math.log10(d) * 2.16;

			// Use the maximum result
			coeff = Math.max(coeff, modifiedCoeff);
		}

		return coeff;
	}


	/*
	 * Draws the event location as a circle on a world map
	 */
	public static void drawEventMarker(Context _context, ImageView _mapView, Quake _quake, int _mapStyle)
	{
		// Perform some basic checks
		if (_mapView == null || _quake == null)
			return;

		// Vertical offsets of the map
		int mapHandleY = 0;
		int markerOffset = 0;

		// Pick the map for the style
		int mapResId;
		if (_mapStyle == 0)
		{
			mapResId = R.drawable.map_default;
			mapHandleY = 0;
			markerOffset = 0;
		}
		else if (_mapStyle == 2)
		{
			mapResId = R.drawable.map_ocean;
			mapHandleY = 3;
			markerOffset = 55;
		}
		else
		{
			mapResId = R.drawable.map_markup;
			mapHandleY = 0;
			markerOffset = 0;
		}

		// Load the original map bitmap from resource
		Bitmap.Config mapConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.Options op = new BitmapFactory.Options();
		// inScaled is false, so the bitmap keeps the resource's pixel size whatever the screen
		// density. The fixed offsets below are in those pixels.
		op.inScaled = false;
		op.inPreferredConfig = mapConfig;

		final Bitmap origMap = BitmapFactory.decodeResource(_context.getResources(), mapResId, op);
		if (origMap == null)
			return;

		// Use a mutable copy of the bitmap
		final Bitmap mutableMap = origMap.copy(mapConfig, true);
		// The decoded original is recycled once the mutable copy exists. Only mutableMap is drawn
		// on and shown.
		origMap.recycle();

		// Create a canvas with the modified bitmap
		Canvas drawer = new Canvas(mutableMap);
		double mapWidth = drawer.getWidth();
		// The projection height includes markerOffset and mapHandleY, so the marker is placed
		// against an extended height and then lifted by mapHandleY.
		double mapHeight = drawer.getHeight() + markerOffset + mapHandleY;

		// Setup the diameter magnitude display
		Paint locationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		locationPaint.setStyle(Paint.Style.FILL);
		locationPaint.setColor(_context.getResources().getColor(R.color.MagnitudePainTransparent));
		locationPaint.setAlpha(150);
		Paint locationBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		locationBorderPaint.setStyle(Paint.Style.STROKE);
		locationBorderPaint.setStrokeWidth(2.5f);
		locationBorderPaint.setColor(_context.getResources().getColor(R.color.MagnitudePainTransparent));

		// Compute the marker position on the map
		double markerX = 0, markerY = 0;

		if (_mapStyle == 0)
		{
			// Style 0 is an equirectangular map shifted 30 degrees east. For example, longitude 0
			// maps to x = width / 12 and latitude 0 maps to half the extended height.
			double adjustedLongitude = _quake.lon + 30.0;
			if (adjustedLongitude < 0) adjustedLongitude += 360.0;
			double markerLon = (double)(adjustedLongitude);
			markerX = (double)(mapWidth * markerLon / 360.0);
			markerY = (90.0 - _quake.lat) * mapHeight / 180;
		}
		else
		{
			double rotateDeg = -8.0;

			// Shift the longitude to the map center
			double pxlX = _quake.lon + rotateDeg;
			if (pxlX < -180.0)
				pxlX += 360.0;
			double[] offsetY = AppUtils.computeLabelOffset(_quake.lat, pxlX, mapWidth, mapHeight);

			// Position relative to the map center
			markerX = (double)(offsetY[0] + mapWidth / 2.0);
			markerY = (double)(mapHeight / 2.0 - offsetY[1]);
		}

		if (mapHandleY > 0)
			markerY -= mapHandleY;

		// The marker centre may sit at most 3 px outside the top or bottom edge.
		if (markerY < -3.0)
			markerY = -3.0;
		if (markerY > mapHeight + 3.0)
			markerY = mapHeight + 3.0;

		// Draw the event marker
		float markerDiameter = AppUtils.magnitudeToSize(_quake.mag) * 5.50f;
		drawer.drawCircle((float)markerX, (float)markerY, (float)markerDiameter, locationPaint);
		drawer.drawCircle((float)markerX, (float)markerY, (float)markerDiameter, locationBorderPaint);

		// Update the imageview
		_mapView.setAdjustViewBounds(true);
		_mapView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		_mapView.setBackgroundColor(Color.TRANSPARENT);
		_mapView.setImageBitmap(mutableMap);
	}


	/*
	 * Draws a pointer at a location on a transparent map-sized bitmap
	 */
	public static final void drawPointerImage(Context _context, ImageView _posterList, double _lat, double _lon, int _mapStyle)
	{
		// Bitmap options
		BitmapFactory.Options op = new BitmapFactory.Options();
		op.inDither = true;
		op.inScaled = false;
		op.inPreferredConfig = Bitmap.Config.ARGB_8888;

		// Get draw surface
		float basePxlStrk = (float)MyApplication.density * 2.8f;
		double mapHandleY = 0;
		int markerOffset;

		// Create the final bitmap for dynamic drawing
		Bitmap mutableMap;
		if (_mapStyle == 0)
		{
			// Each style has a fixed bitmap size. The pointer bitmap starts transparent and only
			// the pin is drawn on it.
			mutableMap = Bitmap.createBitmap(728, 436, Bitmap.Config.ARGB_8888);
			markerOffset = 0;
		}
		else if (_mapStyle == 2)
		{
			mutableMap = Bitmap.createBitmap(800, 348, Bitmap.Config.ARGB_8888);
			mapHandleY = 3;
			markerOffset = 55;
		}
		else
		{
			mutableMap = Bitmap.createBitmap(800, 406, Bitmap.Config.ARGB_8888);
			markerOffset = 0;
		}

		// Create a canvas with the modified bitmap
		Canvas drawer = new Canvas(mutableMap);
		Paint recticleStrk = new Paint();
		recticleStrk.setAntiAlias(true);
		recticleStrk.setStyle(Paint.Style.STROKE);
		recticleStrk.setStrokeWidth(basePxlStrk);
		recticleStrk.setColor(_context.getResources().getColor(R.color.MagnitudePainTransparent));

		// Get the drawable map and its dimensions
		double mapWidth = drawer.getWidth();
		double mapHeight = drawer.getHeight() + markerOffset + mapHandleY;

		// Compute the pointer position on the map
		double reticleX = 0, reticleY = 0;

		if (_mapStyle != 0)
		{
			// Shift the longitude to the map center
			double pxlX = _lon - 8;
			if (pxlX < -180.0)
				pxlX += 360.0;
			double[] offsetY = AppUtils.computeLabelOffset(_lat, pxlX, mapWidth, mapHeight);

			// Position relative to the map center
			reticleX = mapWidth / 2.0 + offsetY[0];
			reticleY = mapHeight / 2.0 - offsetY[1];
		}
		else
		{
			double adjLon = _lon + 30.0;
			if (adjLon < 0)
				adjLon += 360.0;
			double coorX = adjLon;
			reticleX = mapWidth * coorX / 360.0;
			reticleY = (90.0 - _lat) * mapHeight / 180;
		}

		if (mapHandleY > 0)
			reticleY -= mapHandleY;

		if (reticleY < -3.0)
			reticleY = -3.0;
		if (reticleY > mapHeight + 3.0)
			reticleY = mapHeight + 3.0;

		// Define pin marker dimensions
		float pinWidth = 30;
		float pinHeight = 21.6f;

		// Draw the pin marker
		drawer.drawLine(
						(float)reticleX - pinWidth,
						(float)reticleY + pinHeight,
						(float)reticleX + pinWidth,
						(float)reticleY + pinHeight,
						recticleStrk);
		drawer.drawLine(
						(float)reticleX - pinWidth,
						(float)reticleY + pinHeight,
						(float)reticleX,
						(float)reticleY - pinHeight,
						recticleStrk);
		drawer.drawLine(
						(float)reticleX + pinWidth,
						(float)reticleY + pinHeight,
						(float)reticleX,
						(float)reticleY - pinHeight,
						recticleStrk);

		// Display the result
		_posterList.setImageBitmap(mutableMap);
	}

    // ---- members that callers use and the first commit lacks (insert new members below this line) ----
}
