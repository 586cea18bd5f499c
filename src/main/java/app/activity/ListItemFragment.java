/*
 * Shows one detail card for a quake, volcano, user note, seismicity entry or plate boundary. The
 * caller picks the item with setTypeAndIndex or one of the typed setters, and onCreateView then
 * inflates the matching layout and fills it through a bind method. One shared click listener is
 * built before binding, and every bind method wires its clickable views to it. The listener
 * dispatches on view id to MainActivity actions such as opening reports, web pages or sharing, and
 * it persists volcano follow toggles to the database and QuakeCache. The quake card also reads
 * LocationHelper2's static fix state to show distance and estimated intensity.
 */
package app.activity;

import app.data.DbManager;
import app.data.EruptionReport;
import app.data.Fault;
import app.data.PlateBoundary;
import app.data.Quake;
import app.data.QuakeCache;
import app.data.QuakeReport;
import app.data.Volcano;
import app.helpers.EventViews;
import app.theme.RatingColorizer;

import android.app.Fragment;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;
import com.garmetec.garmetec.AppUtils;
import com.garmetec.garmetec.MainActivity;
import com.garmetec.garmetec.MyApplication;
import com.garmetec.garmetec.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Fragment which shows the details of a quake, a volcano, a note, a seismicity entry or a plate boundary
 */
public class ListItemFragment extends Fragment {

	// local variables 
	private int itemType = 0; // 1=volcano, 2=note, 7=entry, 8=deformation, any other=quake

	// this event is to be shown 
	private Quake quake;
	/**
	 * Uid of the quake or volcano, or the note's userId, which the click handlers use to look
	 * items up again; 0 makes onCreateView return without building a card.
	 */
	private int itemIndex = 0; // uid or userId - item number
	/**
	 * Only read when itemType is 7; setEntry assigns it together with the type.
	 */
	private Fault entry;
	private QuakeReport note;
	private PlateBoundary deformation;

	/**
	 * Created lazily in onCreateView and cleared in onDestroyView, so each new view gets a
	 * listener bound to the current fragment view.
	 */
	private View.OnClickListener clickListener;


	/**
	 * Construction
	 */
	public ListItemFragment() {
	}


	/**
	 * Index of the displayed item
	 */
	public int getItemIndex() {
		return itemIndex;
	}


	/**
	 * Select which type and index to display
	 */
	public void setTypeAndIndex( int itemTypeNew, int itemIndexNew ) {
		itemType = itemTypeNew;
		itemIndex = itemIndexNew;
	}


	/**
	 * Set the entry object to be displayed
	 */
	public void setEntry( Fault newEntry ) {
		// Dereferences newEntry right away, so it must not be null; the entry's uid becomes the
		// item index.
		entry = newEntry;
		itemIndex = entry.uid;
		itemType = 7;
	}


	/**
	 * Set the deformation object to be displayed
	 */
	public void setDeformation( PlateBoundary newDeformation ) {
		deformation = newDeformation;
		itemIndex = deformation.uid;
		itemType = 8;
	}


	/**
	 * Set the note to be displayed
	 */
	public void setNote( QuakeReport note ) {
		// The note's userId, not a quake uid, becomes itemIndex, so quake lookups by index from
		// this fragment would use that id.
		this.note = note;
		itemIndex = note.userId;
		itemType = 2;
	}


	@Override public final View onCreateView( LayoutInflater inflater, ViewGroup container,
										Bundle savedInstanceState ) {
		// Kept as the return value for the early exit below, when there is nothing to display.
		View itemView = super.onCreateView( inflater, container, savedInstanceState );
		if ( ( (MainActivity) getActivity() ).drawerLayout != null )
			( (MainActivity) getActivity() ).drawerLayout.closeDrawer( ( (MainActivity) getActivity() ).drawerList );
		// An index of 0 means no item was selected, so no card or listener is built.
		if ( itemIndex == 0 )
			return itemView;

		// define the click listener only once
		if ( clickListener == null ) {
			// Must exist before the bind calls below, because they pass clickListener to
			// setOnClickListener; built later, the card's views would get null and not react.
			clickListener = new View.OnClickListener() {
				@Override public void onClick( View v ) {
					MainActivity a = (MainActivity) getActivity();
					if ( a == null )
						return;
					ImageButton ibFav;
					switch ( v.getId() ) {
						case R.id.textTitle:
						case R.id.cardHeaderLayout:
							// toggle the card content and the spacer
							final int visibility = getView().findViewById( R.id.lCardContentGrid ).getVisibility() == View.VISIBLE
									? View.GONE
									: View.VISIBLE;
							getView().findViewById( R.id.lCardContentGrid ).setVisibility( visibility );
							getView().findViewById( R.id.textSpaceHack ).setVisibility( visibility );
							break;
						// The first openReport argument is true only here; the third is true only
						// for the volcano info icon.
						case R.id.lNotesList: // show all user notes for this quake
							a.openReport( true, itemIndex, false );
							break;
						case R.id.lVolcanoReports:
							a.openReport( false, itemIndex, false );
							break;
						case R.id.buttonShare:
							a.shareQuake( Quake.getByUid( itemIndex ) );
							break;
						case R.id.imgVolcanoInfo:
							a.openReport( false, itemIndex, true );
							break;
						case R.id.textReadMore1:
							a.openReport( false, itemIndex, false );
							break;
						case R.id.textFirstline:
						case R.id.lButtonSourceText:
							// load event URL
							final Quake quakeTemp = Quake.getByUid( itemIndex );
							if ( quakeTemp != null ) {
								final String webDetailUrl = Quake.getInfoUrl( quakeTemp, false );
								a.openWebPage( webDetailUrl );
							}
							break;
						case R.id.textUrl: // volcano data source link
							// When the user is entitled, a query marker is appended to the volcano
							// source URL before it is opened.
							final Volcano volcToUpdate = Volcano.loadVolcano( itemIndex );
							String sUrlTotal = volcToUpdate.url;
							if ( MyApplication.isEntitled() )
								sUrlTotal += "?openedFromPro";
							a.openWebPage( sUrlTotal );
							break;
						case R.id.textUrlLateset: // volcano info link
							// Fetches the latest news again on click instead of reusing the bound
							// object, so the link follows what the news lookup returns for this
							// index now.
							String urlInfo = Volcano.loadLatestNews( itemIndex ).url;
							if ( MyApplication.isEntitled() && !urlInfo.isEmpty() )
								urlInfo += "?openedFromPro";
							if ( urlInfo != null )
								a.openWebPage( urlInfo );
							break;
						case R.id.buttonFollowVolcano:
							// Order matters: the button state is flipped first and then stored as
							// notify 1 or 0; the toast text and the cached volcano use
							// wasSelected, so following shows the subscribed message and
							// unfollowing the unfollowed one.
							ibFav = (ImageButton) v;
							final Volcano volc = Volcano.loadVolcano( itemIndex );
							final boolean wasSelected = ibFav.isSelected();
							ibFav.setSelected( !wasSelected ); // set to new state
							// update database
							final ContentValues valsVolc = new ContentValues();
							if ( ibFav.isSelected() )
								valsVolc.put( "notify", 1 );
							else
								valsVolc.put( "notify", 0 );
							DbManager.update( "volcanoes", "uid=" + volc.uid, valsVolc );
							// update user message
							String follow = getString( R.string.volcanoUnfollowed );
							if ( !wasSelected )
								follow = getString( R.string.volcanoSubscribed );
							MyApplication.showToast( follow.replace( "###VOLCANONAME###", volc.name ), 1000 );
							// change volcano object in the cache
							volc.notify = !wasSelected;
							// Putting the changed object into the cache makes later reads of this
							// volcano see the new notify value without rereading the database.
							QuakeCache.volcanoesById.put( volc.uid, volc );
							break;
						default: // e.g. the close icon
							a.hideSingleFragment();
							break;
					}
				}
			};
		}

		// inflate the view layout for the required item type in layout selected by type
		switch ( itemType ) {
			// Any type other than 1, 2, 7 or 8, including the initial 0, is treated as a quake.
			default:
				itemView = inflater.inflate( R.layout.list_item_card_event, container, false );
				itemView = bindQuakeRow( itemIndex, itemView );
				break;
			case 1: // volcano
				itemView = inflater.inflate( R.layout.list_item_card_volcano, container, false );
				itemView = bindVolcanoRow( itemIndex, itemView );
				break;
			case 2: // note
				itemView = inflater.inflate( R.layout.list_item_card_note, container, false );
				// With no note set, the note layout is returned unfilled; cases 7 and 8 handle a
				// missing object the same way.
				if ( note != null )
					itemView = EventViews.bindEventView( note, itemView, getActivity(), 0 );
				break;
			case 7: // seismicity entry
				itemView = inflater.inflate( R.layout.list_item_card_seismicity_volcano, container, false );
				if ( entry != null )
					itemView = bindEntryRow( entry, itemView );
				break;
			case 8: // deformation
				itemView = inflater.inflate( R.layout.list_item_card_deformation, container, false );
				if ( deformation != null )
					itemView = bindDeformationRow( deformation, itemView );
				break;
		}

		// Runs for every item type after binding; only the close icon, if the layout has one, gets
		// the listener here.
		AppUtils.toggleVisibility( itemView, true );
		// attached listener to close button
		final View buttonClose = itemView.findViewById( R.id.iconClose );
		if ( buttonClose != null )
			buttonClose.setOnClickListener( clickListener );

		return itemView;
	}


	/**
	 * Entry card
	 */
	private View bindEntryRow( Fault entry, View rowView ) {
		// The same uid text goes into two separate views, textUid and textUid2.
		final TextView headerText = (TextView) rowView.findViewById( R.id.headerText );
		headerText.setText( Fault.displayName( entry ) );
		final TextView textUid = (TextView) rowView.findViewById( R.id.textUid );
		textUid.setText( "ID " + entry.uid );
		final TextView textUid2 = (TextView) rowView.findViewById( R.id.textUid2 );
		textUid2.setText( "ID " + entry.uid );
		final TextView text = (TextView) rowView.findViewById( R.id.text );
		text.setText( Fault.describe( entry ) );
		return rowView;
	}


	/**
	 * Deformation card
	 */
	private View bindDeformationRow( PlateBoundary dfd, View rowView ) {
		// Fills the boundary card; each rate is printed with the unitCmYr string, and rows that do
		// not apply are hidden.
		final TextView headerText = (TextView) rowView.findViewById( R.id.headerText );
		headerText.setText( PlateBoundary.getShortName( dfd ) );
		final TextView textMech = (TextView) rowView.findViewById( R.id.textMech );
		textMech.setText( dfd.getTypeName( getActivity() ) );
		final TextView text = (TextView) rowView.findViewById( R.id.text );
		// The long display name is only shown for subduction boundaries; other types hide the text
		// view.
		if ( dfd.isSubduction() ) {
			text.setText( PlateBoundary.getDisplayName( dfd ) );
		} else
			text.setVisibility( View.GONE );
		final TextView textSpeed = (TextView) rowView.findViewById( R.id.textSpeed );
		textSpeed.setText( dfd.relVelocity + " " + getString( R.string.unitCmYr ) );
		// Special types always show the compression row with the sign flipped; for example a
		// spreadingRate of -3.2 shows as 3.2.
		if ( PlateBoundary.isSpecialType( dfd ) ) {
			rowView.findViewById( R.id.cardDeformationRowSpread ).setVisibility( View.GONE );
			final TextView textComp = (TextView) rowView.findViewById( R.id.textDeformationValComp );
			textComp.setText( -dfd.spreadingRate + " " + getString( R.string.unitCmYr ) );
		} else {
			// Otherwise the sign picks the row: 0 or more shows spreading, a negative value shows
			// compression as its absolute value.
			if ( dfd.spreadingRate >= 0 ) {
				rowView.findViewById( R.id.cardDeformationRowComp ).setVisibility( View.GONE );
				final TextView textSpread = (TextView) rowView.findViewById( R.id.textDeformationValSpread );
				textSpread.setText( dfd.spreadingRate + " " + getString( R.string.unitCmYr ) );
			} else {
				rowView.findViewById( R.id.cardDeformationRowSpread ).setVisibility( View.GONE );
				final TextView textComp = (TextView) rowView.findViewById( R.id.textDeformationValComp );
				textComp.setText( -dfd.spreadingRate + " " + getString( R.string.unitCmYr ) );
			}
		}

		// strike slip
		String txtSlide;
		// A positive strike-slip rate is labelled right and a negative one left, with the sign
		// removed, so -1.5 becomes 1.5 (left); a rate of 0 hides the whole row below.
		if ( dfd.strikeSlipRate > 0 )
			txtSlide = dfd.strikeSlipRate + " " + getString( R.string.unitCmYr ) + " (" + getString( R.string.right ) + ")";
		else
			txtSlide = -dfd.strikeSlipRate + " " + getString( R.string.unitCmYr ) + " (" + getString( R.string.left ) + ")";
		if ( Math.abs( dfd.strikeSlipRate ) > 0 )
			( (TextView) rowView.findViewById( R.id.textDeformationValSlide ) ).setText( txtSlide );
		else
			rowView.findViewById( R.id.cardDeformationRowSlide ).setVisibility( View.GONE );
		return rowView;
	}


	/**
	 * Volcano card
	 */
	private View bindVolcanoRow( int volcanoIndex, View rowView ) {
		// handle to main layout items
		final TextView textName = (TextView) rowView.findViewById( R.id.textName );
		final TextView textCountry = (TextView) rowView.findViewById( R.id.textCountry );
		final TextView textImageInfo = (TextView) rowView.findViewById( R.id.textImageInfo );
		final TextView textDescription = (TextView) rowView.findViewById( R.id.textDescriptionLong );
		final TextView textLastEruptions = (TextView) rowView.findViewById( R.id.textLastEruptions );
		final TextView textAltitude = (TextView) rowView.findViewById( R.id.textAltitude );
		final TextView textEruptionStyle = (TextView) rowView.findViewById( R.id.textEruptionStyle );
		final TextView textUrl = (TextView) rowView.findViewById( R.id.textUrl );
		TextView textUrlLatest = (TextView) rowView.findViewById( R.id.textUrlLateset );
		final ImageView imageIcon = (ImageView) rowView.findViewById( R.id.icon );
		final TextView textMetaData = (TextView) rowView.findViewById( R.id.textVolcanoType );
		final TextView textFacts = (TextView) rowView.findViewById( R.id.textFacts );
		final View newsPanel = rowView.findViewById( R.id.lVolcanoNews );

		// volcano details
		final Volcano volcano = Volcano.loadVolcano( volcanoIndex );

		// units
		final boolean miles = MyApplication.getBoolPref( "unitsMiles" );

		// get volcanoe news
		final EruptionReport latestNews = Volcano.loadLatestNews( volcanoIndex );
		// With no news, the whole news panel is hidden; with news but an empty image name, only
		// the image block is hidden.
		if ( latestNews != null ) {
			// handle to volcanoe news layout items
			TextView textEruptionHeadline = (TextView) rowView.findViewById( R.id.textVolcanoeNewsHeadline );
			TextView textEruptionSubheadline = (TextView) rowView.findViewById( R.id.textVolcanoeNewsSubheadline );
			TextView textEruptionDate = (TextView) rowView.findViewById( R.id.textVolcanoeNewsDate );
			View rImageInfo = rowView.findViewById( R.id.lEruptionImage );
			TextView textEruptionImageInfo = (TextView) rowView.findViewById( R.id.textEruptionImageInfo );
			SmartImageView imageView = (SmartImageView) rowView.findViewById( R.id.eruptionImage );

			// set volcanoe news
			textEruptionHeadline.setText( latestNews.title );
			textEruptionSubheadline.setText( latestNews.subtitle );
			// Formats the news timestamp with the fixed day, date and time pattern shown.
			textEruptionDate.setText( AppUtils.formatTimestamp( latestNews.timestamp, "EEE, d MMM yyyy HH:mm", "", false ) );

			// load volcanoe news image if url is provided and set visibility of info panel
			if ( latestNews.img.isEmpty() ) {
				rImageInfo.setVisibility( View.GONE );
			} else {
				textEruptionImageInfo.setText( latestNews.imgCaption );
				// The image view is given the image file name appended to a fixed upload path and
				// loads it from there.
				imageView.setImageUrl( "https://media.example/uploads/pics/" + latestNews.img );
			}
		} else { // hide the entire volcanoe news panel
			newsPanel.setVisibility( View.GONE );
		}

		// set name and text
		textName.setText( volcano.name + " " + getString( R.string.volcano ) );
		// The country field may hold several entries, which are joined with " / ".
		textCountry.setText( AppUtils.getCountryNames( volcano.country, " / " ) );

		final ImageButton b = (ImageButton) rowView.findViewById( R.id.buttonFollowVolcano );
		// The follow button starts in the stored notify state, so a click flips it from the
		// persisted value.
		b.setSelected( volcano.notify );
		b.setOnClickListener( clickListener );

		// replace volcano name in text
		String factsText = ( (String) textFacts.getText() ).replace( "###VOLCANONAME###", volcano.name );
		textFacts.setText( factsText );

		// altitude - add units
		double altitude = volcano.altitude;
		// With the miles preference on, meters become feet and are rounded, e.g. 1000 m gives
		// 3280.84, shown as 3281 ft; otherwise the rounded meters are shown.
		String altitudeTxt = Integer.toString( (int) Math.round( miles ? altitude * 3.28084 : altitude ) );
		altitudeTxt += miles ? " ft" : " m";
		textAltitude.setText( volcano.volcanoType + " (" + altitudeTxt + ")" );

		// set image
		String pictureUrl = null;
		// An empty image name leaves pictureUrl null, which hides the image card below.
		if ( !volcano.img.isEmpty() ) {
			pictureUrl = "https://media.example/uploads/tx_volcanoes/" + volcano.img;
		}

		// load image if url is provided
		if ( pictureUrl != null ) {
			SmartImageView volcanoImage = (SmartImageView) rowView.findViewById( R.id.volcanoImage );
			volcanoImage.setImageUrl( pictureUrl );
			textImageInfo.setText( volcano.imgCaption );
		} else { // hide the entire picture card
			rowView.findViewById( R.id.lImageCard ).setVisibility( View.GONE );
		}

		textDescription.setText( volcano.description );
		textLastEruptions.setText( volcano.eruptions );
		textEruptionStyle.setText( volcano.eruptionStyle );

		// volcano marker icon
		final Bitmap markerBmp = AppUtils.getIconBitmap( getActivity(), volcano.status, 20.0f );
		// A null bitmap from the icon helper falls back to the built-in volcano marker drawable.
		if ( markerBmp != null ) {
			imageIcon.setImageBitmap( markerBmp );
		} else {
			Log.w( "FragmentMap", "Volcano icon bitmap was null. Using default marker." );
			imageIcon.setImageResource( R.drawable.ic_marker_volcano_overview );
		}

		String sType = getString( R.string.volcTypeUnknown );
		// Status codes 0, 2, 3, 4 and 5 map to named volcano types; any other status keeps the
		// unknown label.
		switch ( volcano.status ) {
			case 2:
				sType = getString( R.string.volcTypeScoria );
				break;
			case 3:
				sType = getString( R.string.volcTypeDome );
				break;
			case 4:
				sType = getString( R.string.volcTypeCaldera );
				break;
			case 0:
				sType = getString( R.string.volcTypeTuff );
				break;
			case 5:
				sType = getString( R.string.volcTypeCone );
				break;
		}
		textMetaData.setText( sType );

		// Both link views go to the shared listener, which tells them apart by view id.
		textUrl.setOnClickListener( clickListener );
		textUrlLatest.setOnClickListener( clickListener );
		return rowView;
	}


	/**
	 * Earthquake card
	 */
	private View bindQuakeRow( int quakeIndex, View quakeView ) {
		// Uses the quake field when it is set and otherwise looks the quake up by uid; if neither
		// yields a quake, the card is returned unfilled.
		final Quake quake = this.quake != null ? this.quake : Quake.getByUid( quakeIndex );
		if ( quake == null )
			return quakeView;

		final View contentOverlay = quakeView.findViewById( R.id.lCardContentGrid );
		final TextView textTitle = (TextView) quakeView.findViewById( R.id.textTitle );
		final TextView textMag = (TextView) quakeView.findViewById( R.id.magText );
		final TextView textMagType = (TextView) quakeView.findViewById( R.id.magTypeText );
		final TextView textRegion = (TextView) quakeView.findViewById( R.id.description );
		final TextView textCoordinate = (TextView) quakeView.findViewById( R.id.textCoordinate );
		final TextView textSource = (TextView) quakeView.findViewById( R.id.textSource );
		final TextView textFirstline = (TextView) quakeView.findViewById( R.id.textFirstline );
		final TextView textTime = (TextView) quakeView.findViewById( R.id.textTime );
		final TextView textTimeExact = (TextView) quakeView.findViewById( R.id.textTimeExact );
		final TextView textDepth = (TextView) quakeView.findViewById( R.id.textDepth );
		final View allInfos = quakeView.findViewById( R.id.lAllInfos );
		final TextView panelInfo = (TextView) quakeView.findViewById( R.id.cardSensorSubtitle );
		final ImageView imgFlag = (ImageView) quakeView.findViewById( R.id.status );

		// The content grid and spacer start visible; tapping the title or header toggles both
		// together through the listener.
		contentOverlay.setVisibility( View.VISIBLE );
		contentOverlay.setOnClickListener( clickListener );
		quakeView.findViewById( R.id.textSpaceHack ).setVisibility( View.VISIBLE );

		final double mag = quake.mag;
		// The quake's distanceKm value is what the card shows as depth further down.
		final double depth = quake.distanceKm;

		// The flag lookup receives an empty string instead of null for quakes without a country.
		if ( quake.country == null )
			quake.country = "";
		imgFlag.setImageDrawable( AppUtils.getFlagDrawable( quake.country, getActivity() ) );

		// get timeString from database timestamp (UTC)
		String timeString;
		// quake.time is in seconds; appending three zeros and parsing gives milliseconds, e.g. 12
		// becomes 12000.
		final long quakeTime = Long.parseLong( quake.time + "000" );
		final Date quakeDate = new Date();
		quakeDate.setTime( quakeTime );
		// The relative span, such as minutes ago, is computed against the current clock; a
		// preliminary flag wins over notable, so at most one suffix is added.
		timeString = (String) DateUtils.getRelativeTimeSpanString( quakeTime, System.currentTimeMillis(), 0 );
		if ( quake.isPreliminary )
			timeString += " - " + getString( R.string.preliminary );
		else if ( quake.isNotable )
			timeString += " - " + getString( R.string.notable );
		textTime.setText( timeString );

		// title
		textTitle.setText( Quake.getTitle( getActivity(), quake, true ) );
		textTitle.setOnClickListener( clickListener );

		// title background alpha - determined by magnitude
		final int maxAlpha = 100; // 0...255
		// Alpha grows with magnitude and is capped at 100: mag 4.5 gives round(450 / 6) = 75, and
		// mag 7.2 gives 120, which becomes 100.
		final int cntOfAlphaSteps = Math.min( maxAlpha, (int) Math.round( quake.mag * 100 / 6 ) );
		textTitle.getBackground().setAlpha( cntOfAlphaSteps ); // range 0..255

		// time String with exact date and time (UTC)
		final DateFormat format = new SimpleDateFormat( "EEE, d MMM yyyy HH:mm:ss z" );
		// The first pattern is printed in UTC, while formatLocal keeps the device's default zone,
		// so the card shows both.
		format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
		final SimpleDateFormat formatLocal = new SimpleDateFormat( "HH:mm z" ); // local time
		timeString = format.format( quakeDate ) + " (" + formatLocal.format( quakeDate ) + ")";
		textTimeExact.setText( timeString );

		// latitude, longitude
		textCoordinate.setText( getString( R.string.latitudeLongitude ) + ": " + AppUtils.formatCoordinates( quake.lat, quake.lon ) );

		// magnitude value
		if ( quake.isPreliminary && ( quake.src.equals( "57" ) ) ) // magnitude of preliminary events from source 57 is not shown
			textMag.setText( "?" );
		else
			textMag.setText( Double.toString( mag ) );

		// magtype
		if ( MyApplication.getBoolPrefWithDefault( "showMagType", false ) && MyApplication.isEntitled() ) {
			// The magnitude type is only shown when the preference is on and the user is entitled;
			// otherwise the view is removed.
			textMagType.setText( AppUtils.toMagnitudeLabel( quake.magType ) );
			textMagType.setVisibility( View.VISIBLE );
		} else
			textMagType.setVisibility( View.GONE );

		// region id
		textRegion.setText( quake.loc );

		double tempFactor = MyApplication.getMagFactor();

		double scaledMag = quake.mag;

		// prepare magnitude and icon for further use magnitude icon
		if ( MyApplication.getBoolPref( "useScaledMags" ) ) {
			// When scaled magnitudes are enabled, the magnitude is adjusted with the app's factor;
			// the raw and scaled values are both passed to the colorizer below.
			scaledMag = AppUtils.correctIntensity( quake.mag, tempFactor );
		}

		// scaling / styling of event info card depending on magnitude scaling function and preferences
		final boolean night = MyApplication.isDarkMode( getActivity() );
		RatingColorizer.getInstance().applyLevelStyles( getActivity(), textMag, null, scaledMag, quake.mag, night, MyApplication.getBoolPref( "showMagCircles" ), false );

		quakeView.findViewById( R.id.cardHeaderLayout ).setOnClickListener( clickListener );

		// distance
		if ( MyApplication.getBoolPref( "showDistance" ) ) {
			String distText;
			// Distance is only computed once LocationHelper2 has a fix; otherwise the no-location
			// text is shown in the same view.
			if ( LocationHelper2.hasGoogleFix ) {
				final double distanceInKm = AppUtils.calculateDistance( LocationHelper2.getLatitude(), LocationHelper2.getLongitude(), quake.lat, quake.lon ); // distance to epicenter in km 
				distText = getString( R.string.distance ) + ": " + AppUtils.formatDistance( distanceInKm, MyApplication.getBoolPref( "unitsMiles" ) ); // in preferred distance units
			} else
				distText = getString( R.string.noGeolocationAvailable );
			textSource.setText( distText );
		} else
			textSource.setVisibility( View.GONE );

		// latitude, longitude
		textCoordinate.setText( getString( R.string.latitudeLongitude ) + ": " + AppUtils.formatCoordinates( quake.lat, quake.lon ) );

		// depth info
		String depthText = getString( R.string.depth ) + ": ";
		// Depth uses the same unit preference as distance and altitude elsewhere.
		depthText += AppUtils.formatDistance( depth, MyApplication.getBoolPref( "unitsMiles" ) ); // in preferred distance units
		textDepth.setText( depthText );

		// event statistics to decide displaying of intensity measurement stats / results
		String alertMessage = "";
		boolean alertText = false;
		boolean alertTextForce = false;

		// felt intensity from user reports
		int feltReportIntensity = QuakeCache.feltIntensity( quake.uid );
		// Reported felt intensity takes priority: any nonzero value shows a message, positive as
		// violent and negative as light, and the estimate branch is skipped.
		if ( feltReportIntensity != 0 ) {
			alertText = true;
			alertMessage = feltReportIntensity > 0
					? getString( R.string.intensityFeltViolent )
					: getString( R.string.intensityFeltLight );
		} else {
			// estimated intensity is only shown for larger quakes with a known user location
			if ( mag > 2.5 && LocationHelper2.hasGoogleFix ) {
				// get age of quake in milliseconds
				final long originTime = quake.time * 1000L; // get origin system time in milliseconds
				final long now = System.currentTimeMillis(); // current system time
				final long age = now - originTime; // age of quake in milliseconds

				// The estimate is chosen by intensity bands: above 6 max, above 5 strong, above 4
				// medium, above 2.5 little, above 1 only sensitive; 1 or less shows nothing.
				alertText = true;
				if ( quake.intensity > 6.0 ) {
					alertMessage = getString( R.string.intensityValueMax );
				} else if ( quake.intensity > 5.0 ) {
					alertMessage = getString( R.string.intensityValueStrong );
				} else if ( quake.intensity > 4.0 ) {
					alertMessage = getString( R.string.intensityValueMedium );
				} else if ( quake.intensity > 2.5 ) {
					alertMessage = getString( R.string.intensityValueLittle );
				} else if ( quake.intensity > 1.0 ) {
					alertMessage = getString( R.string.intensityValueOnlySensitive );
				} else
					alertText = false;

				// not older than a week
				if ( age < 604800000L ) {

					// during the first 2 days
					if ( age < 172800000L ) {
						// Example: a quake 1 day old with intensity 1.5 shows with the expanded
						// layout; at 3 days old it needs intensity above 4.
						if ( quake.intensity > 1.0 ) {
							alertTextForce = true;
						}
					} else

					// during the rest of the week only stronger intensities are shown
						if ( age < 604800000L ) {
						// Between 2 and 7 days, intensity 4 or lower turns the message off even if
						// a band matched above.
						if ( quake.intensity > 4.0 ) {
							alertTextForce = true;
						} else
							alertText = false;
					}
				} else
					alertText = false;
			}
		}

		// Without a message, the info block and spacer are hidden; alertMessage stays empty and is
		// still written to panelInfo.
		if ( !alertText ) {
			allInfos.setVisibility( View.GONE );
			quakeView.findViewById( R.id.lSpaceHack ).setVisibility( View.GONE );
		}
		else {
			allInfos.setVisibility( View.VISIBLE );
			// allow card to expand to match background image
			if ( alertTextForce )
				quakeView.findViewById( R.id.lSpaceHack ).setVisibility( View.VISIBLE );
			else
				quakeView.findViewById( R.id.lSpaceHack ).setVisibility( View.GONE );

			// Forced messages take the place of depth, coordinates and source line, and non-forced
			// ones show them again.
			if ( alertTextForce ) {
				// hide depth
				textDepth.setVisibility( View.GONE );

				// hide latitude/longitude
				textCoordinate.setVisibility( View.GONE );

				// hide source
				textFirstline.setVisibility( View.GONE );
			} else {
				// display depth
				textDepth.setVisibility( View.VISIBLE );

				// display latitude/longitude
				textCoordinate.setVisibility( View.VISIBLE );

				// display source
				textFirstline.setVisibility( View.VISIBLE );
			}
		}
		panelInfo.setText( alertMessage );

		// source panel text
		View buttonShowSourceText = quakeView.findViewById( R.id.lButtonSourceText );
		// The source line is always filled, even when it is hidden above.
		String allTypeStatesString = Quake.getSourceName( quake );

		textFirstline.setText( getString( R.string.source ) + ": " + allTypeStatesString );

		final View buttonNotes = quakeView.findViewById( R.id.lNotesList ); // notes / reports
		final View volcano = quakeView.findViewById( R.id.lVolcanoReports ); // shown when felt reports exist
		final TextView buttonReports = (TextView) quakeView.findViewById( R.id.buttonReports ); // number of reports

		// link shown only if felt reports exist
		if ( feltReportIntensity != 0 ) {
			// This report link is only shown and clickable when felt reports exist.
			volcano.setOnClickListener( clickListener );
			volcano.setVisibility( View.VISIBLE );
		} else
			volcano.setVisibility( View.GONE );

		// display number of news messages / user notes and setup click listener
		if ( quake.reports > 0 ) {
			// The count text uses the volcanoAlerts string and is built separately for 1 and for
			// more than 1.
			buttonNotes.setOnClickListener( clickListener );
			buttonNotes.setVisibility( View.VISIBLE );

			// number of notes 
			if ( quake.reports > 1 )
				buttonReports.setText( new StringBuilder( Integer.toString( quake.reports ) ).append( ' ' ).append( getString( R.string.volcanoAlerts ) ) );
			else
				buttonReports.setText( new StringBuilder( "1 " ).append( getString( R.string.volcanoAlerts ) ) );

			buttonReports.setVisibility( View.VISIBLE );

		} else {
			// With no reports, both the notes link and its count are hidden.
			buttonReports.setVisibility( View.GONE );
			buttonNotes.setVisibility( View.GONE );
		}

		// set click listeners
		quakeView.findViewById( R.id.textReadMore1 ).setOnClickListener( clickListener ); // details
		// textReadMore1 and imgVolcanoInfo both open a report for this index; only imgVolcanoInfo
		// passes true as the third argument.
		quakeView.findViewById( R.id.imgVolcanoInfo ).setOnClickListener( clickListener ); // details
		buttonShowSourceText.setOnClickListener( clickListener ); // source
		quakeView.findViewById( R.id.buttonShare ).setOnClickListener( clickListener ); // share / export

		return quakeView;
	}


	@Override public void onDestroyView() {
		super.onDestroyView();
		// Dropping the listener here makes the next onCreateView build a new one tied to the new
		// view.
		clickListener = null;
	}

}
