/*
 * Base activity that wraps the context with language and font-scale settings, records when the
 * first activity starts, and owns a ViewModelStore that survives configuration changes.
 * getViewModelStore creates the store lazily. onRetainNonConfigurationInstance hands it to the
 * framework. The next instance picks it back up through getLastNonConfigurationInstance. onDestroy
 * clears it once the activity is finishing.
 */
package app.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.lifecycle.ViewModelStore;
import androidx.lifecycle.ViewModelStoreOwner;

import app.helpers.DiagnosticReport;

public abstract class BaseActivity extends Activity implements ViewModelStoreOwner {

    //--------------------------------------------------------------------------------
    // Base context
    //--------------------------------------------------------------------------------

    @Override
    protected void attachBaseContext(Context newBase) {
        // The font scale is applied on top of the locale-wrapped context, so the attached context
        // carries both settings.
        Context context = LocaleHelper.applyLanguage(newBase);
        context = FontScaleHelper.wrapWithFontScale(context);

        super.attachBaseContext(context);
    }

    //--------------------------------------------------------------------------------
    // See ViewModel
    //--------------------------------------------------------------------------------

    public ViewModelStore viewModelStore;

    @Override
    public ViewModelStore getViewModelStore() {
        if (viewModelStore == null) {
            // Non-null only when a previous instance of this activity returned its store from
            // onRetainNonConfigurationInstance.
            Object lastNonConfigurationInstance = getLastNonConfigurationInstance();
            if (lastNonConfigurationInstance instanceof ViewModelStore) {
                viewModelStore = (ViewModelStore) lastNonConfigurationInstance;
            }
            if (viewModelStore == null) {
                viewModelStore = new ViewModelStore();
            }
        }
        return viewModelStore;
    }

    @Override
    protected void onCreate(Bundle icicle) {
        // Zero means not yet set, so only the first activity created records its time.
        if (DiagnosticReport.firstActivityTime == 0L){
            DiagnosticReport.firstActivityTime = System.currentTimeMillis();
        }

        // Restores or creates the store before super.onCreate, so it already exists for anything
        // that runs during creation.
        getViewModelStore();
        super.onCreate(icicle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Clear the store only when the activity is finishing, not on configuration changes.
        if (isFinishing()) {
            ViewModelStore viewModelStore = this.viewModelStore;
            if (viewModelStore != null) {
                viewModelStore.clear();
            }
        }
    }

    /**
     * Keeps the view model store across configuration changes.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return viewModelStore;
    }
}
