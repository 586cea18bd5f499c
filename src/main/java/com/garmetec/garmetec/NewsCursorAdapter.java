/*
 * Binds news articles read from a cursor into card rows. newView inflates a row and caches its
 * child views in a ViewHolder tag, and bindView turns the current cursor row into an Article and
 * fills the title, the source and age line, the image, the summary and the buttons. Per-article
 * display state lives in two sparse maps keyed by article id: expandedIds decides whether the
 * details area is open and fullTextIds whether the untruncated summary is shown, so the state
 * survives view recycling. Follow and image clicks go to the caller's listeners, while the link
 * button opens the article URL itself.
 */
package com.garmetec.garmetec;

import app.data.Article;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

public class NewsCursorAdapter extends CursorAdapter {

	public interface ToggleListener {
		void toggleItem(long newsId, boolean checked);
	}

	public interface LinkListener {
		void onLinkClick(String imageUrl, String linkUrl);
	}

	private ToggleListener toggleListener;
	private final LinkListener linkListener;
	private final LayoutInflater inflater;
	/**
	 * Keys are the article id cast to int, so only ids within int range stay distinct.
	 */
	private final SparseBooleanArray expandedIds = new SparseBooleanArray();
	private final SparseBooleanArray fullTextIds = new SparseBooleanArray();

	public NewsCursorAdapter(Context ctx, Cursor c, int flags, ToggleListener toggleListener, LinkListener linkListener) {
		super(ctx, c, flags);
		inflater = LayoutInflater.from(ctx);
		this.toggleListener = toggleListener;
		this.linkListener = linkListener;
	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		ViewHolder ui = (ViewHolder) view.getTag();
		// Tags are set only by newView, so a view without one is left as it is.
		if (ui == null) return;

		final Article article = Article.fromCursor(cursor);
		if (article == null) return;

		long newsId = article.id;
		String safeTitle = nullToEmpty(article.title);
		ui.titleView.setText(safeTitle);

		// timestamp: UNIX time (sec)
		long published = (long) article.timestamp;
		// Timestamps are seconds, hence the multiplication by 1000; with minute resolution an
		// article from 90 seconds ago reads as about 1 minute ago.
		CharSequence ago = DateUtils.getRelativeTimeSpanString(published * 1000,
				System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS);
		String sub = null;
		if (!TextUtils.isEmpty(article.source)) {
			sub = article.source;
		} else if (!TextUtils.isEmpty(article.url)) {
			sub = extractHost(article.url);
		}
		String line2 = TextUtils.isEmpty(sub) ? ago.toString() : sub + " • " + ago;
		ui.subtitleView.setText(line2);

		// image
		if (!TextUtils.isEmpty(article.imageUrl)) {
			ui.image.setVisibility(View.VISIBLE);
			((RequestBuilder) Glide.with(ui.image.getContext()).load(article.imageUrl).centerCrop()).into(ui.image);
			if (!TextUtils.isEmpty(article.linkUrl)) {
				// image click goes to the link listener
				ui.image.setClickable(true);
				ui.image.setFocusable(false); // do not need keyboard focus
				ui.image.setOnClickListener(v -> handleLinkClick(article, v));
			} else {
				// no linkUrl: disable click
				ui.image.setOnClickListener(null);
				ui.image.setClickable(false);
				ui.image.setFocusable(false);
			}
		} else {
			ui.image.setImageDrawable(null);
			ui.image.setVisibility(View.GONE);
			// remove click if no image
			ui.image.setOnClickListener(null);
			ui.image.setClickable(false);
			ui.image.setFocusable(false);
		}

		// summary full text
		String safeSummary = stripHtml(nullToEmpty(article.summary));
		// The summary is stripped of HTML before truncation, so the 240-character limit counts
		// visible text only.
		String truncatedSummary = truncateSummary(safeSummary);
		if (!TextUtils.isEmpty(truncatedSummary)) ui.summaryView.setText(truncatedSummary);
		boolean expanded = isExpanded(newsId);
		boolean showFullText = isFullText(newsId);
		// canExpand is true only when truncation cut something: a 300-character summary becomes
		// 240 characters plus "…" and can expand, while a 200-character one comes back unchanged
		// and cannot.
		boolean canExpand = !TextUtils.isEmpty(safeSummary) && !safeSummary.equals(truncatedSummary);

		// status filled / border
		setFollowState(ui, article.following);
		if (ui.followButton != null) {
			// A fresh listener is set on every bind so the lambda captures this row's article, not
			// one from a recycled view.
			ui.followButton.setOnClickListener(v -> handleToggleClick(article, v));
		}

		// view expand button
		if (expanded) {
			// Full text applies only while the row is expanded; a collapsed row hides summary and
			// details whatever fullTextIds holds.
			if (!TextUtils.isEmpty(truncatedSummary)) {
				if (showFullText) {
					// show full text, no expand button
					ui.summaryView.setText(safeSummary);
					ui.expandButton.setVisibility(View.GONE);
				} else {
					// show truncated text
					ui.summaryView.setText(truncatedSummary);
					if (canExpand) {
						ui.expandButton.setVisibility(View.VISIBLE);
					} else {
						ui.expandButton.setVisibility(View.GONE);
					}
				}
				ui.summaryView.setVisibility(View.VISIBLE);
			} else {
				ui.summaryView.setVisibility(View.GONE);
				ui.expandButton.setVisibility(View.GONE); // hide expand button
				ui.expandButton.setVisibility(View.GONE); // hide expand button
			}
			ui.detailsLayout.setVisibility(View.VISIBLE);
		} else {
			ui.summaryView.setVisibility(View.GONE);
			ui.detailsLayout.setVisibility(View.GONE);
		}

		// link button only with a url
		if (!TextUtils.isEmpty(article.url)) {
			ui.linkButton.setVisibility(View.VISIBLE);
		} else {
			ui.linkButton.setVisibility(View.GONE);
		}

		// Listeners are replaced on every bind because the lambdas capture the article and id of
		// the row now shown.
		ui.expandButton.setOnClickListener(v -> showFullSummary(safeSummary, ui, newsId, v));
		ui.linkButton.setOnClickListener(v -> openLink(article, v));
	}

	public boolean isExpanded(long newsId) {
		return expandedIds.get((int) newsId, false);
	}

	public boolean isFullText(long newsId) {
		return fullTextIds.get((int) newsId, false);
	}

	/**
	 * Collapsing also clears the full-text flag, so reopening a row starts from the truncated
	 * summary again.
	 */
	public void setExpanded(long newsId, boolean expanded) {
		if (expanded) {
			expandedIds.put((int) newsId, true);
		} else {
			expandedIds.delete((int) newsId);
			fullTextIds.delete((int) newsId);
		}
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.list_item_news_item, parent, false);
		ViewHolder ui = new ViewHolder();
		ui.image = view.findViewById(R.id.newsThumb);
		ui.titleView = view.findViewById(R.id.article_title);
		ui.subtitleView = view.findViewById(R.id.article_subtitle);
		ui.summaryView = view.findViewById(R.id.article_summary);
		ui.detailsLayout = view.findViewById(R.id.article_layout_details);
		ui.expandButton = view.findViewById(R.id.button_view_full);
		ui.followButton = view.findViewById(R.id.button_toggle_like);
		ui.linkButton = view.findViewById(R.id.button_link);
		ui.cardView = view.findViewById(R.id.cardView);
		view.setTag(ui);
		return view;
	}

	private void handleLinkClick(@NonNull Article article, @NonNull View view) {
		if (linkListener != null) linkListener.onLinkClick(article.imageUrl, article.linkUrl);
	}

	@NonNull
	private static String extractHost(@Nullable String url) {
		if (TextUtils.isEmpty(url)) return "";
		try {
			Uri u = Uri.parse(url);
			String host = u.getHost();
			return host == null ? "" : host.replaceFirst("^www\\.", "");
		} catch (Exception _e) {
			return "";
		}
	}

	private void handleToggleClick(@NonNull Article article, @NonNull View view) {
		// The listener receives the inverted flag; the card itself changes only when the row is
		// rebound with the updated following value.
		boolean newState = !article.following;
		if (toggleListener != null) toggleListener.toggleItem(article.id, newState);
	}

	private static void setFollowState(@NonNull ViewHolder ui, boolean following) {
		if (following) {
			// dimmed background
			ui.cardView.setBackgroundResource(R.drawable.background_white_markable_dimmed);
			// Followed cards are drawn at half opacity.
			ui.cardView.setAlpha(0.5f);
			ui.followButton.setText(R.string.button_liked);
		} else {
			// active card
			ui.cardView.setBackgroundResource(R.drawable.background_white_markable);
			ui.cardView.setAlpha(1.0f);
			ui.followButton.setText(R.string.button_like_article);
		}
	}

	private void showFullSummary(String summary, @NonNull ViewHolder ui, long newsId, @NonNull View view) {
		if (TextUtils.isEmpty(summary)) return;
		ui.summaryView.setText(summary);
		ui.summaryView.setVisibility(View.VISIBLE);
		ui.expandButton.setVisibility(View.GONE);

		// short lists keep the full text when rebinding
		if (getCount() < 5) {
			// With five or more rows the full text is shown only on the current view; the next
			// bind of that row shows the truncated summary and expand button again.
			setFullText(newsId, true);
		}
	}

	public void setFullText(long id, boolean isFull) {
		if (isFull) {
			fullTextIds.put((int) id, true);
		} else {
			fullTextIds.delete((int) id);
		}
	}

	private static void openLink(@NonNull Article article, @NonNull View view) {
		if (TextUtils.isEmpty(article.url)) return;
		try {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(article.url));
			// Any failure, such as no app handling the URL, is swallowed and nothing opens.
			view.getContext().startActivity(i);
		} catch (Throwable _ignored) {
		}
	}

	@NonNull
	private static String nullToEmpty(@Nullable String s) { return s == null ? "" : s; }

	@NonNull
	private static String stripHtml(@Nullable String html) {
		if (TextUtils.isEmpty(html)) return "";

		// Example: "a<br/>b<p>c</p>" becomes "a\nb c " after the two replacements and "a b c"
		// after collapsing, so line breaks from br tags do not survive the final whitespace step.
		html = html.replaceAll("(?s)<br\\s*/?>", "\n");
		html = html.replaceAll("(?s)<[^>]+>", " ");
		return html.replaceAll("\\s+", " ").trim();
	}

	@NonNull
	private static String truncateSummary(@Nullable String summary) {
		if (TextUtils.isEmpty(summary)) return "";
		if (summary.length() <= 240) return summary;
		// Spaces at the cut are trimmed before the ellipsis is added, so the result can be shorter
		// than 241 characters.
		return summary.substring(0, 240).trim() + "…";
	}

	/**
	 * Holds the row's child views, found once in newView, so bindView avoids repeated findViewById
	 * lookups.
	 */
	static final class ViewHolder {

		ImageView image;
		TextView titleView;
		TextView subtitleView;
		TextView summaryView;
		LinearLayout detailsLayout;
		Button expandButton;
		Button followButton;
		Button linkButton;
		LinearLayout cardView;
	}
}
