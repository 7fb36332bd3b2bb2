/*
 * Builds a fixed About screen. It inflates the layout, installs the toolbar as the action bar with
 * an up arrow, and titles it with the app name. It fills the version, developer and build lines
 * from string resources and hides the promotional, analytics and custom-text views. Every view
 * lookup is null-checked, so a layout that lacks one of these ids still loads. Pressing the up
 * arrow closes the screen.
 */
package com.dradaza.audioyasin06;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

/**
 * Shows information about the application.
 */
public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.about_layout);

        // Set up the toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar is optional; only when the layout contains one does it become the support
        // action bar, otherwise getSupportActionBar falls back to whatever the theme provides,
        // possibly null.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.show();
            actionbar.setDisplayShowCustomEnabled(false);
            actionbar.isShowing();
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowTitleEnabled(true);
            // The title resource is a format string that receives the app name as its argument.
            actionbar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        final TextView appVersionTextView = (TextView) findViewById(R.id.app_version);
        if (appVersionTextView != null) {
            // The version name from AppInfo is inserted into a format string and parsed as HTML,
            // so markup inside the resource is rendered rather than shown literally.
            appVersionTextView.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppInfo.getVersionName((Context) this))));
        }

        TextView appDeveloperTextView = (TextView) findViewById(R.id.app_developer);
        if (appDeveloperTextView != null) {
            // The developer name is passed wrapped in bold tags, which is why the result goes
            // through Html.fromHtml; the view is forced visible whatever the layout's default is.
            appDeveloperTextView.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Studio</b>")));
            appDeveloperTextView.setVisibility(View.VISIBLE);
        }

        final TextView buildVersionTextView = (TextView) findViewById(R.id.build_version);
        if (buildVersionTextView != null) {
            // The build line is filled with a fixed string argument rather than a value read at
            // runtime.
            buildVersionTextView.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        final TextView copyrightTextView = (TextView) findViewById(R.id.copyright);
        if (copyrightTextView != null) {
            copyrightTextView.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // The analytics notice and, below, the promo text, logo, banner and custom text are all
        // hidden, while the separator is shown.
        final View analyticsNoticeTextView = findViewById(R.id.analytics_notice);
        if (analyticsNoticeTextView != null) {
            analyticsNoticeTextView.setVisibility(View.GONE);
        }

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        final View andromoPromoTextView = findViewById(R.id.about_andromo);
        if (andromoPromoTextView != null) {
            andromoPromoTextView.setVisibility(View.GONE);
        }

        final View andromoLogoTextView = findViewById(R.id.andromo_logo);
        if (andromoLogoTextView != null) {
            andromoLogoTextView.setVisibility(View.GONE);
        }

        final View andromoBannerTextView = findViewById(R.id.andromo_banner);
        if (andromoBannerTextView != null) {
            andromoBannerTextView.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the activity, but the event is still passed to super and super's
        // result is what gets returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
