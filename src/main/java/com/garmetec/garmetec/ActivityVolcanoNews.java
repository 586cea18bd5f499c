/*
 * Shows one volcano news item together with its volcano: a header, map pointer, photo,
 * description, the newest stored news for that volcano and, when it differs, the requested news.
 * handleIntent resets all state for each intent. It then binds a parcelled snapshot at once,
 * returns to the main screen when no id is given, or runs loadContent once the activity has
 * started. loadContent binds what the database has, starts a NewsLoader download, may request task
 * 1 and schedules checkContentLoaded as a last attempt. onResult rebinds on task results while
 * resumed, except when a snapshot is shown.
 */
package com.garmetec.garmetec;

import app.activity.AppInitializer;
import app.data.DbManager;
import app.data.EruptionReport;
import data.EruptionSnapshot;
import app.data.Volcano;
import app.data.VolcanoNewsSnapshot;
import data.VolcanoSnapshot;
import app.helpers.DiagnosticReport;
import app.net.HttpClient;
import app.net.NotificationRegistry;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;
import com.loopj.android.image.SmartImageView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//just display a single news
public class ActivityVolcanoNews extends BaseActivity
{
    /**
     * Ids from the intent extras, where 0 means not given; volcanoId may later be filled from a
     * loaded news row's volcano.
     */
    private int volcanoId=0;
    private int newsId=0;
    private Volcano volcanoData=null;
    private EruptionReport newsData=null;
    /**
     * Set when the delayed checkContentLoaded is posted, so repeated loadContent calls for one
     * intent post it only once; handleIntent clears it.
     */
    private boolean refreshScheduled=false;
    /**
     * True once any bind has happened; checkContentLoaded then skips its retry and its exit to the
     * main screen.
     */
    private boolean contentLoaded=false;
    /**
     * usingSnapshot makes onResult ignore results, and hasSnapshot makes loadContent return at
     * once. Both are set together only when the intent's snapshot yielded data, and handleIntent
     * clears both.
     */
    private boolean usingSnapshot=false;
    private boolean hasSnapshot=false;
    private AdView adView2;
    /**
     * Posts checkContentLoaded to the main thread, where the views it binds live.
     */
    private final Handler mainHandler=new Handler(Looper.getMainLooper());

    /**
     * Background download of a news feed file. It keeps only a weak reference to the activity, so
     * the activity can be collected while the download runs, and it checks for a live, unfinished
     * activity before touching it.
     */
    public static final class NewsLoader extends Thread
    {
        final WeakReference activityRef;
        /**
         * loadContent passes its newsId as this value; it goes into the download path and to
         * EruptionReport.loadNews.
         */
        final int volcanoId;

        NewsLoader(ActivityVolcanoNews activity, View view, int volcanoId)
        {
            this.activityRef=new WeakReference(activity);
            this.volcanoId=volcanoId;
        }

        /**
         * Runs on the UI thread after a successful parse. It loads the news by this id, adopts
         * that news row's volcano id, loads the volcano into the activity and binds when either
         * one is found. When both are missing it binds nothing and leaves the retry to
         * checkContentLoaded.
         */
        private void updateUi()
        {
            ActivityVolcanoNews activity=(ActivityVolcanoNews)this.activityRef.get();
            if(activity!=null)
            {
                if(activity.isFinishing())
                {
                    return;
                }
                EruptionReport newsTmp=EruptionReport.loadNews(this.volcanoId);
                if(newsTmp!=null)
                {
                    activity.volcanoId=newsTmp.volcanoId;
                }
                // Chained assignment: the loaded volcano, or null when no volcano id is known,
                // becomes activity.volcanoData as well as the local used in the check below.
                Volcano volcanoLoaded = activity.volcanoData = activity.volcanoId > 0 ? Volcano.loadVolcano(activity.volcanoId) : null;
                if(newsTmp!=null||volcanoLoaded!=null)
                {
                    activity.contentLoaded=true;
                    activity.bindNews(newsTmp);
                }
            }
        }

        @Override
        public void run()
        {
            final String url="https://www.datafeed.example/app/data/nData-"+this.volcanoId+".dat";
            try
            {
                String rawData;
                // The returned bundle carries the body under 'response' and the HTTP status under
                // 'code'.
                BaseBundle bundle=HttpClient.fetchCached(url, 600);
                rawData=bundle.getString("response");
                final int resultCode=bundle.getInt("code");
                // Only a 200 with a body is parsed; any other code falls through and the thread
                // ends without touching the activity.
                if(resultCode==200&&rawData!=null)
                {
                    Volcano.parseNotification(rawData);
                    ActivityVolcanoNews activity=(ActivityVolcanoNews)this.activityRef.get();
                    if(activity!=null&&!activity.isFinishing())
                    {
                        // Views may only be changed on the UI thread, so the rebind is posted
                        // there. updateUi checks the activity again because it may finish before
                        // the posted code runs.
                        activity.runOnUiThread(()->updateUi());
                        return;
                    }
                    return;
                }
            }
            catch(Exception e)
            {
                // Any failure, including one in the parse, is only logged; the screen then relies
                // on the database copy or the delayed check.
                Log.e("TEST", "dataloader error in single view volcano", e);
            }
            finally
            {
                this.interrupt();
            }
        }
    }

    /**
     * Binds whatever is already stored, then tries to complete it through the news download and
     * the volcano task, with a delayed final check.
     */
    private void loadContent()
    {
        // hasSnapshot is reset by handleIntent. While the current intent's snapshot is shown, this
        // instance does not load from the database or the network.
        if(hasSnapshot)
            return;

        // Database lookups only fill what is still missing, so data set earlier is kept, and a
        // null result leaves the field unchanged.
        if(newsId > 0 && newsData == null)
        {
            EruptionReport newsTmp = EruptionReport.loadNews(newsId);
            if(newsTmp != null)
                newsData = newsTmp;
            // A news row supplies its volcano id when the intent gave none, e.g. newsId 57 with
            // volcanoId 0 takes the volcano named by news 57.
            if(newsData != null && volcanoId == 0)
                volcanoId = newsData.volcanoId;
        }
        if(volcanoId > 0 && volcanoData == null)
        {
            Volcano volcanoTmp = Volcano.loadVolcano(volcanoId);
            if(volcanoTmp != null)
                volcanoData = volcanoTmp;
        }
        if(volcanoData != null || newsData != null)
        {
            contentLoaded = true;
            bindNews(newsData);
        }

        //if current news is not in db, load it
        if(newsData == null)
        {
            Thread newsLoaderThread = new Thread(new NewsLoader(this, null, newsId));
            newsLoaderThread.start();
            DiagnosticReport.log("trying to load news " + newsId);
        }
        // The volcano is reloaded here and replaces the copy from above. When the row is missing
        // or has an empty description, task 1 is requested for this volcano id, and onResult
        // rebinds when its result arrives.
        if(volcanoId > 0)
        {
            volcanoData = Volcano.loadVolcano(volcanoId);
            if(volcanoData == null || volcanoData.description.isEmpty())
                MyApplication.scheduleTaskWithUid(1, volcanoId);
        }
        // Binds again so the volcano just reloaded is what the screen shows.
        if(volcanoData != null || newsData != null)
        {
            contentLoaded = true;
            bindNews(newsData);
        }
        // Posts the fallback check three seconds later, once per intent.
        if(!refreshScheduled)
        {
            refreshScheduled = true;
            mainHandler.postDelayed(this::checkContentLoaded, 3000L);
        }
    }

    /**
     * Clears the activities above the main screen and closes this one; used whenever there is
     * nothing to show.
     */
    private void openMainActivity()
    {
        Intent intent=new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Called for the launching intent and for each new one, so every field is reset first.
     * Otherwise data from the previous intent would be bound, or a leftover hasSnapshot would
     * block loading.
     */
    private void handleIntent(Intent intent)
    {
        volcanoData = null;
        newsData = null;
        usingSnapshot = false;
        hasSnapshot = false;
        contentLoaded = false;
        refreshScheduled = false;
        volcanoId = intent.getIntExtra("volcanoId", 0);
        newsId = intent.getIntExtra("newsId", 0);
        // A snapshot lets the screen show data without the database. Its ids fill only the ids
        // missing from the extras, and its volcano and news parts are converted to the model
        // types.
        VolcanoNewsSnapshot launchSnapshot = intent.getParcelableExtra("extra_volcano_news_snapshot");
        if(launchSnapshot != null)
        {
            if(volcanoId == 0)
                volcanoId = launchSnapshot.volcanoId();
            if(newsId == 0)
                newsId = launchSnapshot.newsId();
            if(launchSnapshot.volcano != null)
                volcanoData = toVolcanoData(launchSnapshot.volcano);
            if(launchSnapshot.news != null)
                newsData = toNewsData(launchSnapshot.news);
            if(newsData != null && volcanoId == 0)
                volcanoId = newsData.volcanoId;
            // A snapshot that yields neither part falls through to the id check below, as if none
            // had been given.
            if(volcanoData != null || newsData != null)
            {
                usingSnapshot = true;
                hasSnapshot = true;
                contentLoaded = true;
                bindNews(newsData);
                // noOp is passed to runWhenStarted instead of loadContent, so the snapshot path
                // starts no load of its own.
                AppInitializer.runWhenStarted(this, ActivityVolcanoNews::noOp);
                return;
            }
        }
        // With neither id there is nothing to load, so the screen returns to the main activity at
        // once.
        if(volcanoId == 0 && newsId == 0)
        {
            openMainActivity();
        }
        else
        {
            AppInitializer.runWhenStarted(this, this::loadContent);
        }
    }

    /**
     * Inflates one news entry and returns null for null news. fallbackUrl is opened when the news
     * has no url of its own; bindNews already appends the '?openedFromPro' marker to it for
     * entitled users.
     */
    private View buildNewsItem(final EruptionReport eruptionReport, final String fallbackUrl)
    {
        if(eruptionReport == null)
        {
            return null;
        }

        View newsItemView = getLayoutInflater().inflate(R.layout.listitem_news, null);
        TextView newsItemLink = newsItemView.findViewById(R.id.labelShowOnWebsite);
        TextView newsItemDate = newsItemView.findViewById(R.id.labelDate);
        TextView newsItemTitle = newsItemView.findViewById(R.id.textViewNewsItemTitle);
        TextView newsItemSubtitle = newsItemView.findViewById(R.id.textViewNewsItemSubtitle);
        View newsItemImgLayout = newsItemView.findViewById(R.id.layoutImage);
        TextView newsItemImgCaption = newsItemView.findViewById(R.id.textViewNewsItemImageLicense);
        SmartImageView newsItemImg = newsItemView.findViewById(R.id.imageViewNewsItem);

        newsItemTitle.setText(eruptionReport.title);
        newsItemSubtitle.setText(eruptionReport.subtitle);
        // The timestamp is in seconds. It is widened to long before multiplying so the millisecond
        // value is computed in long arithmetic, e.g. 1,700,000,000 s becomes 1,700,000,000,000 ms.
        long timestampMs = ((long)eruptionReport.timestamp) * 1000L;
        Date timePublished = new Date(timestampMs);
        // Formatted in the device's default locale and time zone, with abbreviated weekday and
        // month names and a 24-hour clock.
        newsItemDate.setText(new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.getDefault()).format(timePublished));

        // An empty image name hides the whole image block, caption included.
        if(eruptionReport.img.isEmpty())
        {
            newsItemImgLayout.setVisibility(View.GONE);
        }
        else
        {
            String newsImgCredit = eruptionReport.imgCaption;
            newsItemImgCaption.setText(newsImgCredit);
            String newsImgUrl = "https://static.lavaportal.example/uploads/pics/" + eruptionReport.img;
            newsItemImg.setImageUrl(newsImgUrl);
        }

        final String newsUrl = eruptionReport.url;

        newsItemLink.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if(newsUrl.isEmpty())
                {
                    openWebPage(fallbackUrl);
                }
                else
                {
                    // Entitled users get the '?openedFromPro' query and others get '?refresh',
                    // appended directly to the news url.
                    String urlTmp=newsUrl;
                    if(MyApplication.isEntitled())
                    {
                        urlTmp+="?openedFromPro";
                    }
                    else
                    {
                        urlTmp+="?refresh";
                    }
                    openWebPage(urlTmp);
                }
            }
        });

        return newsItemView;
    }

    /**
     * Fallback run three seconds after loadContent. If nothing was bound by then, it reads the
     * database once more by id, and when neither news nor volcano is found it returns to the main
     * activity. It returns early for a finishing or destroyed activity, since the delayed post can
     * run after the screen closes.
     */
    private void checkContentLoaded()
    {
        if(isFinishing()||isDestroyed())
        {
            return;
        }
        if(contentLoaded)
        {
            return;
        }
        if(newsId > 0)
            newsData = EruptionReport.loadNews(newsId);
        if(volcanoId > 0)
            volcanoData = Volcano.loadVolcano(volcanoId);
        if(newsData == null && volcanoData == null)
        {
            //give up
            DiagnosticReport.log("VolcanoNews: Could not resolve content");
            openMainActivity();
        }
        else
        {
            contentLoaded = true;
            bindNews(newsData);
        }
    }

    private static void noOp()
    {
    }

    /**
     * Maps null to "" so the converted models can be read with isEmpty and string concatenation
     * without null checks, as buildNewsItem and bindNews do.
     */
    private static String emptyIfNull(String value)
    {
        return value == null ? "" : value;
    }

    /**
     * Copies a parcelled news snapshot into an EruptionReport field by field; numbers are copied
     * as they are, and null text fields become "".
     */
    private static EruptionReport toNewsData(EruptionSnapshot snapshot)
    {
        if(snapshot == null)
            return null;

        EruptionReport news = new EruptionReport();
        news.uid = snapshot.uid;
        news.volcanoId = snapshot.volcanoId;
        news.timestamp = snapshot.timestamp;
        news.title = emptyIfNull(snapshot.title);
        news.subtitle = emptyIfNull(snapshot.subtitle);
        news.img = emptyIfNull(snapshot.img);
        news.imgCaption = emptyIfNull(snapshot.imgCaption);
        news.url = emptyIfNull(snapshot.url);
        return news;
    }

    /**
     * Same field-by-field copy for the volcano snapshot, with null text turned into "".
     */
    private static Volcano toVolcanoData(VolcanoSnapshot snapshot)
    {
        if(snapshot == null)
            return null;

        Volcano volcano = new Volcano();
        volcano.uid = snapshot.uid;
        volcano.modified = snapshot.modified;
        volcano.status = snapshot.status;
        volcano.latitude = snapshot.latitude;
        volcano.longitude = snapshot.longitude;
        volcano.altitude = snapshot.altitude;
        volcano.name = emptyIfNull(snapshot.name);
        volcano.volcanoType = emptyIfNull(snapshot.volcanoType);
        volcano.country = emptyIfNull(snapshot.country);
        volcano.region = emptyIfNull(snapshot.region);
        volcano.img = emptyIfNull(snapshot.img);
        volcano.imgCaption = emptyIfNull(snapshot.imgCaption);
        volcano.url = emptyIfNull(snapshot.url);
        volcano.description = emptyIfNull(snapshot.description);
        volcano.eruptions = emptyIfNull(snapshot.eruptions);
        volcano.eruptionStyle = emptyIfNull(snapshot.eruptionStyle);
        volcano.statusDescriptive = emptyIfNull(snapshot.statusDescriptive);
        return volcano;
    }

    /**
     * Fills the whole screen from volcanoData and the given news, and each call replaces the
     * entries it adds, so it can run several times per intent. The volcano part is drawn only when
     * volcanoData is set. The newest stored news for that volcano then fills the news posting
     * block, and the given news appears in the other-news block only when its uid differs.
     */
    private void bindNews(final EruptionReport news)
    {
        View adContainer = findViewById(R.id.adContainer2);
        // Non-entitled users get one ad view, created on the first bind and reused after that. It
        // is detached from any former parent before being added, because a view can have only one
        // parent.
        if(!MyApplication.isEntitled())
        {
            adContainer.setVisibility(View.VISIBLE);
            if(adView2==null)
            {
                String adUnitId = MyApplication.isAllQuakes()
                    ? "YOUR_AD_UNIT_ID_1"
                    : "YOUR_AD_UNIT_ID_2";
                adView2 = createAdView(adUnitId);
            }
            ViewGroup parent = (ViewGroup)adView2.getParent();
            if(parent != null)
                parent.removeView(adView2);
            ((ViewGroup)adContainer).addView(adView2);
        }
        else
        {
            adContainer.setVisibility(View.GONE);
        }

        TextView volcanoName = findViewById(R.id.labelVolcanoName);
        TextView volcanoNameTitle = findViewById(R.id.labelVolcanoNameTitle);
        TextView volcanoAltitude = findViewById(R.id.labelAltitude);
        ImageView volcanoStatusIcon = findViewById(R.id.imageViewVolcanoNamePointer);
        TextView volcanoCountry = findViewById(R.id.labelVolcanoCountry);
        final TextView showOnWebsite = findViewById(R.id.labelNewsPostingShowOnWebsite);

        TextView imgCaption = findViewById(R.id.labelImgLicense);
        TextView volcanoDescription = findViewById(R.id.labelDescription);
        TextView volcanoEruptions = findViewById(R.id.labelEruptions);
        TextView volcanoEruptionStyle = findViewById(R.id.labelEruptionStyle);
        View newsLayout = findViewById(R.id.layoutNewsPosting);
        SmartImageView volcImg = findViewById(R.id.volcImg);

        // When the 'unitsMiles' preference is true the altitude is shown in feet; otherwise it is
        // shown in meters as stored.
        boolean metricUnits=MyApplication.getBoolPref("unitsMiles");
        // This local hides the field of the same name. Inside bindNews it holds the newest stored
        // news for the volcano, and it stays null when no volcano is bound.
        EruptionReport newsData=null;

        if(volcanoData!=null)
        {
            // shown again when an earlier bind without the volcano hid them
            findViewById(R.id.volcanoHeaderTitle).setVisibility(View.VISIBLE);
            findViewById(R.id.volcanoHeader).setVisibility(View.VISIBLE);
            double seaLevelAltitude=volcanoData.altitude;

            if(metricUnits)
            {
                // Meters to feet, e.g. 1000 m times 3.28084 gives 3280.84, shown rounded as '(3281
                // ft)' after the volcano type.
                seaLevelAltitude*=3.28084;
            }

            StringBuilder stringBuilder=new StringBuilder(volcanoData.volcanoType);
            stringBuilder.append(" ("+(int)Math.round(seaLevelAltitude));
            if(metricUnits)
            {
                stringBuilder.append(" ft");
            }
            else
            {
                stringBuilder.append(" m");
            }
            stringBuilder.append(")");
            volcanoAltitude.setText(stringBuilder);

            volcanoName.setText(volcanoData.name);
            volcanoCountry.setText(AppUtils.getCountryNames(volcanoData.country, " / "));

            // When no status icon bitmap is returned, a fixed drawable is shown instead.
            Bitmap pointer=AppUtils.getIconBitmap(this, volcanoData.status, 20.0F);
            if(pointer!=null)
            {
                volcanoStatusIcon.setImageBitmap(pointer);
            }
            else
            {
                volcanoStatusIcon.setImageResource(R.drawable.da_green1);
            }


            ImageView mapImg=findViewById(R.id.viewVolcanoMap);
			// Passed to drawPointerImage: 1 by default, and 0 together with the square map
			// background when the 'eqListLayout' preference is 2 on a screen that is not large.
			int bWorldView=1 ;
            if(MyApplication.getIntPref("eqListLayout")==2&&!MyApplication.isLargeScreen(this))
            {
                mapImg.setBackground(getDrawable(R.drawable.bg_map_square));
                bWorldView=0 ;
            }
            AppUtils.drawPointerImage(this, mapImg, volcanoData.latitude, volcanoData.longitude, bWorldView);

            String volcImageUrl=null;
            if(!volcanoData.img.isEmpty())
            {
                volcImageUrl="https://lavaportal.example/uploads/tx_volcanoes/"+volcanoData.img;
            }
            if(volcImageUrl!=null)
            {
                findViewById(R.id.volcanoImageLayout).setVisibility(View.VISIBLE);
                volcImg.setImageUrl(volcImageUrl);
                imgCaption.setText(volcanoData.imgCaption);
            }
            else
            {
                View imageView=findViewById(R.id.volcanoImageLayout); //img layout gone
                imageView.setVisibility(View.GONE);
            }

            volcanoNameTitle.setText(volcanoData.name+" "+getString(R.string.volcNewsLabel));

            volcanoDescription.setText(volcanoData.description);
            volcanoEruptions.setText(volcanoData.eruptions);
            volcanoEruptionStyle.setText(volcanoData.eruptionStyle);

            // Tapping the map opens the main screen on this volcano and clears the activities
            // above it; this screen itself is not finished.
            mapImg.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Intent intentMain=new Intent(ActivityVolcanoNews.this, MainActivity.class);
                    intentMain.putExtra("showVolcano", true);
                    intentMain.putExtra("volcanoId", volcanoId);
                    intentMain.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intentMain);

                }
            });

            final String url=volcanoData.url;

            showOnWebsite.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if(MyApplication.isEntitled())
                    {
                        openWebPage(url+"?openedFromPro");
                    }
                    else
                    {
                        openWebPage(url);
                    }
                }
            });

            // Reads the newest news row for this volcano, ordered by time descending. A null
            // cursor hides the news block and returns, so the other-news block below keeps
            // whatever state it had.
            Cursor cursor=DbManager.selectFirstOrdered("news", "volcanoid="+volcanoData.uid, "time DESC");

            if(cursor==null)
            {
                newsLayout.setVisibility(View.GONE);
                return;
            }
            else
            {
                // If reading or showing the row fails, the news block is hidden, and finally still
                // closes the cursor.
                try
                {
                    newsLayout.setVisibility(View.VISIBLE);
                    newsData=EruptionReport.fromCursor(cursor);

                    LinearLayout llAsset=findViewById(R.id.layoutNewsList);
                    String newsLink=newsData.url;
                    // A news row without its own url falls back to the volcano page, and that link
                    // is what buildNewsItem opens for it.
                    if(newsLink.isEmpty()&&volcanoData.url!=null)
                    {
                        newsLink=volcanoData.url;
                    }
                    if(MyApplication.isEntitled()&&!newsLink.isEmpty())
                    {
                        newsLink+="?openedFromPro";
                    }
                    View newsItem=buildNewsItem(newsData, newsLink);
                    llAsset.removeAllViews();
                    llAsset.addView(newsItem);

                }
                catch(Exception e)
                {
                    Log.e("TEST", "ActivityVolcanoNews", e);
                    newsLayout.setVisibility(View.GONE);
                }
                finally
                {
                    DbManager.closeCursor(cursor);
                }
            }
        }
        else
        {
            // Without a volcano the header and the news posting are hidden; the local news stays
            // null, so the other-news block below is hidden too.
            findViewById(R.id.volcanoHeaderTitle).setVisibility(View.GONE);
            findViewById(R.id.volcanoHeader).setVisibility(View.GONE);
            findViewById(R.id.layoutNewsPosting).setVisibility(View.GONE);
        }

        // The requested news is shown separately only when it exists and is not already the newest
        // one shown above, e.g. uid 12 requested while uid 15 is the newest.
        if(news==null||newsData==null||news.uid==newsData.uid)
        {
            findViewById(R.id.layoutOtherNews).setVisibility(View.GONE);
        }
        else
        {
            String newsLink;
            LinearLayout llOtherNews=findViewById(R.id.layoutOtherNews);
            // Link order for the other-news entry: a non-empty volcano url first, then the news
            // url, then a fixed news page.
            if(volcanoData!=null&&volcanoData.url!=null&&!volcanoData.url.isEmpty())
            {
                newsLink=volcanoData.url;
            }
            else
            {
                newsLink=news.url;
                if(newsLink==null)
                {
                    newsLink="https://www.lavaportal-intl.example/news.html";
                }
            }
            String newsLinkTmp=newsLink;
            if(MyApplication.isEntitled()&&!newsLinkTmp.isEmpty())
            {
                newsLinkTmp+="?openedFromPro";
            }
            View newsItem=buildNewsItem(news, newsLinkTmp);
            llOtherNews.removeAllViews();
            llOtherNews.addView(newsItem);
        }
    }

    //--------------
    // ResultCallback
    //--------------

    @Override
    public void onResult(int requestCode, Bundle data)
    {
        // Results are ignored while a snapshot is shown, so stored data does not replace it.
        if(usingSnapshot)
            return;
        // The "" default keeps the toast text non-null when the bundle carries no error.
        String errorMessage=data.getString("error", "");

        // Code 1 is the volcano task requested in loadContent. News and volcano are reloaded by id
        // and rebound, or the screen returns to the main activity when neither exists.
        if(requestCode==1)
        {
            EruptionReport newsTmp=EruptionReport.loadNews(newsId);
            if(newsTmp!=null)
                volcanoId=newsTmp.volcanoId;
            Volcano volcanoTmp=null;
            if(volcanoId>0)
                volcanoTmp=volcanoData=Volcano.loadVolcano(volcanoId);
            if(newsTmp==null&&volcanoTmp==null)
            {
                openMainActivity();
                return;
            }
            contentLoaded=true;
            bindNews(newsTmp);
        }
        else if(requestCode==2)
        {
            // Code 2 only reports the error message as a toast.
            MyApplication.showToast(errorMessage, 1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_single_volcano_news);
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy()
    {
        // The listener is cleared and the ad view destroyed on teardown; adView2 is set to null so
        // it is not reused.
        NotificationRegistry.forVolcanoes().setListener(null);
        destroyAdView(adView2);
        adView2 = null;
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent before handleIntent resets the state for
        // it.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The screen becomes the volcano listener in onResume; the listener is cleared in
        // onDestroy, not in onPause.
        NotificationRegistry.forVolcanoes().setListener(this);
    }
}
