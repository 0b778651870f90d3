/*
 * Fills a static about screen once, in onCreate. It turns on the action bar's up arrow and title,
 * then writes the installed version name and the current year. Three cards share one layout of a
 * title and three info lines; each card sets only the lines it needs and hides the rest. Lines
 * holding an email or web address are run through Linkify so they become tappable.
 */
package at.drasaro.pwsafe.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.CardView;
import android.text.util.Linkify;
import android.view.View;
import android.widget.TextView;

import at.drasaro.pwsafe.R;

import java.util.Calendar;

/**
 * Activity to show about information to the user
 */
public class ActAbout extends BaseActivity {
    @Override
    protected int getLayoutResId() {
        return R.layout.activity_about;
    }

    /**
     * No handler is offered, since this screen starts no background work of its own.
     */
    @Override
    public Handler getHandler() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // configuring the actionbar
        final ActionBar actionBar = getSupportActionBar();
        if(actionBar != null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.about);
        }
        // getting package version for display
        TextView versionNumber = findViewById(R.id.TVVersion);
        // The version name comes from the package manager looking up this app's own package; if
        // the lookup throws, the stack trace is printed and the view keeps its layout text.
        try {
            versionNumber.setText(getString(R.string.version)
                    + " " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // set current year
        Calendar cal = Calendar.getInstance();
        // The year is read when the activity is created and passed as the format argument of the
        // date string.
        int year = cal.get(Calendar.YEAR);
        TextView tvDate = findViewById(R.id.AboutDate);
        tvDate.setText(getString(R.string.date, year));
        //getting our first card and initializing it
        CardView cardView = findViewById(R.id.card_01);
        // title and three info lines
        TextView info1 = cardView.findViewById(R.id.tv_title);
        // One TextView variable is reused for the card's four views; each lookup searches only
        // inside this card, which is why the same ids repeat across cards.
        info1.setText(R.string.developers);
        info1 = cardView.findViewById(R.id.tv_info);
        info1.setText(R.string.lukas_knoch);
        info1 = cardView.findViewById(R.id.tv_info_02);
        info1.setText(R.string.lorenz_schmoliner);
        info1 = cardView.findViewById(R.id.tv_info_03);
        info1.setText(getString(R.string.contact, "office@developers.example"));
        // Linkify must run after setText because it scans the text already in the view;
        // EMAIL_ADDRESSES links only the address part.
        Linkify.addLinks(info1, Linkify.EMAIL_ADDRESSES);
        // second card and initialize
        cardView = findViewById(R.id.card_02);
        // two lines, so the third is hidden
        TextView info2 = cardView.findViewById(R.id.tv_title);
        info2.setText(R.string.open_source_license);
        info2 = cardView.findViewById(R.id.tv_info);
        info2.setText(getString(R.string.gemicon, "https://materialdesignicons.com/"));
        Linkify.addLinks(info2, Linkify.WEB_URLS);
        info2 = cardView.findViewById(R.id.tv_info_02);
        info2.setText(getString(R.string.text_drawable, "https://github.com/amulyakhare/TextDrawable"));
        Linkify.addLinks(info2, Linkify.WEB_URLS);
        // hiding third line
        info2 = cardView.findViewById(R.id.tv_info_03);
        // GONE, unlike INVISIBLE, frees the space, so the card shrinks to its filled lines.
        info2.setVisibility(View.GONE);
        // and third card and initialize
        cardView = findViewById(R.id.card_03);
        // one line, so second and third are hidden
        TextView info3 = cardView.findViewById(R.id.tv_title);
        info3.setText(R.string.thanks);
        info3 = cardView.findViewById(R.id.tv_info);
        info3.setText(getString(R.string.schartner, "www.syssec.at"));
        Linkify.addLinks(info3, Linkify.WEB_URLS);
        // hiding second info line
        info3 = cardView.findViewById(R.id.tv_info_02);
        info3.setVisibility(View.GONE);
        // hiding third info line
        info3 = cardView.findViewById(R.id.tv_info_03);
        info3.setVisibility(View.GONE);
    }

}
