/*
 * Shows a static about screen with a toolbar carrying only an up arrow, a fixed version label and
 * a long scrollable block of text. Tapping the up arrow closes the activity and returns to the
 * screen that started it.
 */
package app.openconnect;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.ScrollingMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;

public class AboutActivity extends AppCompatActivity {
     Toolbar toolbar;
     TextView textabout;
     /**
      * Paragraphs are split by blank lines, and the leading spaces on later lines are kept, so
      * they show as indentation in the TextView.
      */
     String abouttext = "Yalla Pro connects to VPN proxy server successfully as a hare with high VPN speed protect your network traffic under WiFi hotspot Browse.\n\n" +
     "      anonymously and securely without being tracked Works with WiFi, 3G, and all mobile data carriers.\n\n"+
     "     As a software solution providers, we only develop and implement VPN products/solutions for  service provider’s globally.\n\n"+
     "     Yalla Pro is not liable for any damages or illegal activities being carried out using our mobile apps including the conduction of business operations in VPN blocked countries.\n\n";
    TextView versiontextview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(Color.WHITE);
        // The up arrow is enabled but the title is hidden, so the toolbar shows only navigation; a
        // tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        versiontextview= (TextView) findViewById(R.id.version);
        versiontextview.setText("Version : "+"1.0");
        textabout = (TextView) findViewById(R.id.about_content);
        // Without a ScrollingMovementMethod the TextView would not scroll, so text beyond its
        // height could not be reached.
        textabout.setMovementMethod(new ScrollingMovementMethod());
        textabout.setText(abouttext);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishing on home acts like back navigation; the superclass still receives the event
        // afterwards.
        if(item.getItemId()== android.R.id.home){
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
